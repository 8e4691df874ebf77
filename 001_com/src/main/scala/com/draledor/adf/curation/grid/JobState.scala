/*
 * Keeps the in-memory scheduling state for curation jobs and moves each job through a plan stage,
 * an optional shuffle stage and a compute stage. A job registered by accetpJob gets one plan task.
 * jobPlanned then either queues one shuffle task per partition or calls jobShuffled directly, and
 * jobShuffled queues one compute task per partition. Tasks wait by id in pendingTasks, are handed
 * out by nextTask and are marked busy by updateWorking. Each stage ends when the job's taskIds set
 * becomes empty, and job status changes are written through CCacheUtils.
 */
package com.draledor.adf.curation.grid

import com.draledor.adf.grid.utils.LogUtil
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

/**
 * The task fields come from case-class parameters, but worker and retryTime are mutable fields
 * outside the constructor, so they take no part in case-class equality or copy.
 */
abstract class AbstractTask {
  def taskId: String
  def jobId: String
  def total: Int
  def index: Int
  def orderBy: String
  /**
   * Set by updateWorking to the worker that took the task; empty until the first assignment and
   * left unchanged when memberRemoved requeues the task.
   */
  var worker: String = StringUtils.EMPTY
  var retryTime = 0
}

/**
 * Task ids follow a fixed pattern: jobId + "/plan" for the plan task, jobId-S-index for shuffle
 * tasks and jobId-C-index for compute tasks, with total set to the job's partition count.
 */
case class PlanTask(taskId: String, jobId: String,total: Int = 1, index: Int = 0,orderBy:String) extends AbstractTask {
}

case class ComputeTask(taskId: String, jobId: String,total: Int = 1, index: Int = 0,orderBy:String) extends AbstractTask {
}

case class ShuffleTask(taskId: String, jobId: String,total: Int = 1, index: Int = 0,orderBy:String) extends AbstractTask {
}

/**
 * An empty taskId marks the worker as idle, as written by taskRemove and taskFailed.
 */
case class WorkerStatus(workerId: String, taskId: String, updated: String) {
}

class CurationJob(val vo: JobVo,val oldClient: Boolean = false) {
  val jobId = vo.getJobId
  var partitionCount = vo.getPartitionCount

  /**
   * For example, a created value of "c1" and a view path of "v" give "c1/v"; the value is copied
   * into every task of the job.
   */
  val orderBy = vo.getCreated + "/" + vo.getViewPath
  val plannedMap = mutable.Map.empty[String, JobPlanVo]

  /**
   * Ids of the job's outstanding tasks; taskShuffled and taskComputed treat an empty set as the
   * end of the current stage.
   */
  val taskIds = mutable.Set.empty[String]
  /**
   * Starts as null and must be set before updateJobStatus, taskFailed or any stage method runs,
   * because they all dereference it.
   */
  var jobStatus: JobStatusVo = null
}

object JobState {
  /**
   * The constructor is private, so this is how a state with an empty job repository is obtained.
   */
  def empty: JobState = new JobState()

  val TASK_PLAN = "plan"
  val TASK_SHUFFLE ="shuffle"
  val TASK_CURATION ="Curation"

  val STATUS_ACCEPTED = JobStatus.STATUS_ACCEPTED
  val STATUS_PLANNING = JobStatus.STATUS_PLANNING

  val STATUS_PLANNED = JobStatus.STATUS_PLANNED
  val STATUS_SHUFFLING = JobStatus.STATUS_SHUFFLING
  val STATUS_SHUFFLED = JobStatus.STATUS_SHUFFLED

  val STATUS_COMPUTING = JobStatus.STATUS_COMPUTING
  val STATUS_DONE = JobStatus.STATUS_DONE
  val STATUS_FAILED = JobStatus.STATUS_FAILED

  val STATUS_DROP = JobStatus.STATUS_DROP
}

class JobState private(private val jobRepo: mutable.Map[String, CurationJob] = mutable.Map.empty[String, CurationJob]) {

  def getJobRepoSize() = jobRepo.size

  val taskRepo = mutable.Map.empty[String, AbstractTask]
  /**
   * Ids sort as strings, so nextTask takes the lexicographically smallest id rather than ordering
   * by orderBy; for example "j-C-10" is served before "j-C-2".
   */
  val pendingTasks = mutable.SortedSet.empty[String]
  /**
   * Holds tasks that have been handed out and not yet finished, failed, dropped or requeued; a
   * task here also stays in taskRepo.
   */
  val workingTasks = mutable.Map.empty[String, AbstractTask]

  val workers = mutable.Map.empty[String, WorkerStatus]

  /**
   * True only when the worker has a status whose taskId is non-empty.
   */
  def isWorking(workerId: String): Boolean = {
    if (workers.contains(workerId)) {
      val status = workers(workerId)
      if (status != null && !StringUtils.isEmpty(status.taskId)) {
        true
      } else {
        false
      }
    } else {
      false
    }
  }

  /**
   * Looks up the worker's recorded task id in taskRepo; null is returned only for an unknown
   * worker.
   */
  def getWorkingTask(workerId: String): AbstractTask = {
    if (workers.contains(workerId)) {
      val status = workers(workerId)
      val task = taskRepo(status.taskId)
      task
    } else {
      null
    }
  }

  def hasTask: Boolean = {
    pendingTasks.nonEmpty
  }

  /**
   * Precondition: hasTask is true, because head on an empty set throws. The id leaves
   * pendingTasks, but the task stays in taskRepo until it is removed.
   */
  def nextTask: AbstractTask = {
    val taskId = pendingTasks.head
    pendingTasks -= taskId
    taskRepo(taskId)
  }

  def updateWorkerStatus(workerId: String, taskId: String): Unit = {
    val workerStatus = WorkerStatus(workerId, taskId, JobHelper.now())
    workers.update(workerId,workerStatus)
  }

  /**
   * Called after nextTask. Records the assignment on the task, in workingTasks and in the worker
   * status, then sets the job status to the stage that matches the task kind.
   */
  def updateWorking(task: AbstractTask, workerId: String): Unit = {
    task.worker = workerId
    val taskId = task.taskId
    workingTasks.update(taskId, task)

    updateWorkerStatus(workerId, taskId)
    task match {
      case PlanTask(_,_,_,_,_) => updateJobStatus(task.jobId, JobState.STATUS_PLANNING)
      case ShuffleTask(_,_,_,_,_) =>updateJobStatus(task.jobId, JobState.STATUS_SHUFFLING)
      case ComputeTask(_,_,_,_,_) => updateJobStatus(task.jobId, JobState.STATUS_COMPUTING)
    }
  }

  /**
    * Job Lifecycle start
    */
  def accetpJob(job: CurationJob, req: RequestProtocol.JobRequest): Unit = {
    // A job already stored under the same id is replaced.
    jobRepo.update(job.jobId, job)
    // The plan task id is the job id plus "/plan". It is one of the job's tasks, so dropping the
    // job drops it; jobPlanned removes it before the shuffle or compute tasks are added.
    val task = PlanTask(job.jobId + "/plan", job.jobId,orderBy = job.orderBy)
    taskAdded(job, task)
  }

  def isAccepted(jobId: String): Boolean = {
    if (jobRepo.contains(jobId)) {
      true
    } else {
      false
    }
  }

  /**
   * Skips unknown jobs and writes to the cache only when the status actually changes, so several
   * tasks of one stage starting produce a single write.
   */
  def updateJobStatus(jobId: String, status: String): Unit = {
    if (jobRepo.contains(jobId)) {
      val job = jobRepo(jobId)
      if (!job.jobStatus.getStatus.equals(status)) {
        job.jobStatus.setStatus(status)
        CCacheUtils.updateJobStatus(job.jobStatus)
      }
    }
  }

  /**
   * Leaves pendingTasks untouched, because callers use it for tasks already taken by nextTask, and
   * marks the worker idle. A null job means only the global maps are cleaned.
   */
  def taskRemove(job:CurationJob , taskId: String, workerId: String): Unit = {
    taskRepo -= taskId
    workingTasks -= taskId
    updateWorkerStatus(workerId,StringUtils.EMPTY)
    if(job != null) {
      job.taskIds -= taskId
    }
  }

  def taskAdded(job: CurationJob , task: AbstractTask): Unit = {
    job.taskIds += (task.taskId)
    taskRepo.update(task.taskId, task)
    pendingTasks += (task.taskId)
  }

  /**
   * Marks the whole job failed and DONE but keeps it in jobRepo. Returns the job id, or null when
   * the task id is unknown.
   */
  def taskFailed(taskId: String, workerId: String):String = {
    if (taskRepo.contains(taskId)) {

      val task = taskRepo(taskId)
      val job = jobRepo(task.jobId)

      val jobStatus = job.jobStatus
      jobStatus.setFailed(true)
      jobStatus.setFailedTaskId(taskId)
      jobStatus.setFailedTime(JobHelper.now())
      jobStatus.setFailedWorker(workerId)
      jobStatus.setStatus(JobState.STATUS_DONE)

      CCacheUtils.updateJobStatus(jobStatus)

      taskRepo -= taskId
      job.taskIds -= taskId
      workingTasks -= taskId

      workers(workerId) = WorkerStatus(workerId,StringUtils.EMPTY,JobHelper.now())

      job.jobId
    } else {
      LogUtil.getCoreLog.warn("Task {} not exist ", taskId)
      taskRemove(null ,taskId, workerId)
      null
    }
  }

  /**
   * Removes the finished plan task and records PLANNED. With needShuffle set and a partition count
   * of 0, no task is queued and the job stays PLANNED.
   */
  def jobPlanned(jobId: String, planTaskId: String, workerId: String, needShuffle: Boolean, singleWorker: Boolean): Unit = {
    if (jobRepo.contains(jobId)) {
      LogUtil.getCoreLog.info(s"Job:$jobId planned by worker:$workerId needShuffle:$needShuffle")
      val task = taskRepo(planTaskId)

      val job = jobRepo(task.jobId)
      taskRemove(job,planTaskId, workerId)

      job.jobStatus.setStatus(JobState.STATUS_PLANNED)
      job.jobStatus.setUpdated(JobHelper.now())
      CCacheUtils.updateJobStatus(job.jobStatus)

      if (needShuffle) {
        (0 until job.vo.getPartitionCount).foreach { index =>
          val taskId = s"$jobId-S-$index"
          val task = ShuffleTask(taskId, jobId, job.vo.getPartitionCount, index,job.orderBy)
          taskAdded(job,task)
          LogUtil.getCoreLog.info("Shuffle task created:{}", task.taskId)
        }
      } else {
        jobShuffled(jobId)
      }

    } else {
      LogUtil.getCoreLog.warn("Job {} not exist ", jobId)
      taskRemove(null,planTaskId, workerId)
    }
  }

  /**
   * For example, with three shuffle tasks only the third call empties taskIds and triggers
   * jobShuffled.
   */
  def taskShuffled(taskId: String, jobId: String, workerId: String, index: Int): Unit = {
    if (jobRepo.contains(jobId)) {
      val job = jobRepo(jobId)
      taskRemove(job,taskId, workerId)
      if (job.taskIds.isEmpty) {
        jobShuffled(jobId)
      }
    } else {
      LogUtil.getCoreLog.warn("Job {} not exist ", jobId)
      taskRemove(null,taskId, workerId)
    }
  }

  /**
   * With a partition count of 0 no compute task is queued, so taskComputed never runs for the job
   * and it is not finished here.
   */
  def jobShuffled(jobId: String) = {
    if (jobRepo.contains(jobId)) {
      LogUtil.getCoreLog.info("Job {} shuflled ", jobId)
      val job = jobRepo(jobId)
      job.jobStatus.setStatus(JobState.STATUS_SHUFFLED)
      job.jobStatus.setUpdated(JobHelper.now())
      CCacheUtils.updateJobStatus(job.jobStatus)

      (0 until job.vo.getPartitionCount).foreach { index =>
        val taskId = s"$jobId-C-$index"
        val task = ComputeTask(taskId, jobId, job.vo.getPartitionCount, index,job.orderBy)
        taskAdded(job,task)
        LogUtil.getCoreLog.info("Compute task created:{}", task.taskId)
      }
    } else {
      LogUtil.getCoreLog.warn("Job {} not exist ", jobId)
    }
  }

 /**
  * Returns true only when this was the job's last outstanding task and the job was finished.
  */
 def taskComputed(taskId: String, jobId: String, workerId: String, index: Int) = {
    if (jobRepo.contains(jobId)) {
      LogUtil.getCoreLog.info("Task {} computed ", taskId)
      val job = jobRepo(jobId)
      taskRemove(job,taskId, workerId)
      if (job.taskIds.isEmpty) {
        jobComputed(jobId)
        true
      } else {
        false
      }
    } else {
      LogUtil.getCoreLog.warn("Job {} not exist ", jobId)
      taskRemove(null,taskId, workerId)
      false
    }
  }

  def jobComputed(jobId: String) = {
    if(jobRepo.contains(jobId)) {
      LogUtil.getCoreLog.info("Job {} computed ", jobId)
      val job = jobRepo(jobId)

      // Failed is derived from whether taskFailed recorded a failed task id earlier. The job is
      // then removed, so later events for it only log a warning.
      job.jobStatus.setFailed(StringUtils.isNotEmpty(job.jobStatus.getFailedTaskId))
      job.jobStatus.setStatus(JobState.STATUS_DONE)
      job.jobStatus.setUpdated(JobHelper.now())
      CCacheUtils.updateJobStatus(job.jobStatus)

      jobRepo -= jobId
    }else {
      LogUtil.getCoreLog.warn("Job {} not exist ", jobId)
    }
  }

  /**
    * Job Life cycle end
    * Admin commands begin
    */

  def taskDrop(taskId: String): String = {
    // Removes the task from every task collection and from its job, but leaves any worker status
    // naming it as it was. Returns a message for the admin caller.
    if (taskRepo.contains(taskId)) {
      val task = taskRepo(taskId)
      taskRepo -= taskId
      workingTasks -= taskId
      pendingTasks -= taskId
      if (jobRepo.contains(task.jobId)) {
        jobRepo(task.jobId).taskIds -= taskId
      }
      taskId + "  dropped"
    } else {
      taskId + " not exist"
    }
  }

  def jobDrop(jobId: String): String = {
    // Clears each of the job's tasks from the pending, repo and working collections, records DROP
    // in the cache and forgets the job; worker statuses are not changed.
    if (jobRepo.contains(jobId)) {
      val job = jobRepo(jobId)
      job.taskIds.foreach { taskId =>
        if(pendingTasks.contains(taskId)){
          pendingTasks -= taskId
          LogUtil.getCoreLog.info("Task {} dropped from pending task list",taskId)
        }
        if(taskRepo.contains(taskId)) {
          taskRepo -= taskId
          LogUtil.getCoreLog.info("Task {} dropped from task repo",taskId)
        }
        if(workingTasks.contains(taskId)) {
          val task = workingTasks(taskId)
          LogUtil.getCoreLog.info("Task {} working on {} dropped from working list",task.taskId,task.worker)
          workingTasks -= taskId
        }
      }

      job.jobStatus.setStatus(JobState.STATUS_DROP)
      job.jobStatus.setUpdated(JobHelper.now())
      CCacheUtils.updateJobStatus(job.jobStatus)

      jobRepo -= jobId

      "Job " + jobId + " dropped "
    } else {
      "Job " + jobId + " not exist "
    }
  }

  /**
    * Grid event handle:
    * New member added : do nothing
    * Member removed: move the working task back to pending queue
    */
  def memberRemoved(workerId: String): Unit = {
    if (workers.contains(workerId)) {
      val ws = workers(workerId)
      workers -= workerId
      // The worker entry is removed first. Its working task goes back to pendingTasks while
      // staying in taskRepo, so nextTask can hand it out again.
      if (workingTasks.contains(ws.taskId)) {
        val task = workingTasks(ws.taskId)
        workingTasks -= ws.taskId
        pendingTasks += ws.taskId

        // Reuses the cached task status when there is one, otherwise starts a new one, and records
        // it as failed by the removed worker.
        var taskStatus = CCacheUtils.getTaskStatus(task.taskId)
        if (taskStatus == null) {
          taskStatus = new TaskExecutionVo
        }
        taskStatus.setJobId(task.jobId)
        taskStatus.setTaskId(task.taskId)
        taskStatus.setWorker(workerId)
        taskStatus.setUpdated(JobHelper.now())
        taskStatus.setFailed(true)
        taskStatus.setReason("Worker down")

        CCacheUtils.updateTaskStatus(taskStatus)

        LogUtil.getCoreLog.debug("Worker {} down , task {} return back to pending queue", workerId, ws.taskId)
      }
    } else {
      LogUtil.getCoreLog.debug("Worker {} down ,no task running no it", workerId)
    }
  }

  def getPendingJob():String = {
    // Gives one id:viewPath:status entry per job, comma separated, or an empty string when there
    // are no jobs.
    jobRepo.valuesIterator.map{ job=>
      job.jobId + ":" + job.vo.getViewPath + ":" + job.jobStatus.getStatus
    }.mkString(",")
  }

  def getPendingTask():String = {
    // Lists every task in taskRepo, both pending and working, as id:worker; a task that was never
    // assigned shows an empty worker.
    taskRepo.valuesIterator.map{ task =>
      task.taskId + ":" + task.worker
    }.mkString(",")
  }

  def getWorkers():String = {
    workers.valuesIterator.map{ worker =>
      // Gives one workerId:updated:taskId entry per worker; an idle worker ends with an empty task
      // id.
      worker.workerId+":"+worker.updated+":"+worker.taskId
    }.mkString(",")
  }

  def getWorkingTask():String = {
    // Gives one entry per working task: id, worker and retryTime separated by spaces, with entries
    // joined by commas.
    workingTasks.valuesIterator.map{task=>
      task.taskId+" "+ task.worker + " "+task.retryTime
    }.mkString(",")
  }
}
