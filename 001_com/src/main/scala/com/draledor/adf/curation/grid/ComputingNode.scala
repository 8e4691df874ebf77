/*
 * Starts one node of an Akka cluster, either the master or a worker, depending on the command-line
 * role. `main` parses the arguments into `ComputingParam` and calls `startMasterNode` or
 * `startWorker`. Each of these sets up config, logging, JMX and the grid connection, builds an
 * Akka config string with the seed nodes, and creates the actor system. When `KNODE_NAME` and
 * `KNODE_PORT` are both set, the node advertises that name and port but binds to the local host
 * name and port. The master runs `MasterActor` as a cluster singleton, and the worker starts
 * `WorkerActor` under an id taken from its cluster address.
 */
package com.draledor.adf.curation.grid

import akka.actor.{ActorRef, ActorSystem, PoisonPill, Props}
import akka.cluster.Cluster
import akka.cluster.singleton.{ClusterSingletonManager, ClusterSingletonManagerSettings}
import com.gemstone.gemfire.admin.internal.InetAddressUtil
import com.draledor.adf.CurationLauncher
import com.draledor.adf.curation.CurationUtils
import com.draledor.adf.curation.jmx.JmxManager
import com.draledor.adf.grid.connector2.GridUtils
import com.draledor.adf.grid.support.system.ADFConfigHelper
import com.draledor.adf.grid.utils.LogUtil
import com.typesafe.config.ConfigFactory
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils
import org.kohsuke.args4j.Option

/**
 * Options filled by args4j through `CurationUtils.parseCommandLine`; a flag that is not given
 * keeps the default shown here.
 */
class ComputingParam {

  @Option(name = "-role")
  var role: String = "master"
  @Option(name = "-port")
  var port: Int = 0
  @Option(name = "-jmx-port")
  var jmxPort: Int = 0
  @Option(name = "-html-port")
  var htmlPort: Int = 0
  /**
   * A comma-separated list of host:port entries that `parseSeedNodesString` turns into seed
   * addresses.
   */
  @Option(name = "-seed")
  var seedNods: String = ""
  @Option(name = "-host")
  var host: String = ""
}

object ComputingNode {
  /**
    * master role string
    */
  val ROLE_MASTER = "Master"
  /**
    * worker role string
    */
  val ROLE_WORKER = "Worker"

  /**
    * computing driver
    */
  val COMPUTING_DRIVER = "COMPUTING-DRIVER"
  /**
    * computing worker
    */
  val SYSTEM_WORKER = "COMPUTING-WORKER"
  /**
    * computing Master
    */
  val SYSTEM_MASTER = "COMPUTING-MASTER"

  var running = false

  // turns a comma separated list of host:port into quoted akka seed node addresses
  def parseSeedNodesString(seedNods: String) = seedNods.split(",").map(addr => s"""\"akka.tcp://${SYSTEM_MASTER}@${addr}\"""").reduce { (seed1, seed2) => seed1 + "," + seed2 }

  def main(args: Array[String]): Unit = {
    val param: ComputingParam = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    // The role is lowercased before matching, so "MASTER" also starts a master; any other value,
    // including a typo, starts a worker.
    param.role.toLowerCase() match {
      case "master" => {
        if (StringUtils.isEmpty(param.seedNods)) startMasterNode(param.port, param.jmxPort, param.htmlPort,param.host)() else startMasterNode(param.port, param.jmxPort, param.htmlPort,param.host)(param.seedNods)
      }
      case _ => {
        startWorker(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)

      }
    }
  }

  /**
   * Config and log4j are set up first, then the grid cache connection and the meta-region checks,
   * and only then JMX and the actor system. Returns the ref of the singleton manager.
   */
  def startMasterNode(port: Int, jmxPort: Int = 3251, htmlPort: Int = 3252, host:String="")(implicit seedString: String = s"localhost:${port}"): ActorRef = {
    ADFConfigHelper.initConfig()
    ADFConfigHelper.initLog4j("log4j2-master.xml")
    GridUtils.connectComputeCache()
    CCacheUtils.checkMetaRegions()
    CCacheUtils.initClientMetaRegions()
    JmxManager.startJMX(jmxPort, htmlPort)
    val hostName = gethostName(host)

    val seedNodesAddr = parseSeedNodesString(seedString)
    var clusterConfig =
      s"""
      |akka {
      |   remote.netty.tcp.hostname=${hostName}
      |   remote.netty.tcp.port=$port
      |   cluster {
      |    roles=[${ROLE_MASTER}]
      |    seed-nodes = [${seedNodesAddr}]
      |    }
      |}
    """.stripMargin

    val nodeName =  getNodeName()
    val nodePort =  getNodePort()

    // Both environment values are needed for the override; `getNodePort` gives 0 when the variable
    // is unset or not a number, which keeps the plain config.
    if (StringUtils.isNotEmpty(nodeName) && nodePort > 0) {
      LogUtil.getCoreLog.info(s"Start set k8s config:{}", nodeName)
      clusterConfig =
        s"""
           |akka {
           |   remote.netty.tcp.hostname=${nodeName}
           |   remote.netty.tcp.port=${nodePort}
           |   remote.netty.tcp.bind-hostname=${hostName}
           |   remote.netty.tcp.bind-port=$port
           |   cluster {
           |    roles=[${ROLE_MASTER}]
           |    seed-nodes = [${seedNodesAddr}]
           |    }
           |}
      """.stripMargin
    }
    LogUtil.getCoreLog.info(clusterConfig)
    // Keys in the inline string take precedence; every other setting comes from the "cluster"
    // config resource.
    val conf = ConfigFactory.parseString(clusterConfig).withFallback(ConfigFactory.load("cluster"))
    val system = ActorSystem(SYSTEM_MASTER, conf)

    // `ClusterSingletonManager` keeps one `MasterActor` among the nodes with the Master role and
    // sends `PoisonPill` to stop it on hand-over. The id is hostName:nodePort, for example
    // "host1:0" when `KNODE_PORT` is unset.
    val master = system.actorOf(ClusterSingletonManager.props(MasterActor.props(hostName + ":" + nodePort), PoisonPill, ClusterSingletonManagerSettings(system).withRole(ROLE_MASTER)), COMPUTING_DRIVER)
    master
  }


  def startWorker(port: Int, jmxPort: Int = 3252, htmlPort: Int = 3253 ,host: String = "")(seedString: String = ""): Unit = {
    ADFConfigHelper.initConfig()
    ADFConfigHelper.initLog4j("log4j2-worker.xml")

    JmxManager.startJMX(jmxPort, htmlPort)
    JmxManager.registerCurationStatusBean()

    val hostName = gethostName(host)
    val seedNodesAddr = parseSeedNodesString(seedString)

    // If the grid connection fails, the process exits with -1 before any actor system exists.
    try CurationLauncher.connect
    catch {
      case ex: Exception => {
        LogUtil.getCoreLog.error("Cann't connect to grid", ex)
        System.exit(-1)
      }
    }
    // the jobs and tasks the master keeps in the computing grid
    CCacheUtils.initClientMetaRegions()

    var clusterConfig =
      s"""
         |akka {
         |   remote.netty.tcp.hostname=${hostName}
         |   remote.netty.tcp.port=$port
         |   cluster {
         |    roles=[${ROLE_WORKER}]
         |    seed-nodes = [${seedNodesAddr}]
         |    }
         |}
    """.stripMargin

    val nodeName =  getNodeName()
    val nodePort =  getNodePort()

    if (StringUtils.isNotEmpty(nodeName) && nodePort > 0) {
      LogUtil.getCoreLog.info(s"Start set k8s config:{}", nodeName)
      clusterConfig =
        s"""
           |akka {
           |   remote.netty.tcp.hostname=${nodeName}
           |   remote.netty.tcp.port=${nodePort}
           |   remote.netty.tcp.bind-hostname=${hostName}
           |   remote.netty.tcp.bind-port=$port
           |   cluster {
           |    roles=[${ROLE_WORKER}]
           |    seed-nodes = [${seedNodesAddr}]
           |    }
           |}
      """.stripMargin
    }

    LogUtil.getCoreLog.info(clusterConfig)

    val conf = ConfigFactory.parseString(clusterConfig).withFallback(ConfigFactory.load("cluster"))
    // The system is named `SYSTEM_MASTER`, the same name `parseSeedNodesString` puts into every
    // seed address.
    val system = ActorSystem(SYSTEM_MASTER, conf)
    // The node's cluster address (the port Akka bound, or the advertised KNODE_PORT), which the
    // master also sees when the member is removed.
    val address = Cluster(system).selfAddress
    // The id follows the advertised address, so behind `KNODE_NAME`/`KNODE_PORT` it is
    // nodeName:nodePort rather than the bind address.
    val workerId = address.host.get + ":" + address.port.get
    LogUtil.getCoreLog.info("WorkerId:" + workerId)
    system.actorOf(WorkerActor.props(workerId, Props(classOf[WorkExecutorActor], workerId)), SYSTEM_WORKER)
  }

  /**
   * The result is chosen in this order: the `HOST_NAME` variable, then the `host` argument, then
   * the local host name.
   */
  def gethostName(host:String = ""):String = {
    var hostName = InetAddressUtil.createLocalHost().getHostName
    if (StringUtils.isNotEmpty(host)){
      hostName = host
    }
    val env_hostName = System.getenv("HOST_NAME")
    if (StringUtils.isNotEmpty(env_hostName)){
      hostName = env_hostName
    }
    LogUtil.getCoreLog.info(s"env hostname:{} , real hostName:{}",env_hostName, hostName)
    hostName
  }

  /**
   * Returns null when `KNODE_NAME` is unset or empty; callers test the result with `isNotEmpty`.
   */
  def getNodeName():String = {
    val nodeName = System.getenv("KNODE_NAME")
    if(StringUtils.isNotEmpty(nodeName)){
      LogUtil.getCoreLog.info(s"KNODE_NAME :{}" , nodeName)
      nodeName
    }else{
      null
    }
  }

  /**
   * `NumberUtils.toInt` gives 0 for a value that is not a number, so "abc" behaves like an unset
   * variable.
   */
  def getNodePort():Int = {
    val port = System.getenv("KNODE_PORT")
    if(StringUtils.isNotEmpty(port)){
      LogUtil.getCoreLog.info(s"KNODE_PORT :{}" , port)
      NumberUtils.toInt(port)
    }else{
      0
    }
  }
}
