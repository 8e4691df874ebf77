package com.draledor.adf.grid.client.api.support;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.client.api.support.ADFServiceContext.Keys;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.manager.MultipleUserSupporter;
import com.draledor.adf.grid.manager.RegionHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes into the path that the caller put in ADFServiceContext (PATH, on GRID when given).
 * Values are stored as PDX (a JSON text, a map or a bean through its JSON). With BATCHING set the
 * callback arguments mark the write as a batch import.
 */
public class BasicGridService {

	static final String BATCHING_ARG = "adf.import.batching";

	private Region<Object, Object> region() {
		String path = (String) ADFServiceContext.getValue(Keys.PATH);
		String grid = (String) ADFServiceContext.getValue(Keys.GRID);
		Region<Object, Object> region;
		if (StringUtils.isEmpty(grid)) {
			region = RegionHelper.getRegion(path);
		} else {
			region = MultipleUserSupporter.getRegionService(grid).getRegion(path);
		}
		if (region == null) {
			throw new ADFException("no path found:" + path + " grid:" + grid);
		}
		return region;
	}

	public void put(Object key, Object value) {
		region().put(key, PdxUtils.getPdxValue(value), callbackArgs(null));
	}

	public void putAll(Map<?, ?> map) {
		putAll(map, null);
	}

	public void putAll(Map<?, ?> map, Map<String, Object> callbackArgs) {
		Map<Object, Object> values = new HashMap<Object, Object>();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			values.put(e.getKey(), PdxUtils.getPdxValue(e.getValue()));
		}
		region().putAll(values, callbackArgs(callbackArgs));
	}

	private Map<String, Object> callbackArgs(Map<String, Object> given) {
		Map<String, Object> args = new HashMap<String, Object>();
		if (given != null) {
			args.putAll(given);
		}
		if (Boolean.TRUE.equals(ADFServiceContext.getValue(Keys.BATCHING))) {
			args.put(BATCHING_ARG, true);
		}
		return args;
	}
}
