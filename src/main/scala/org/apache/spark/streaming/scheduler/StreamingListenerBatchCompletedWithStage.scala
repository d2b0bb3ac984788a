/*
 * Streaming listener event that delivers a BatchStageInfo with its per-stream record counts.
 */
package org.apache.spark.streaming.scheduler

import org.apache.spark.annotation.DeveloperApi

@DeveloperApi
case class StreamingListenerBatchCompletedWithStage(batchInfo: BatchStageInfo)
  extends StreamingListenerEvent
