/*
 * Immutable record pairing a batch's time with record counts, keyed by the DStream of each
 * processed stage.
 */
package org.apache.spark.streaming.scheduler

import org.apache.spark.streaming.Time
import org.apache.spark.streaming.dstream.DStream

case class BatchStageInfo(
                           batchTime: Time,
                           processedStageDStreamNumRecords: Map[DStream[_], Long]
                         )
