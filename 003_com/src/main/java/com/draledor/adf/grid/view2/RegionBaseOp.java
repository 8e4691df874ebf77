/*
 * Client-side facade that runs each region operation remotely by calling the same-named
 * RegionOpService method. Every method asks ADFHybridCacheManager for the connection from
 * findMaserConnection, builds a fresh RegionOpService proxy with IBiz.remote and binds it to that
 * connection's pool, so no state is kept between calls. queryForList is shaped differently: it
 * targets onServers with a ListResultCollector and reads its answer from the collector instead of
 * the call's return value.
 */
package com.draledor.adf.grid.view2;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.view2.common.ListResultCollector;

import java.util.List;
import java.util.Map;

public final class RegionBaseOp {

	/**
	 * 根据主键查询
	 * @param regionPath
	 * @param clazz
	 * @param key
	 * @return
	 */
	public <T> T get(String regionPath, Class<T> clazz, String key){
		// The lookup, proxy and binding are repeated in each method, so every call uses whatever
		// connection the cache manager reports at that moment.
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		RegionOpService biz = remote.onServer(conn.getPool());

		return biz.get(regionPath, clazz, key);
	}

	/**
	 * 查询所有
	 * @param regionPath
	 * @param clazz
	 * @return
	 */
	public <T> List<T> getAll(String regionPath, Class<T> clazz){
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		RegionOpService biz = remote.onServer(conn.getPool());

		return biz.getAll(regionPath, clazz);
	}

	/**
	 * 查询Lucene
	 * @param regionPath
	 * @param clazz
	 * @param query
	 * @return
	 */
	public <T> List<T> queryForList(String regionPath, Class<T> clazz, String query){
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		// A new collector per call keeps one query's results from mixing with another's; the
		// collector flattens list results from several servers into one list.
		RegionOpService biz = remote.withResultCollector(new ListResultCollector()).onServers(conn.getPool());
		biz.queryForList(regionPath, clazz, query);
		// The proxy call's return value is discarded, and this unchecked cast assumes every
		// collected element is of type T.
		List<T> result = (List<T>)remote.getResultColector().getResult();

		return result;
	}

	/**
	 * 更新
	 * @param regionPath
	 * @param key
	 * @param value
	 */
	public void put(String regionPath, String key, Object value){
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		RegionOpService biz = remote.onServer(conn.getPool());

		biz.put(regionPath, key, value);
	}

	/**
	 * 批量更新
	 * @param regionPath
	 * @param map
	 */
	public void putAll(String regionPath, Map map){
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		RegionOpService biz = remote.onServer(conn.getPool());

		biz.putAll(regionPath, map);
	}
	
	/**
	 * 删除
	 * @param regionPath
	 * @param key
	 */
	public void remove(String regionPath, String key){
		GridConnection conn = ADFHybridCacheManager.getInstance().findMaserConnection();
		IRemoteService<RegionOpService> remote = IBiz.remote(RegionOpService.class);
		RegionOpService biz = remote.onServer(conn.getPool());

		biz.remove(regionPath, key);
	}
}
