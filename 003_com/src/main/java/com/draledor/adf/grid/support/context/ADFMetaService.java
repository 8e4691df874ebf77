/*
 * Exposes grid-administration operations as remote methods under the service name
 * adf.meta.service. They store node-local flag values, read grid info, region definitions and
 * meta-region entries, change log levels, reset version columns and toggle AQ processors. setValue
 * writes into a static map that static getters such as isBatching read in-process, so a call
 * served by one member changes only that member's map. resetVersion relies on getVersionColumns,
 * which scans only this member's primary data. registerUserAttribute relies on getRegionDefine and
 * writes the changed definition back to both the region and the UDF attribute service.
 */
package com.draledor.adf.grid.support.context;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteResults;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.data.MetaKey;
import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.MetaTypes;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementService;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementServiceFactory;
import com.draledor.adf.grid.support.domain.Log;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper.ITEMS;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.LoggerConfig;

@RemoteService(value = ADFMetaService.MetaRemoteService, securityCheckFlag=false)
public class ADFMetaService {
	
	@Resource
	VersionService version;
	
	public static final String MetaRemoteService = "adf.meta.service";
	
	enum KnownMeta{
		BATCHING;
	}
	
	/**
	 * Shared by every instance and every static caller in this JVM. ConcurrentHashMap rejects
	 * nulls, so setValue with a null key or value throws NullPointerException.
	 */
	private static final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	
	@RemoteMethod
	public <V> String setValue(String key, V value) {
		String nodeName = ADFConfigHelper.getConfig(ITEMS.NODE_NAME);
		String ip = ADFConfigHelper.getConfig(ITEMS.BINDIP);
		LogUtil.getCoreLog().info("Node:{}/{} setValue {}={}", ip, nodeName, key, value);
		values.put(key, value);
		// Names the member that applied the value so the caller can tell members apart, e.g.
		// "<ip>/<node> set BATCHING=true".
		return ip + "/" + nodeName + " set " + key + "=" + value;
	}
	
	@RemoteMethod
	public GridInfo getGridName() {
		GridInfo info = DomainConvertUtil.makeGridInfo();

		return info;
	}
	
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	public Set<String> getVersionColumns(@Path String path) {
		
		Set<String> totalNames = new HashSet<String>();
		Region r = RegionHelper.getRegion(path);
		// Non-partitioned regions are not scanned and yield an empty set.
		if(PartitionRegionHelper.isPartitionedRegion(r)) {
			
			// Narrows the view to buckets for which this member is primary, so redundant copies
			// held here are not read.
			r = PartitionRegionHelper.getLocalPrimaryData(r);
			Iterator<Object> it = r.values().iterator();
			while(it.hasNext()) {
				
				Object obj = it.next();
				// Values that are not PDX instances contribute no columns.
				if(obj instanceof PdxInstance) {
					PdxInstance pdx = (PdxInstance)obj;
					Set<String> names = version.findVersionColumns(path, pdx);
					totalNames.addAll(names);
					
				}
				
			}
			
		}

		return totalNames;
	}
	
	@RemoteMethod
	public String resetVersion(String path)
	{
		
		// A plain local call, so the column set comes only from this member's primary data, not
		// from all servers.
		Set<String> finalSet = getVersionColumns(path);
		///call version to update
		String[] colArr = new String[finalSet.size()];

		//update the row data
		version.updateVersion(path, finalSet.toArray(colArr), null);

		return "done";
	}
	
	@RemoteMethod
	public IRemoteResults<String> changeLogLevel(String level) {
		// Unlike the two-argument overload, an unknown level name is not caught here and the
		// exception reaches the caller.
		Level lev = Level.valueOf(level);
		LogUtil.modifyLevel(LogUtil.getCoreLog(), lev);
		return IBiz.toRemoteResults("Log changed to " + level);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
	public String changeLogLevel(String logger, String level) {
		// Any failure, such as a bad level name, is returned as the message text instead of being
		// thrown.
		try {
			Level lev = Level.valueOf(level);
			LogUtil.modifyLevel(logger, lev);
			return "success";
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public List<Log> getAllLevel() {
		Log log = new Log();
		List<Log> logList = new ArrayList<Log>();
		try{
			// If iteration fails partway, the loggers collected so far are still returned.
			for (Entry<String, LoggerConfig> entry : LogUtil.getAllLevel().entrySet()) {
				log = new Log();
				log.setName(entry.getKey());
				log.setLevel((entry.getValue().getLevel()).name());
				logList.add(log);
			}	
			return logList;		
		}catch(Exception e){
			return logList;
		}
	}
	
	@RemoteMethod
	public Object getMetaValue(String path, MetaTypes type) {
		
		// Meta entries are keyed by the pair of region path and meta type.
		MetaKey key = new MetaKey(path, type);
		Object v = MetaRegionHelper.getMetaRegion().get(key);

		return v;
	}
	
	@RemoteMethod
	public RegionDefine_v3 getUserAttribute(String path) {
		RegionDefine_v3 define = null;
		
		// Reads the region straight from the cache by path and casts without a type check, unlike
		// getRegionDefine.
		Region r = CacheFactory.getAnyInstance().getRegion(path);
		if(r != null && r.getUserAttribute() != null) {
			define = (RegionDefine_v3)r.getUserAttribute();
		}
		return define;
	}
	
	@RemoteMethod
	public Object getAllMetaValues() {
		// Copies the entries into a plain HashMap so the caller gets a snapshot detached from the
		// region.
		Map<MetaKey, Object> map = new HashMap<MetaKey, Object>();
		Set<Entry<MetaKey, Object>> set = MetaRegionHelper.getMetaRegion().entrySet();
		Iterator<Entry<MetaKey, Object>> it = set.iterator();
		while(it.hasNext()) {
			Entry<MetaKey, Object> e = it.next();
			map.put(e.getKey(), e.getValue());
		}

		return map;
	}
	
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public RegionDefine_v3 getRegionDefine(@Path String path) {
		Region r = RegionHelper.getRegion(path);
		// Null means the region is missing, has no user attribute, or holds an attribute of
		// another type.
		if(r != null && r.getUserAttribute() != null && r.getUserAttribute() instanceof RegionDefine_v3 ) {
			RegionDefine_v3 def = (RegionDefine_v3)r.getUserAttribute();
			return def;
		}
		return null;
	}

	@RemoteMethod
	public RegionDefine_v3 registerUserAttribute(String path, String attributeName, Object value) {
		RegionDefine_v3 rdef = getRegionDefine(path);
		// For an unknown path nothing is changed and null is returned.
		if(rdef != null) {
			@SuppressWarnings("rawtypes")
			Class cls = rdef.getClass();
			try {
				// Finds the setter by name and the value's exact runtime class. For example,
				// "batchSize" with an Integer matches only setBatchSize(Integer), not
				// setBatchSize(int), and only methods declared on the class itself. A null value
				// fails here and is wrapped below.
				Method m = cls.getDeclaredMethod("set" + StringUtils.capitalize(attributeName), value.getClass());
				m.invoke(rdef, value);
				
				Region r = RegionHelper.getRegion(path);
				// The region is updated before the save. If the save then fails, the in-memory
				// change stays while the caller gets IllegalStateException.
				r.setUserAttribute(rdef);
				
				SyselementService<String, RegionDefine_v3> srv = SyselementServiceFactory.getUDFAttributeService();
				srv.save(path, rdef);
				
			} catch (Exception e) {
				 LogUtil.getCoreLog().error("Can't set RegionDefine attribute for name:{}, value:{}",attributeName,value,e);
				 throw new IllegalStateException("Can't set RegionDefine attribute for name:" + attributeName + ", value:" + value, e);
			} 
			
		}
		return rdef;
	}
	
	@SuppressWarnings("unchecked")
	public static final <V> V getValue(String key, Class<V> classsType) {
		// classsType is not checked; a stored value of another type fails only where the caller
		// uses the result.
		return (V)values.get(key);
	}
	
	public static final Object getValue(String key) {
		return values.get(key);
	}
	
	public static final boolean isBatching() {
		Boolean bl = getValue(KnownMeta.BATCHING.name(), Boolean.class);
		// A missing key counts as false. After setValue("BATCHING", true) on a member, this
		// returns true on that member only.
		return (bl!=null && bl);
	}
	
	/**
	 * return all service name and the implements
	 */
	@RemoteMethod
	public Map<String,String> listRemoteServices(){
		Map<String,Object> map = HotdeployHelper.<Object>getInstance(ManagerTypes.remoteService).getRegistry();
		TreeMap<String,String> tm = new TreeMap<>();
		// TreeMap orders the service names alphabetically; each value is the implementing class
		// name.
		for(String name:map.keySet())
			tm.put(name, map.get(name).getClass().getName());
		return tm;
	}
	
	@RemoteMethod
	public String setAQProcessorEnabled(ProcessorTypes procType,boolean enabled){
		MetaServiceFactory.createMetaService().enableAQProcessor(procType,enabled);
		return "done";
	}
}
