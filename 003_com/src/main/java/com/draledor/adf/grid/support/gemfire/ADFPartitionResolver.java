package com.draledor.adf.grid.support.gemfire;

import com.gemstone.gemfire.cache.EntryOperation;
import com.gemstone.gemfire.cache.PartitionResolver;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.Map;

/**
 * Partition resolver of the user paths. A key is a JSON object of column values, e.g.
 * {"vbeln":"1","posnr":"10"}; when the path defines resolver columns (RegionDefine_v3, set by
 * resolver-columns), entries are routed by the values of those columns only, so entries of paths
 * that share the column values land in the same bucket. Any other key is routed as it is.
 */
public class ADFPartitionResolver implements PartitionResolver {

	private static final String SEPARATOR = ",";

	@Override
	public Object getRoutingObject(EntryOperation op) {
		Object key = op.getKey();
		if (!(key instanceof String)) {
			return key;
		}
		Object def = op.getRegion().getUserAttribute();
		if (!(def instanceof RegionDefine_v3)) {
			return key;
		}
		String[] columns = ((RegionDefine_v3) def).getResolverColumns();
		if (!hasResolverColumns(columns)) {
			return key;
		}
		String resolverKey = genResolverKey(columns, (String) key);
		return resolverKey != null ? resolverKey : key;
	}

	protected boolean hasResolverColumns(String[] columns) {
		return columns != null && columns.length > 0;
	}

	/**
	 * The values of the columns in the JSON key, joined by ",": columns [a,b] and key
	 * {"a":"1","b":2,"c":"x"} give "1,2". Null when the key is not a JSON object or lacks a
	 * column.
	 */
	protected String genResolverKey(String[] columns, String key) {
		if (key == null || !key.trim().startsWith("{")) {
			return null;
		}
		Map<?, ?> values = JsonUtils.jsonToObject(key, Map.class);
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			Object v = values.get(columns[i]);
			if (v == null) {
				return null;
			}
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(v);
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public void close() {
	}
}
