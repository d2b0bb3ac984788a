/*
 * Appends rows to an existing table in append-only segments and reports the written blocks. The
 * constructor registers the lock token, starts the meta updating thread and loads the table,
 * throwing if it is missing. addRow picks a free split index, opens a segment writer and rolls
 * over to a new segment when one is full. It commits through close after flushSize rows or
 * flushInterval milliseconds. close ends the open segment and sends block sizes and end times for
 * every segment written since the last close.
 */
package io.zennenex.spark.streaming.holodesk

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, Table}
import io.zennenex.holodesk.metastore.{GlobalMeta, GlobalMetaMaster, HolodeskBlockInfo, HolodeskMeta}
import io.zennenex.holodesk.storage.ds.segment.{Segment, WritableAppendOnlySegment}
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import org.apache.spark.SparkEnv
import scala.collection.mutable.ArrayBuffer

class HolodeskTable(
    zkAddress: String,
    name: String,
    lock: String,
    flushSize: Long = 64000L,
    flushInterval: Long = 10000L,
    databaseName : String = "default"
  ) {

  val fullTableName = s"$databaseName.$name"
  val metaType = HolodeskMeta.GlobalMeta
  val holodeskMetaMaster: GlobalMetaMaster =
    HolodeskMeta.getHolodeskMetaMaster(metaType, zkAddress).asInstanceOf[GlobalMetaMaster]
  val holodeskMeta: GlobalMeta = HolodeskMeta.getHolodeskMeta(metaType).asInstanceOf[GlobalMeta]
  holodeskMetaMaster.addWLockToken(fullTableName, lock)
  holodeskMeta.initUpdatingThread(holodeskMetaMaster)

  var holodeskTable: Table = _
  val blockInfos = new ArrayBuffer[HolodeskBlockInfo]
  val segmentList = new ArrayBuffer[Segment]
  var blockInfo: HolodeskBlockInfo = _
  var aos: WritableAppendOnlySegment = _
  var splitIndex = -1
  var addedSize = 0L
  var lastFlushTime = System.currentTimeMillis()

  def createPut(setDefaultValue: Boolean = true): HolodeskPut =
    new HolodeskPut(holodeskTable.columns, holodeskTable.getColumn2Id, setDefaultValue)

  private def initTable(columns: Array[Column] = Array()) = {
    if (holodeskMetaMaster.isTableExists(fullTableName)) {
      // Columns are passed as an empty array here, so the table's columns come from the stored
      // metadata.
      holodeskTable = holodeskMetaMaster.createOrGetTable(fullTableName, columns, isStreaming = false)
    } else {
      throw new HolodeskException(s"Holodesk table ${fullTableName} does not exist.")
    }
  }

  initTable()

  def addRow(put: HolodeskPut) = {
    // A split index is taken once per flush cycle; flush resets it to -1, so the next row after a
    // commit asks for a fresh index.
    if (splitIndex < 0) {
      splitIndex = holodeskMeta.getFreeIdx(holodeskTable)
    }
    if (aos == null) {
      val seg = holodeskMeta.createTableSegmentWriter(holodeskTable, splitIndex)
      blockInfo = seg._1
      aos = seg._2
      blockInfos += blockInfo
      segmentList += aos
      aos.init(null, OpenMode.RA)
      aos.initBuilder(holodeskTable.getColumnType)
      aos.load()
    }
    // Rolling over keeps the same split index and adds the new block and segment to both lists at
    // matching positions.
    if (aos.isFull) {
      val seg = holodeskMeta.closeAndCreateNewSegment(holodeskTable, aos, splitIndex)
      blockInfo = seg._1
      aos = seg._2
      blockInfos += blockInfo
      segmentList += aos
      aos.init(null, OpenMode.RA)
      aos.initBuilder(holodeskTable.getColumnType)
      aos.load()
    }
    // copyBytes gives each cell an array trimmed to its valid length.
    aos.put(put.row.map(_.copyBytes))
    addedSize += 1
    val now = System.currentTimeMillis()
    // Commit once enough rows were added or the flush interval has passed
    if (addedSize >= flushSize || now - lastFlushTime >= flushInterval) {
      close()
    }
  }

  private def flush() = {
    // With no segment open, this step is skipped, but the counters below are still reset.
    if (aos != null && splitIndex >= 0) {
      holodeskMeta.closeSegment(holodeskTable, aos, blockInfo, splitIndex)
      splitIndex = -1
      aos = null
    }
    addedSize = 0L
    lastFlushTime = System.currentTimeMillis()
  }

  def close(): Unit = {
    flush()
    val currTime = System.currentTimeMillis()
    // Both lists hold the blocks written since the last close; they are cleared once reported.
    for (i <- 0 until blockInfos.size) {
      // blockInfos(i) and segmentList(i) were appended together, so index i pairs each block with
      // its own segment.
      blockInfos(i).blockId.start = 0
      blockInfos(i).blockId.length = segmentList(i).getEffectiveLength
      blockInfos(i).blockId.blockNum = segmentList(i).getBlockListSize
      blockInfos(i).blockId.endTime = currTime
    }
    // SparkEnv.get is null outside a running Spark process, so close can only report blocks from
    // inside Spark.
    holodeskMeta.updateBlockId(SparkEnv.get.blockManager.blockManagerId, blockInfos)
    blockInfos.clear()
    segmentList.clear()
  }
}
