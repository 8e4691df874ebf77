/*
 * Runs one worker's share of a curation job as plan, shuffle and compute tasks, picked by the
 * message type in receive. Each task reads the job from CCacheUtils and sets up a CurationDriver
 * with the properties held in pubDriver. It does its work, writes progress to a TaskExecutionVo
 * stored back through CCacheUtils, and replies to the parent actor. Shuffle and compute tasks read
 * the plan results kept in the cache and use the task index and total to choose this worker's
 * slice. Akka handles one message at a time, so a long task delays the next one.
 */
package com.draledor.adf.curation.grid

import com.draledor.adf.CurationLauncher.LauncherParam
import com.draledor.adf.curation.grid.JobProtocol._
import com.draledor.adf.curation.{CurationContext, CurationDriver, CurationUtils, CurationWanDriver}
import com.draledor.adf.grid.utils.LogUtil
import akka.actor._
import JobHelper._

import scala.collection.JavaConverters._

/**
 * workerId goes into every reply sent to the parent and into each status record the shuffle and
 * compute tasks write, so replies and records can be matched to this worker.
 */
class WorkExecutorActor(workerId:String) extends Actor {

  /**
   * Created once when the actor is built, with curation.properties loaded; each shuffle and
   * compute task copies these properties into its driver through setPropertys.
   */
  val pubDriver = CurationDriver.getInstance();
  pubDriver.loadPropertyFile("curation.properties")

  /**
   * Stamps the status with the current time and the shuffle status total count, then writes it to
   * the cache and logs it.
   */
  def shuffleTaskTrace(definition:CurationContext,task: AbstractTask,status:TaskExecutionVo):Unit = {
    status.setUpdated(now())
    status.setProcessedCount(definition.shuffleStatus.totalCount)
    CCacheUtils.updateTaskStatus(status)
    LogUtil.getCoreLog.info("Update task executing status, task:{},status:{}",task.taskId,status)
  }

  /**
   * Same as shuffleTaskTrace, but the count comes from the curation status, whose totalCount is
   * read with get().
   */
  def computeTaskTrace(definition:CurationContext,task: AbstractTask,status:TaskExecutionVo):Unit = {
    status.setUpdated(now())
    status.setProcessedCount(definition.curationStatus.totalCount.get())
    CCacheUtils.updateTaskStatus(status)
    LogUtil.getCoreLog.info("Update task executing status, task:{},status:{}",task.taskId,status)
  }
  //Execute plan task.
  def doPlanTask(task:PlanTask):Unit = {

    LogUtil.getCoreLog.info("\n=====================Execute plan task for {}============================",task.taskId)
    val job: JobVo = CCacheUtils.getJob(task.jobId)
    val lParam = CurationUtils.parseCommandLine(job.getCommand, classOf[LauncherParam])
    // Launcher types "I" and "Aggr" are not planned here: the reply reports no shuffle, and its
    // last flag is true instead of false.
    if("I" == lParam.getType || "Aggr" == lParam.getType) {
      context.parent ! JobPlanned(task.taskId,job.getJobId,workerId,false,true)
    }else{
      // doPlan returns whether the job needs a shuffle, and that result is passed to the parent.
      val needShuffle = CurationHelper.doPlan(job,workerId,pubDriver.getProperties,lParam.getType)
      context.parent ! JobPlanned(task.taskId,job.getJobId,workerId,needShuffle,false)
      LogUtil.getCoreLog.info("===========================Plan task for {} done==============================\n",task.taskId)
    }
  }

  def doShuffleTask(task:ShuffleTask):Unit = {

    LogUtil.getCoreLog.info("\n===========================Start shuffle task for {}==============================",task.taskId)
    val start = System.currentTimeMillis()

    val job = CCacheUtils.getJob(task.jobId)
    val plans = CCacheUtils.getPlanResults(task.jobId)
    val driver = CurationDriver.getInstance()
    driver.setQaPaths(job.getCommand)
    // Only the schema bytes are loaded; the execution bytes are passed as null.
    val definition = driver.loadDefinition(job.getSchemaBytes,null)

    val taskStatus = new TaskExecutionVo
    taskStatus.setTaskId(task.taskId)
    taskStatus.setStart(now())
    taskStatus.setViewPath(job.getViewPath)
    taskStatus.setMainPath(job.getMainPath)
    taskStatus.setWorker(workerId)
    // The first status is written before any work starts, so the cache shows the task as begun
    // even if it never finishes.
    CCacheUtils.updateTaskStatus(taskStatus)

    // Index and total decide which partition this worker shuffles below.
    definition.taskIndex = task.index
    definition.totalTasks = task.total

    driver.setPropertys(pubDriver.getProperties)
    driver.processProperties()
    driver.planCuration();
    driver.executeGlobalCache(true)
    com.draledor.adf.curation.jmx.JmxManager.updateStatus(definition.curationStatus,definition.aggrStatus,definition.shuffleStatus)
    CCacheUtils.updateTaskStat(task.taskId,definition.shuffleStatus)
    val meta = CurationUtils.getRegionMetaData("/_compute_routing");

    // Only plans marked as needing a shuffle are processed; a path with zero partitions is logged
    // and skipped.
    plans.asScala.valuesIterator.filter(_.isNeedShuffle).foreach(plan =>{
      val rtmInfo = definition.getRegionRuntimeInfo(plan.getPath)
      // Buckets are split across definition.totalTasks. For example, with a total of 4 and an
      // index of 2, partitions.get(2) gives the third slice. The list must have more entries than
      // taskIndex.
      val partitions = CurationUtils.doPartitionPerServer(rtmInfo.metaData, definition.totalTasks,definition.partitionPerServer)
      if(partitions.size() == 0) {
        LogUtil.getCoreLog.warn("Execute shuffle task {} but partition is 0, path:{}",task.jobId,plan.getPath);
      }else {
        val partition = partitions.get(definition.taskIndex)
        val wanDriver = new CurationWanDriver();
        val rel = definition.pathToRelations.get(plan.getPath)
        // The relation must hold the plan's shuffle key before wanShuffle reads it.
        rel.shuffleKey = plan.getShuffleKey
        LogUtil.getCoreLog.info("Do shuffle on path:{} task {} shuffleKey:{} with bucketIds:{}", plan.getPath, task.jobId, plan.getShuffleKey, partition.bucketIdsPerServer.size.toString)
        wanDriver.wanShuffle(plan.getShuffleKey, definition, rel, meta,definition.shuffleStatus,partition)
      }
    })

    val cost = System.currentTimeMillis() - start
    //Update shuffle task status
    taskStatus.setUpdated(now())
    taskStatus.setProcessedCount(definition.shuffleStatus.totalCount)
    taskStatus.setComplete(true)
    CCacheUtils.updateTaskStatus(taskStatus)
    CCacheUtils.updateTaskStat(task.taskId,definition.shuffleStatus)
    // After the final status and stats are written, the cached task id is cleared.
    CCacheUtils.setTaskId("");

    LogUtil.getCoreLog.info("Execute shuffle task {} done cost:{}", task.jobId, cost.toString)
    context.parent ! ShuffleComplete(task.taskId,job.getJobId,workerId,task.index)
    LogUtil.getCoreLog.info("===========================Shuffle task for {} done==============================\n",task.taskId)

  }

  def doComputeTask(task:ComputeTask):Unit = {
    LogUtil.getCoreLog.info("\n=============================Execute compute task for {}==========================",task.taskId)
    val start = System.currentTimeMillis()
    val job = CCacheUtils.getJob(task.jobId)
    val lParam = new LauncherParam()
    val taskStatus = new TaskExecutionVo
    taskStatus.setTaskId(task.taskId)
    taskStatus.setStart(now())
    taskStatus.setViewPath(job.getViewPath)
    taskStatus.setMainPath(job.getMainPath)
    taskStatus.setWorker(workerId)
    CCacheUtils.updateTaskStatus(taskStatus)

    CurationUtils.parseCommandLine(job.getCommand,lParam);
    val driver = CurationDriver.getInstance()
    driver.setQaPaths(job.getCommand)

    var definition : CurationContext = null
    // "Aggr" loads only the schema. Other types also load the execution bytes and point drlFile at
    // the view path plus ".drl", so "/a/v" becomes "/a/v.drl".
    if("Aggr" == lParam.getType) {
       definition = driver.loadDefinition(job.getSchemaBytes,null)
    }else {
       definition = driver.loadDefinition(job.getSchemaBytes, job.getExecutionBytes)
       definition.drlFile = job.getViewPath + ".drl"
    }
    //Add task index.
    definition.taskIndex = task.index
    definition.totalTasks = task.total
    definition.launcherType = lParam.getType

    driver.setPropertys(pubDriver.getProperties)
    driver.initializeActorSystem(null,false)
    // The stats object used depends on the launcher type: aggregation status for "Aggr", curation
    // status otherwise. The same choice is repeated after execution.
    if("Aggr" == lParam.getType) {
      CCacheUtils.updateTaskStat(task.taskId,definition .aggrStatus)
    }else{
      CCacheUtils.updateTaskStat(task.taskId,definition.curationStatus)
    }

    //Add wan shuffle keys
   val plans = CCacheUtils.getPlanResults(task.jobId)
    // Each shuffle key from the plans is set on its relation and added to wanShuffleNeed before
    // the command runs.
    plans.asScala.valuesIterator.filter(_.isNeedShuffle).foreach(plan => {
      val rel = definition.pathToRelations.get(plan.getPath)
      rel.shuffleKey = plan.getShuffleKey
      definition.wanShuffleNeed.add(plan.getShuffleKey)
    })
    LogUtil.getCoreLog.info("Wan shuffle keys:{}",definition.wanShuffleNeed)
    LogUtil.getCoreLog.info("Command :"+lParam.toString)
    val command = lParam.toCommand
    // The boolean result sets the complete and failed flags, which are always opposite, and
    // decides whether the parent gets ComputeComplete or TaskFailed.
    val success = driver.executeCommand(command,10800)
    val cost = System.currentTimeMillis() - start
    //Update compute task status
    taskStatus.setUpdated(now())
    taskStatus.setProcessedCount(definition.curationStatus.totalCount.get())
    taskStatus.setComplete(success)
    taskStatus.setFailed(!success)
    CCacheUtils.updateTaskStatus(taskStatus)
    if("Aggr" == lParam.getType) {
      CCacheUtils.updateTaskStat(task.taskId, definition.aggrStatus)
    }else{
      CCacheUtils.updateTaskStat(task.taskId, definition.curationStatus)
    }
    CCacheUtils.setTaskId("");
    if(success) {
      LogUtil.getCoreLog.info(s"Compute task ${task.taskId} done ,success:$success cost:$cost")
      context.parent ! ComputeComplete(task.taskId,job.getJobId,workerId,task.index)
    }else{

      LogUtil.getCoreLog.info(s"Compute task ${task.taskId} not done ,success:$success cost:$cost")
      context.parent ! TaskFailed(task.taskId,job.getJobId,workerId,task.index)
    }

    LogUtil.getCoreLog.info("===========================Compute task for {} done==============================\n",task.taskId)
  }

  /**
   * Messages other than the three task types match no case and go to Akka's unhandled.
   */
  def receive = {
    case task: PlanTask =>
      doPlanTask(task)
    case task:ShuffleTask =>
      doShuffleTask(task)
    case task:ComputeTask =>
      doComputeTask(task)
  }

}
