package com.draledor.adf.curation.grid

import java.io.File

import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import com.draledor.adf.CurationPaths
import com.draledor.adf.client.api.{ADFService, JsonObject}
import com.draledor.adf.commands.TestGrid
import com.draledor.adf.curation.{ComputeClient, UploadJobCommand}
import com.draledor.adf.curation.cluser.CurationJobProtocol
import com.draledor.adf.grid.connector2.GridUtils
import com.draledor.adf.grid.manager.RegionHelper
import com.draledor.adf.grid.support.system.ADFConfigHelper
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}

import scala.collection.JavaConverters._

/**
 * The computing cluster on a grid started from Locator and DataStore: a master started with
 * ComputingMaster keeps the jobs in the computing grid (here the same grid), two workers started
 * with ComputingWorker (default -port 0) plan and compute them, UploadJobCommand and ComputeClient
 * submit and follow them. The curation is 004_com's unity/assetAll.xml: assets in /unity/asset
 * joined to their sites in /unity/site, written to /unity/assetAll.
 * The older master and worker (cluser.ComputingNode) run a job in a cluster of their own.
 * The tests run in name order: the first ones need a master without workers, so that a job waits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ComputingClusterTest {

  import ComputingClusterTest._

  @Test
  def a1_masterMBeanShowsTheWaitingJobAndItsTask(): Unit = {
    submitWaitingJob()
    val attrs = until("the waiting job in the master MBean", 10) {
      val a = mbean(masterJmx, "adf:type=curation,name=Master")
      if (a("PendingJob").contains("waiting:" + VIEW + ":accepted")) Some(a) else None
    }
    assertTrue(attrs.toString, attrs("PendingTask").contains("waiting/plan:"))
  }

  @Test
  def a2_pendingListsTheWaitingJobAndDropDropsIt(): Unit = {
    submitWaitingJob()
    assertEquals("waiting:" + VIEW + ":accepted", client.getPendingJobs())
    assertEquals("Job waiting dropped ", client.dropJob("waiting"))
    assertEquals("", client.getPendingJobs())
    assertEquals("""{"status":"dropped","failed":false}""", client.checkJobStatus("waiting"))
    assertEquals("Job waiting not exist ", client.dropJob("waiting"))
  }

  @Test
  def b_workersComputeAnUploadedJob(): Unit = {
    startWorkers()
    adf.onPath(VIEW).removeAll()
    val out = grid.run("upload", classOf[UploadJobCommand].getName, "-taskId", "job1", "-xml", "unity/assetAll.xml",
      "-drl", "unity/UnityAssetAll.drl", "-seed", seed, "-partition", "2")
    assertTrue(out, out.contains("Submit executed :Job  job1 for :/unity/assetAll has accepted"))
    until("job1 done", 180) { if (client.isJobDone("job1")) Some(true) else None }
    assertEquals("""{"status":"done","failed":false}""", client.checkJobStatus("job1"))

    val rows = view()
    assertEquals(ASSETS, rows.size)
    assertEquals("Lyon", rows(key("A2")).getValue("city"))
    assertEquals("Nantes", rows(key("A3")).getValue("city"))
    // the two compute tasks went to the two workers
    for (w <- Seq("worker1", "worker2")) {
      assertTrue(w, grid.output(w).contains("Compute task job1-C-"))
    }
    // the plan task of the dropped job went with it
    assertFalse(grid.output("master").contains("Send task:waiting/plan"))
    assertEquals("""{"status":"dropped","failed":false}""", client.checkJobStatus("waiting"))
  }

  @Test
  def c_mbeansShowTheWorkersAndTheirTasks(): Unit = {
    startWorkers()
    val ids = workerJmx.map { port =>
      until("the worker id in the worker MBean", 30) {
        val a = mbean(port, "adf:type=curation,name=Worker")
        if (a("WorkerId") != "null") Some(a("WorkerId")) else None
      }
    }
    // workers started with the default port have the ports Akka gave them
    assertEquals(ids.toString, 2, ids.distinct.size)
    ids.foreach(id => assertFalse(id, id.endsWith(":0")))
    val workers = until("both workers in the master MBean", 30) {
      val w = mbean(masterJmx, "adf:type=curation,name=Master")("Workers")
      if (ids.forall(w.contains)) Some(w) else None
    }
    assertTrue(workers, workers.contains(ids.head))
  }

  @Test
  def d_definitionThatDoesNotParseIsAnsweredWithAnError(): Unit = {
    val bad = "<adf><curation".getBytes("UTF-8")
    assertEquals("""{"errorCode":104,"message":"bad schema can't be parsed "}""",
      client.sendAndWait(client.createRequet("bad", bad, drl)).toString)
    // a command the launcher does not know: the master answers instead of exiting
    assertEquals("""{"errorCode":106,"message":"badcmd,command [-nosuch, x] can't be parsed "}""",
      client.sendAndWait(client.createRequet("badcmd", xml, drl, "-nosuch x")).toString)
    // the master keeps running
    assertEquals("Not exist", client.checkJobStatus("bad"))
    assertTrue(masterProcess.isAlive)
  }

  @Test
  def e_cluserComputingNodeRunsAJob(): Unit = {
    val node = "com.draledor.adf.curation.cluser.ComputingNode"
    val port = TestGrid.freePort()
    val cseed = "127.0.0.1:" + port
    grid.start("cmaster", node, "MBean registered:adf:type=curation,name=Master", "-role", "master", "-host", "127.0.0.1",
      "-port", port.toString, "-seed", cseed, "-jmx-port", TestGrid.freePort().toString, "-html-port", TestGrid.freePort().toString)
    grid.start("cworker", node, "WorkerId:", "-role", "worker", "-host", "127.0.0.1", "-seed", cseed,
      "-jmx-port", TestGrid.freePort().toString, "-html-port", TestGrid.freePort().toString)
    grid.waitFor("cmaster", "Worker registered")
    adf.onPath(VIEW).removeAll()

    val cclient = new ComputeClient
    cclient.connect(cseed)
    ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, grid.locators())
    try {
      assertEquals("Ack(Job:/unity/assetAll submit success. current worker count:1  pending work:2)",
        cclient.sendAndWait(CurationJobProtocol.ExecuteJob("cjob", "", xml, drl, Array.empty[String])(2)).toString)
      val status = cclient.sendAndWait(CurationJobProtocol.JobStatusById("cjob")).toString
      assertTrue(status, status == "Job:cjob in progress" || status == "Job:cjob still inqueue")
      until("both works of cjob done", 180) {
        val out = grid.output("cmaster")
        if (out.contains("Work cjob/0 is done by worker") && out.contains("Work cjob/1 is done by worker")) Some(true) else None
      }
      // a request with the viewPath and no bytes runs the definition uploaded for it
      assertEquals("Ack(Job:/unity/assetAll submit success. current worker count:1  pending work:2)",
        cclient.sendAndWait(CurationJobProtocol.ExecuteJob("cjob2", VIEW, null, null, Array.empty[String])(2)).toString)
      until("both works of cjob2 done", 180) {
        val out = grid.output("cmaster")
        if (out.contains("Work cjob2/0 is done by worker") && out.contains("Work cjob2/1 is done by worker")) Some(true) else None
      }
    } finally {
      cclient.close()
    }
    assertEquals(ASSETS, view().size)
  }

  @Test
  def f_masterWithoutSeedSeedsItself(): Unit = {
    // the README's master without -seed: it seeds itself at localhost on its port, and its cluster starts the master
    grid.start("master-noseed", "com.draledor.adf.curation.shell.ComputingMaster", "MBean registered:adf:type=curation,name=Master",
      "-host", "localhost", "-port", TestGrid.freePort().toString,
      "-jmx-port", TestGrid.freePort().toString, "-html-port", TestGrid.freePort().toString)
  }
}

object ComputingClusterTest {

  val MAIN = "/unity/asset"
  val SITE = "/unity/site"
  val VIEW = "/unity/assetAll"
  val ASSETS = 300

  var grid: TestGrid = _
  var adf: ADFService = _
  var client: ComputeClient = _
  var masterProcess: Process = _
  var seed: String = _
  var masterJmx: Int = _
  var workerJmx: Seq[Int] = Nil
  var waitingSubmitted = false
  lazy val xml: Array[Byte] = ComputeClient.getBytes("unity/assetAll.xml")
  lazy val drl: Array[Byte] = ComputeClient.getBytes("unity/UnityAssetAll.drl")

  @BeforeClass
  def startCluster(): Unit = {
    grid = new TestGrid().startGrid()
    // the computing grid of the nodes (adf.properties) and of the workers' grid client
    // (env.properties) is the test grid
    for (f <- Seq("adf.properties", "env.properties")) {
      FileUtils.writeStringToFile(new File(grid.home, f), "\nnaming.server._COMPUTING=" + grid.locators() + "\n", "UTF-8", true)
    }
    // this JVM is a client of the grid, connected the way CurationLauncher.connect() does
    adf = grid.connect()
    grid.run("paths", classOf[CurationPaths].getName, "-gridId", "adf-grid", "-dname", "unityd")
    for (path <- Seq(MAIN, SITE, VIEW)) {
      GridUtils.addLocalPath("adf-grid", path)
    }
    adf.onPath(SITE).put(key("S1"), """{"id":"S1","city":"Lyon"}""")
    adf.onPath(SITE).put(key("S2"), """{"id":"S2","city":"Nantes"}""")
    for (i <- 0 until ASSETS) {
      adf.onPath(MAIN).put(key("A" + i), s"""{"id":"A$i","name":"asset $i","siteId":"S${1 + i % 2}","qty":${i + 1}}""")
    }

    val port = TestGrid.freePort()
    seed = "127.0.0.1:" + port
    masterJmx = TestGrid.freePort()
    masterProcess = grid.start("master", "com.draledor.adf.curation.shell.ComputingMaster", "MBean registered:adf:type=curation,name=Master",
      "-host", "127.0.0.1", "-port", port.toString, "-seed", seed,
      "-jmx-port", masterJmx.toString, "-html-port", TestGrid.freePort().toString)
    client = new ComputeClient
    client.connect(seed)
    // connect read the shipped adf.properties; this JVM's paths stay on the test grid
    ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, grid.locators())
  }

  @AfterClass
  def stopCluster(): Unit = {
    if (client != null) {
      client.close()
    }
    if (grid != null) {
      grid.close()
    }
  }

  /** A job submitted while no worker has joined: it waits for one. */
  def submitWaitingJob(): Unit = synchronized {
    if (!waitingSubmitted) {
      val answer = client.sendAndWait(client.createRequet("waiting", xml, drl)).toString
      assertTrue(answer, answer.startsWith("Job  waiting for :" + VIEW + " has accepted"))
      waitingSubmitted = true
    }
  }

  /** Two workers on the default port, each with its JMX port. */
  def startWorkers(): Unit = synchronized {
    if (workerJmx.isEmpty) {
      workerJmx = Seq(TestGrid.freePort(), TestGrid.freePort())
      for ((jmx, i) <- workerJmx.zipWithIndex) {
        grid.start("worker" + (i + 1), "com.draledor.adf.curation.shell.ComputingWorker", "Received subscribe ack from master",
          "-host", "127.0.0.1", "-seed", seed, "-jmx-port", jmx.toString, "-html-port", TestGrid.freePort().toString)
      }
    }
  }

  def key(id: String): String = JsonObject.create().append("id", id).toJson

  def view(): Map[String, JsonObject] =
    RegionHelper.getRegion(VIEW).keySetOnServer().asScala.map { k =>
      k.toString -> JsonObject.append(adf.onPath(VIEW).get(k.toString))
    }.toMap

  /** The readable attributes of an MBean of a computing node, through its JMX port. */
  def mbean(port: Int, name: String): Map[String, String] = {
    val c = JMXConnectorFactory.connect(new JMXServiceURL(s"service:jmx:rmi:///jndi/rmi://127.0.0.1:$port/jmxrmi"))
    try {
      val server = c.getMBeanServerConnection
      val on = new ObjectName(name)
      server.getMBeanInfo(on).getAttributes.map(a => a.getName -> String.valueOf(server.getAttribute(on, a.getName))).toMap
    } finally {
      c.close()
    }
  }

  /** Polls every half second until the check gives a value. */
  def until[T](what: String, seconds: Int)(check: => Option[T]): T = {
    val end = System.currentTimeMillis() + seconds * 1000L
    var result = check
    while (result.isEmpty) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(what + " not seen in " + seconds + " s")
      }
      Thread.sleep(500)
      result = check
    }
    result.get
  }
}
