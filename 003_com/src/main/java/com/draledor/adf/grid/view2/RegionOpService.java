/*
 * Server-side handlers, each marked RemoteMethod, for the remote calls made by RegionBaseOp. Reads
 * go straight to the region from RegionHelper: a stored PdxInstance is rendered to JSON and parsed
 * into the requested class, and any other value is returned only if it already is an instance of
 * that class. queryForList builds a Lucene query, gathers matching keys from each index repository
 * of the region, then fetches those keys in one batch. Writes and removals go through
 * ADFService.onPath instead of the region.
 */
package com.draledor.adf.grid.view2;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;

public class RegionOpService {

	@RemoteMethod
	public <T> T get(final String regionPath, final Class<T> clazz, final String key) {
		Region region = RegionHelper.getRegion(regionPath);
		Object value = region.get(key);
		// An absent key gives null.
		if(value == null){
			return null;
		}

		if(value instanceof  PdxInstance){
			return JsonUtils.jsonToObject(PdxUtils.toJson(value), clazz);
		}

		if(clazz.isInstance(value)){
			return (T)value;
		}

		// A value of another type yields null instead of a ClassCastException, so callers cannot
		// tell it apart from an absent key.
		return null;
	}

	@RemoteMethod
	public <T> List<T> getAll(final String regionPath, final Class<T> clazz) {
		Region region = RegionHelper.getRegion(regionPath);
		List<T> resultList = new ArrayList<T>();
		// An empty region gives an empty list, never null; entries whose value is neither a
		// PdxInstance nor a clazz instance are skipped.
		if(!region.isEmpty()) {
			region.keySet().forEach((k) -> {
				Object value = region.get(k);
				if (value instanceof PdxInstance) {
					resultList.add(JsonUtils.jsonToObject(PdxUtils.toJson(value), clazz));
				} else if (clazz.isInstance(value)) {
					resultList.add((T) value);
				}
			});
		}

		return resultList;
	}

	@RemoteMethod
	public <T> List<T> queryForList(final String regionPath, final Class<T> clazz, final String query) {
		IIndexerProvider indexerMgr = ADFContext.getBean(IIndexerProvider.class);
		IRepositoryManager repositoryManager = indexerMgr.getRepositoryManager(regionPath);
		Collection<IIndexRepository> repositories = repositoryManager.getAllRepositories();

		// Parsing happens before any repository is touched; a bad query string ends the call with
		// IllegalArgumentException.
		Query lucenceQuery = getQuery(query);

		List<String>  keyList = new ArrayList<>();
		repositories.forEach((k) -> {
			// A failing repository is logged and skipped, so the result can silently lack its
			// matches instead of the whole query failing.
			try {
				keyList.addAll(k.findAllKeys(lucenceQuery));
			} catch (Exception e) {
				LogUtil.getCoreLog().error("query error!!!", e);
			}
		});

		Region<String, PdxInstance> region = RegionHelper.getRegion(regionPath);
		List<T> resultList = new ArrayList<>();
		// Unlike get, every fetched value is treated as a PdxInstance; results follow the map's
		// iteration order, and a key found by two repositories appears once since the map holds
		// one entry per key.
		Map<String, PdxInstance> map = region.getAll(keyList);
		map.forEach((k, v) -> resultList.add(JsonUtils.jsonToObject(PdxUtils.toJson(v), clazz)));

		return resultList;
	}

	@RemoteMethod
	public void put(final String regionPath, final String key, final Object value) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		adfService.onPath(regionPath).put(key,  value);
	}

	@RemoteMethod
	public void putAll(final String regionPath, final Map map) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		adfService.onPath(regionPath).putAll(map);
	}

	@RemoteMethod
	public void remove(final String regionPath, final String key) {
		ADFService adfService = ADFContext.getBean(ADFService.class);
		adfService.onPath(regionPath).remove(key);
	}

	/**
	 * On a parse error (LuceneQueryProvider gives null for the query string, throws for the
	 * filter) this logs and throws an IllegalArgumentException, so no repository is queried.
	 */
	private Query getQuery(String query){
		Query lucenceQuery = null;
		try {
			lucenceQuery = LuceneQueryProvider.getQuery(query, LuceneQueryProvider.getDefaultFilter(), null);
		} catch (QueryNodeException e) {
			LogUtil.getCoreLog().error("build query error!!!", e);
			throw new IllegalArgumentException("build query error: " + query, e);
		}
		if (lucenceQuery == null) {
			throw new IllegalArgumentException("build query error: " + query);
		}
		return lucenceQuery;
	}
}
