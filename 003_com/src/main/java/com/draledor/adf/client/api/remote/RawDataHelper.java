package com.draledor.adf.client.api.remote;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.client.api.impl.RawDataImpl;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.temporal.TemporalValue;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Makes RawDataTemplates over the regions this member reaches through RegionHelper.
 */
public class RawDataHelper {

	private static final RawDataHelper INST = new RawDataHelper();

	public static RawDataHelper getInstance() {
		return INST;
	}

	/**
	 * Fails when the path has no region.
	 */
	public RawDataTemplate createTemplate(String fullPath) {
		Region<Object, Object> region = RegionHelper.getRegion(fullPath);
		if (region == null) {
			throw new ADFException("no path found:" + fullPath);
		}
		return new RegionRawDataTemplate(region);
	}

	/**
	 * The value stored under the key of the path; null when the key is absent.
	 */
	public RawDataValue fetchByKey(String fullPath, Object key) {
		RawData data = createTemplate(fullPath).get(key);
		return data == null ? null : data.getValue();
	}

	private static class RegionRawDataTemplate implements RawDataTemplate {

		private final Region<Object, Object> region;

		RegionRawDataTemplate(Region<Object, Object> region) {
			this.region = region;
		}

		/**
		 * Values are stored as PDX: a RawDataValue or PdxInstance as it is, anything else through
		 * its JSON.
		 */
		private PdxInstance toPdx(Object value) {
			if (value instanceof RawDataValue) {
				return ((RawDataValue) value).toPdx();
			} else if (value instanceof PdxInstance) {
				return (PdxInstance) value;
			}
			return PdxUtils.fromJson(JsonUtils.objectToBytes(value));
		}

		@Override
		public <T> void put(Object key, T value) {
			region.put(key, toPdx(value));
		}

		/**
		 * The values are stored as given.
		 */
		@Override
		public <T> void putAll(Map<Object, Object> map) {
			region.putAll(map);
		}

		@Override
		public <T> void putAll(Map<Object, Object> map, Object aCallbackArgument) {
			region.putAll(map, aCallbackArgument);
		}

		@Override
		public Object delete(Object key) {
			return region.remove(key);
		}

		@Override
		public boolean containsKey(Object key) {
			return region.containsKey(key);
		}

		/**
		 * The entry with its PDX value (the origin value of a temporal entry); the value is null
		 * for a value of any other type. Null when the key is absent.
		 */
		@Override
		public RawData get(Object key) {
			Object o = region.get(key);
			if (o == null) {
				return null;
			}
			PdxInstance pdx = null;
			if (o instanceof PdxInstance) {
				pdx = (PdxInstance) o;
			} else if (o instanceof TemporalValue) {
				pdx = (PdxInstance) ((TemporalValue) o).getOriginValue();
			}
			RawDataValue v = pdx == null ? null : new RawDataValueImpl(pdx);
			return new RawDataImpl(key, v, region.getFullPath());
		}

		@Override
		public Iterator<Object> localKeyIterator() {
			return region.keySet().iterator();
		}

		@Override
		public String getFullPath() {
			return region.getFullPath();
		}
	}
}
