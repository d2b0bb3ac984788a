/*
 * Keeps table metadata for a ZooKeeper-backed global meta master, keyed as "database.table". The
 * constructor fetches the master for zkAddress and sets holdWriteLock on it before any call.
 * createTable creates a streaming table only when the key is absent, then calls acquireWLock and
 * returns getWLock's string, which has the type HolodeskTable takes as its lock.
 */
package io.zennenex.spark.streaming.holodesk

import io.zennenex.holodesk.common.Column
import io.zennenex.holodesk.metastore.{GlobalMetaMaster, HolodeskMeta}

class HolodeskAdmin(zkAddress: String) {

  val metaType = HolodeskMeta.GlobalMeta
  val holodeskMetaMaster: GlobalMetaMaster = HolodeskMeta.getHolodeskMetaMaster(metaType, zkAddress).asInstanceOf[GlobalMetaMaster]

  holodeskMetaMaster.holdWriteLock = true

  /**
   * For example, ("events") becomes "default.events" and ("events", "logs") becomes "logs.events".
   */
  @inline private def makeTableKey(tableName: String, databaseName: String = "default") =
    s"$databaseName.$tableName"

  def isTableExists(tableName: String, databaseName: String = "default"): Boolean = {
    holodeskMetaMaster.isTableExists(makeTableKey(tableName, databaseName))
  }

  def createTable(tableName: String,
                  databaseName: String = "default",
                  columns: Array[Column] = Array(),
                  timeWindow: Long,
                  windowTimeout: Long): String = {
    val tableKey = makeTableKey(tableName, databaseName)
    // An existing table is left as it is, so its columns and window settings are kept even if
    // different ones are passed here.
    if (!isTableExists(tableName, databaseName)) {
      holodeskMetaMaster.createStreamingTable(tableKey, columns, null, timeWindow, windowTimeout)
    }
    holodeskMetaMaster.acquireWLock(tableKey)
    holodeskMetaMaster.getWLock(tableKey)
  }

  def dropTable(tableName: String,
                databaseName: String = "default"): Unit = {
    val tableKey = makeTableKey(tableName, databaseName)
    holodeskMetaMaster.dropTable(tableKey)
  }
}
