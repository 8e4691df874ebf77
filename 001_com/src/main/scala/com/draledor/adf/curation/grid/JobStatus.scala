package com.draledor.adf.curation.grid

/**
 * Status strings of a job, in the order a job goes through them; a failed job ends as done with
 * its failed flag set.
 */
object JobStatus {

  val STATUS_ACCEPTED = "accepted"
  val STATUS_PLANNING = "planning"
  val STATUS_PLANNED = "planned"

  val STATUS_SHUFFLING = "shuffling"
  val STATUS_SHUFFLED = "shuffled"

  val STATUS_COMPUTING = "computing"
  val STATUS_DONE = "done"
  val STATUS_FAILED = "failed"

  val STATUS_DROP = "dropped"
}
