/*
 * Remote methods, run on region members, that read and write temporal entries. Reads fetch the
 * per-identity TemporalProcessor from TemporalManager and select the entry valid at validAt as
 * recorded by asOf. Writes wrap values in a TemporalValue and skip any value the identity's
 * processor already reports through checkExist. Otherwise they put into this member's local data
 * under a key made of a fresh random UUID plus the identity key. A removal is stored as an entry
 * with a null value. rebuildData converts plain entries in local primary data into that temporal
 * form.
 */
package com.draledor.adf.grid.data.temporal;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.impl.EntryImpl;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.data.temporal.utils.TemporalHelper;
import com.draledor.adf.grid.data.temporal.utils.TemporalKeyUtils;
import com.draledor.adf.grid.data.temporal.utils.TemporalUtils;
import com.draledor.adf.grid.data.temporal.utils.TemporalValueUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Temporal Region service, data manipulate on the Temporal Region
 * 
 */
@RemoteService(securityCheckFlag = false, value = TemporalRegionService.SRV_ID)
public class TemporalRegionService
{
	public static final String SRV_ID = "com.draledor.adf.grid.data.temporal.TemporalRegionService";

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public PdxInstance getAsof(String path, String identityKey, long validAt, long asOf)
	{
		TemporalProcessor temporlList = TemporalManager.getInstance().getTemporalList(path, identityKey);
		// getAsOf may yield null when nothing matches the two times; processResult then returns
		// null to the caller.
		TemporalEntry entry = temporlList.getAsOf(validAt, asOf);
		PdxInstance result = this.processResult(entry);
		return result;
	}

	/**
	 * Turns a matched entry into the PDX returned to clients by passing its stored original value
	 * through TemporalValueUtils.processNoOriginFiled; yields null when no entry matched.
	 */
	private PdxInstance processResult(TemporalEntry entry)
	{
		PdxInstance result = null;
		if (entry != null)
		{
			// only return origin field
			result = TemporalValueUtils.processNoOriginFiled(entry.getValue().getOriginValue());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public Map<String, PdxInstance> getAll(String path, List<String> keysList, long validAt, long asOf)
	{
		Map<String, PdxInstance> resultMap = new HashMap<String, PdxInstance>();
		// The identity keys iterated come from the FILTERS set in the service context, and each
		// key without a match at the given times maps to null in the result.
		Set<String> filter = (Set<String>) ADFServiceContext.getValue(ADFServiceContext.Keys.FILTERS);
		Iterator<String> i = filter.iterator();
		while (i.hasNext())
		{
			String identityKey = i.next();
			TemporalProcessor temporlList = TemporalManager.getInstance().getTemporalList(path, identityKey);
			TemporalEntry entry = temporlList.getAsOf(validAt, asOf);
			PdxInstance value = processResult(entry);
			resultMap.put(identityKey, value);
		}
		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public <V> void putTemporal(String path, String identityKey, PdxInstance originValue, long validFrom,
			long validTo, long writtenTime, Map<String, Object> callbackArgs)
	{
		// constructTValue builds the value from the original PDX, after which the caller's
		// validity window and written time overwrite whatever it set.
		TemporalValue tvalue = TemporalValueUtils.constructTValue(path, originValue);
		tvalue.setValidFrom(validFrom);
		tvalue.setValidTo(validTo);
		tvalue.setWrittenTime(writtenTime);
		this.put(path, identityKey, tvalue, callbackArgs);
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public <V> void put(String path, String identityKey, TemporalValue tvalue, Map<String, Object> callbackArgs)
	{
		// A random UUID makes every put a new region key, so duplicate suppression rests entirely
		// on checkExist.
		TemporalRKey rkey = TemporalKeyUtils.createTemporalRKey(UUID.randomUUID().toString(), identityKey);
		if (this.checkExist(identityKey, tvalue))
		{
			return;
		}
		Region<TemporalRKey, PdxInstance> r = (Region<TemporalRKey, PdxInstance>) RegionHelper.getRegion(path);
		// Restricts the write to the data held on this member.
		r = PartitionRegionHelper.getLocalData(r);
		PdxInstance regionValue = TemporalValueUtils.tvalueToPdx(path, tvalue);
		r.put(rkey, regionValue, callbackArgs);
	}

	/**
	 * Used by rebuildData; the caller sets no validity times, and the result is null when the
	 * identity's processor already holds an equal value.
	 */
	private Map.Entry<TemporalRKey, PdxInstance> constructTRegionEntry(String path, String identityKey,
			PdxInstance originValue)
	{
		TemporalRKey rkey = TemporalKeyUtils.createTemporalRKey(UUID.randomUUID().toString(), identityKey);

		TemporalValue tvalue = TemporalValueUtils.constructTValue(path, originValue);
		if (this.checkExist(identityKey, tvalue))
		{
			return null;
		}
		PdxInstance regionValue = TemporalValueUtils.tvalueToPdx(path, tvalue);
		return new EntryImpl<TemporalRKey, PdxInstance>(rkey, regionValue);
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public boolean removeTemporal(String path, String identityKey, long validFrom, long validTo, long writtenTime,
			Map<String, Object> callbackArgs)
	{
		// The writtenTime argument is not forwarded; remove stamps the current time itself.
		return this.remove(path, identityKey, validFrom, validTo, callbackArgs);
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public boolean remove(String path, String identityKey, long validFrom, long validTo,
			Map<String, Object> callbackArgs)
	{
		long writtenTime = TemporalUtils.now();

		// The key's UUID is reused in the region key, so the tombstone can be traced back to its
		// TemporalKey.
		TemporalKey tkey = TemporalKeyUtils.createTemporalKey(validFrom, validTo, writtenTime);
		TemporalRKey rkey = TemporalKeyUtils.createTemporalRKey(tkey.getUuid(), identityKey);

		// A null value marks this validity window as removed.
		TemporalValue tvalue = new TemporalValue(tkey, null);
		if (this.checkExist(identityKey, tvalue))
		{
			// Every path returns true, including when an equal removal already exists.
			return true;
		}
		Region<TemporalRKey, PdxInstance> r = (Region<TemporalRKey, PdxInstance>) RegionHelper.getRegion(path);
		r = PartitionRegionHelper.getLocalData(r);
		PdxInstance regionValue = TemporalValueUtils.tvalueToPdx(path, tvalue);
		r.put(rkey, regionValue, callbackArgs);
		return true;
	}

	/**
	 * Takes the region path from the service context rather than from the caller, so it only
	 * resolves correctly inside a remote invocation that has a path set.
	 */
	private boolean checkExist(String identityKey, TemporalValue value)
	{
		String path = ADFServiceContext.getPath();
		TemporalProcessor temporalList = TemporalManager.getInstance().getTemporalList(path, identityKey);
		return temporalList.checkExist(value);
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public <V> void putAllTemporal(String path, Map<String, TemporalValue> map, Map<String, Object> callbackArgs)
	{
		this.putAll(path, map, callbackArgs);
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public <V> void putAll(String path, Map<String, TemporalValue> map, Map<String, Object> callbackArgs)
	{
		// A null or empty map returns without touching the region.
		if (map == null || map.size() <= 0)
		{
			return;
		}

		Region<TemporalRKey, PdxInstance> r = (Region<TemporalRKey, PdxInstance>) RegionHelper.getRegion(path);
		Map<TemporalRKey, PdxInstance> transfer = new HashMap<TemporalRKey, PdxInstance>();
		Set<String> filters = (Set<String>) ADFServiceContext.getValue(ADFServiceContext.Keys.FILTERS);
		for (Iterator<String> it = filters.iterator(); it.hasNext();)
		{
			String identityKey = it.next();
			// Values are matched to the filter set's identity keys; map entries whose keys are not
			// in the filter set are not written.
			TemporalValue tvalue = map.get(identityKey);
			TemporalRKey rkey = TemporalKeyUtils.createTemporalRKey(UUID.randomUUID().toString(), identityKey);
			if (this.checkExist(identityKey, tvalue))
			{
				continue;
			}
			PdxInstance regionValue = TemporalValueUtils.tvalueToPdx(path, tvalue);
			transfer.put(rkey, regionValue);
		}
		// All accepted values go to local data in a single putAll carrying the callback arguments.
		r = PartitionRegionHelper.getLocalData(r);
		r.putAll(transfer, callbackArgs);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	public Map<TemporalKey, String> getHistoryDump(String identityKey)
	{
		// Path comes from the service context, as in checkExist.
		String path = ADFServiceContext.getPath();
		TemporalProcessor temporlList = TemporalManager.getInstance().getTemporalList(path, identityKey);
		Map<TemporalKey, String> historyDump = temporlList.getHistoryDump();
		return historyDump;
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod
	public boolean rebuildData()
	{
		// Not an ON_REGION method, so the region path is read from the service context.
		String path = ADFServiceContext.getPath();
		if (!TemporalHelper.isEnableTemporal(path))
		{
			LogUtil.getCoreLog().error(
					"Region {} is not a temporal region or don't define temporal validFrom/validTo attributes!", path);
			return false;
		}
		LogUtil.startTimer();
		Region r = RegionHelper.getRegion(path);
		// Only primary copies are scanned, so each entry is converted once and not again from a
		// redundant copy.
		r = PartitionRegionHelper.getLocalPrimaryData(r);
		Iterator<Map.Entry> it = r.entrySet().iterator();
		Map<TemporalRKey, PdxInstance> transfer = new HashMap<TemporalRKey, PdxInstance>();
		List<String> toDeleteList = new ArrayList<String>();
		int i = 0;
		while (it.hasNext())
		{
			Map.Entry entry = it.next();
			PdxInstance valuePdx = (PdxInstance) entry.getValue();
			// only construct if need
			if (!TemporalValueUtils.isTemporalValue(valuePdx))
			{
				// Unconverted entries are expected to be keyed by their identity string.
				String identityKey = (String) entry.getKey();
				Map.Entry<TemporalRKey, PdxInstance> toAddEntry = this.constructTRegionEntry(path, identityKey,
						valuePdx);
				// The original key is queued for deletion even when constructTRegionEntry returned
				// null because the value already exists.
				toDeleteList.add(identityKey);
				if (toAddEntry != null)
				{
					transfer.put(toAddEntry.getKey(), toAddEntry.getValue());
				}
				i++;
				// add/delete batch to 500
				if (toDeleteList.size() % 500 == 0)
				{
					// Old keys are removed before the converted entries are added.
					r.removeAll(toDeleteList);
					r.putAll(transfer);
					toDeleteList.clear();
					transfer.clear();
				}
			}
		}
		// Flushes the final partial batch.
		if (toDeleteList.size() > 0)
		{
			r.removeAll(toDeleteList);
			r.putAll(transfer);
			toDeleteList.clear();
			transfer.clear();
		}
		LogUtil.getCoreLog()
				.info("Finished rebuilding data to temporal data on region {}, total transfer counts:{}, cost:{}.",
						path, i, LogUtil.cost());
		return true;
	}
}
