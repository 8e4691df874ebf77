package com.draledor.adf.curation.cluser

import com.draledor.adf.curation.CurationContext
import com.draledor.adf.curation.grid.JobRepository

/**
 * Job definitions uploaded to the master, kept by viewPath in the grid package's JobRepository.
 */
object CurationJobRepository {

  /**
   * Parses and stores the definition; null when the xml does not parse.
   */
  def addJob(xmlBytes: Array[Byte], drlBytes: Array[Byte]): CurationContext = JobRepository.addJob(xmlBytes, drlBytes)
}
