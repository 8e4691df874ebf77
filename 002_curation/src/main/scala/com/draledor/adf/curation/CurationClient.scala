package com.draledor.adf.curation

import com.draledor.adf.grid.utils.LogUtil

/**
 * Clients to submit requests
 */
object CurationClient {

  /**
   * This is a one-shot helper that opens a grid connection, submits, and terminates it for each
   * call.
   */
  def submitTask(taskId: String, xml: String, drl: String, seedNodes: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    val client = new CurationClient()
    client.connect(seedNodes)
    try client.submitTask(taskId, xml, drl, commandString)
    finally client.close()
  }

  def submitByteTask(taskId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], seedNodes: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    val client = new CurationClient()
    client.connect(seedNodes)
    try client.submitByteTask(taskId, xmlBytes, drlBytes, commandString)
    finally client.close()
  }

  /**
   * This delegates to CurationClient.checkJobStatus, which never queries the grid and always
   * returns the not-supported message.
   */
  def checkJobStatus(seedNodes: String, jobId: String): String = {

    val client = new CurationClient()
    client.connect(seedNodes)
    val status = client.checkJobStatus(jobId)
    client.close()

    status
  }
}

class CurationClient {

  /**
   * Each instance owns its own ComputeClient, so connect must run before any submit or close.
   */
  val client: ComputeClient = new ComputeClient()

  /**
   * make connection to Computing Grid
   * @param seedNodes comma separated seed addresses
   */
  def connect(seedNodes: String): Unit = {
    client.connect(seedNodes)
  }

  /**
   * submit a new task and monitoring the execution, together with its dependency(drl)
   * @param taskId
   * @param xml classpath resource of the xml file
   * @param drl classpath resource of the drl file
   * @param commandString
   */
  def submitTask(taskId: String, xml: String, drl: String, commandString: String = "")(implicit partition: Int = 2): Unit = {
    // The implicit partition is forwarded to ComputeClient without being named.
    client.submitTask(taskId, xml, drl, commandString)
  }

  /**
   * submit a new task and monitoring the execution, together with its dependency(drl)
   * @param taskId
   * @param xmlBytes xml contents in bytes
   * @param drlBytes drl contents in bytes
   * @param commandString
   */
  def submitByteTask(taskId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], commandString: String = "")(implicit partition: Int = 2): Unit = {

    client.submitByteTask(taskId, xmlBytes, drlBytes, commandString)
  }

  /**
   * not supported here; use the ComputeClient api instead
   * @param jobId
   * @return a message saying it is not supported
   */
  def checkJobStatus(jobId: String): String = {
    LogUtil.getCoreLog.warn("Not supported , please use ComputeClient api")

   "Not supported , please use ComputeClient api"
  }

  /**
   * close connection
   */
  def close() = {
    client.close()

  }
}
