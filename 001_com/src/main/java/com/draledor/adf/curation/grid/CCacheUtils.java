/*
 * Static helpers that read and write the compute layer's job, plan, job-status, task-execution and
 * task-stat records in the five meta regions under "/_COMPUTE", each looked up by path through
 * RegionHelper. The path-to-lifetime map drives both the server-side schema check, made through a
 * remote ICCacheSchemaService call, and the client-side proxy region setup. Task statistics pass
 * through two static fields: the two-argument updateTaskStat stores the id and stat object, and
 * the no-argument form turns that object's declared fields into JSON. It stores the JSON under a
 * JSON key. These statics are class-wide, so every caller in the JVM shares one current task id
 * and stat.
 */
package com.draledor.adf.curation.grid;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.draledor.adf.IBizExt;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CCacheUtils {
    public final static String R_JOB = "/" + CCacheSchemaService.prefix + "/job";
    public final static String R_JOB_EXECUTION = "/" + CCacheSchemaService.prefix + "/job_execution";
    public final static String R_PLANNED = "/" + CCacheSchemaService.prefix + "/job_plan";
    public final static String R_TASK_EXECUTION = "/" + CCacheSchemaService.prefix + "/task_execution";
    public final static String R_TASK_STAT = "/" + CCacheSchemaService.prefix + "/task_stat";
    /**
     * Lifetimes in seconds: DAY1 is 86400, DAY3 is 259200 and DAY7 is 604800.
     */
    public final static int DAY1 = 3600 * 24;
    public final static int DAY3 = 3600 * 24 * 3;
    public final static int DAY7 = 3600 * 24 * 7;

    /**
     * The same map is sent to the servers by checkMetaRegions and iterated on the client by
     * initClientMetaRegions, so a path added here gets both a server region and a client proxy.
     */
    public final static Map<String, Integer> metaRegionNames = new HashMap<>();
    /**
     * Starts empty, so the no-argument updateTaskStat does nothing until an id is set.
     */
    public static String taskId = "";
    /**
     * Must be set before the no-argument updateTaskStat runs with a non-blank id, because that
     * method reads this object's class and fields.
     */
    public static Object taskStat;
    // meta region paths and their entry time-to-live in seconds
    static {
        metaRegionNames.put(R_JOB, DAY7);
        metaRegionNames.put(R_JOB_EXECUTION, DAY7);
        metaRegionNames.put(R_PLANNED, DAY3);
        metaRegionNames.put(R_TASK_EXECUTION, DAY3);
        metaRegionNames.put(R_TASK_STAT, DAY3);
    }

    public static final void saveJob(JobVo job) {

        Region region = RegionHelper.getRegion(R_JOB);
        // Keyed by job id, so saving a job with an existing id replaces the stored job.
        region.put(job.getJobId(), job);
    }

    public static final JobVo getJob(String jobId) {
        Region region = RegionHelper.getRegion(R_JOB);
        JobVo vo = (JobVo) region.get(jobId);
        return vo;
    }

    /**
     * Runs an OQL query over the plan region with jobId bound to $1, then rekeys the results by
     * toKey (job id plus path). If nothing matches, the map is empty. If the query fails, the
     * error is logged and null is returned, which clearCache checks for.
     */
    public static final Map<String, JobPlanVo> getPlanResults(String jobId) {
        Region region = RegionHelper.getRegion(R_PLANNED);
        Query query = region.getRegionService().getQueryService().newQuery("select * from " + R_PLANNED + " where jobId=$1");
        try {
            SelectResults results = (SelectResults) query.execute(new Object[]{jobId});
            List<JobPlanVo> list = results.asList();
            Map<String, JobPlanVo> map = new HashMap<>();
            // If two plans share a toKey, the later one in the result list wins.
            list.forEach(plan -> map.put(plan.toKey(), plan));
            return map;
        } catch (Exception e) {
            LogUtil.getCoreLog().error(jobId, e);
            return null;
        }
    }

    public static final void savePlanResults(String jobId, List<JobPlanVo> plans) {
        Region region = RegionHelper.getRegion(R_PLANNED);
        // Each plan is stored under job id plus path, so planning a job again overwrites plans for
        // the same paths, while plans for paths that are no longer present stay in the region.
        plans.stream().forEach(plan -> region.put(plan.toKey(), plan));
    }

    public static final void updateJobStatus(JobStatusVo status) {
        Region region = RegionHelper.getRegion(R_JOB_EXECUTION);
        region.put(status.getJobId(), status);
    }

    public static final JobStatusVo getJobStatus(String jobId) {
        Region region = RegionHelper.getRegion(R_JOB_EXECUTION);
        return (JobStatusVo) region.get(jobId);
    }

    /**
     * Never returns null: a null id or a missing entry both give a fresh empty TaskExecutionVo.
     * The parameter shadows the static taskId field.
     */
    public static final TaskExecutionVo getTaskStatus(String taskId) {
        if (taskId != null) {
            Region region = RegionHelper.getRegion(R_TASK_EXECUTION);

            TaskExecutionVo vo = (TaskExecutionVo) region.get(taskId);
            return vo != null ? vo : new TaskExecutionVo();
        } else {
            return new TaskExecutionVo();
        }
    }

    public static final void updateTaskStatus(TaskExecutionVo status) {
        Region region = RegionHelper.getRegion(R_TASK_EXECUTION);
        region.put(status.getTaskId(), status);
    }

    public static final void saveFailedTask(TaskExecutionVo status) {
        Region region = RegionHelper.getRegion(R_TASK_EXECUTION);
        // A millisecond timestamp is appended to the task id, giving keys like
        // "<taskId>/yyyy-MM-dd HH:mm:ss.SSS". Each failure is therefore kept as its own entry,
        // apart from the task's current status stored under the bare id.
        region.put(status.getTaskId() + "/" + JobHelper.now("yyyy-MM-dd HH:mm:ss.SSS"), status);
    }

    /**
     * Client-side setup. It needs a ClientCache to exist already, since getAnyInstance throws when
     * there is none. A proxy region is created only for meta paths that are missing, but every
     * path is registered with GridUtils as both a computing path and a local path on each call.
     */
    public final static void initClientMetaRegions() {
        ClientCache cc = ClientCacheFactory.getAnyInstance();
        GridUtils.getGemFirePool("_COMPUTING");
        Iterator<String> iter = metaRegionNames.keySet().iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            if (cc.getRegion(path) == null) {
                RegionHelper.createProxyRegion("_COMPUTING", path);
            }
            GridUtils.addComputingPath(path);
            GridUtils.addLocalPath("_COMPUTING", path);
        }
    }

    public final static void checkMetaRegions() {
        // Delegates to the remote service, whose interface marks the call to run on the servers.
        ICCacheSchemaService srv = IBizExt.lookup(ICCacheSchemaService.class);
        srv.checkMetaRegions(metaRegionNames);
    }

    public final static void checkRoutingRegion() {
        // The routing region path is fixed here; the server's text result is only logged, not
        // acted on.
        LogUtil.getCoreLog().info("Start check routing region:{}", "/_compute_routing");
        ICCacheSchemaService srv = IBizExt.lookup(ICCacheSchemaService.class);
        String result = srv.checkRoutingRegion("/_compute_routing");
        LogUtil.getCoreLog().info("end check routing region, result:{}", result);
    }

    public static final JobVo toJobVo(RequestProtocol.JobRequest job, CurationContext ctx) {
        JobVo vo = new JobVo();
        vo.setSchemaBytes(job.xmlBytes());
        vo.setViewPath(ctx.viewPath);
        vo.setMainPath(ctx.mainPath);
        // The creation time is kept to second precision, unlike the millisecond stamps used for
        // failed tasks.
        vo.setCreated(JobHelper.now("yyyy-MM-dd HH:mm:ss"));
        vo.setExecutionBytes(job.drlBytes());

        vo.setJobId(job.jobId());
        vo.setCommand(job.command());
        vo.setPartitionCount(job.partitionCount());
        return vo;
    }

    //===============================TaskStatVo更新相关================================
    /**
     * 更新 TaskStat
     *
     * @param taskId
     * @param taskStat
     */
    public static final void updateTaskStat(String taskId, Object taskStat) {
        // The shared statics are updated first so that later no-argument calls republish this same
        // stat under this id.
        CCacheUtils.taskId = taskId;
        CCacheUtils.taskStat = taskStat;
        updateTaskStat();
    }


    public static final void updateTaskStat() {
        // A blank id means no current task, so nothing is written.
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        Region region = RegionHelper.getRegion(R_TASK_STAT);

        // The key is a JSON object holding only taskId; getTaskStat builds the same form to read
        // the entry back.
        JsonObject jsonKey = JsonObject.create().append("taskId", taskId);
        String key = jsonKey.toJson();
        TaskStatVo statVo = new TaskStatVo();
        statVo.setTaskId(taskId);
        //设置TaskStat的Json格式
        JsonObject joValue = JsonObject.create().append(jsonKey);
        // Only fields declared on the stat object's own class are read, not inherited ones. Since
        // setAccessible is not called, fields that reflection cannot read, such as private ones,
        // hit the catch and are left out of the JSON.
        Field[] fields = taskStat.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Object fieldValue = fields[i].get(taskStat);
                joValue.append(fields[i].getName(), fieldValue);
            } catch (Exception e) {
                LogUtil.getCoreLog().info("Can't get value of field:{},object:{}", fields[i], taskStat);
            }
        }
        String stat = joValue.toJson();
        statVo.setTaskStat(stat);
        // Replaces any earlier stat for the same task id.
        region.put(key, statVo);

        LogUtil.getCoreLog().debug("Update taskStat,taskId:{}, taskStat:{}", taskId, taskStat.toString());
    }


    public static final TaskStatVo getTaskStat(String taskId) {
        Region region = RegionHelper.getRegion(R_TASK_STAT);
        String key = JsonObject.create().append("taskId", taskId).toJson();
        // Null when no stat has been stored for this task.
        TaskStatVo value = (TaskStatVo) region.get(key);
        return value;
    }

    public static void setTaskId(String taskId) {
        // Sets only the id. The current taskStat object stays in place, so the next no-argument
        // update publishes it under this id.
        CCacheUtils.taskId = taskId;
    }
}
