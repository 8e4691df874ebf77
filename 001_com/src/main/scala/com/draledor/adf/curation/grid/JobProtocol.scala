package com.draledor.adf.curation.grid

/**
 * Contain all messages used to communicate among master/job/task/workers
 */
object JobProtocol {

  /**
   * @param workerId the workerId
   */
  case class FindJob(workerId: String)

  /**
   * @param workerId the workerId
   */
  case class IamWorking(workerId: String, taskId: String)

  /**
   * @param taskId       the task ID
   * @param jobId        the job ID
   * @param workerId     the Work ID assigned to this job
   * @param needShuffle  is shuffle needed for this job
   * @param singleWorker is this job using single worker only
   */
  case class JobPlanned(taskId: String, jobId: String, workerId: String, needShuffle: Boolean, singleWorker: Boolean)

  /**
   * @param taskId   the task ID
   * @param jobId    the job ID
   * @param workerId the worker ID
   * @param index    the ith time
   */
  case class ShuffleComplete(taskId: String, jobId: String, workerId: String, index: Int)

  /**
   * @param taskId   the task ID
   * @param jobId    the job ID
   * @param workerId the worker ID
   * @param index    the ith time
   */
  case class ComputeComplete(taskId: String, jobId: String, workerId: String, index: Int)

  /**
   * @param workerId the worker ID
   * @param workId   the work ID
   * @param result   the work result
   */
  case class TaskIsDone(workerId: String, workId: String, result: Any)

  /**
   * @param taskId   the task ID
   * @param jobId    the job Id
   * @param workerId the worker ID
   * @param index    the ith time
   */
  case class TaskFailed(taskId: String, jobId: String, workerId: String, index: Int)

  /**
   * Unlike the other messages, this one carries no task, job or worker ID, so it cannot say which
   * job is ready. A receiver has to tell that from context, such as who sent it. As a case object
   * it is a single shared instance, so it can be matched directly by name.
   */
  case object JobIsReady

  /**
   * @param jobId the jobId
   */
  case class JobIsDropped(jobId: String)

  /**
   * @param result the actual result depending on task types.
   */
  case class TaskComplete(result: Any)

}
