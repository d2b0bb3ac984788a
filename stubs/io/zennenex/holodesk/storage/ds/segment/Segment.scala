// Stand-in for the Holodesk client, which no registry serves: see the README.
package io.zennenex.holodesk.storage.ds.segment

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.serde.HolodeskType
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment.{BlocksPerSegment, RowsPerBlock}

import scala.collection.mutable.ArrayBuffer

/**
 * Rows of serialized cells, grouped into blocks and kept in memory.
 */
class Segment {
  protected val blocks = new ArrayBuffer[ArrayBuffer[Array[Array[Byte]]]]

  /** The bytes of all cells held. */
  def getEffectiveLength: Long = blocks.flatten.flatten.map(_.length.toLong).sum

  def getBlockListSize: Int = blocks.size
}

object Segment {
  /**
   * How a segment is opened; RA appends to it.
   */
  object OpenMode extends Enumeration {
    val RA = Value
  }
}

/**
 * A segment that takes rows until it holds BlocksPerSegment blocks of RowsPerBlock rows.
 */
class WritableAppendOnlySegment extends Segment {
  private var columnTypes: Array[HolodeskType.Value] = _

  /** A null path keeps the segment in memory, the only place this stand-in keeps one. */
  def init(path: String, mode: OpenMode.Value): Unit = ()

  def initBuilder(columnTypes: Array[HolodeskType.Value]): Unit = this.columnTypes = columnTypes

  /** An in-memory segment has no stored blocks to read, so it starts empty. */
  def load(): Unit = ()

  def isFull: Boolean = blocks.size == BlocksPerSegment && blocks.last.size == RowsPerBlock

  def put(row: Array[Array[Byte]]): Unit = {
    if (isFull) throw new HolodeskException("The segment is full.")
    if (row.length != columnTypes.length) {
      throw new HolodeskException(s"A row of ${row.length} cells for ${columnTypes.length} columns.")
    }
    if (blocks.isEmpty || blocks.last.size == RowsPerBlock) blocks += new ArrayBuffer
    blocks.last += row
  }
}

object WritableAppendOnlySegment {
  val RowsPerBlock = 64
  val BlocksPerSegment = 4
}
