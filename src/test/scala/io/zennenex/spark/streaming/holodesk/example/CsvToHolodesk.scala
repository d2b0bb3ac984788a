/*
 * Reads the CSV file fully on the driver and queues its lines as one-partition RDDs of two lines
 * each. It streams them at one batch a second into a table created once up front. Each partition
 * opens its own HolodeskTable with the shared lock, writes one put per line, closes the table and
 * prints the row count and the committed blocks. The driver waits for the queue to drain before it
 * stops gracefully.
 */
package io.zennenex.spark.streaming.holodesk.example

import io.zennenex.holodesk.common.Column
import io.zennenex.holodesk.serde.HolodeskType
import io.zennenex.spark.streaming.holodesk.{HolodeskAdmin, HolodeskTable}
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.{Seconds, StreamingContext}

import scala.collection.mutable
import scala.io.Source

/**
 * Streams the lines "id,name,score" of the file given as argument into the table default.events,
 * two lines a batch, and prints what each batch wrote.
 */
object CsvToHolodesk {
  def main(args: Array[String]): Unit = {
    val ssc = new StreamingContext(new SparkConf().setMaster("local[2]").setAppName("CsvToHolodesk")
      .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1"), Seconds(1))
    val zkAddress = "localhost:2181"
    val columns = Array(Column("id", HolodeskType.INT), Column("name", HolodeskType.STRING),
      Column("score", HolodeskType.DOUBLE))
    val lock = new HolodeskAdmin(zkAddress)
      .createTable("events", columns = columns, timeWindow = 60000L, windowTimeout = 10000L)
    val source = Source.fromFile(args(0))
    // toList reads every line before the source is closed. For example, five lines give RDDs of 2,
    // 2 and 1 lines.
    val batches = source.getLines().toList.grouped(2).map(ssc.sparkContext.parallelize(_, 1))
    val queue = mutable.Queue[RDD[String]](batches.toSeq: _*)
    source.close()

    ssc.queueStream(queue).foreachRDD { (rdd, time) =>
      rdd.foreachPartition { lines =>
        // Built inside foreachPartition, so only the address, name and lock strings travel to the
        // executor.
        val table = new HolodeskTable(zkAddress, "events", lock)
        var rows = 0
        for (line <- lines) {
          // A line without exactly three comma-separated fields throws a MatchError and fails the
          // batch.
          val Array(id, name, score) = line.split(",")
          val put = table.createPut()
          put.setInt("id", id.trim.toInt)
          put.setString("name", name)
          put.setDouble("score", score.toDouble)
          table.addRow(put)
          rows += 1
        }
        // Taken before close, so the printed block ids show the figures close commits into them.
        val infos = table.blockInfos.toList
        table.close()
        val blocks = infos.map(info => s"${info.blockId.length} bytes in ${info.blockId.blockNum} blocks")
        println(s"batch $time: $rows rows written, blocks committed: ${blocks.mkString(", ")}")
      }
    }
    ssc.start()
    // queueStream takes one RDD per batch, so the queue empties by one RDD a second. The graceful
    // stop then lets the last batch finish.
    while (queue.nonEmpty) Thread.sleep(100)
    ssc.stop(stopSparkContext = true, stopGracefully = true)
  }
}
