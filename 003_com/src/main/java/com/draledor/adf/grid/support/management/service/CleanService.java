/*
 * Remote cleanup that runs on every server to empty one region, then clears the region's temporal
 * list and its index, reporting back through the function's result sender. A non-partitioned
 * region is emptied by removing all its keys. A partitioned region gets a temporary one-second
 * idle expiry, and the server polls until its own local share is empty, within a bounded number of
 * polls. A failure while emptying sends the exception and stops. Failures in the two later steps
 * are sent, but the run still goes on to the final result.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.data.temporal.TemporalManager;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.util.Set;

import org.drools.core.util.StringUtils;

@RemoteService(CleanService.CleanServiceName)
public class CleanService {
    public static final String CleanServiceName = "RegionCleanService";

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void clean(String regionName) {

        LogUtil.startTimer();
        // The sender belongs to the current remote call, so errors and the final message go back
        // to whoever invoked it.
        FunctionContext functionContext = ADFServiceContext.getFunctionContext();
        ResultSender resultSender = functionContext.getResultSender();
        // A null or empty name is rejected before the cache is touched.
        if (StringUtils.isEmpty(regionName)) {
            LogUtil.getCoreLog().error("Region name is null");
            resultSender.sendException(new IllegalArgumentException(
                    "Region name is null"));
            return;
        }
        Cache cache = null;
        Region region = null;
        try {
            cache = CacheFactory.getAnyInstance();
            region = cache.getRegion(regionName);
            // The size is taken before clearing and is used only for logging.
            int totalSize = region.size();
            LogUtil.startTimer();
            if (!PartitionRegionHelper.isPartitionedRegion(region)) {
	            LogUtil.getCoreLog().info("Start clean on server:{} ,region:{},totalSize:{}", ADFConfigHelper.getNodeName(), regionName, totalSize);
                Set allKeys = region.keySet();
                region.removeAll(allKeys);
            } else {
                try {
                    // let entries expire, then wait until the local data of the partitioned region is empty
                    region.getAttributesMutator().setCustomEntryIdleTimeout(new CleanExpire());
                    // Only this server's local share is watched, since every server runs the same
                    // call on its own data.
                    Region r = PartitionRegionHelper.getLocalData(region);
                    int rsize = r.size();
	                LogUtil.getCoreLog().info("Start clean on server:{} ,region:{},totalSize:{},localSize:{}", ADFConfigHelper.getNodeName(), regionName, totalSize, rsize);
                    // Poll budget: more than 300000 local entries allows a hundredth of the size,
                    // e.g. 500000 gives 5000 polls. Any smaller size allows 3000.
                    int num = rsize > 300000 ? rsize / 100 : 3000;
                    while (rsize > 0) {
                        Util.sleep(20);
                        // The pre-decrement throws once the count drops below zero, after num+1
                        // checks that still found entries.
                        if (--num < 0)
                            throw new ADFException("timeout when cleaning " + regionName + ", size=" + rsize);
                        rsize = r.size();
                    }
                } catch (Throwable t) {
                    LogUtil.getCoreLog().error("", t);
                    // The error is rethrown so the outer handler logs it and sends it to the
                    // caller.
                    throw t;
                } finally {
                    // The custom idle expiry is removed even after a timeout, so entries written
                    // later are not destroyed after one idle second.
                    region.getAttributesMutator().setCustomEntryIdleTimeout(null);
                }
            }
            LogUtil.getCoreLog().debug("Clean for path:{} totalSize:{} cost:{}", regionName, totalSize, LogUtil.cost());
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Clean Region {} exception", regionName, e);
            resultSender.sendException(e);
            return;
        }

        // This is reached only when emptying succeeded, because a failure above returns early.
        try {
            clearTemporalList(region);
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Clean TemporalList {} exception", regionName, e);
            resultSender.sendException(e);
        }

        try {
            boolean success = ADFContext.getBean(IIndexerProvider.class).clearIndex(regionName);
            // A false result is only logged and is not sent to the caller as an exception.
            if (!success) {
                LogUtil.getCoreLog().error("No clean executed, perhaps without lucene support on this path:" + regionName);
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Clean Index {} exception", regionName, e);
            resultSender.sendException(e);
        }

        String clientId = cache.getDistributedSystem().getDistributedMember()
                .getId();
        StringBuilder sb = new StringBuilder();
        sb.append(cache.getDistributedSystem().getDistributedMember().getId());
        sb.append(":Finish Clean");
        // lastResult closes this member's result stream with its member id followed by ":Finish
        // Clean".
        resultSender.lastResult(sb.toString());
	    LogUtil.getCoreLog().info("End clean on server:{} ,region:{} done. cost:{} ", ADFConfigHelper.getNodeName(), regionName, LogUtil.cost());

    }

    /**
     * The temporal list is cleared only when the region's user attribute is a definition with
     * temporal enabled. A null attribute is skipped. An attribute of another type fails the cast,
     * and the caller's catch sends that error.
     */
    private void clearTemporalList(Region region) {
        RegionDefine_v3 def = (RegionDefine_v3) region.getUserAttribute();
        boolean enableTemporal = def != null && def.isEnabledTemporal();
        if (enableTemporal)
            TemporalManager.getInstance().cleanTemporalList(region.getFullPath());
    }

}
