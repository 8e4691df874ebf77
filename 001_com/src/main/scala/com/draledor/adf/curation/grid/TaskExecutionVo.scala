/*
 * Holds one task's progress record behind setters, with only the task id readable back. Both
 * serialization hooks pass the object's runtime class to DataSerializerExt, so writing and reading
 * go through the same class description.
 */
package com.draledor.adf.curation.grid

import java.io.{DataInput, DataOutput}

import com.gemstone.gemfire.DataSerializable
import com.draledor.adf.grid.support.gemfire.DataSerializerExt

/**
 * Execution status of one plan, shuffle or compute task, stored in the task_execution region
 * keyed by taskId; fields are serialized through DataSerializerExt like JobVo.
 */
class TaskExecutionVo extends DataSerializable {
  /**
   * Unset fields keep their defaults: null for strings, 0 for the counts and false for the flags,
   * so a new record reads as neither complete nor failed.
   */
  private var taskId: String = _
  private var jobId: String = _
  private var worker: String = _
  private var viewPath: String = _
  private var mainPath: String = _
  private var start: String = _
  private var updated: String = _
  private var totalCount: Int = _
  /**
   * This count is a Long while totalCount is an Int.
   */
  private var processedCount: Long = _
  private var complete: Boolean = _
  private var failed: Boolean = _
  private var reason: String = _

  def getTaskId: String = taskId

  def setTaskId(taskId: String): Unit = this.taskId = taskId

  def setJobId(jobId: String): Unit = this.jobId = jobId

  def setWorker(worker: String): Unit = this.worker = worker

  def setViewPath(viewPath: String): Unit = this.viewPath = viewPath

  def setMainPath(mainPath: String): Unit = this.mainPath = mainPath

  def setStart(start: String): Unit = this.start = start

  def setUpdated(updated: String): Unit = this.updated = updated

  def setTotalCount(totalCount: Int): Unit = this.totalCount = totalCount

  def setProcessedCount(processedCount: Long): Unit = this.processedCount = processedCount

  def setComplete(complete: Boolean): Unit = this.complete = complete

  def setFailed(failed: Boolean): Unit = this.failed = failed

  def setReason(reason: String): Unit = this.reason = reason

  override def toData(out: DataOutput): Unit = {
    DataSerializerExt.toData(this.getClass, this, out)
  }

  /**
   * The record is filled in place, so the class needs the no-argument constructor it has for
   * GemFire to create it before reading.
   */
  override def fromData(in: DataInput): Unit = {
    DataSerializerExt.fromData(this.getClass, this, in)
  }

  override def toString: String = {
    // String fields are interpolated inside quotes, so a null field prints as 'null'.
    s"TaskExecutionVo{taskId='$taskId', jobId='$jobId', worker='$worker', viewPath='$viewPath', mainPath='$mainPath', " +
      s"start='$start', updated='$updated', totalCount=$totalCount, processedCount=$processedCount, " +
      s"complete=$complete, failed=$failed, reason='$reason'}"
  }
}
