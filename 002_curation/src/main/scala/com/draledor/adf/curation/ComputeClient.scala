package com.draledor.adf.curation

import java.util.concurrent.TimeUnit

import akka.actor.{ ActorRef, ActorSystem, AddressFromURIString, RootActorPath }
import akka.cluster.client.{ ClusterClient, ClusterClientSettings }
import akka.japi.Util.immutableSeq
import akka.pattern.ask
import akka.util.Timeout
import com.gemstone.gemfire.admin.internal.InetAddressUtil
import com.draledor.adf.curation.grid.RequestProtocol
import com.draledor.adf.curation.grid.RequestProtocol.{ JobRequest, PendingJobs, IsJobComplete, JobStatusById }
import com.draledor.adf.grid.support.system.ADFConfigHelper
import com.draledor.adf.grid.utils.LogUtil
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.IOUtils
import scala.concurrent.Await

/**
 * Clients to submit requests
 */
class ComputeClient {
  var client: ActorRef = null
  var system:ActorSystem = null

  val COMPUTING_DRIVER = "COMPUTING-DRIVER"
  val SYSTEM_MASTER = "COMPUTING-MASTER"

  val default_timeout = 5 // seconds

  /**
   * turn the seed string to Akka friendly format
   * @param seedNods comma separated seed addresses
   * @return the quoted akka.tcp addresses, comma separated
   */
  def parseSeedNodesString(seedNods: String): String = {
    seedNods.split(",").map(addr => s""""akka.tcp://$SYSTEM_MASTER@$addr"""").reduce(_ + "," + _)
  }

  /**
   * make connection to Computing Grid
   * @param seedNodes comma separated seed addresses
   */
  def connect(seedNodes: String): Unit = {
    ADFConfigHelper.initConfig()
    val seedString =  ADFConfigHelper.processLocalhost(seedNodes)
    LogUtil.getCoreLog.info(s"Use seed:$seedString")
    val hostName =  InetAddressUtil.createLocalHost().getHostName
    val seedNodesAddr = parseSeedNodesString(seedString)

    val compute_seeds=ADFConfigHelper.getProperty("computing-seed-nodes")

    val clusterConfig = s"""
         |akka {
//         |   actor.provider = "akka.remote.RemoteActorRefProvider"
         |   remote.netty.tcp.hostname=$hostName
         |   remote.netty.tcp.port=0
         |}
         |contact-points= [$seedNodesAddr]
    """.stripMargin

    LogUtil.getCoreLog.info(clusterConfig)
    // The inline settings take precedence, and the "client" resource config only fills the keys
    // not set here.
    val conf = ConfigFactory.parseString(clusterConfig).withFallback(ConfigFactory.load("client"))
    system = ActorSystem("ComputingClient", conf)
    // Every contact point must parse as an actor address; otherwise the partial match throws
    // MatchError. Each one is turned into that node's /system/receptionist path.
    val initialContacts = immutableSeq(conf.getStringList("contact-points")).map {
      case AddressFromURIString(addr) ⇒ RootActorPath(addr) / "system" / "receptionist"
    }.toSet

    client = system.actorOf(ClusterClient.props(
      ClusterClientSettings(system)
        .withInitialContacts(initialContacts)),
      name = "clusterClient")
  }

  /**
   * create a wrapper for job request
   * @param jobId
   * @param xmlBytes xml content in bytes
   * @param drlBytes drl content in bytes
   * @param commandString custom command to be used when running scripts
   * @return
   */
  def createRequet(jobId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], commandString: String = "",partition:Int=2): Any = {
    // The command is split on spaces; the default "" gives no argument.
    JobRequest(jobId, xmlBytes, drlBytes, commandString.split(" ").filter(_.nonEmpty),partition)
  }

  /**
   * submit a new task and monitoring the execution, together with its dependency(drl)
   * @param taskId
   * @param xml classpath resource of the xml file
   * @param drl classpath resource of the drl file
   * @param commandString
   */
  def submitTask(taskId: String, xml: String, drl: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    // The partition is not passed by name; it flows on as the implicit parameter in scope.
    submitByteTask(taskId, ComputeClient.getBytes(xml), ComputeClient.getBytes(drl), commandString)
  }

  /**
   * submit a new task and monitoring the execution, together with its dependency(drl)
   * @param jobId
   * @param xmlBytes xml contents in bytes
   * @param drlBytes drl contents in bytes
   * @param commandString
   */
  def submitByteTask(jobId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], commandString: String = "")(implicit partition: Int = 2): Unit = {
    val request = createRequet(jobId, xmlBytes, drlBytes, commandString,partition)
    // This uses sendAndWait's 15-second default, not default_timeout.
    val result = sendAndWait(request)

    LogUtil.getCoreLog.info(s"Submit executed :$result")

  }

  /**
   * check the  job execution status
   * @param jobId
   * @return state the state of job in string format
   */
  def checkJobStatus(jobId: String): String = {
    checkJobStatus(jobId, default_timeout.toLong)
  }

  /**
   *
   * check the  job execution status
   * @param jobId
   * @param timeout timeout in seconds
   * @return state the state of job in string format
   */
  def checkJobStatus(jobId: String, timeout: Long): String = {
    val result = sendAndWait(JobStatusById(jobId), timeout)
    LogUtil.getCoreLog.debug(s"Job status :$result")
    result.asInstanceOf[String]
  }

  /**
   * is job done in success or failure
   * @param jobId
   * @return
   */
  def isJobDone(jobId: String): Boolean = {
    isJobDone(jobId, default_timeout)
  }

  /**
   * is job done in success or failure
   * @param jobId
   * @param timeout timeout in seconds
   * @return
   */
  def isJobDone(jobId: String, timeout: Long): Boolean = {
    val result = sendAndWait(IsJobComplete(jobId), timeout)
    LogUtil.getCoreLog.info(s"IsJobComplete?$result")
    try {
      // A reply that is not a Boolean is logged and treated as not done.
      result.asInstanceOf[Boolean]
    } catch {
      case e: ClassCastException => LogUtil.getCoreLog.info(s"Exception happens when checking isJobDone:$jobId", e)
        false
    }
  }

  /**
   * get all the jobs which are in pending states
   * @return  a string of job ids which are in pending states.
   */
  def getPendingJobs(): String = {
    getPendingJobs(default_timeout)
  }

  /**
   * get all the jobs which are in pending states
   * @param timeout timeout in seconds
   * @return  a string of job ids which are in pending states.
   */
  def getPendingJobs(timeout: Long): String = {
    val result = sendAndWait(PendingJobs, timeout)
    LogUtil.getCoreLog.debug(s"Pending jobs :$result")
    result.asInstanceOf[String]
  }
  /**
   * Allows to drop a job
   * @param jobId
   */
  def dropJob(jobId: String):String={
    val result = sendAndWait(RequestProtocol.DropJob(jobId))
    LogUtil.getCoreLog.info(s"Drop job executed :$result")
    result.asInstanceOf[String]
  }

  /**
   * close connection
   */
  def close() = {
    // Requires a prior connect, because system is null until then.
    system.terminate()
  }

  /**
   * timeoutSeconds is in seconds.
   */
  def sendAndWait(msg: Any, timeoutSeconds: Long = 15l): Any = {
    implicit val timeout = Timeout(timeoutSeconds, TimeUnit.SECONDS)
    // The message goes to the singleton child under COMPUTING-DRIVER. localAffinity makes the
    // receptionist prefer a matching actor on its own node.
    val future = client ? ClusterClient.Send(s"/user/$COMPUTING_DRIVER/singleton", msg, localAffinity = true)
    try {
      val result = Await.result(future, timeout.duration)
      result
    } catch {
      // Timeouts and failures are logged and then rethrown to the caller.
      case e: Exception => {
        LogUtil.getCoreLog.info(s"Exception happens when submit job:$msg", e)
        throw e
      }
    }

  }
}

object ComputeClient {
  def make(): ComputeClient = {
    new ComputeClient()
  }

  /**
   * Each call builds, connects and terminates its own actor system.
   */
  def submitTask(taskId: String, xml: String, drl: String, seedString: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    val client = new ComputeClient()
    client.connect(seedString)
    try client.submitByteTask(taskId, getBytes(xml), getBytes(drl), commandString)
    finally client.close()
  }

  def submitByte(taskId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], seedString: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    val client = new ComputeClient()
    client.connect(seedString)
    try client.submitByteTask(taskId, xmlBytes, drlBytes, commandString)
    finally client.close()
  }

  /**
   * convert file to bytes
   * @param file
   * @return
   */
  def getBytes(file: String): Array[Byte] = {
    // Both a null name and a resource missing from the classpath return null.
    if (file == null) null
    else {
      val url = Thread.currentThread().getContextClassLoader().getResource(file)
      if(url==null)
        null
        else{
        LogUtil.getCoreLog.info(s"Found file $file at ${url.toString}")
        // The resource is read through its URL stream, so it may also be packed inside a jar.
        val in = url.openStream()
        try IOUtils.toByteArray(in) finally in.close()
      }
    }

  }

}
