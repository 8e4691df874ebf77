package com.draledor.adf.curation.cluser

import com.draledor.adf.curation.cluser.CurationJobProtocol.ExecuteJob

/**
 * One partition of a job: the index-th of total works the master splits an ExecuteJob into.
 */
case class Work(workId: String, index: Int, total: Int, job: ExecuteJob)
