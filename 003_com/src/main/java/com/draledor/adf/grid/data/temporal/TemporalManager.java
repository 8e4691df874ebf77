package com.draledor.adf.grid.data.temporal;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.data.temporal.utils.TemporalValueUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The temporal lists of this member: per path, one TemporalProcessor per identity key. A list is
 * brought in line with the region's local data each time it is asked for (only the bucket of the
 * identity key is read on a partitioned path), so it sees every write on this member whether or
 * not the async queue has processed it yet.
 */
public class TemporalManager {

	private static final TemporalManager INST = new TemporalManager();

	private final ConcurrentHashMap<String, Map<Object, TemporalProcessor>> temporalMap = new ConcurrentHashMap<String, Map<Object, TemporalProcessor>>();

	public static final TemporalManager getInstance() {
		return INST;
	}

	public TemporalProcessor getTemporalList(String path, String identityKey) {
		return getTemporalList(RegionHelper.getRegion(path), path, identityKey);
	}

	/**
	 * The lists held for the path, null when none was asked for since the last clean.
	 */
	public Map<Object, TemporalProcessor> getTemporalMap(String path) {
		return temporalMap.get(path);
	}

	public void cleanTemporalList(String path) {
		temporalMap.remove(path);
	}

	/**
	 * Adds a record written to a temporal path (key is its TemporalRKey) to its entity's list and,
	 * with needIndex, gives the index changes the write causes; null for any other key.
	 */
	public TemporalIndexCollection processTemporal(Region region, String path, Object key, TemporalValue value,
			boolean needIndex) {
		if (!(key instanceof TemporalRKey)) {
			LogUtil.getCoreLog().warn("Key {} on temporal path {} is not a TemporalRKey, skipped.", key, path);
			return null;
		}
		TemporalRKey rkey = (TemporalRKey) key;
		TemporalProcessor tp = getTemporalList(region, path, rkey.getIdentityKey());
		tp.put(rkey, value);
		return needIndex ? tp.indexChanges(value) : null;
	}

	private TemporalProcessor getTemporalList(Region<?, ?> region, String path, String identityKey) {
		Map<Object, TemporalProcessor> map = temporalMap.computeIfAbsent(path,
				p -> new ConcurrentHashMap<Object, TemporalProcessor>());
		TemporalProcessor tp = map.computeIfAbsent(identityKey, k -> new TemporalProcessor());
		load(region, identityKey, tp);
		return tp;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void load(Region<?, ?> region, String identityKey, TemporalProcessor tp) {
		if (region == null) {
			return;
		}
		Region data = region;
		if (region instanceof PartitionedRegion) {
			data = ((PartitionedRegion) region).getBucketRegion(new TemporalRKey(null, identityKey));
			if (data == null) {
				return;
			}
		}
		Set<String> uuids = new HashSet<String>();
		for (Object o : data.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (!(entry.getKey() instanceof TemporalRKey)) {
				continue;
			}
			TemporalRKey rkey = (TemporalRKey) entry.getKey();
			if (!identityKey.equals(rkey.getIdentityKey())) {
				continue;
			}
			uuids.add(rkey.getUuid());
			if (!tp.contains(rkey.getUuid())) {
				Object value = entry.getValue();
				if (value instanceof PdxInstance) {
					tp.put(rkey, TemporalValueUtils.pdxToTValue((PdxInstance) value));
				} else if (value instanceof TemporalValue) {
					tp.put(rkey, (TemporalValue) value);
				}
			}
		}
		tp.retain(uuids);
	}
}
