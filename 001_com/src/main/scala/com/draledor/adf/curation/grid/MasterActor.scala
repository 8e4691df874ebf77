/*
 * Coordinates curation jobs across an Akka cluster. It accepts job requests from cluster clients,
 * checks their schema and command, stores the job and its status through CCacheUtils, and hands
 * tasks to workers that ask for them. Workers pull their work: each change that may queue tasks
 * publishes JobIsReady on the work topic, and workers answer with FindJob. Progress messages and
 * removed cluster members update jobState, and a self-sent timer copies its counters into a JMX
 * bean.
 */
package com.draledor.adf.curation.grid

import akka.actor.SupervisorStrategy.Resume
import akka.actor.{Actor, OneForOneStrategy, Props}
import akka.cluster.Cluster
import akka.cluster.ClusterEvent.{MemberRemoved, UnreachableMember, _}
import akka.cluster.client.ClusterClientReceptionist
import akka.cluster.pubsub.DistributedPubSub
import akka.cluster.pubsub.DistributedPubSubMediator.Publish
import com.draledor.adf.CurationLauncher.LauncherParam
import com.draledor.adf.client.api.JsonObject
import com.draledor.adf.curation.CurationDriver
import com.draledor.adf.curation.CurationUtils._
import com.draledor.adf.curation.cluser.CurationJobProtocol.{Ack, ExecuteJob}
import com.draledor.adf.curation.cluser.CurationState
import com.draledor.adf.curation.jmx.MBeanHelper
import com.draledor.adf.grid.utils.LogUtil
import org.kohsuke.args4j.CmdLineParser
import org.kohsuke.args4j.spi.StringArrayOptionHandler

import scala.concurrent.duration._
import com.draledor.adf.curation.grid.JobProtocol._
import com.draledor.adf.curation.grid.RequestProtocol._
import com.draledor.adf.curation.grid.JobState._

import scala.language.postfixOps

object MasterActor {

  /**
   * Pub/sub topic that carries JobIsReady and JobIsDropped; workers hear these only if they
   * subscribe to it.
   */
  val WorkTopic = "/curation/jobs"

  /**
   * Private, so only this actor's own scheduler sends it.
   */
  private case object UpdateMBeanStatus
  val ResultsTopic = "results"

  /**
   * Props built from a class are created by reflection, which does not apply Scala default
   * arguments, so both constructor arguments are passed explicitly and in order.
   */
  def props(hostAndPort : String,workTimeout: FiniteDuration = 1 hours): Props =
    Props(classOf[MasterActor],hostAndPort,workTimeout)
}

class MasterActor(hostAndPort : String, workTimeout: FiniteDuration = 1 hours) extends Actor {

  val mediator = DistributedPubSub(context.system).mediator
  val clusterClientReceptionist = ClusterClientReceptionist(context.system)
  // Registering self lets ClusterClient callers outside the cluster reach this actor by its path.
  clusterClientReceptionist.registerService(self)

  private var curationState = CurationState.empty
  val driver = CurationDriver.getInstance
  driver.loadPropertyFile("curation.properties")

  val cluster = Cluster(context.system)
  /**
   * In-memory jobs, queued tasks and worker assignments; a new actor instance starts with it
   * empty, while CCacheUtils keeps the stored job and status records.
   */
  var jobState = JobState.empty

  val masterStat = new MasterStatusMBean
  MBeanHelper.registerModelMBean("adf:type=curation,name=Master", masterStat)

  import context._

  /**
   * Sent to self as a message: first run 5 seconds after construction, then every 2
   * seconds, copying job counters into the MBean.
   */
  val masterTrace = context.system.scheduler.schedule(5 seconds, 2 seconds, self, MasterActor.UpdateMBeanStatus)

  override def preStart(): Unit = {
    // InitialStateAsEvents replays the current membership as events. Only MemberRemoved is
    // handled; other member and UnreachableMember events fall through to the catch-all case.
    cluster.subscribe(self, initialStateMode = InitialStateAsEvents, classOf[MemberEvent], classOf[UnreachableMember])
  }

  override def postStop(): Unit = {
    // Cancelling the timer stops UpdateMBeanStatus from being sent to this actor's reference after
    // it has stopped.
    masterTrace.cancel()
    cluster.unsubscribe(self)
  }

 // and define its supervisor strategy
  override def supervisorStrategy = OneForOneStrategy() {
    // A failing child is logged and resumed with its state kept, not restarted.
    case e: Throwable => LogUtil.getCoreLog.info(">>>>>" + e)
      Resume
  }

  /**
   * Replies to sender(), so it must be called while the failing message is being handled; the
   * reply is a JSON string with errorCode and message.
   */
  def sendAckError(errCode: Int, message: String) = {
    LogUtil.getCoreLog.error(s"Error request, $message")
    val msg = JsonObject.create()
      .append("errorCode", errCode)
      .append("message", message)
      .toJson
    sender() ! msg
  }

  /**
   * Checks run in order: XML bytes, then command, then schema. The first failure sends an error
   * and returns before anything is saved. On success the job and an ACCEPTED status are stored,
   * jobState takes the job, the caller gets a reply (an Ack when oldClient is true, otherwise a
   * plain string), and the workers are notified.
   */
  def onReceiveReuest(req:JobRequest,oldClient:Boolean=false): Unit = {

    if (req.xmlBytes == null) {
      sendAckError(ERR_LESS_XML,s"${req.jobId},no schema parameter provided. ")
      return
    }

    // Parsed here: CurationUtils.parseCommandLine exits the JVM on a command it can't parse.
    val lParam = try {
      val param = new LauncherParam
      // Lets String[] options take several following arguments.
      CmdLineParser.registerHandler(classOf[Array[String]], classOf[StringArrayOptionHandler])
      new CmdLineParser(param).parseArgument(req.command: _*)
      param
    } catch {
      case e: Exception =>
        LogUtil.getCoreLog.error(s"Command of ${req.jobId} not parsed: ${e.getMessage}")
        // null marks the parse failure for the check below.
        null
    }
    if (lParam == null) {
      // The cast selects the Object[] overload of Arrays.toString, so each argument is printed.
      sendAckError(ERR_CMD, s"${req.jobId},command ${java.util.Arrays.toString(req.command.asInstanceOf[Array[AnyRef]])} can't be parsed ")
      return
    }

    val definition = JobHelper.parseSchema(req.xmlBytes, lParam.getQaPaths)
    if (definition == null) {
      sendAckError(ERR_PARSE_SCHEMA, s"${req.jobId} schema can't be parsed ")
      return
    }

    LogUtil.getCoreLog.info("Got job request:{}, view:{} main :{}", req.jobId, definition.viewPath,
      definition.mainPath)

    val job = CCacheUtils.toJobVo(req, definition)
    // Aggregation or delta runs override the requested partition count with 1.
    if (lParam.isAggr || lParam.isDelta) {
      LogUtil.getCoreLog.info(s"${req.jobId}'s partition set to 1 because aggr and delta only support 1 partiton")
      job.setPartitionCount(1)
    }
    val status = new JobStatusVo(job.getJobId, job.getViewPath, job.getCreated, hostAndPort, STATUS_ACCEPTED, 0)
    // Status is stored before the reply goes out, so a status query that follows it finds the job.
    CCacheUtils.saveJob(job)
    CCacheUtils.updateJobStatus(status)

    val curationJob = new CurationJob(job,oldClient)
    curationJob.jobStatus = status
    jobState.accetpJob(curationJob, req)

    LogUtil.getCoreLog.debug(s"Job ${job.getJobId} for :${job.getViewPath} has accepted at ${job.getCreated}.")

    if(curationJob.oldClient){
      sender() ! Ack(s"Job  ${job.getJobId} for :${job.getViewPath} has accepted " +
        s"at ${job.getCreated} .Now there are ${jobState.getJobRepoSize} jobs")
    } else {
      sender() ! s"Job  ${job.getJobId} for :${job.getViewPath} has accepted " +
        s"at ${job.getCreated}. " +
        s"Now there are ${jobState.getJobRepoSize} jobs"
    }

    notifyWorkers()
  }

  def onFindJob(workerId:String): Unit ={
    LogUtil.getCoreLog.debug("Worker:{} is finding job.",workerId)

    // A worker that already holds a task gets no reply. So does a worker asking when no task is
    // queued; it waits for the next JobIsReady.
    if (jobState.isWorking(workerId) ){
      //the worker is working on one task
      LogUtil.getCoreLog.info("Ignore FindJob message, worker:{} is working ",workerId)
    } else if (jobState.hasTask) {
      val task = jobState.nextTask
      if(task!=null){
        // The worker is marked as working before the task is sent, so a repeated FindJob from it
        // is ignored.
        jobState.updateWorking(task, workerId)
        LogUtil.getCoreLog.info("Send task:{} to worker:{} ", task.taskId, workerId)
        sender() ! task
      }
    }

  }

  /**
   * Replies with what jobDrop returned, then tells every worker about the drop whatever that
   * result was.
   */
  def onDropJob(jobId:String): Unit ={
    val result = jobState.jobDrop(jobId)
    sender() ! result
    notifyWorkersDropJob(jobId)
  }

  def onJobStatusQuery(jobId:String) = {
    val status = CCacheUtils.getJobStatus(jobId)
    if(status == null){
      // An unknown job gets a plain string, not JSON.
      sender() ! "Not exist"
    } else {
      val stat = JsonObject.create()
      stat.append("status",status.getStatus)
      stat.append("failed",status.isFailed)

      sender() ! stat.toJson
    }
  }

  def onIsJobComplete(jobId:String) = {
    val status = CCacheUtils.getJobStatus(jobId)
    // Replies false both for an unknown job and for a job that is not yet done.
    sender() ! (status != null && STATUS_DONE == status.getStatus)
  }


  override def receive = {

    case job@ExecuteJob(jobId, _, xmlBytes, drlBytes, command) => {
      // Converts the older client's ExecuteJob into a JobRequest; oldClient=true makes the reply
      // an Ack.
      val newJob = JobRequest(jobId, xmlBytes, drlBytes, command, job.partitionCount)
      onReceiveReuest(newJob,true)
    }

    case req: JobRequest => {
      onReceiveReuest(req)

    }

    case IamWorking(workerId, taskId) => {
      LogUtil.getCoreLog.debug("Worker:{} report status on {}.", workerId, taskId)
      jobState.updateWorkerStatus(workerId, taskId)
    }

    case FindJob(workerId) => {
      onFindJob(workerId)
    }

    case JobPlanned(taskId, jobId, workerId, needShuffle,singleWorker) => {
      LogUtil.getCoreLog.info("Job {} planned by worker {} needShuffle:{}", jobId, workerId,
        String.valueOf(needShuffle))
      // Planning may queue tasks, so the workers are notified afterwards.
      jobState.jobPlanned(jobId, taskId, workerId, needShuffle,singleWorker)
      notifyWorkers()
    }

    case ShuffleComplete(taskId, jobId, workerId, index) =>
      LogUtil.getCoreLog.info("Task {} shuflled by worker {}", taskId, workerId)
      jobState.taskShuffled(taskId, jobId, workerId, index)
      notifyWorkers()

    case ComputeComplete(taskId, jobId, workerId, index) =>
      LogUtil.getCoreLog.info("Task {} computed by worker {}", taskId, workerId)
      val jobComplte = jobState.taskComputed(taskId, jobId, workerId, index)
      // The job cache is cleared only when the computed task finishes the whole job.
      if(jobComplte){
        CurationHelper.clearCache(jobId)
      }
      notifyWorkers()

    case MemberRemoved(m, _) =>

      // Builds the host:port id for the worker; Option.get throws if the member address has no
      // host or port.
      val workerId = m.address.host.get + ":" + m.address.port.get
      LogUtil.getCoreLog.info("Member {} removed, workerId is {}", m, workerId)
      jobState.memberRemoved(workerId)

    case TaskFailed(taskId, _, workerId, _) =>
      LogUtil.getCoreLog.info("Task {} failed, workerId is {}", taskId, workerId)
      // taskFailed gives back the owning job id, whose cache is then cleared.
      val jobId = jobState.taskFailed(taskId, workerId)
      CurationHelper.clearCache(jobId)

    case DropJob(jobId:String) =>
      onDropJob(jobId)
      CurationHelper.clearCache(jobId)
      LogUtil.getCoreLog.info("Job {} dropped", jobId)

    case IsJobComplete(jobId) => onIsJobComplete(jobId)

    case JobStatusById(jobId) => onJobStatusQuery(jobId)

    case PendingJobs => sender() ! jobState.getPendingJob()

    case MasterActor.UpdateMBeanStatus => updaeMBeanStatus

    case msg => LogUtil.getCoreLog.debug("Unprocessed msg:{}", msg.toString)

  }

  def notifyWorkers(): Unit = {
    // Publishes only when a task is queued, so idle workers are not woken for nothing.
    if (jobState.hasTask) {
      LogUtil.getCoreLog.info("Broadcast 'Job ready' message to workers")
      mediator ! Publish(MasterActor.WorkTopic, JobIsReady)
    }
  }

  def notifyWorkersDropJob(jobId:String): Unit = {
      LogUtil.getCoreLog.info(s"Broadcast 'JobIsDropped$jobId' message to workers")
      // Published on every drop, whether or not the job was known.
      mediator ! Publish(MasterActor.WorkTopic, JobIsDropped(jobId))
  }

  def updaeMBeanStatus: Unit ={
    if(masterStat != null){
        // Runs on the actor's own thread as a message, so the four counters are read between
        // handlers and never during a jobState change.
        masterStat.setPendingJob(jobState.getPendingJob())
        masterStat.setPendingTask(jobState.getPendingTask())
        masterStat.setWorkers(jobState.getWorkers())
        masterStat.setWorkingTask(jobState.getWorkingTask())
    }
  }
}
