/*
 * Receiver-tracker message whose only payload is a single canReceive flag.
 */
package org.apache.spark.streaming.scheduler

private[streaming] case class CanReceiveMessage(canReceive: Boolean) extends ReceiverTrackerMessage
