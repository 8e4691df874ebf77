package com.draledor.adf.curation.cluser

import akka.actor._
import akka.cluster.singleton.{ClusterSingletonProxy, ClusterSingletonProxySettings}
import com.draledor.adf.curation.cluser.CurationJobProtocol._
import com.draledor.adf.grid.utils.LogUtil

import scala.concurrent.duration._

object Worker {

  /**
   * Props for creating a worker actor
   */
  def props(workerId: String, workExecutorProps: Props, registerInterval: FiniteDuration = 10.seconds): Props =
    Props(classOf[Worker], workerId, workExecutorProps, registerInterval)
}

/**
 * Registers with the master singleton every registerInterval, asks for work when the master says
 * work is ready, runs one work at a time in its work executor and reports the result until the
 * master acknowledges it.
 */
class Worker(workerId: String, workExecutorProps: Props, registerInterval: FiniteDuration) extends Actor {

  import context.dispatcher

  val masterProxy: ActorRef = context.actorOf(
    ClusterSingletonProxy.props(singletonManagerPath = "/user/" + ComputingNode.COMPUTING_DRIVER,
      settings = ClusterSingletonProxySettings(context.system).withRole(ComputingNode.ROLE_MASTER)),
    name = "masterProxy")

  val registerTask = context.system.scheduler.schedule(0.seconds, registerInterval, masterProxy, RegisterWorker(workerId))

  val workExecutor: ActorRef = context.actorOf(workExecutorProps, "exec")

  var currentWorkId: String = null

  /**
   * A failing work executor is restarted and its work reported as failed.
   */
  override def supervisorStrategy = OneForOneStrategy() {
    case _: ActorInitializationException => SupervisorStrategy.Stop
    case ex: Exception =>
      LogUtil.getCoreLog.error("Work {} failed on worker {}", currentWorkId, workerId, ex)
      if (currentWorkId != null) {
        masterProxy ! WorkFailed(workerId, currentWorkId)
      }
      currentWorkId = null
      context.become(idle)
      SupervisorStrategy.Restart
  }

  override def postStop(): Unit = registerTask.cancel()

  def receive: Receive = idle

  def idle: Receive = {
    case WorkIsReady =>
      masterProxy ! JobRequestsWork(workerId)
    case work: Work =>
      LogUtil.getCoreLog.info("Got work: {}", work.workId)
      currentWorkId = work.workId
      workExecutor ! work
      context.become(working)
  }

  def working: Receive = {
    case WorkComplete(result) =>
      LogUtil.getCoreLog.info("Work {} is complete.", currentWorkId)
      masterProxy ! WorkIsDone(workerId, currentWorkId, result)
      context.setReceiveTimeout(5.seconds)
      context.become(waitForWorkIsDoneAck(result))
  }

  /**
   * The result is sent again every 5 seconds until the master acknowledges it.
   */
  def waitForWorkIsDoneAck(result: Any): Receive = {
    case Ack(id) if id == currentWorkId =>
      currentWorkId = null
      masterProxy ! JobRequestsWork(workerId)
      context.setReceiveTimeout(Duration.Undefined)
      context.become(idle)
    case ReceiveTimeout =>
      LogUtil.getCoreLog.info("No ack from master, retrying")
      masterProxy ! WorkIsDone(workerId, currentWorkId, result)
  }
}
