/*
 * Pulls tasks from the master singleton through a proxy, runs one task at a time by forwarding it
 * to a watched child executor, and relays the executor's result or failure back to the master. The
 * actor switches between idle and working behaviours, and currentWorkId2 and currentStatus hold
 * the task in hand; every path back to idle clears both. One scheduled RequestJob tick asks for a
 * job while idle and acts as a heartbeat while working. Other schedules refresh a JMX MBean and
 * cache task statistics. Executor exceptions reach the supervisor strategy, which records the task
 * as failed and reports it before the worker goes idle.
 */
package com.draledor.adf.curation.grid

import akka.actor._
import akka.cluster.pubsub.DistributedPubSubMediator.{Subscribe, SubscribeAck}
import akka.cluster.pubsub.DistributedPubSub
import akka.cluster.singleton.{ClusterSingletonProxy, ClusterSingletonProxySettings}
import com.draledor.adf.curation.jmx.MBeanHelper
import com.draledor.adf.grid.utils.LogUtil

import scala.concurrent.duration._
import scala.util.control.NoStackTrace

object WorkerActor {

  /**
   * Props for creating a worker actor
   */
  def props(workerId: String, workExecutorProps: Props, registerInterval: FiniteDuration = 10.seconds): Props =
    // Props are built from the class and its constructor arguments, so the arguments are matched
    // to the constructor when the actor is created.
    Props(classOf[WorkerActor], workerId, workExecutorProps, registerInterval)

  /**
   * The worker subscribes to this topic when it is constructed, and idle matches the SubscribeAck
   * for this exact topic.
   */
  val WorkTopic = "/curation/jobs"

  val ResultsTopic = "results"

  /**
   * Has no stack trace, and its message becomes the failure reason when a JobIsDropped notice is
   * passed through processException.
   */
  @SerialVersionUID(1L)
  final case class JobDroppedException(jobId: String) extends RuntimeException(s"Monitored actor [$jobId] terminated") with NoStackTrace

  // These are the messages intended only for the worker actor
  private case object RequestJob

  private case object UpdateMBeanStatus

  case class Ack(workId: String)

  val STATUS_IDLE = "idle"
  val STATUS_RECEIVING = "receiving"
  val STATUS_WORKING = "working"
}

/**
 * Requests tasks from the master singleton, hands them to the work executor and reports
 * the executor's results back to the master.
 */
class WorkerActor(workerId: String,
                  workExecutorProps: Props,
                  registerInterval: FiniteDuration) extends Actor{

  import WorkerActor._
  import JobProtocol._
  import context.dispatcher

  /**
   * Proxy to the master singleton, limited to nodes with the master role; every message to the
   * master goes through it.
   */
  val masterProxy: ActorRef = context.actorOf(
    ClusterSingletonProxy.props(singletonManagerPath = "/user/" + ComputingNode.COMPUTING_DRIVER,
      settings = ClusterSingletonProxySettings(context.system).withRole(ComputingNode.ROLE_MASTER)),
    name = "masterProxy")

  /**
   * Sends RequestJob to self at once and then every registerInterval: idle asks for a job and
   * working reports IamWorking, so it doubles as the first job request and as a heartbeat.
   */
  val registerTask = context.system.scheduler.schedule(0.seconds, registerInterval, self, RequestJob)

  /**
   * The executor is watched, and neither behaviour handles Terminated, so the executor's death
   * makes this actor fail with DeathPactException.
   */
  val workExecutor = context.watch(context.actorOf(workExecutorProps, "exec"))

  // subscribe to work topic.
  val mediator = DistributedPubSub(context.system).mediator
  mediator ! Subscribe(WorkerActor.WorkTopic, self)

  /**
   * Null while no task is held. It is set when a task arrives and cleared on every return to idle.
   */
  var currentWorkId2: String = null
  var currentStatus: String = STATUS_IDLE

  /**
   * Failures during initialization and DeathPactException stop the child. Any other Exception is
   * reported as the current task's failure, and the child is resumed with its state kept while
   * this worker goes idle.
   */
  override def supervisorStrategy =
    OneForOneStrategy(maxNrOfRetries = 1) {
      case e: ActorInitializationException => LogUtil.getCoreLog.error("DeathPactException and stop", e);SupervisorStrategy.Stop
      case e: DeathPactException           => LogUtil.getCoreLog.error("DeathPactException and stop", e); SupervisorStrategy.Stop
      case ex: Exception                   =>
        processException(ex)
        SupervisorStrategy.Resume
    }

  def processException(e: Exception): Unit = {
    LogUtil.getCoreLog.error("Exception occurs on {} message:{}, task {} failed ",workerId, e.getMessage, currentWorkId2, e)
    // Updates the cached status entry for the current task instead of creating a new one.
    val taskStatus: TaskExecutionVo = CCacheUtils.getTaskStatus(currentWorkId2)

    taskStatus.setTaskId(currentWorkId2)
    taskStatus.setUpdated(JobHelper.now())
    taskStatus.setWorker(workerId)
    taskStatus.setFailed(true)
    taskStatus.setReason(e.getMessage)

    CCacheUtils.saveFailedTask(taskStatus)

    sendToMaster(TaskFailed(currentWorkId2, "", workerId,0))

    currentWorkId2 = null
    currentStatus = STATUS_IDLE
    context.become(idle)
  }

  override def receive: Receive = idle

  def idle: Receive = {
    // Matches only the ack for WorkTopic with no group and this actor as subscriber.
    case SubscribeAck(Subscribe(WorkerActor.WorkTopic, None, `self`)) =>
      LogUtil.getCoreLog.info("Received subscribe ack from master")
    case JobIsReady =>
      LogUtil.getCoreLog.info("Received job ready message from master")

      // The behaviour stays idle while receiving, so later ticks may send FindJob again before a
      // task arrives.
      sendToMaster(FindJob(workerId))
      currentStatus = STATUS_RECEIVING
    case RequestJob =>
      sendToMaster(FindJob(workerId))
      currentStatus = STATUS_RECEIVING
    case UpdateMBeanStatus => updaeMBeanStatus
    case work: AbstractTask =>

      LogUtil.getCoreLog.info(s"Got task:{} {} ", work.taskId, work.orderBy)

      // The id is recorded before forwarding, so a failure caught by the supervisor names this
      // task.
      currentWorkId2 = work.taskId

      // Send the work to the work executor
      workExecutor ! work

      currentStatus = STATUS_WORKING
      context.become(working)

  }

  /**
   * JobIsReady and new tasks are unhandled here, so they are dropped while a task
   * runs; RequestJob reports IamWorking instead.
   */
  def working: Receive = {
    case RequestJob =>
      sendToMaster(IamWorking(workerId, currentWorkId2))
    case UpdateMBeanStatus => updaeMBeanStatus
    case planed: JobPlanned =>

      LogUtil.getCoreLog.info("Task {} planned , needWanShuffle:{}.",planed.taskId, planed.needShuffle.toString)

      // Each completion message goes to the master unchanged and returns the worker to idle.
      sendToMasterJobDone(planed)

    case jobShuffled: ShuffleComplete =>

      LogUtil.getCoreLog.info("Task {} shuffled.",jobShuffled.taskId)

      sendToMasterJobDone(jobShuffled)

    case computed: ComputeComplete =>

      LogUtil.getCoreLog.info("Task {} computed.",  computed.taskId)

      sendToMasterJobDone(computed)

    case taskFailed: TaskFailed ⇒

      LogUtil.getCoreLog.info("Task {} failed.", taskFailed.taskId)

      sendToMasterJobDone(taskFailed)

    case jobDropped: JobIsDropped ⇒
      LogUtil.getCoreLog.info("Job {} dropped.", jobDropped.jobId)

      processException(new JobDroppedException(jobDropped.jobId))
  }

  /**
   * Once idle, the next RequestJob tick asks for a new job.
   */
  def sendToMasterJobDone(msg: Any) {

    currentWorkId2 = null
    currentStatus = STATUS_IDLE

    masterProxy ! msg

    context.become(idle)
  }

  def sendToMaster(msg: Any) {

    LogUtil.getCheckLog.debug(s"Send $msg to master")

    masterProxy ! msg
  }

  def onException(ex: Exception) {
    val vo: TaskExecutionVo = new TaskExecutionVo()
    vo.setTaskId(currentWorkId2)
    vo.setFailed(false)
    vo.setWorker(workerId)
    vo.setReason(ex.getMessage)
    CCacheUtils.updateTaskStatus(vo)

    sendToMaster(TaskFailed(currentWorkId2, "", workerId,0))

    currentWorkId2 = null
    currentStatus = STATUS_IDLE

    context.become(idle)
  }

  val workerStat: WorkerStatusMBean = new WorkerStatusMBean()
  MBeanHelper.registerModelMBean("adf:type=curation,name=Worker",workerStat)

  /**
   * Publishes a snapshot every 2 seconds after a 5-second delay, sent to self as a message.
   */
  val workerTrace = context.system.scheduler.schedule(5.seconds, 2.seconds, self, UpdateMBeanStatus)

  /**
   * This block runs on the dispatcher rather than as a message, so it is not ordered with the
   * actor's messages.
   */
  val taskStatTrace = context.system.scheduler.schedule(5.seconds, 2.seconds) {
    CCacheUtils.updateTaskStat()
  }

  /**
   * Cancels all three schedules so that no ticks arrive after the actor stops.
   */
  override def postStop(): Unit = {
    registerTask.cancel()
    workerTrace.cancel()
    taskStatTrace.cancel()
    super.postStop()
  }

  /**
   * Runs only for the UpdateMBeanStatus message, so the actor's fields are read on its own message
   * processing.
   */
  def updaeMBeanStatus :Unit = {

    if(workerStat != null) {
      workerStat.setCurrentStatus(currentStatus)
      workerStat.setCurrentTaskId(currentWorkId2)
      workerStat.setWorkerId(workerId)
    }
  }
}
