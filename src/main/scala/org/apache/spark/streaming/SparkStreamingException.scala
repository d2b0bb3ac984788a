/*
 * Two exception types that pass message and cause straight to SparkException; catching the first
 * also catches the restart subtype.
 */
package org.apache.spark.streaming

import org.apache.spark.SparkException

class SparkStreamingException(message: String, cause: Throwable)
  extends SparkException(message, cause)

class SparkStreamingRestartException(message: String, cause: Throwable)
  extends SparkStreamingException(message, cause)
