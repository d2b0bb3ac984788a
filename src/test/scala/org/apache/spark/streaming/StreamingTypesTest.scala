/*
 * Checks that the streaming exception, event and message types fit the Spark hierarchies they are
 * declared in. A restart exception is caught apart from other streaming failures. A
 * batch-completion event carries per-DStream record counts, and a receiver-capacity message is
 * typed as a ReceiverTrackerMessage.
 */
package org.apache.spark.streaming

import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.scheduler._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

/**
 * The streaming exception, listener-event and receiver-message types.
 */
class StreamingTypesTest {

  @Test def restartIsASparkExceptionToldApartFromOtherStreamingFailures(): Unit = {
    // Both constructors pass as SparkException. Any SparkException that matches neither case
    // propagates out of caught.
    def caught(e: SparkException) = try throw e catch {
      case _: SparkStreamingRestartException => "restart"
      case _: SparkStreamingException => "streaming"
    }
    assertEquals("restart", caught(new SparkStreamingRestartException("restart", null)))
    assertEquals("streaming", caught(new SparkStreamingException("failed", null)))
  }

  @Test def batchCompletedWithStageCarriesCountsPerDStream(): Unit = {
    val ssc = new StreamingContext(new SparkConf().setMaster("local[2]").setAppName("StreamingTypesTest")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1"), Seconds(1))
    try {
      // The context is never started; it is only needed to build DStreams, and these key the count
      // map by identity.
      val lines = ssc.queueStream(mutable.Queue[RDD[String]]())
      val lengths = lines.map(_.length)
      // Typing the value as StreamingListenerEvent compiles only because the event extends that
      // unsealed trait.
      val event: StreamingListenerEvent =
        StreamingListenerBatchCompletedWithStage(BatchStageInfo(Time(1000L), Map(lines -> 4L, lengths -> 3L)))
      event match {
        case StreamingListenerBatchCompletedWithStage(info) =>
          assertEquals(3L, info.processedStageDStreamNumRecords(lengths))
      }
    } finally {
      ssc.stop()
    }
  }

  @Test def canReceiveMessageIsAReceiverTrackerMessage(): Unit = {
    // The assertion compares against a separately built message, so equality here is by value.
    val message: ReceiverTrackerMessage = CanReceiveMessage(canReceive = false)
    assertEquals(CanReceiveMessage(false), message)
  }
}
