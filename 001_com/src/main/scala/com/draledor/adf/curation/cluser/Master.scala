/*
 * Runs the cluster master actor for curation jobs: each accepted job is split into one work per
 * partition, and registered workers pull these works on request. Control runs from ExecuteJob
 * (accept works, then notifyWorkers) to WorkIsReady for idle workers, then JobRequestsWork (hand
 * out a work and mark the worker Busy with a deadline), then WorkIsDone or WorkFailed (return the
 * worker to Idle, update state, Ack). The workers map, curationState and workState are the shared
 * state that every handler reads or changes. CleanupTick and MemberRemoved drop workers that
 * passed their deadline or left the cluster, and MasterStat exposes the same state as JMX
 * attributes.
 */
package com.draledor.adf.curation.cluser

import akka.actor._
import akka.cluster.Cluster
import akka.cluster.ClusterEvent.{InitialStateAsEvents, MemberEvent, MemberRemoved, UnreachableMember}
import akka.cluster.client.ClusterClientReceptionist
import akka.cluster.pubsub.DistributedPubSubMediator.Publish
import akka.cluster.pubsub.DistributedPubSub
import com.draledor.adf.curation.CurationDriver
import com.draledor.adf.curation.cluser.CurationJobProtocol._
import com.draledor.adf.curation.grid.JobRepository
import CurationJobRepository._
import com.draledor.adf.curation.cluser.WorkState.WorkerFailed
import com.draledor.adf.curation.cluser.WorkState.WorkerTimedOut
import com.draledor.adf.curation.cluser.WorkState.WorkStarted
import com.draledor.adf.curation.jmx.MBeanHelper
import com.draledor.adf.grid.utils.LogUtil
import org.springframework.jmx.export.annotation.{ManagedAttribute, ManagedResource}

import scala.concurrent.duration._

object Master {

  val WorkTopic = "works"
  val ResultsTopic = "results"

  /**
   * The default timeout of one hour sets both each work's deadline and the cleanup period.
   */
  def props(workTimeout: FiniteDuration = 1.hours): Props = Props(classOf[Master], workTimeout)

  case class Ack(workId: String)

  private sealed trait WorkerStatus

  /**
   * The deadline is the moment the work was handed out plus workTimeout, checked on each
   * CleanupTick.
   */
  private case class Busy(workId: String, deadline: Deadline) extends WorkerStatus

  private case object Idle extends WorkerStatus

  private case class WorkerState(ref: ActorRef, status: WorkerStatus)

  private case object CleanupTick

}

class Master(workTimeout: FiniteDuration = 1.hours) extends Actor {

  import Master._

  val mediator = DistributedPubSub(context.system).mediator
  val clusterClientReceptionist: ClusterClientReceptionist = ClusterClientReceptionist(context.system)
  // Registering self lets cluster clients outside the cluster send requests to this actor through
  // the receptionist.
  clusterClientReceptionist.registerService(self)
  // workers state
  private var workers = Map[String, WorkerState]()

  //master curation state
  private var curationState = CurationState.empty

  // work state
  private var workState = WorkState.empty(curationState)

  //Initialize curation context
  val driver = CurationDriver.getInstance
  driver.loadPropertyFile("curation.properties")

  //periodic cleanup
  import context.dispatcher

  /**
   * Ticks every half timeout, so with the default one hour an overdue worker is found at most
   * thirty minutes after its deadline passes.
   */
  val cleanupTask = context.system.scheduler.schedule(workTimeout / 2, workTimeout / 2,
    self, CleanupTick)

  val cluster = Cluster(context.system)

  // The MBean reads this actor's fields directly, so its attributes show the live maps.
  MBeanHelper.registerModelMBean("adf:type=curation,name=Master", new MasterStat(this))

  override def preStart(): Unit =
    // InitialStateAsEvents replays current members as events, so MemberRemoved also arrives for
    // members that were already gone when this actor started.
    cluster.subscribe(self, initialStateMode = InitialStateAsEvents, classOf[MemberEvent],
      classOf[UnreachableMember])

  override def postStop(): Unit = {
    cleanupTask.cancel()
    cluster.unsubscribe(self)
  }

  override def supervisorStrategy: OneForOneStrategy =
    // Any child failure is logged and the child resumes with its state kept, never restarted or
    // stopped.
    OneForOneStrategy() {
      case e: Throwable => {
        LogUtil.getCoreLog.info(s">>>>>$e")
        SupervisorStrategy.Resume
      }
    }


  def receive: Receive = {
    case RegisterWorker(workerId) =>
      if (workers.contains(workerId)) {
        // A known worker that registers again only gets its new ref, and its Busy or Idle status
        // is kept.
        workers += (workerId -> workers(workerId).copy(ref = sender()))
        LogUtil.getCoreLog.debug("Worker info updated: {} ,now we have:{}", workerId, workers)
      } else {
        workers += (workerId -> WorkerState(sender(), status = Idle))
        LogUtil.getCoreLog.info("Worker registered: {} ,now we have:{}", workerId, workers)
        // A new worker learns at once of queued work; otherwise it would wait for the next
        // notifyWorkers.
        if (workState.hasWork) {
          sender() ! WorkIsReady
        }
      }

    case JobRequestsWork(workerId) =>
      if (workState.hasWork) {
        workers.get(workerId) match {
          // Only a registered Idle worker gets work, so an unknown or Busy worker that asks is
          // just logged.
          case Some(s@WorkerState(_, Idle)) =>
            val work = workState.nextWork
            workState.updated(WorkStarted(work.workId))
            curationState.updated(CurationState.CurationStarted(work.job.jobId))
            LogUtil.getCoreLog.info("Worker:{} start work:{}, it should complete in {}", workerId, work.workId, workTimeout)
            workers += (workerId -> s.copy(status = Busy(work.workId, Deadline.now + workTimeout)))
            sender() ! work
          case _ => LogUtil.getCoreLog.info(s"No work left for $workerId")
        }
      }

    case WorkIsDone(workerId, workId, result) =>
      // A repeated report of finished work still gets an Ack, so the reporting worker hears back
      // even if its first Ack was lost.
      if (workState.isDone(workId)) {
        sender() ! CurationJobProtocol.Ack(workId)
      }
      else if (!workState.isInProgress(workId)) {
        LogUtil.getCoreLog.info("Work {} not in progress, reported as done by worker {}", workId, workerId)
      }
      else {
        LogUtil.getCoreLog.info("Work {} is done by worker {}", workId, workerId)
        changeWorkerToIdle(workerId, workId)
        val work = workState.updated(WorkState.WorkCompleted(workId, result))
        curationState.updated(CurationState.CurationSubWorkCompleted(work, result))
        // Once all works of its job are done, the view takes a new job again.
        if (curationState.isDone(work.job.jobId)) curationState.drop(work.job.viewPath)
        mediator ! Publish(ResultsTopic, WorkResult(workId, result))
        sender() ! CurationJobProtocol.Ack(workId)
      }
    case WorkFailed(workerId, workId) =>
      if (workState.isInProgress(workId)) {
        LogUtil.getCoreLog.info("Work {} failed by worker {}", workId, workerId)
        changeWorkerToIdle(workerId, workId)
        val work = workState.updated(WorkerFailed(workId))
        curationState.updated(CurationState.CurationSubWorkFailed(work))
        notifyWorkers()
      }
    case request@ExecuteJob(jobId, viewPath, xmlBytes, drlBytes, command) =>
      if (xmlBytes != null) {
        val definition = addJob(xmlBytes, drlBytes)
        if (definition == null) {
          sender() ! Ack(s"Execution request,viewPath:$viewPath parse failed ")
        }
        else {
          // The job is rebuilt with the viewPath parsed from the definition, not the one in the
          // request, and keeps the request's partitionCount.
          val job = ExecuteJob(jobId, definition.viewPath, xmlBytes, drlBytes, command)(request.partitionCount)
          // A job for a view whose job is still queued or running is answered with an Ack and
          // creates no new work.
          if (curationState.isAccepted(job.viewPath)) {
            sender() ! Ack(s"Computing request for ${job.jobId} has been accepted and been in progress")
          }
          else {
            (0 until job.partitionCount)
              .foreach(index =>
                workState.updated(WorkState.WorkAccepted(Work(s"${job.jobId}/$index", index, job.partitionCount, job)))
              )
            curationState.updated(CurationState.CurationAccepted(job))
            sender() ! Ack(s"Job:${job.viewPath} submit success. current worker count:${workers.size} "
              + s" pending work:${workState.pendingSize}")
            notifyWorkers()
          }
        }
      }
      else if (viewPath == null) {
        sender() ! Ack("Error request for null viewPath and numm bytes ")
      }
      else {
        // No bytes: the definition uploaded for the viewPath runs, as if its bytes were sent.
        scala.util.Try(JobRepository.getJobEntry(viewPath)).toOption match {
          case Some(entry) => self forward ExecuteJob(jobId, viewPath, entry.xmlBytes, entry.drlBytes, command)(request.partitionCount)
          case None => sender() ! Ack(s"Execution request,viewPath:$viewPath not uploaded ")
        }
      }

    case UploadJob(xmlBytes, drlBytes) =>
      val definition = addJob(xmlBytes, drlBytes)
      if (definition == null) {
        sender() ! Ack("Upload request parse failed ")
      }
      else {
        sender() ! definition
      }
    case job@DropJob(viewPath) =>
      curationState.isAccepted(job.viewPath)
    case "showQueuedJob" =>
      sender() ! curationState.pendingJobString
    case "showWorkingJob" =>
      sender() ! curationState.workingJobString
    case job@JobStatusByView(viewPath) =>
      sender() ! curationState.jobStatus(viewPath)
    case job@JobStatusById(jobId) =>
      sender() ! curationState.jobStatusById(jobId)
    case CleanupTick =>
      // The loop walks the map as it was when the tick arrived, so removing entries from the var
      // does not disturb it.
      for ((workerId, s@WorkerState(_, Busy(workId, deadline))) <- workers) {
        if (deadline.isOverdue) {
          LogUtil.getCoreLog.info("Worker timed out: {} for work:{}", workerId, workId)
          // The timed-out worker is removed, not set Idle, so it must send RegisterWorker again
          // before it gets work.
          workers -= workerId
          workState.updated(WorkerTimedOut(workId))
          notifyWorkers()
        }
      }
    case MemberRemoved(member, _) =>
      // Worker ids are matched as host:port of the removed member's address.
      val workerId = s"${member.address.host.get}:${member.address.port.get}"
      LogUtil.getCoreLog.info("Member {} removed, workerId is {}", member, workerId)
      workers -= workerId

    case other => LogUtil.getCoreLog.info(other.toString)
  }

  //some help method
  def changeWorkerToIdle(workerId: String, workId: String): Unit =
    workers.get(workerId) match {
      case Some(s@WorkerState(_, Busy(`workId`, _))) =>
        workers += (workerId -> s.copy(status = Idle))
      case _ =>
    }

  /**
   * Every idle worker is told, and each then sends JobRequestsWork; the requests that arrive after
   * the queue is empty only log "No work left".
   */
  def notifyWorkers(): Unit =
    if (workState.hasWork) {
      workers.foreach {
        case (_, WorkerState(ref, Idle)) => ref ! WorkIsReady
        case _ => // busy
      }
    }

  @ManagedResource
  case class MasterStat(master: Master) {

    @ManagedAttribute
    def getWorkersStatus: String = {
      // Renders each worker as id:status, for example "w1:Idle" or a Busy value with its work id
      // and deadline.
      master.workers.map {
        case (workerId, wstate) => s"$workerId:${wstate.status}"
      }.toSeq.toString()

    }

    @ManagedAttribute
    def getPendingJob: String = master.curationState.pendingJobString

    @ManagedAttribute
    def getWorkingJob: String = master.curationState.workingJobString

    @ManagedAttribute
    def getPendingPartition: String = master.workState.pendingWorkString

    @ManagedAttribute
    def getWorkingPartition: String = master.workState.workingString
  }

}
