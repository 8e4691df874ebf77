package com.draledor.adf.curation.cluser

import scala.collection.mutable

object WorkState {

  /**
   * An empty work state for the works of the given curation state's jobs.
   */
  def empty(curationState: CurationState): WorkState = new WorkState(curationState)

  sealed trait WorkDomainEvent
  case class WorkAccepted(work: Work) extends WorkDomainEvent
  case class WorkStarted(workId: String) extends WorkDomainEvent
  case class WorkCompleted(workId: String, result: Any) extends WorkDomainEvent
  case class WorkerFailed(workId: String) extends WorkDomainEvent
  case class WorkerTimedOut(workId: String) extends WorkDomainEvent
}

/**
 * Pending, running and done works of the master. Works are handed out in the order they were
 * accepted; a failed or timed out work goes back to the end of the queue. The master keeps the
 * curation state up to date itself.
 */
class WorkState private(curationState: CurationState) {

  import WorkState._

  private val pendingWork = mutable.Queue.empty[Work]
  private val workInProgress = mutable.Map.empty[String, Work]
  private val doneWorkIds = mutable.Set.empty[String]

  def hasWork: Boolean = pendingWork.nonEmpty

  /**
   * Throws on an empty queue; check hasWork first.
   */
  def nextWork: Work = pendingWork.head

  def pendingSize: Int = pendingWork.size

  def isInProgress(workId: String): Boolean = workInProgress.contains(workId)

  def isDone(workId: String): Boolean = doneWorkIds.contains(workId)

  def pendingWorkString: String = pendingWork.map(_.workId).toSeq.toString()

  def workingString: String = workInProgress.keys.toString()

  /**
   * Applies the event and returns the work it concerns. WorkStarted must name the head of the
   * queue; the other events by workId must name a work in progress.
   */
  def updated(event: WorkDomainEvent): Work = event match {
    case WorkAccepted(work) =>
      pendingWork += work
      work
    case WorkStarted(workId) =>
      val work = pendingWork.dequeue()
      require(workId == work.workId, s"WorkStarted expected workId $workId == ${work.workId}")
      workInProgress(workId) = work
      work
    case WorkCompleted(workId, _) =>
      val work = workInProgress(workId)
      workInProgress -= workId
      doneWorkIds += workId
      work
    case WorkerFailed(workId) =>
      requeue(workId)
    case WorkerTimedOut(workId) =>
      requeue(workId)
  }

  private def requeue(workId: String): Work = {
    val work = workInProgress(workId)
    workInProgress -= workId
    pendingWork += work
    work
  }
}
