package org.apache.spark.streaming.scheduler

// Re-declared as Spark has it but not sealed, so CanReceiveMessage can extend it.
/**
 * Messages sent to the receiver tracker.
 */
private[streaming] trait ReceiverTrackerMessage
