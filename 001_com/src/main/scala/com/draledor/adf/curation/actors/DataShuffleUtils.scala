/*
 * Exposes getRegionData, whose parameters are a region path, columns, a query, chunk and queue
 * sizes, topN, optional bucket ids and a consumer of a result collector.
 */
package com.draledor.adf.curation.actors

import com.draledor.adf.connector.adf.client.DataStreamResultCollector

object DataShuffleUtils {

  def getRegionData(path: String, columns: Array[String], query: String, upt: Long, chunkSize: Int, topN: Int,
                    bucketIds: Set[Int] = Set.empty, queueSize: Int,
                    consumer: DataStreamResultCollector => Unit): Unit = {

  }

}
