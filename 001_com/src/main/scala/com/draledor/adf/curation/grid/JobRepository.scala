/*
 * Keeps uploaded curation jobs in memory, keyed by view path, behind one shared instance. addJob
 * parses the XML, and only a successful parse stores the XML and DRL bytes, which getJobEntry
 * later reads back.
 */
package com.draledor.adf.curation.grid

import java.io.{ByteArrayInputStream}

import com.draledor.adf.grid.utils.LogUtil
import com.draledor.adf.curation.schema.CurationSchemaUtil
import com.draledor.adf.curation.CurationContext

object JobRepository {
  private val repository = new JobRepository

  def getJobEntry(viewPath : String) : JobEntry = {
    // Direct map lookup throws NoSuchElementException for an unknown view path, whereas getJob
    // returns None.
    this.repository.repo(viewPath)
  }

  def addJob(xmlBytes : Array[Byte], drlBytes : Array[Byte]) : CurationContext = {
    this.repository.uploadJob(xmlBytes, drlBytes)
  }
}

case class JobEntry (viewPath: String, xmlBytes: Array[Byte], drlBytes: Array[Byte])
class JobRepository {

  private val repo = scala.collection.mutable.Map.empty[String, JobEntry]

  def getJob(viewPath : String) : Option[JobEntry] = {
    this.repo.get(viewPath)
  }

  def uploadJob(xmlBytes : Array[Byte], drlBytes : Array[Byte]) : CurationContext = {
    val in: ByteArrayInputStream = new ByteArrayInputStream(xmlBytes)
    val definition : CurationContext = CurationSchemaUtil.parse(in)
    // On a failed parse, nothing is stored and callers receive null.
    if (definition == null) {
      val msg = s"Curation definition parse failed"
      LogUtil.getCoreLog.info(msg)
      null
    }
    else {
      // Uploading again under the same view path replaces the earlier entry.
      repo(definition.viewPath) = new JobEntry(definition.viewPath, xmlBytes, drlBytes)
      val msg = s"${definition.viewPath} saved in curation repository"
      LogUtil.getCoreLog.info(msg)
      definition
    }
  }

}
