package com.draledor.adf.curation.grid

import java.io.{DataInput, DataOutput}

import com.gemstone.gemfire.DataSerializable
import com.draledor.adf.grid.support.gemfire.DataSerializerExt

/**
 * Running statistics of one task as JSON, stored in the task_stat region; fields are serialized
 * through DataSerializerExt like JobVo.
 */
class TaskStatVo extends DataSerializable {
  private var taskId: String = _
  private var taskStat: String = _

  def setTaskId(taskId: String): Unit = this.taskId = taskId

  def setTaskStat(taskStat: String): Unit = this.taskStat = taskStat

  override def toData(out: DataOutput): Unit = {
    DataSerializerExt.toData(this.getClass, this, out)
  }

  override def fromData(in: DataInput): Unit = {
    DataSerializerExt.fromData(this.getClass, this, in)
  }
}
