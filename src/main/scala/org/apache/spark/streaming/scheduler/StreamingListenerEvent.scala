package org.apache.spark.streaming.scheduler

import org.apache.spark.annotation.DeveloperApi

// Re-declared as Spark has it but not sealed, so StreamingListenerBatchCompletedWithStage can extend it.
/**
 * Events posted to streaming listeners.
 */
@DeveloperApi
trait StreamingListenerEvent
