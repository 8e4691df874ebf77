package com.draledor.adf.grid.data;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The meta region (/_ADF/META): one value per path and MetaTypes, keyed by MetaKey.
 */
public final class MetaRegionHelper {

	private static final MetaRegionHelper INST = new MetaRegionHelper();

	public static final String META_REGION_NAME = "META";

	private Region<MetaKey, Object> metaRegion;

	private MetaRegionHelper() {
	}

	public static final MetaRegionHelper getInstance() {
		return INST;
	}

	/**
	 * Looks the region up once and keeps it; throws IllegalStateException while it does not exist.
	 */
	public static final synchronized Region<MetaKey, Object> getMetaRegion() {
		if (INST.metaRegion == null) {
			INST.metaRegion = RegionHelper.getMetaRegion(META_REGION_NAME);
			if (INST.metaRegion == null) {
				throw new IllegalStateException("Failed to get Meta Region: " + META_REGION_NAME);
			}
		}
		return INST.metaRegion;
	}

	public Object getValue(String path, MetaTypes type) {
		return getMetaRegion().get(new MetaKey(path, type));
	}

	/**
	 * With overwrite false an existing value is kept.
	 */
	public void putValue(String path, MetaTypes type, Object value, boolean overwrite) {
		MetaKey key = new MetaKey(path, type);
		if (overwrite) {
			getMetaRegion().put(key, value);
		} else {
			getMetaRegion().putIfAbsent(key, value);
		}
		LogUtil.getCoreLog().debug("Meta value {}={} saved.", key, value);
	}

	/**
	 * Every value of one type held in this member's copy of the meta region.
	 */
	@SuppressWarnings("unchecked")
	public <V> Map<MetaKey, V> getCachedValues(MetaTypes type) {
		Map<MetaKey, V> values = new HashMap<MetaKey, V>();
		for (Map.Entry<MetaKey, Object> e : getMetaRegion().entrySet()) {
			if (e.getKey().getType() == type) {
				values.put(e.getKey(), (V) e.getValue());
			}
		}
		return values;
	}
}
