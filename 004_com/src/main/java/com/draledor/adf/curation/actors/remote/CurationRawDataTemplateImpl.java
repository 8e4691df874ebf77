/*
 * Wraps one cache region, found by full path, as a RawDataTemplate that writes values as
 * PdxInstances and reads them back as RawData. create must run first because it sets the region
 * that every other method uses. Writes go through toPdx, which accepts RawDataValue, PdxInstance
 * or any other object turned into JSON. Reads unwrap PdxInstance or TemporalValue entries into a
 * RawDataImpl that carries the key and the region path.
 */
package com.draledor.adf.curation.actors.remote;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationSession;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.temporal.TemporalValue;
import com.draledor.adf.grid.client.api.impl.RawDataImpl;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class CurationRawDataTemplateImpl implements RawDataTemplate{

	private Region<Object, Object> region;

	/**
	 * Resolves the cache from the session's cache id for this path, then the region; throws
	 * ADFException when the cache has no such region, and returns this for chaining.
	 */
	public  CurationRawDataTemplateImpl create(String fullPath) throws ADFException{
		Object cacheId = CurationSession.getCacheId(fullPath);
		CurationCache cache = CurationCache.getCacheInstance(cacheId);
		region = (Region<Object, Object> )cache.getRegion(fullPath);
		if(region == null) throw new ADFException("no path found:"+fullPath);
		return this;
	}
	
	public <T> void save(T value) {
		PdxInstance pdx = toPdx(value);
		// A random UUID is used as the key, so each save adds a new entry and never overwrites an
		// existing one.
		region.put(UUID.randomUUID().toString(), pdx);
	}

	protected <T> PdxInstance toPdx(T value) {
		if(value instanceof RawDataValue){
			RawDataValue rv = (RawDataValue)value;
			PdxInstance pdx = rv.toPdx();
			return pdx;
		}else if(value instanceof PdxInstance){
			return (PdxInstance)value;
		}
		else {
			// Any other object takes a round trip through JSON bytes to become a PdxInstance.
			byte[] bt = JsonUtils.objectToBytes(value);
			PdxInstance pdx = PdxUtils.fromJson(bt);
			return pdx;
		}
	}
	
	public <T> void put(Object key, T value) {
		PdxInstance pdx = toPdx(value);
		region.put(key, pdx);
	}
	
	@Override
	public <T> void putAll(Map<Object, Object> map){
		region.putAll(map);
	}

	public <T> void putAll(Map<Object, Object> map, Object aCallbackArgument){
		region.putAll(map, aCallbackArgument);
	}
	
	@Override
	public Object delete(Object key) {
		return region.remove(key);
	}

	public boolean containsKey(Object key){
		return region.containsKey(key);
	}
	
	@Override
	public RawData get(Object key) {
		Object o = region.get(key);
		if(o == null) return null;
		PdxInstance pdx = null;
		if(o instanceof PdxInstance) {
			pdx = (PdxInstance)o;
		}else if(o instanceof TemporalValue){
			TemporalValue tv = (TemporalValue)o;
			pdx = (PdxInstance) tv.getOriginValue();
		}
		RawDataValue v = null;
		if(pdx != null) v = new RawDataValueImpl(pdx);
		RawData raw = new RawDataImpl(key, v, region.getFullPath());
		return raw;
	}
	
	public Object get(Object key, boolean isDirect) {
		// Returns the stored object as is, with no unwrapping or RawData wrapping.
		Object obj = region.get(key);
		return obj;
	}

	@Override
	public Iterator<Object> localKeyIterator() {
		return region.keySet().iterator();
	}

	public Iterator<Map.Entry<Object, Object>> localEntryIterator() {
		return region.entrySet().iterator();
	}


	@Override
	public String getFullPath() {
		return region.getFullPath();
	}


}
