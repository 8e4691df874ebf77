/*
 * Tracks curation jobs through their lifecycle. Accepted jobs are queued in FIFO order and their
 * view paths recorded. A start event moves the queue head into an in-progress map keyed by job id.
 * Sub-work completion events then collect finished indexes per job until their count reaches the
 * work's total, at which point the job id moves to the done set. All collections are mutable and
 * changed in place by updated and drop.
 */
package com.draledor.adf.curation.cluser

import com.draledor.adf.curation.cluser.CurationJobProtocol.ExecuteJob
import com.draledor.adf.grid.utils.LogUtil

import scala.collection.mutable

object CurationState {

  sealed trait CurationJobEvent
  case class CurationAccepted(job: ExecuteJob) extends CurationJobEvent

  case class CurationStarted(viewPath: String) extends CurationJobEvent
  case class CurationSubWorkCompleted(work: Work, result: Any) extends CurationJobEvent
  case class CurationSubWorkFailed(work: Work) extends CurationJobEvent

  def empty =
    CurationState(mutable.Queue.empty[ExecuteJob], mutable.Map.empty[String, ExecuteJob],
      mutable.Set.empty[String], mutable.Set.empty[String])
}

/**
 * doneIndex holds the distinct sub-work indexes reported finished, so a repeated report of the
 * same index is counted once.
 */
class CurationJobCounter(val job:ExecuteJob)(implicit var doneIndex:mutable.Set[Int] = mutable.Set.empty)

case class CurationState private (
  private val pendingWork: mutable.Queue[ExecuteJob],
  private val workInProgress: mutable.Map[String, ExecuteJob],
  private val acceptedWorkIds: mutable.Set[String],
  private val doneWorkIds: mutable.Set[String]) {

  import CurationState._
  private val jobConter: mutable.Map[String, CurationJobCounter] = mutable.Map.empty[String, CurationJobCounter]
  private val workSate = WorkState.empty(this)

  def hasWork: Boolean = pendingWork.nonEmpty

  /**
   * Throws on an empty queue, so callers check hasWork first.
   */
  def nextWork: ExecuteJob = pendingWork.head

  def isAccepted(viewPath: String): Boolean = acceptedWorkIds.contains(viewPath)

  def isInProgress(jobId: String): Boolean = workInProgress.contains(jobId)

  def isDone(jobId: String): Boolean = doneWorkIds.contains(jobId)

  def status() = {
    LogUtil.getCoreLog().info(s"Pending:${pendingWork} accept:${acceptedWorkIds} working:${workInProgress}")
  }

  def pendingJobString = pendingWork.map(job => job.jobId + ":" + job.viewPath).toSeq.toString()

  def workingJobString = workInProgress.keys.toString()

  def jobStatus(viewPath: String) =
  {
    val pendingJobIds = pendingWork.filter(_.viewPath == viewPath).map(job => job.jobId + ",").toString()
    val workingJobIds = workInProgress.filter(p => p._2.viewPath == viewPath).map(p => p._1 + ",").toString()
    val s = s"viewPath:$viewPath pendingJob:$pendingJobIds\nworkingJob:$workingJobIds"
    s
  }

  def jobStatusById(jobId: String)={
    if(workInProgress.contains(jobId)) s"Job:$jobId in progress"
    else if(pendingWork.filter(_.jobId==jobId).map(job => job.jobId + ",").nonEmpty) s"Job:$jobId still inqueue"
    else "No status"
  }

  /**
   * Only the first pending entry with this view path is removed from the queue.
   */
  def drop(viewPath: String): Unit = {
    if(pendingWork.nonEmpty)
      pendingWork.dequeueFirst(_.viewPath == viewPath)
    acceptedWorkIds -= viewPath
    workInProgress -= viewPath
  }

  def updated(event: CurationJobEvent): Unit = event match {
    case CurationAccepted(job) =>
      pendingWork += job
      acceptedWorkIds += job.viewPath
    // The event is ignored unless its id matches the queue head, so jobs can only start in the
    // order they were accepted.
    case CurationStarted(jobId) => {
      if(pendingWork.nonEmpty) {
        val job = pendingWork.head
        if (job.jobId == jobId){
          pendingWork.dequeue()
          require(jobId == job.jobId, s"CurationStarted expected viewPath $jobId == ${job.jobId}")
          workInProgress(jobId) = job
          jobConter(jobId) = new CurationJobCounter(job)
        }
      }
    }
    case CurationSubWorkCompleted(work, _) => {
       val jobId = work.job.jobId
       // A counter built here is never stored, so for a job without one, completion happens only
       // if total is 1. Example: total 3, indexes reported 0, 2, 2, 1 give sizes 1, 2, 2, 3,
       // completing on the third distinct index.
       val counter = jobConter.getOrElse(jobId,new CurationJobCounter(work.job))
      counter.doneIndex += work.index
      if(counter.doneIndex.size == work.total) {
        workInProgress -= jobId
        doneWorkIds += jobId
        jobConter -= jobId
      }
    }

    case CurationSubWorkFailed(work) => {
      val jobId = work.job.jobId
      // Map apply throws if the job has no counter; removing the index lets a later success count
      // it again.
      val counter = jobConter(jobId)
      counter.doneIndex -= work.index
    }
  }
}
