/*
 * Consumes batches of asynchronous cache events and keeps a per-region history of PDX type
 * versions. processEvents passes each event to processSingleEvent. That method ignores non-PDX
 * values and destroys and finds the region's latest history entry. It writes version 1 when there
 * is none, or the next number when the new type adds fields. storeVerHist records the region's
 * latest version in the meta region, saves a VerHistValue in the VERHIST region and then hands the
 * PDX instance to the version service. One VerHistProcessLocalVars is shared across a batch: it
 * caches the latest entry per region and remembers the previous event's region and type, so
 * repeats within a batch need no region reads.
 */
package com.draledor.adf.grid.data.verhist;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.distributed.DistributedLockService;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.gemstone.gemfire.pdx.internal.PdxType;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.common.SimpleEntry;
import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaTypes;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.data.version.impl.VersionServiceImpl;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.error.ErrorManager;
import com.draledor.adf.grid.manager.error.ErrorTypes;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilter;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

@AsyncEventFilter
public class VerHistManager
        implements IAsyncEventFilter {

    /**
     * Always returns true, whether or not single events failed: a failing event is logged to the
     * error manager under VERSION_HIS, and the loop moves on to the next one.
     */
    @Override
    public boolean processEvents(final List<AsyncEvent> events) {
        long t0 = System.currentTimeMillis();
        LogUtil.getCoreLog().debug("VersionHistManager processEvents start: receive AsyncEvent size:{}", events.size());
        try {
            // One locals object per batch, so its cache and skip state never carry over from one
            // call to the next.
            VerHistProcessLocalVars locals = new VerHistProcessLocalVars();
            for (AsyncEvent event : events) {
                // Set before processing so that processVersion can reach the event being handled.
                locals.setCurrentEvent(event);
                try {
                    this.processSingleEvent(event, locals);
                } catch (Exception e) {
                    ErrorManager.asyncQueueError().logError(ErrorTypes.VERSION_HIS.name(), event.getRegion().getFullPath(), event, e);
                }
            }

        } catch (Exception e) {
            LogUtil.getCoreLog().info("VersionHistManager processEvents error:", e);
            return true;
        } finally {
            long t = System.currentTimeMillis() - t0;
            LogUtil.getCoreLog().debug("VersionHistManager processEvents end: used time:{}", t);
        }
        return true;
    }

    /**
     * Only PDX values from non-destroy operations are versioned; any other value is ignored. An
     * event whose region and PDX type equal those of the last event that passed this check in the
     * batch returns early, so it neither writes history nor reaches processVersion.
     */
    void processSingleEvent(final AsyncEvent event, VerHistProcessLocalVars locals) {
        LogUtil.getCoreLog().trace("event:{}", event);
        Region region = event.getRegion();
        String key = event.getKey().toString();
        Object obj = event.getDeserializedValue();
        String regionPath = GridPathNameUtil.escapePath(region.getFullPath());
        Operation op = event.getOperation();

        if (obj != null && obj instanceof PdxInstance) {
            if (op.isDestroy())
                return;

            PdxInstance pdx = (PdxInstance) obj;
            locals.setCurrentPdxInstance(pdx);
            // The update-user field becomes the who of any history written for this event; a field
            // value that is not a String fails this cast.
            locals.setCurrUser((String) pdx.getField(ReservedFields.UPDATE_USER_NAME.fieldName()));

            PdxInstanceImpl pii = (PdxInstanceImpl) pdx;
            PdxType pdxType = pii.getPdxType();
            LogUtil.getCoreLog().debug("pdxtype:{}", pdxType);
            // Example: with three puts of the same type to one region in a batch, only the first
            // goes on, and the second and third return here. Objects.equals also copes with the
            // null fields that exist before the first PDX event.
            if (Objects.equals(regionPath, locals.getPrecedingRegion()) &&
                Objects.equals(pdxType, locals.getPrecedingPdxType())) {
                LogUtil.getCoreLog().debug("SKIP: same region same pdxtype");
                return;
            }
            locals.setPrecedingRegion(regionPath);
            locals.setPrecedingOperation(op);
            locals.setPrecedingPdxType(pdxType);


            Entry<VerHistKey, VerHistValue> prevVerHistEntry = this.getPrevVerHistEntry(regionPath, locals);
            VerHistValue prevVerHistVal = null;
            if (prevVerHistEntry != null)
                prevVerHistVal = prevVerHistEntry.getValue();

            RegionPdxTypeRegionHelper.newRegionPdxTypeValue(regionPath, pdxType.getTypeId());

            // A null value happens when the meta region names a version whose VERHIST entry is
            // missing, and that case restarts the history at version 1.
            if (prevVerHistEntry == null || prevVerHistVal == null) {
                this.initVerHist(regionPath, pdxType, op.toString(), key, locals);
            } else {
                PdxType prevPdxType = prevVerHistVal.getPdxType();
                if (this.needAppendVerHist(regionPath, pdxType, prevPdxType, locals)) {
                    String prevVer = prevVerHistVal.getVersion();
                    this.appendVerHist(regionPath, prevVer, pdxType, prevPdxType, op.toString(), key, locals);
                }
            }
        }
    }

    /**
     * A new history version is needed only when the new pdx type has fields
     * the previous one lacks.
     */
    boolean needAppendVerHist(String regionPath, PdxType newPdxType, PdxType prevPdxType, VerHistProcessLocalVars locals) {
        // Example: previous fields [id, name] and new fields [id, name, age] give true; new fields
        // [id] give false, because removing fields never adds a version. Field order does not
        // matter.
        List<String> prevFieldNames = prevPdxType.getFieldNames();
        List<String> newFieldNames = newPdxType.getFieldNames();
        if (prevFieldNames.containsAll(newFieldNames)) {
            LogUtil.getCoreLog().debug("IGNORE: no fields added: {} >= {}", prevFieldNames.size(), newFieldNames.size());
            return false;
        }

        return true;
    }

    Entry<VerHistKey, VerHistValue> appendVerHist(String regionPath, String prevVer, PdxType newPdxType, PdxType prevPdxType, String operation,
                                                  String bizKey, VerHistProcessLocalVars locals) {
        LogUtil.getCoreLog().debug("appendVerHist: regionPath={}, pdxType={}", regionPath, newPdxType);
        String latestVer = (String) MetaRegionHelper.getInstance().getValue(regionPath, MetaTypes.VERHIST);
        // The number comes from the region's latest version in the meta region, not from prevVer.
        // Example: a stored "3" gives new version "4", and prevVer is kept as the back link. A
        // null or non-numeric stored value makes parseInt throw, and processEvents logs that for
        // this event.
        Integer vno = Integer.parseInt(latestVer, 10);
        vno++;
        String newver = vno.toString();
        return this.storeVerHist(regionPath, newver, prevVer, newPdxType, prevPdxType, operation, bizKey, locals);
    }

    Entry<VerHistKey, VerHistValue> initVerHist(String regionPath, PdxType pdxType, String operation, String bizKey, VerHistProcessLocalVars locals) {
        LogUtil.getCoreLog().debug("initVerHist: regionPath={}, pdxType={}", regionPath, pdxType);
        // The first history entry is always version "1", pointing back to "0", with no previous
        // type.
        return this.storeVerHist(regionPath, "1", "0", pdxType, null, operation, bizKey, locals);
    }


    Entry<VerHistKey, VerHistValue> storeVerHist(String regionPath, String newVer, String prevVer, PdxType newPdxType, PdxType prevPdxType,
                                                 String operation, String bizKey, VerHistProcessLocalVars locals) {

        // Written first so that the next appendVerHist for this region reads the new number as the
        // latest.
        MetaRegionHelper.getInstance().putValue(regionPath, MetaTypes.VERHIST, newVer, true);
        Map<String, Entry<VerHistKey, VerHistValue>> mapRV = locals.getMapRegionVerHist();

        VerHistKey k = new VerHistKey(regionPath, newVer);
        VerHistValue v = new VerHistValue(regionPath, newVer, newPdxType);
        v.setPrevVer(prevVer);
        v.setPrevPdxType(prevPdxType);
        v.setOperation(operation);
        v.setBizKey(bizKey);
        v.setWho(locals.getCurrUser());
        v.setWhen(System.currentTimeMillis());
        // Stored under the pair (regionPath, newVer), so each version of a region gets its own
        // entry.
        VerHistRegionHelper.setVerHistValue(k, v);

        String[] keyColNames = null;
        // If the business key parses as JSON, its field names are passed on as key columns;
        // otherwise keyColNames stays null and only an info log is written.
        try {
            JsonObject jo = JsonObject.append(bizKey);
            keyColNames = jo.toMap().keySet().toArray(new String[0]);
        } catch (Throwable e) {
            LogUtil.getCoreLog().info("bizKey not in JSON format: {}", bizKey);
        }

        // Reached only when a history entry has just been written.
        this.processVersion(regionPath, locals.getCurrentPdxInstance(), locals, keyColNames);

        Entry<VerHistKey, VerHistValue> ret = new SimpleEntry<VerHistKey, VerHistValue>(k, v);

        // Caching the new entry makes later events of this region in the same batch compare
        // against this type instead of rereading the regions.
        mapRV.put(regionPath, ret);
        return ret;

    }

    /**
     * Failures in the version service are logged with the path and event key and not rethrown, so
     * the history entry already saved stays in place.
     */
    void processVersion(String gridPath, PdxInstance pdx, VerHistProcessLocalVars locals, String[] keyColNames) {
        AsyncEvent event = locals.getCurrentEvent();

        event.getKey();
        boolean lockedOnReplicatedRegion = false;

        RegionHelper.getMetaRegion("VERSION");

        try {

            if (pdx != null) {
                VersionService vs = new VersionServiceImpl();
                vs.processVersion(gridPath, pdx, null, null, keyColNames);
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().error("error occur when processevent on path:{} ,key:{}", gridPath, event.getKey(), e);
        }
    }

    private boolean fetchLockOnReplicateRegion(String fullPath, Object key) {
        DistributedLockService ds = DistributedLockService.getServiceNamed(fullPath);
        if (ds != null) {
            boolean gotLock = ds.lock(key,  /* waitTimeoutMsec */0,  /* waitLeaseMsec */10 * 1000);
            return gotLock;
        }
        return false;
    }

    private void releaseLockOnReplicateRegion(String fullPath, Object key) {
        DistributedLockService ds = DistributedLockService.getServiceNamed(fullPath);
        if (ds != null) {
            ds.unlock(key);
        }
    }


    /**
     * Looks first in the batch cache, then falls back to the meta region's latest version and the
     * matching VERHIST entry. Returns null only when the region has no recorded version. An entry
     * whose value is null is still returned and cached.
     */
    Entry<VerHistKey, VerHistValue> getPrevVerHistEntry(String regionPath, VerHistProcessLocalVars locals) {
        Map<String, Entry<VerHistKey, VerHistValue>> mapRV = locals.getMapRegionVerHist();
        Entry<VerHistKey, VerHistValue> o = mapRV.get(regionPath);
        if (o != null)
            return o;

        String ver = (String) MetaRegionHelper.getInstance().getValue(regionPath, MetaTypes.VERHIST);
        LogUtil.getCoreLog().debug("***** MetaRegionHelper.getInstance().getValue({}):ver={}", regionPath, ver);
        if (ver == null) return null;
        VerHistKey k = new VerHistKey(regionPath, ver);
        VerHistValue v = (VerHistValue) VerHistRegionHelper.getVerHistValue(k);
        if (v == null) {
            LogUtil.getCoreLog().info("**?** VerHistRegionHelper.getVerHistValue({},{}) returned null", regionPath, ver);
        }

        Entry<VerHistKey, VerHistValue> ret = new SimpleEntry<VerHistKey, VerHistValue>(k, v);
        mapRV.put(regionPath, ret);
        return ret;
    }

}
