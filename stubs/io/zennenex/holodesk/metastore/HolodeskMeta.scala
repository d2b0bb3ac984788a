// Stand-in for the Holodesk client, which no registry serves: see the README.
package io.zennenex.holodesk.metastore

import java.util.UUID

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, Table}
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment
import org.apache.spark.storage.BlockManagerId

import scala.collection.mutable

/**
 * Hands out one metastore master per ZooKeeper address and this process's meta. The stand-in keeps
 * the metastore in this JVM's memory, so the address only names it and is never connected to.
 */
object HolodeskMeta {
  val GlobalMeta = "global"

  private val masters = mutable.Map[String, GlobalMetaMaster]()
  private val meta = new GlobalMeta

  def getHolodeskMetaMaster(metaType: String, zkAddress: String): GlobalMetaMaster =
    synchronized(masters.getOrElseUpdate(zkAddress, new GlobalMetaMaster))

  def getHolodeskMeta(metaType: String): GlobalMeta = meta
}

/**
 * The metastore: tables by "database.table" key, their write locks and the blocks reported by
 * each block manager.
 */
class GlobalMetaMaster {
  var holdWriteLock = false
  private val tables = mutable.Map[String, Table]()
  private val locks = mutable.Map[String, String]()
  val blocks = mutable.Map[BlockManagerId, mutable.Map[HolodeskBlockInfo, HolodeskBlockId]]()

  def isTableExists(key: String): Boolean = synchronized(tables.contains(key))

  def createStreamingTable(key: String,
                           columns: Array[Column],
                           location: String,
                           timeWindow: Long,
                           windowTimeout: Long): Unit =
    synchronized(tables(key) = new Table(key, columns, true, timeWindow, windowTimeout))

  def createOrGetTable(key: String, columns: Array[Column], isStreaming: Boolean): Table =
    synchronized(tables.getOrElseUpdate(key, new Table(key, columns, isStreaming)))

  def dropTable(key: String): Unit = synchronized {
    tables -= key
    locks -= key
  }

  /** Takes the table's write lock under a new token, or keeps the token it is held under. */
  def acquireWLock(key: String): Unit = synchronized {
    if (!holdWriteLock) throw new HolodeskException("Write locking is off.")
    locks.getOrElseUpdate(key, UUID.randomUUID.toString)
  }

  def getWLock(key: String): String = synchronized(locks(key))

  /** Refuses a writer's token when the table's write lock is held under another one. */
  def addWLockToken(key: String, token: String): Unit = synchronized {
    if (locks.get(key).exists(_ != token)) {
      throw new HolodeskException(s"$token is not the write lock of $key.")
    }
  }
}

/**
 * This process's writer side: split indexes held by open writers, new segments, and block reports
 * to the master it is bound to.
 */
class GlobalMeta {
  @volatile private var master: GlobalMetaMaster = _
  private val heldSplits = mutable.Set[(Table, Int)]()
  private var segmentCount = 0

  def initUpdatingThread(master: GlobalMetaMaster): Unit = this.master = master

  def getFreeIdx(table: Table): Int = synchronized {
    val idx = Iterator.from(0).find(i => !heldSplits((table, i))).get
    heldSplits += ((table, idx))
    idx
  }

  def createTableSegmentWriter(table: Table,
                               split: Int): (HolodeskBlockInfo, WritableAppendOnlySegment) =
    synchronized {
      segmentCount += 1
      (HolodeskBlockInfo(table.name, split, segmentCount), new WritableAppendOnlySegment)
    }

  def closeAndCreateNewSegment(table: Table,
                               aos: WritableAppendOnlySegment,
                               split: Int): (HolodeskBlockInfo, WritableAppendOnlySegment) =
    synchronized {
      table.segments += aos
      createTableSegmentWriter(table, split)
    }

  def closeSegment(table: Table,
                   aos: WritableAppendOnlySegment,
                   blockInfo: HolodeskBlockInfo,
                   split: Int): Unit = synchronized {
    table.segments += aos
    heldSplits -= ((table, split))
  }

  /** Records a copy of each block's figures under the block manager that wrote it. */
  def updateBlockId(blockManagerId: BlockManagerId, blockInfos: Seq[HolodeskBlockInfo]): Unit = {
    val master = this.master
    master.synchronized {
      master.blocks.getOrElseUpdate(blockManagerId, mutable.Map()) ++=
        blockInfos.map(info => info -> info.blockId.copy())
    }
  }
}

/**
 * One segment written to a table's split.
 */
case class HolodeskBlockInfo(table: String, split: Int, segment: Int) {
  val blockId = HolodeskBlockId()
}

/**
 * Where a segment's blocks lie and when they were committed.
 */
case class HolodeskBlockId(var start: Long = 0L,
                           var length: Long = 0L,
                           var blockNum: Int = 0,
                           var endTime: Long = 0L)
