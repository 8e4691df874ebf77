/*
 * Maintains the REGION_PDXTYPE meta region, which records which PDX type ids occur in each grid
 * region, keyed by region path plus type id. The region reference is fetched once and cached on
 * the singleton under the class lock. Per-path lookups run an OQL query on gridPath with quotes
 * escaped. rebuildRegionPdxType calls fetchFieldInfoForRegion on the region's members through
 * RegionPdxTypeRemoteService and merges their type ids, field names and key column names. It then
 * replaces the path's records and updates version info with the sorted non-reserved field names
 * and key column names.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.execute.DefaultResultCollector;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.version.impl.VersionServiceImpl;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RegionPdxTypeRegionHelper {
	
	private static final RegionPdxTypeRegionHelper instance = new RegionPdxTypeRegionHelper();
	/**
	 * Null until the first successful getRegionPdxTypeRegion call.
	 */
	private Region<RegionPdxTypeKey, RegionPdxTypeValue> regionPdxTypeRegion;
	
	private static final String REGION_PDXTYPE_REGION_NAME = "REGION_PDXTYPE";
	
	@SuppressWarnings("unchecked")
	public static final synchronized Region<RegionPdxTypeKey, RegionPdxTypeValue> getRegionPdxTypeRegion() {
		// A missing meta region raises IllegalStateException and leaves the field null, so the
		// next call tries again.
		if (instance.regionPdxTypeRegion == null) {
			@SuppressWarnings("rawtypes")
			Region r = RegionHelper.getMetaRegion(REGION_PDXTYPE_REGION_NAME);
			instance.regionPdxTypeRegion = (Region<RegionPdxTypeKey, RegionPdxTypeValue>) r;
			if (instance.regionPdxTypeRegion == null) {
				throw new IllegalStateException("Failed to get Meta Region: " + REGION_PDXTYPE_REGION_NAME);
			}
		}
		return instance.regionPdxTypeRegion;
	}

	public static final void newRegionPdxTypeValue(String gridPath, Integer pdxTypeId) {
		// A null path or type id is ignored without error.
		if (gridPath == null || pdxTypeId == null) {
			return;
		}
		RegionPdxTypeKey rptk = new RegionPdxTypeKey(gridPath, pdxTypeId);
		RegionPdxTypeValue rptv = new RegionPdxTypeValue(gridPath, pdxTypeId);
		// Writes and logs only for a pair not yet recorded, so repeat calls for a known pair
		// change nothing.
		if (!containsRegionPdxTypeKey(rptk)) {
			setRegionPdxTypeValue(rptk, rptv);
			LogUtil.getCoreLog().info("New region-pdxtype saved, region:{} , typeid:{}", gridPath, pdxTypeId);
		}
	}
	
	public static final void setRegionPdxTypeValue(RegionPdxTypeKey key, RegionPdxTypeValue value) {
		getRegionPdxTypeRegion().put(key, value);
	}
	
	public static final boolean containsRegionPdxTypeKey(RegionPdxTypeKey key) {
		return getRegionPdxTypeRegion().containsKey(key);
	}
	
	public static final RegionPdxTypeValue getRegionPdxTypeValue(RegionPdxTypeKey key) {
		return getRegionPdxTypeRegion().get(key);
	}

	// doubles single quotes so the value stays inside the OQL string literal
	private static String escapeOql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static final List<RegionPdxTypeValue> getAllPdxTypeByRegion(String gridPath) {
		List<RegionPdxTypeValue> lst = new ArrayList<RegionPdxTypeValue>();
		Region<?, ?> r = getRegionPdxTypeRegion();
		try {
			@SuppressWarnings("unchecked")
			SelectResults<RegionPdxTypeValue> sr = r
					.query("gridPath='" + escapeOql(gridPath) + "'");
			if (sr != null) {
				lst.addAll(sr);
			}
		} catch (Exception e) {
			LogUtil.getCoreLog().error(e.getMessage(), e);
		}
		return lst;
	}

	public static final void removeRegionPdxTypeKey(RegionPdxTypeKey key) {
		getRegionPdxTypeRegion().remove(key);
	}

	/**
	 * Returns the string "success" or "fail"; rebuildRegionPdxType checks for the exact value
	 * "success".
	 */
	public static final String removeRegionPdxType(String gridPath) {
		Region<RegionPdxTypeKey, RegionPdxTypeValue> r = getRegionPdxTypeRegion();
		try {
			@SuppressWarnings("unchecked")
			SelectResults<RegionPdxTypeValue> sr = r
					.query("gridPath='" + escapeOql(gridPath) + "'");
			if (sr != null && !sr.isEmpty()) {
				for (Iterator<RegionPdxTypeValue> it = sr.iterator(); it.hasNext();) {
					RegionPdxTypeValue v = it.next();
					// The key is rebuilt from the path and each record's type id, matching how
					// newRegionPdxTypeValue keys it.
					r.remove(new RegionPdxTypeKey(gridPath, v.getPdxTypeId()));
				}
			}
			return "success";
		} catch (Exception e) {
			LogUtil.getCoreLog().error(e.getMessage(), e);
			return "fail";
		}
	}

	public static final String rebuildRegionPdxType(String gridPath) throws Exception {
		
		IRemoteService<RegionPdxTypeRemoteService> irs = IBiz
				.remote(RegionPdxTypeRemoteService.class);
		
		final Set<Integer> totalIds = new HashSet<Integer>();
		final Set<String> totalFldNames = new HashSet<String>();	// Field names; ref: VersionServiceImpl
		final Set<String> totalKeyColNames = new HashSet<String>();	// Key column names
		
		// The collector gathers results by side effect into the three outer sets, and getResult
		// returns null.
		irs.withResultCollector(new DefaultResultCollector() {
			@Override
			public Object getResult() throws FunctionException {
				return null;
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public synchronized void addResult(DistributedMember distributedMember, Object item) {
				// Each item is the three-element array from fetchFieldInfoForRegion: type ids,
				// field names, key column names, in that order.
				Set[] result = (Set[]) item;
				if (result != null) {
					totalIds.addAll(result[0]);
					totalFldNames.addAll(result[1]);
					totalKeyColNames.addAll(result[2]);
					LogUtil.getCoreLog().debug("fetched " + result[0].size() + " pdxtypes from " + gridPath);
					LogUtil.getCoreLog().debug("fetched " + result[1].size() + " field names from " + gridPath);
					LogUtil.getCoreLog().debug("fetched " + result[2].size() + " key col names from " + gridPath);

				}
			}
			
		}).onRegion(gridPath).fetchFieldInfoForRegion(gridPath);
		
		Map<RegionPdxTypeKey, RegionPdxTypeValue> recs = new HashMap<RegionPdxTypeKey, RegionPdxTypeValue>();
		Iterator<Integer> it = totalIds.iterator();
		while (it.hasNext()) {
			Integer pdxTypeId = it.next();
			RegionPdxTypeKey k = new RegionPdxTypeKey(gridPath, pdxTypeId);
			RegionPdxTypeValue v = new RegionPdxTypeValue(gridPath, pdxTypeId);
			recs.put(k, v);
		}
		
		// Old records are cleared first; if clearing fails, nothing new is written and "fail" is
		// returned.
		if (!"success".equals(RegionPdxTypeRegionHelper.removeRegionPdxType(gridPath))) {
			return "fail";
		}
		RegionPdxTypeRegionHelper.getRegionPdxTypeRegion().putAll(recs);
		
		// Reserved field names are excluded from the versioned field list.
		totalFldNames.removeAll(ReservedFields.getNames());
		
		String[] verFldNames = totalFldNames.toArray(new String[0]);
		// Sorting gives the version update a fixed order regardless of which member reported a
		// name first.
		Arrays.sort(verFldNames);
		
		String[] verKeyColNames = totalKeyColNames.toArray(new String[0]);
		Arrays.sort(verKeyColNames);
		
		new VersionServiceImpl().updateVersion(gridPath, verFldNames, null, verKeyColNames);
		
		return "success";
	}
	
	@SuppressWarnings("unchecked")
	public static Set[] fetchFieldInfoForRegion(String gridPath) {
		Set<Integer> pdxTypeIds = new HashSet<Integer>();
		Set<String> fldNames = new HashSet<String>();
		Set<String> keyColNames = new HashSet<String>();	// Key column names
		
		// For a partitioned region only local primaries are read, so a bucket is not also counted
		// from its redundant copies; other regions are read whole.
		Region r = RegionHelper.getRegion(gridPath);
		if (PartitionRegionHelper.isPartitionedRegion(r)) {
			r = PartitionRegionHelper.getLocalPrimaryData(r);
		}
		for (Iterator<Map.Entry<Object, Object>> it = r.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> ent = it.next();
			Object k = ent.getKey();
			// String keys are passed to JsonObject.append and the resulting map's keys collected
			// as key column names; any exception is swallowed, so such keys add no names.
			if (k instanceof String) {
				String key = (String) k;
				try {
					JsonObject jo = JsonObject.append(key);
					keyColNames.addAll(jo.toMap().keySet());
				} catch (Exception e) {}
			}
			Object v = ent.getValue();
			// Only values that are PdxInstanceImpl contribute type ids and field names.
			if (v instanceof PdxInstanceImpl) {
				PdxInstanceImpl pdx = (PdxInstanceImpl) v;
				pdxTypeIds.add(pdx.getPdxType().getTypeId());
				fldNames.addAll(pdx.getFieldNames());
			}
		}
		return new Set[] {pdxTypeIds, fldNames, keyColNames};
	}
}
