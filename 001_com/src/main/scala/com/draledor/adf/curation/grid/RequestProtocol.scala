package com.draledor.adf.curation.grid

/**
 * Messages a computing client (ComputeClient) sends to the master, and the error codes the master
 * answers a rejected JobRequest with.
 */
object RequestProtocol {

  /**
   * No schema (xml) bytes in the request.
   */
  val ERR_LESS_XML = 100
  /**
   * The schema bytes do not parse into a curation definition.
   */
  val ERR_PARSE_SCHEMA = 104
  /**
   * The launcher command can't be parsed.
   */
  val ERR_CMD = 106

  /**
   * @param jobId          the job ID
   * @param xmlBytes       curation definition (xml) in bytes
   * @param drlBytes       rules (drl) in bytes
   * @param command        launcher command line arguments
   * @param partitionCount number of shuffle and compute tasks the job is split into
   */
  case class JobRequest(jobId: String, xmlBytes: Array[Byte], drlBytes: Array[Byte], command: Array[String], partitionCount: Int)

  /**
   * Asks for the jobs the master still holds.
   */
  case object PendingJobs

  case class IsJobComplete(jobId: String)

  case class JobStatusById(jobId: String)

  case class DropJob(jobId: String)

}
