/*
 * Keeps one HTTP plugin service per cache and starts its embedded web agent. getHttpPluginService
 * looks up or creates the service under a lock on the shared instances map. Creation builds an
 * HttpServicePluginAgent only when the cache is a GemFireCacheImpl. startPlugin then hands off to
 * that agent, and logs an error instead when no agent could be built.
 */
package com.draledor.adf.grid.support.agent;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.logging.LogService;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * web service plugin for jetty.
 * 
 *
 */
public class HttpPluginService {

  	private static final Logger logger = LogService.getLogger();
  	
  	/**
  	 * Keyed by the cache object; getHttpPluginService locks this map, so concurrent callers for
  	 * one cache share a single instance.
  	 */
  	protected static final Map<Object, HttpPluginService> instances = new HashMap<Object, HttpPluginService>();
  	
  	
  	private HttpServicePluginAgent pluginAgent;
  	
  	
  	
  	public static HttpPluginService getHttpPluginService(Cache cache){
  		synchronized(instances){
  			HttpPluginService pluginService = instances.get(cache);
  			if(pluginService == null){  				
  				pluginService = newHttpPluginService(cache);
	  			instances.put(cache, pluginService);  				
  			}
  			return pluginService;
  		}
  	}
  	
  	private static HttpPluginService newHttpPluginService(Cache cache){
  		HttpPluginService pluginService = new HttpPluginService();
  		pluginService.initAgent(cache);
        return pluginService;  		
  	}
  	

  	public void startPlugin() {
		if (pluginAgent != null) {
			pluginAgent.startAgent();
		} else {
			logger.error("can not init plugin agent");
		}
	}
  	
  	
  	public void initAgent(Cache cache){
        pluginAgent = getHttpPluginAgent(cache);
  	}
  	

	/**
	 * Returns null for other cache types, which leaves pluginAgent null and makes startPlugin log
	 * an error.
	 */
	private HttpServicePluginAgent getHttpPluginAgent(Cache cache) {
		if (cache instanceof GemFireCacheImpl) {
			return new HttpServicePluginAgent((GemFireCacheImpl) cache);
		}
		logger.error("cache must be instance of GemFireCacheImpl");
		return null;
	}
	

}
