package com.draledor.adf.curation.cluser

/**
 * Result of a done work, published by the master on its results topic.
 */
case class WorkResult(workId: String, result: Any)
