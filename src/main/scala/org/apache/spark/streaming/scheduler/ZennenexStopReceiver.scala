/*
 * Singleton with no fields and no parent type, usable as a fixed message value in pattern matches.
 */
package org.apache.spark.streaming.scheduler

private[streaming] case object ZennenexStopReceiver
