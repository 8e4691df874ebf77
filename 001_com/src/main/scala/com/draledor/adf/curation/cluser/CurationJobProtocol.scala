package com.draledor.adf.curation.cluser

/**
  * Defines the communication protocol between CurationMaster and CurationWorker
  */
object CurationJobProtocol {

  // messages from Workers
  case class RegisterWorker(workerId: String)

  case class JobRequestsWork(workerId: String)

  case class WorkIsDone(workerId: String, workId: String, result: Any)

  case class WorkFailed(workerId: String, workId: String)

  // messages to Master
  case class UploadJob(xmlBytes: Array[Byte], drlBytes: Array[Byte])

  /**
   * partitionCount sits in a second parameter list, so equality and pattern matching ignore it,
   * and an implicit Int in scope overrides the default 2. Array fields compare by reference.
   */
  case class ExecuteJob(jobId: String, viewPath: String = "", xmlBytes: Array[Byte] = Array.empty[Byte], drlBytes: Array[Byte] = Array.empty[Byte], command: Array[String] = Array.empty[String])(implicit val partitionCount: Int = 2)

  case class DropJob(viewPath: String)

  case class JobStatusByView(viewPath: String)

  case class JobStatusById(jobId: String)

  // messages from Master
  case object WorkIsReady

  case class WorkComplete(result: Any)

  // message to and from Master
  case class Ack(id: String)

}
