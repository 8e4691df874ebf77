/*
 * Starts a node of an Akka cluster as either a master or a worker, chosen by command-line options.
 * Both start paths load ADF config and Log4j, start JMX, build an Akka config string with host,
 * port, role and seed nodes, and lay it over the "cluster" resource before creating the
 * ActorSystem. When KNODE_NAME and KNODE_PORT are set, that string advertises those values while
 * binding to the local host and port. A master also creates a GemFire cache and hosts Master as a
 * cluster singleton. A worker first connects to the grid and then starts a Worker named after its
 * cluster address.
 */
package com.draledor.adf.curation.cluser

import akka.actor.{ActorSystem, PoisonPill, Props}
import akka.cluster.Cluster
import akka.cluster.singleton.{ClusterSingletonManager, ClusterSingletonManagerSettings}
import com.gemstone.gemfire.admin.internal.InetAddressUtil
import com.gemstone.gemfire.cache.CacheFactory
import com.draledor.adf.CurationLauncher
import com.draledor.adf.curation.CurationUtils
import com.draledor.adf.curation.jmx.JmxManager
import com.draledor.adf.grid.support.system.ADFConfigHelper
import com.draledor.adf.grid.utils.LogUtil
import com.typesafe.config.ConfigFactory
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils
import org.kohsuke.args4j.Option

/**
 * args4j fills these fields from the command line, and each field keeps its default when its flag
 * is absent.
 */
class ComputingParam {
  @Option(name = "-role") var role: String = "master"
  @Option(name = "-port") var port: Int = 0
  @Option(name = "-jmx-port") var jmxPort: Int = 0
  @Option(name = "-html-port") var htmlPort: Int = 0
  /**
   * Holds a comma-separated host:port list that parseSeedNodesString expands.
   */
  @Option(name = "-seed") var seedNods: String = ""
  @Option(name = "-host") var host: String = ""
}

object ComputingNode {

  /**
    * 集群角色名
    */
  val ROLE_MASTER = "Computing"

  /**
    * driver actor 名
    */
  val COMPUTING_DRIVER = "COMPUTING-DRIVER"

  /**
    * worker 名
    */
  val SYSTEM_WORKER = "COMPUTING-WORKER"

  /**
    * master 名
    */
  val SYSTEM_MASTER = "COMPUTING-MASTER"
  var running = false

  def parseSeedNodesString(seedNods: String): String = {
    val seedNodeString = seedNods.split(",").map {
      addr =>
        s""""akka.tcp://$SYSTEM_MASTER@$addr""""
    }.reduce(_ + "," + _)
    seedNodeString
  }

  def main(args: Array[String]): Unit = {
    val param = CurationUtils.parseCommandLine(args, classOf[ComputingParam])
    // The role match ignores case, and any value other than master starts a worker.
    if (param.role.toLowerCase() == "master") {
      if (StringUtils.isEmpty(param.seedNods)) {
        // With no seeds, the default localhost:port is used, so the master seeds itself.
        startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)
      } else {
        startMasterNode(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
      }
    } else {
      startWorker(param.port, param.jmxPort, param.htmlPort, param.host)(param.seedNods)
    }
  }

  /**
   * The seeds use the ActorSystem name SYSTEM_MASTER, so every node must create its system under
   * that name to join.
   */
  def startMasterNode(port: Int, jmxPort: Int = 3251, htmlPort: Int = 3252, host: String = "")(implicit seedString: String = s"localhost:$port") = {
    ADFConfigHelper.initConfig()
    ADFConfigHelper.initLog4j
    JmxManager.startJMX(jmxPort, htmlPort)
    // The master builds its GemFire cache before the actor system starts.
    val factory = new CacheFactory()
    factory.create
    // 启动节点
    val hostName: String = gethostName(host)
    val seedNodesAddr = parseSeedNodesString(seedString)
    var clusterConfig =
      s"""
      |akka {
      |   remote.netty.tcp.hostname=$hostName
      |   remote.netty.tcp.port=$port
      |   cluster {
      |    roles=[$ROLE_MASTER]
      |    seed-nodes = [$seedNodesAddr]
      |    }
      |}
    """.stripMargin

    //------------------ start k8s support ---------------------//
    val nodeName: String = getNodeName()
    val nodePort: Int = getNodePort()
    // Both KNODE_NAME and a positive KNODE_PORT are needed. With KNODE_NAME=n1 and
    // KNODE_PORT=30551, peers reach n1:30551, while the socket binds to hostName and port.
    if (StringUtils.isNotEmpty(nodeName) && nodePort > 0) {
      LogUtil.getCoreLog().info("Start set k8s config:{}",nodeName)
      clusterConfig =
        s"""
           |akka {
           |   remote.netty.tcp.hostname=$nodeName
           |   remote.netty.tcp.port=$nodePort
           |   remote.netty.tcp.bind-hostname=$hostName
           |   remote.netty.tcp.bind-port=$port
           |   cluster {
           |    roles=[$ROLE_MASTER]
           |    seed-nodes = [$seedNodesAddr]
           |    }
           |}
      """.stripMargin
    }
    //------------------ end k8s support ---------------------//
    LogUtil.getCoreLog().info(clusterConfig)
    // Values in the string override the same keys in cluster.conf, and other settings come from
    // that file.
    val conf = ConfigFactory.parseString(clusterConfig).withFallback(ConfigFactory.load("cluster"))
    LogUtil.getCoreLog().info(s">>>${conf}")
    val system = ActorSystem(SYSTEM_MASTER, conf)
    // The singleton manager keeps at most one Master running among the nodes with the Computing
    // role. It stops a Master with PoisonPill when the singleton moves to another node.
    val master = system.actorOf(
      ClusterSingletonManager.props(
        singletonProps = Master.props(),
        terminationMessage = PoisonPill,
        settings = ClusterSingletonManagerSettings(system).withRole(ROLE_MASTER)),
      name = COMPUTING_DRIVER)
    master
  }

  def startWorker(port: Int, jmxPort: Int = 3252, htmlPort: Int = 3253, host: String = "")(seedString: String = ""): Unit = {
    ADFConfigHelper.initConfig()
    ADFConfigHelper.initLog4j
    JmxManager.startJMX(jmxPort, htmlPort)
    // 启动mbean
    JmxManager.registerCurationStatusBean()

    // 获取主机地址
    val hostName: String = gethostName(host)

    val seedNodesAddr = parseSeedNodesString(seedString)
    // The process exits with -1 when the grid is unreachable, before any actor system is created.
    try {
      CurationLauncher.connect()
    } catch {
      case ex: Exception =>
        LogUtil.getCoreLog().error("Cann't connect to grid", ex)
        System.exit(-1)
    }
    var clusterConfig =
      s"""
         |akka {
         |   remote.netty.tcp.hostname=$hostName
         |   remote.netty.tcp.port=$port
         |   cluster {
         |    roles=[$ROLE_MASTER]
         |    seed-nodes = [$seedNodesAddr]
         |    }
         |}
    """.stripMargin
    //------------------ start k8s support ---------------------//
    val nodeName: String = getNodeName()
    val nodePort: Int = getNodePort()
    if (StringUtils.isNotEmpty(nodeName) && nodePort > 0) {
      LogUtil.getCoreLog().info("Start set k8s config:{}",nodeName)
      clusterConfig =
        s"""
           |akka {
           |   remote.netty.tcp.hostname=$nodeName
           |   remote.netty.tcp.port=$nodePort
           |   remote.netty.tcp.bind-hostname=$hostName
           |   remote.netty.tcp.bind-port=$port
           |   cluster {
           |    roles=[$ROLE_MASTER]
           |    seed-nodes = [$seedNodesAddr]
           |    }
           |}
      """.stripMargin
    }
    //------------------ end k8s support ---------------------//

    LogUtil.getCoreLog().info(clusterConfig)
    val conf = ConfigFactory.parseString(clusterConfig).withFallback(ConfigFactory.load("cluster"))
    val system = ActorSystem(SYSTEM_MASTER, conf)
    // the node's cluster address: the port Akka bound (or KNODE_PORT), as the master sees it
    val address = Cluster(system).selfAddress
    // The ID is the advertised address, e.g. "n1:30551" under the KNODE override.
    val workerId = s"${address.host.get}:${address.port.get}"
    LogUtil.getCoreLog().info(s"WorkerId:$workerId")
    // The worker runs its work through the WorkExecutor actor props.
    system.actorOf(Worker.props(workerId, Props[WorkExecutor]), name = SYSTEM_WORKER)
  }

  /**
    * 获取当前节点的hostName
    *
    * @param host 外部传递的 hostName
    * @return
    */
  def gethostName(host: String = ""): String = {
    // HOST_NAME overrides the host argument, which overrides the local name. With host="a" and
    // HOST_NAME="b", the result is "b".
    var hostName = InetAddressUtil.createLocalHost().getHostName
    if (StringUtils.isNotEmpty(host)) {
      hostName = host
    }
    val envHostName = System.getenv("HOST_NAME")
    if (StringUtils.isNotEmpty(envHostName)) {
      hostName = envHostName
    }
    LogUtil.getCoreLog().info("env hostname:{} , real hostName:{}",envHostName,hostName)
    hostName
  }

  /**
    * 获取 K8S Name
    *
    * @return
    */
  def getNodeName(): String = {
    val nodeName = System.getenv("KNODE_NAME")
    if (StringUtils.isNotEmpty(nodeName)) {
      LogUtil.getCoreLog().info("KNODE_NAME :{}",nodeName)
      return nodeName
    }
    // Returns null when the variable is unset or empty, and callers test it with
    // StringUtils.isNotEmpty, which accepts null.
    return null
  }

  /**
    * 获取 K8S Port
    *
    * @return
    */
  def getNodePort(): Int = {
    val port = System.getenv("KNODE_PORT")
    if (StringUtils.isNotEmpty(port)) {
      LogUtil.getCoreLog().info("KNODE_PORT :{}",port)
      // A non-numeric value becomes 0, which turns off the KNODE override.
      return NumberUtils.toInt(port)
    }
    return 0
  }
}
