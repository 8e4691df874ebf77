/*
 * Replicated region factory bean with meta, temporal, Lucene and logic-key flags set from the
 * replicated-region parser. afterPropertiesSet forces DISTRIBUTED_ACK scope, and meta beans get
 * their regions from a MetaRegionFactory. lookupFallback reuses a region already present at the
 * full path or lets the base class create one, and runs the same before and after hooks around it
 * as the partitioned bean. The differences are that meta regions keep their async event queues and
 * only the Lucene indexer is opened.
 */
package org.springframework.data.gemfire.config;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.GemFireCache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementService;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementServiceFactory;
import com.draledor.adf.grid.support.context.ADFContext;

import org.springframework.data.gemfire.ReplicatedRegionFactoryBean;

public class ReplicatedRegionFactoryBeanExt<K,V> extends ReplicatedRegionFactoryBean<K,V> {

	private boolean meta = false;
	private boolean enableTemporal = false;
	private boolean enableLucene = false;
	private boolean enableLogicKey = false;
	
	
	
	public boolean isMeta() {
		return meta;
	}

	public void setMeta(boolean meta) {
		this.meta = meta;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Set before the base setup, so any configured scope is replaced by DISTRIBUTED_ACK.
		setScope(Scope.DISTRIBUTED_ACK);
		super.afterPropertiesSet();
	}
		
	@Override
	protected RegionFactory<K, V> createRegionFactory(Cache cache) {
		RegionFactory rf = super.createRegionFactory(cache);
		
		if(meta){
			//Meta regions are created through MetaRegionFactory
			MetaRegionFactory metaRf = new MetaRegionFactory((GemFireCacheImpl)cache, rf, meta);
			// The cast holds because MetaRegionFactory extends RegionFactoryImpl.
			return (RegionFactory<K, V>) metaRf;			
		}		
		return rf;
	}

	@Override
	protected Region<K, V> lookupFallback(GemFireCache gemfireCache, String regionName) throws Exception {
		
		String fullPath = regionName;
		
		if(getParent()!=null){
			fullPath = getParent().getFullPath()+ "/"+regionName;
		}
		
		// Runs even when an existing region is reused below, so temporal support is registered for
		// it too.
		beforeRegionCreated((Cache) gemfireCache,fullPath);
		Region<K,V> region = null;
		// An existing region at the full path is returned instead of creating one. The after hook
		// still updates its user attribute.
		if(RegionHelper.getRegion(fullPath, false)!=null){
			region = RegionHelper.getRegion(fullPath, false);
		}else{
			region = super.lookupFallback(gemfireCache, regionName);
		}
		afterRegionCreated((Cache) gemfireCache,region);
		return region;
	}

	public boolean isEnableTemporal() {
		return enableTemporal;
	}

	public void setEnableTemporal(boolean enableTemporal) {
		this.enableTemporal = enableTemporal;
	}

	public boolean isEnableLucene() {
		return enableLucene;
	}

	public void setEnableLucene(boolean enableLucene) {
		this.enableLucene = enableLucene;
	}

	public boolean isEnableLogicKey() {
		return enableLogicKey;
	}

	public void setEnableLogicKey(boolean enableLogicKey) {
		this.enableLogicKey = enableLogicKey;
	}


	private void beforeRegionCreated(Cache cache,String fullPath){
		//not to disable aysnc event queues if lucene index is on
		if(!(enableTemporal || enableLucene)){
			// Meta regions keep their async event queues even without temporal or Lucene.
			if(!meta){			
				super.setAsyncEventQueues(null);
			}
		}else{
			//If enable temporal, register temporal support for the region
			if(enableTemporal){
				MetaServiceFactory.createMetaService().enableTemporal(fullPath,true);
			}
		}
	}
	
	
	private void afterRegionCreated(Cache cache,Region<K,V> region){
		
		SyselementService<String,RegionDefine_v3> srv = SyselementServiceFactory.getUDFAttributeService();
        // A stored definition for the path is reused with its flags overwritten. No resolver
        // columns are handled here.
        RegionDefine_v3 def= srv.get(region.getFullPath());
        if(def==null){
        	def = new RegionDefine_v3(enableTemporal,enableLucene);
        }else{
        	def.setEnabledLucene(enableLucene);
        	def.setEnabledTemporal(enableTemporal);
        }
        def.setEnableLogicKey(enableLogicKey);
        region.setUserAttribute(def);
        if(enableLucene){
 			ADFContext.getBean(IIndexerProvider.class).open(region.getFullPath());
		}
	}
	
}
