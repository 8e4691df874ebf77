/*
 * Runs the planning step of a compute job and later clears its shuffle data. doPlan loads the
 * job's schema, properties and command into the CurationDriver and plans, then lets a
 * CurationWanDriver mark which shuffle keys need a WAN shuffle. It writes one JobPlanVo per region
 * definition and a planned JobStatusVo through CCacheUtils. clearCache reads those plans back by
 * job id and clears the stream data of each plan marked for shuffling.
 */
package com.draledor.adf.curation.grid;

import com.draledor.adf.IBizExt;
import com.draledor.adf.connector.adf.client.IWanDataStreamService;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationWanDriver;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class CurationHelper {
    public final static String JOB_ACCEPTED = "accepted";
    public final static String JOB_PLANNING = "planning";
    public final static String JOB_PLANNED = "planned";


    /**
     * Returns true when at least one shuffle key needs a WAN shuffle. The worker id is recorded as
     * updatedBy on the job status.
     */
    public static final boolean doPlan(JobVo job, String workerId, Properties properties, String type) {
        long start = System.currentTimeMillis();
        CurationDriver driver = CurationDriver.getInstance();
        driver.setQaPaths(job.getCommand());
        CurationContext definition = driver.loadDefinition(job.getSchemaBytes(), null);
        driver.setPropertys(properties);
        driver.processProperties();
        driver.planCuration(false);
        driver.executeGlobalCache(true);

        List<JobPlanVo> list = new ArrayList<>();

        CurationWanDriver wanDriver = new CurationWanDriver();
        // The loop and the return value below both read definition.wanShuffleNeed, so this
        // analysis has to run before them.
        wanDriver.analyzeAndShuffle(definition, false);
        definition.regionDefineIterator().forEachRemaining(def -> {
            JobPlanVo plan = new JobPlanVo();
            plan.setJobId(job.getJobId());
            plan.setPath(def.asKey);
            RegionRuntimeInfo rtm = definition.getRegionRuntimeInfo(def.asKey);
            // The plan first gets an empty shuffle key and false; these defaults stay unless the
            // definition has a relation whose shuffle key is marked as needing a shuffle.
            plan.setTotalCount(rtm.totalCount);

            plan.setLatency(rtm.latency);
            plan.setShuffleKey("");
            plan.setNeedShuffle(false);
            CurationContext.RelationDefinition rel = definition.getRelationDefinition(def);
            if (rel != null) {
                // A relation needs a shuffle only if its shuffle key is in wanShuffleNeed.
                boolean needShuffle = definition.wanShuffleNeed.contains(rel.shuffleKey);

                if (needShuffle) {
                    String shuffleKey = rel.shuffleKey;
                    plan.setShuffleKey(shuffleKey);
                    plan.setNeedShuffle(needShuffle);
                    IWanDataStreamService srv = IBizExt.lookup(IWanDataStreamService.class);
                    int oldDataSize = srv.getDataSize(shuffleKey);
                    int oldIndexSize = srv.getIndexSize(shuffleKey);
                    // Stale stream data for the key is cleared at planning time; the data and
                    // index sizes before and after the clear are logged.
                    srv.clear(shuffleKey);
                    int newDataSize = srv.getDataSize(shuffleKey);
                    int newIndexSize = srv.getIndexSize(shuffleKey);
                    LogUtil.getCoreLog().info("Plan compute cache for {}, dataSize:{} -> {} indexSize:{} ->{}", shuffleKey, oldDataSize, newDataSize, oldIndexSize, newIndexSize);
                }
            }
            list.add(plan);

        });
        // Cost in milliseconds from the start of doPlan, so it includes the stream clears above.
        long cost = System.currentTimeMillis() - start;
        JobStatusVo jobStatus = new JobStatusVo();
        jobStatus.setJobId(job.getJobId());
        jobStatus.setStatus(JobState.STATUS_PLANNED());
        jobStatus.setUpdated(getDate());
        jobStatus.setUpdatedBy(workerId);
        jobStatus.setCost(cost);

        // Plans are written before the status, so by the time this thread marks the job planned,
        // its plans are already stored.
        CCacheUtils.savePlanResults(job.getJobId(), list);
        CCacheUtils.updateJobStatus(jobStatus);
        LogUtil.getCoreLog().info("wanShuffleNeed.size:{}", definition.wanShuffleNeed.size());
        return definition.wanShuffleNeed.size() > 0;
    }

    /**
     * Plain concatenation with no separator: job "j1" with path "/a/b" gives "j1/a/b".
     * JobPlanVo.toKey uses this key.
     */
    public static final String toPlanKey(String jobId, String path) {
        return jobId + path;
    }

    public final static TaskExecutionVo toTaskExecutionVo(CurationContext.WanShuffleStatus status) {
        TaskExecutionVo vo = new TaskExecutionVo();
        // Only the total count is carried over; other fields keep their defaults.
        vo.setTotalCount(status.totalCount);
        return vo;
    }

    public final static String getDate() {
        // Month-first date with milliseconds, used as the job status's updated value.
        return DateUtil.format(new Date(), "MM/dd/yyyy HH:mm:ss.SSS");
    }

    public final static void clearCache(String jobId) {
        // A null or empty id returns at once. A failed plan query returns null, and then nothing
        // is cleared.
        if (StringUtils.isEmpty(jobId)) {
            return;
        }
        Map<String, JobPlanVo> plans = CCacheUtils.getPlanResults(jobId);
        if (plans != null) {
            IWanDataStreamService srv = IBizExt.lookup(IWanDataStreamService.class);
            plans.values().stream().filter(plan -> plan.isNeedShuffle()).forEach(plan -> {
                int dataSize = srv.getDataSize(plan.getShuffleKey());
                int indexSize = srv.getIndexSize(plan.getShuffleKey());
                srv.clear(plan.getShuffleKey());
                LogUtil.getCoreLog().info("After computed,clear shuffleKey:{} dataSize:{} indexSize:{} success", plan.getShuffleKey(), dataSize, indexSize);
            });
        }
    }
}
