/*
 * Formats timestamps with Joda-Time patterns and parses curation schema XML bytes into a
 * CurationContext. format renders a given Date and now the current time, both defaulting to
 * millisecond precision.
 */
package com.draledor.adf.curation.grid

import java.io.{ByteArrayInputStream}
import java.util.Date

import com.draledor.adf.curation.schema.CurationSchemaUtil
import com.draledor.adf.curation.CurationContext
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object JobHelper {

  def format(date: Date, fmt: String = "yyyy-MM-dd HH:mm:ss.SSS"): String = {
    val df = DateTimeFormat.forPattern(fmt);
    val time = new DateTime(date)
    time.toString(df)
  }

  def now(fmt: String = "yyyy-MM-dd HH:mm:ss.SSS"): String = {
    val df = DateTimeFormat.forPattern(fmt);
    val time = DateTime.now()
    time.toString(df)
  }

  def parseSchema(xmlBytes : Array[Byte], qaPaths : String) : CurationContext = {

    val in: ByteArrayInputStream = new ByteArrayInputStream(xmlBytes)
    val definition : CurationContext = CurationSchemaUtil.parse(in, qaPaths)
    // Hands back the parser's result unchanged, so a failed parse still yields null.
    if (definition != null) definition else null

  }
}
