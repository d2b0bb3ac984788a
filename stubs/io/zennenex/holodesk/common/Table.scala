// Stand-in for the Holodesk client, which no registry serves: see the README.
package io.zennenex.holodesk.common

import io.zennenex.holodesk.serde.HolodeskType
import io.zennenex.holodesk.storage.ds.segment.Segment

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * A named column of one type.
 */
case class Column(columnName: String, columnType: HolodeskType.Value)

/**
 * A table's schema and the segments committed to it, kept in memory.
 */
class Table(val name: String,
            val columns: Array[Column],
            val isStreaming: Boolean,
            val timeWindow: Long = 0L,
            val windowTimeout: Long = 0L) {

  val segments = new ArrayBuffer[Segment]

  private val column2Id = mutable.HashMap(columns.map(_.columnName).zipWithIndex: _*)

  def getColumn2Id: mutable.HashMap[String, Int] = column2Id

  def getColumnType: Array[HolodeskType.Value] = columns.map(_.columnType)
}
