/*
 * Remote service that counts and purges region entries by PDX type. The coordinating methods get a
 * proxy from IBiz.remote(PdxTypeTool.class) and route the per-member methods onto the region. Each
 * data-holding member then works only on its local primary buckets, and the caller combines the
 * answers: removals as a sum, type counts through a merging collector. Type lookups join the
 * RegionPdxTypeRegionHelper records with this member's PDX type registry.
 */
package com.draledor.adf.grid.data;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.execute.DefaultResultCollector;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.gemstone.gemfire.pdx.internal.PdxType;
import com.gemstone.gemfire.pdx.internal.TypeRegistry;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.verhist.RegionPdxTypeKey;
import com.draledor.adf.grid.data.verhist.RegionPdxTypeRegionHelper;
import com.draledor.adf.grid.data.verhist.RegionPdxTypeValue;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RemoteService(value = PdxTypeTool.srvID, securityCheckFlag = false)
public class PdxTypeTool {

    /**
     * Service id used as the value of this class's RemoteService annotation.
     */
    public static final String srvID = "com.draledor.adf.grid.data.PdxTypeTool";

    /**
     * Purges entries of one PDX type across members, with the total coming back through the SUM
     * collector type declared on removeRegionDataOfPdxTypeId. It then deletes the RegionPdxTypeKey
     * record for the region and type id, even when no entries were removed.
     */
    @RemoteMethod
    public Integer removeAllRegionDataOfPdxTypeId(String gridPath, Integer pdxTypeId) {
        IRemoteService<PdxTypeTool> irs = IBiz.remote(PdxTypeTool.class);
        Integer ret = irs.onRegion(gridPath).removeRegionDataOfPdxTypeId(gridPath, pdxTypeId);
        LogUtil.getCoreLog().info("removed total " + ret + " records from " + gridPath);
        RegionPdxTypeRegionHelper.removeRegionPdxTypeKey(new RegionPdxTypeKey(gridPath, pdxTypeId));
        return ret;
    }

    /**
     * Runs on each member and looks only at local primary data, so each primary entry is checked
     * on one member and the per-member counts add up without overlap. A region that is not
     * partitioned is left untouched and yields 0. An entry is removed only when its value is a
     * PdxInstanceImpl with the given type id, and it is counted only when remove returned a value.
     */
    @RemoteMethod(collectorType = RemoteMethod.CollectorTypes.SUM)
    public Integer removeRegionDataOfPdxTypeId(String gridPath, Integer pdxTypeId) {
        int ret = 0;
        Region<Object, Object> r = (Region<Object, Object>) RegionHelper.getRegion(gridPath);
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            r = PartitionRegionHelper.getLocalPrimaryData(r);
            Set<Object> rks = r.keySet();
            for (Object rk : rks) {
                Object rv = r.get(rk);
                if (rv instanceof PdxInstanceImpl) {
                    PdxInstanceImpl pdx = (PdxInstanceImpl) rv;
                    if (pdx.getPdxType().getTypeId() == pdxTypeId) {
                        if (r.remove(rk) != null)
                            ret++;
                    }
                }
            }
        }

        LogUtil.getCoreLog().debug("removed " + ret + " records from " + gridPath);
        return ret;
    }

    /**
     * Runs locally: maps each type id recorded for the region to its PdxType in this member's
     * registry.
     */
    @RemoteMethod
    public List<PdxType> getPdxTypesForRegion(String gridPath) {
        List<PdxType> result = new ArrayList<>();
        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        TypeRegistry tr = cache.getPdxRegistry();
        List<RegionPdxTypeValue> rptvs = RegionPdxTypeRegionHelper.getAllPdxTypeByRegion(gridPath);
        for (RegionPdxTypeValue rptv : rptvs) {
            result.add(tr.getType(rptv.getPdxTypeId()));
        }
        return result;
    }

    /**
     * The anonymous collector merges the per-member maps by adding counts for equal PdxType keys
     * and skips null member results. addResult is synchronized because results from several
     * members can arrive concurrently. Example: {T1=3} and {T1=2, T2=1} merge to {T1=5, T2=1}.
     */
    @RemoteMethod
    public Map<PdxType, Long> getDataCountOfPdxTypeForRegion(String gridPath) {
        IRemoteService<PdxTypeTool> irs = IBiz.remote(PdxTypeTool.class);
        Map<PdxType, Long> results = irs.withResultCollector(new DefaultResultCollector() {
            Map<PdxType, Long> result = new HashMap<>();

            @Override
            public Object getResult() throws FunctionException {
                return result;
            }

            @Override
            public synchronized void addResult(DistributedMember distributedMember, Object item) {
                Map<PdxType, Long> typeCnt = (Map) item;
                if (typeCnt != null) {
                    for (Iterator<PdxType> itr = typeCnt.keySet().iterator(); itr.hasNext(); ) {
                        PdxType k = itr.next();
                        Long v = typeCnt.get(k);
                        if (result.containsKey(k)) {
                            Long v0 = result.get(k);
                            result.put(k, v0 + v);
                        } else {
                            result.put(k, v);
                        }
                    }
                }
            }
        }).onRegion(gridPath)
                .countOfPdxTypeForRegion(gridPath);
        LogUtil.getCoreLog().debug("counted total " + results.size() + " pdxtypes for " + gridPath);
        return results;
    }


    /**
     * Counts this member's local primary values for each PdxType and ignores values that are not
     * PdxInstanceImpl. A region that is not partitioned returns an empty map.
     */
    @RemoteMethod
    public Map<PdxType, Long> countOfPdxTypeForRegion(String gridPath) {
        Map<PdxType, Long> result = new HashMap<>();
        Region<Object, Object> r = (Region<Object, Object>) RegionHelper.getRegion(gridPath);
        if (PartitionRegionHelper.isPartitionedRegion(r)) {
            r = PartitionRegionHelper.getLocalPrimaryData(r);
            for (Iterator<Object> it = r.values().iterator(); it.hasNext(); ) {
                Object obj = it.next();
                if (obj instanceof PdxInstanceImpl) {
                    PdxInstanceImpl pdx = (PdxInstanceImpl) obj;
                    PdxType pt = pdx.getPdxType();
                    if (result.containsKey(pt)) {
                        result.put(pt, result.get(pt) + 1);
                    } else {
                        result.put(pt, 1L);
                    }


                }
            }
        }
        LogUtil.getCoreLog().debug("counted " + result.size() + " pdxtypes for " + gridPath);
        return result;
    }
}
