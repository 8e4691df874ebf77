/*
 * An in-memory region that keeps its entries in a ConcurrentHashMap and overrides the lookup,
 * write, view and size methods of EmptyRegion. The driver fills one of these for each globally
 * cached region and reads its size after indexing.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.CacheLoaderException;
import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.TimeoutException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CurationRegion<K,V> extends EmptyRegion<K,V> {

	/**
	 * ConcurrentHashMap rejects null keys and values, so put or get with null throws
	 * NullPointerException.
	 */
	private final Map<K,V> localMap =new ConcurrentHashMap<>();
	
	@Override
	public String getName() {
		return super.getName();
	}
	
	
	@Override
	public String getFullPath() {
		return super.getFullPath();
	}
	@Override
	public V get(Object key) throws CacheLoaderException, TimeoutException {
		return localMap.get(key);
	}

	@Override
	public V put(Object key, Object value) throws TimeoutException, CacheWriterException {
		// The casts are unchecked, so a key or value of the wrong type is not caught here.
		return localMap.put((K)key, (V) value);
	}
    
    @Override
    public Set keySet() {
    	return this.localMap.keySet();
    }
    
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return this.localMap.entrySet();
	}


	@Override
	public void putAll(Map sub) {
		localMap.putAll(sub);
	}

	@Override
	public Map getAll(Collection coll) {
		// Keys not present in the region map to null in the result.
		Map map = new HashMap<>();		
		coll.forEach(key->{
			map.put(key, this.localMap.get(key));
		});
		
		return map;
	}
	@Override
	public int size() {
		return localMap.size();
	}


}
