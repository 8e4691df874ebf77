package com.draledor.adf.client.api;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.client.api.impl.EntryImpl;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.LuceneParam;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.query.ServerPageResults;
import com.draledor.adf.grid.query.lucene.Lucene2StepService;
import com.draledor.adf.grid.query.lucene.LuceneDirectQueryOnServerService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Data calls on the grid's paths. onPath gives a service bound to one path; its reads and writes
 * go to the path's region as RegionHelper finds it (a proxy region on a client, the region itself
 * on a server), its OQL queries to that region's query service, and its Lucene queries to the
 * query services of the servers that hold the path. Values are written as PDX (a JSON text, a
 * map or a bean through its JSON) and read as JSON text.
 */
public class ADFService {

	private String path;
	private int limit = -1;

	/**
	 * Connects this client to the grids of a naming server; with locators the naming is added
	 * first.
	 */
	public boolean connect(String naming, String locators) {
		if (StringUtils.isNotEmpty(locators)) {
			GridUtils.manager().addExtraNaming(naming, locators);
		}
		return GridUtils.connect(naming);
	}

	public ADFService onPath(String path) {
		ADFService srv = new ADFService();
		srv.path = path;
		return srv;
	}

	/**
	 * Most entries a Lucene list query returns; not set, lucene.batchsize.
	 */
	public ADFService useLimit(int limit) {
		this.limit = limit;
		return this;
	}

	private Region<Object, Object> region() {
		Region<Object, Object> region = RegionHelper.getRegion(path);
		if (region == null) {
			throw new ADFException("no path found:" + path);
		}
		return region;
	}

	private static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof PdxInstance) {
			return PdxUtils.toJson(value);
		}
		if (value instanceof String) {
			return (String) value;
		}
		return JsonUtils.objectToJson(value);
	}

	public String get(Object key) {
		return toText(region().get(key));
	}

	public void put(Object key, Object value) {
		region().put(key, PdxUtils.getPdxValue(value));
	}

	public void putAll(Map<?, ?> map) {
		Map<Object, Object> values = new HashMap<Object, Object>();
		for (Entry<?, ?> e : map.entrySet()) {
			values.put(e.getKey(), PdxUtils.getPdxValue(e.getValue()));
		}
		region().putAll(values);
	}

	/**
	 * True when the key held a value.
	 */
	public boolean remove(Object key) {
		Region<Object, Object> region = region();
		// a client's remove gets no old value back from the server: ask the server first
		if (ADFRuntime.getRuntime().isClientSide()) {
			boolean held = region.containsKeyOnServer(key);
			region.remove(key);
			return held;
		}
		return region.remove(key) != null;
	}

	/**
	 * Removes every entry of the path.
	 */
	public void removeAll() {
		Region<Object, Object> region = region();
		Set<Object> keys = ADFRuntime.getRuntime().isClientSide() ? region.keySetOnServer()
				: new HashSet<Object>(region.keySet());
		if (!keys.isEmpty()) {
			region.removeAll(keys);
		}
		LogUtil.getCoreLog().info("Removed {} entries of path:{}", keys.size(), path);
	}

	/**
	 * Runs an OQL query through the path's grid and gives its results as they come.
	 */
	public List<Object> queryOql(String oql) {
		Region<Object, Object> region = region();
		RegionService rs = region.getRegionService();
		String poolName = region.getAttributes().getPoolName();
		QueryService qs;
		if (rs instanceof ClientCache && poolName != null) {
			qs = PoolManager.find(poolName).getQueryService();
		} else {
			qs = rs.getQueryService();
		}
		try {
			SelectResults<Object> results = (SelectResults<Object>) qs.newQuery(oql).execute();
			return new ArrayList<Object>(results.asList());
		} catch (Exception e) {
			throw new ADFException("Query failed:" + oql, e);
		}
	}

	/**
	 * The entries (key, JSON value) matching a Lucene query, best first.
	 */
	public List<Entry<String, String>> queryForEntries(String query) {
		return queryEntries(query, null);
	}

	public List<String> queryForList(String query) {
		return queryForList(query, null);
	}

	/**
	 * The JSON values matching a Lucene query, in the order of orderBys (e.g. "age DESC, name
	 * ASC").
	 */
	public List<String> queryForList(String query, String orderBys) {
		List<String> list = new ArrayList<String>();
		for (Entry<String, String> e : queryEntries(query, orderBys)) {
			list.add(e.getValue());
		}
		return list;
	}

	/**
	 * The first value matching a Lucene query, read from its JSON; null when none matches.
	 */
	public <T> T queryForObject(String query, Class<T> cls) {
		List<Entry<String, String>> entries = queryEntries(query, null);
		if (entries.isEmpty()) {
			return null;
		}
		return JsonUtils.jsonToObject(entries.get(0).getValue(), cls);
	}

	private List<Entry<String, String>> queryEntries(String query, String orderBys) {
		SimpleLuceneParam param = new SimpleLuceneParam(query, null, orderBys);
		// without useLimit, one block of hits (lucene.batchsize)
		param.setLimit(limit > 0 ? limit : LuceneParam.BLOCK_SIZE);
		IRemoteService<LuceneDirectQueryOnServerService> irs = IBiz.remote(LuceneDirectQueryOnServerService.class);
		Object[] found = irs.onServer(path).queryForList(path, param, false);
		List<Entry<String, String>> entries = new ArrayList<Entry<String, String>>();
		if (found != null) {
			for (Object o : found) {
				if (o != null) {
					Entry<?, ?> e = (Entry<?, ?>) o;
					entries.add(new EntryImpl<String, String>(String.valueOf(e.getKey()), toText(e.getValue())));
				}
			}
		}
		return entries;
	}

	public PageResults<String> queryPage(String query, int pageNo, int pageSize) {
		return queryPage(query, null, pageNo, pageSize);
	}

	/**
	 * One page (numbered from 1) of the entries matching a Lucene query, in the order of orderBy.
	 */
	public PageResults<String> queryPage(String query, String orderBy, int pageNo, int pageSize) {
		SimpleLuceneParam param = new SimpleLuceneParam(query, null, orderBy);
		param.setPageNo(pageNo);
		param.setPageSize(pageSize);
		IRemoteService<Lucene2StepService> irs = IBiz.remote(Lucene2StepService.class);
		ServerPageResults spr = irs.onServer(path).remoteQueryPage(param);
		List<Entry<String, String>> entries = new ArrayList<Entry<String, String>>();
		List<Object> keys = new ArrayList<Object>(spr.getKeys());
		if (!keys.isEmpty()) {
			Map<Object, Object> values = region().getAll(keys);
			for (Object key : keys) {
				entries.add(new EntryImpl<String, String>(String.valueOf(key), toText(values.get(key))));
			}
		}
		return new PageResults<String>(spr.getTotalCount(), entries);
	}
}
