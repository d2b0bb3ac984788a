/*
 * Exercises HolodeskTable and HolodeskAdmin through the Holodesk client classes in a local
 * SparkContext. Tables are created through the shared admin and opened for writing with the lock
 * that createTable returns. They are filled through puts and then closed or flushed. The test then
 * reads back split indexes, block infos and block reports. One admin and one SparkContext serve
 * every test, so a table created in one test stays for the rest, and each test uses its own table
 * name.
 */
package io.zennenex.spark.streaming.holodesk

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.Column
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment.{BlocksPerSegment, RowsPerBlock}
import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/**
 * Runs the sink's classes on the in-memory Holodesk stand-in, in a local SparkContext.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HolodeskSinkTest {
  private val zkAddress = "localhost:2181"
  private val admin = new HolodeskAdmin(zkAddress)
  private val columns = Array(Column("id", HolodeskType.INT), Column("name", HolodeskType.STRING))
  private var sc: SparkContext = _

  /**
   * PER_CLASS lets these non-static methods run once around all tests. The driver is bound to
   * loopback and the UI is off, so the local context needs no resolvable host name or UI port. The
   * block-report test reads SparkEnv.get, which needs this context running.
   */
  @BeforeAll def startSpark(): Unit = sc = new SparkContext(new SparkConf()
    .setMaster("local[2]").setAppName("HolodeskSinkTest").set("spark.ui.enabled", "false")
    .set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1"))

  @AfterAll def stopSpark(): Unit = sc.stop()

  private def open(name: String, flushSize: Long = 64000L, flushInterval: Long = 10000L) = {
    val lock = admin.createTable(name, columns = columns, timeWindow = 60000L, windowTimeout = 1000L)
    new HolodeskTable(zkAddress, name, lock, flushSize, flushInterval)
  }

  // Each row's cells take 5 bytes for the id and 3 for the name.
  private def addRows(table: HolodeskTable, count: Int): Unit = for (id <- 1 to count) {
    val put = table.createPut()
    put.setInt("id", id)
    put.setString("name", "ab")
    table.addRow(put)
  }

  @Test def createTableMakesAStreamingTableAndLocksIt(): Unit = {
    val lock = admin.createTable("created", columns = columns, timeWindow = 60000L, windowTimeout = 1000L)
    assertTrue(admin.isTableExists("created"))
    // A second createTable on an existing table hands back the lock it already has, even with
    // other window settings. open relies on this when a test opens the same name twice.
    assertEquals(lock, admin.createTable("created", timeWindow = 1L, windowTimeout = 1L))
    val table = new HolodeskTable(zkAddress, "created", lock).holodeskTable
    assertTrue(table.isStreaming)
    assertEquals(columns.toSeq, table.columns.toSeq)
    admin.dropTable("created")
    assertFalse(admin.isTableExists("created"))
  }

  @Test def tableRefusesAMissingTableAndAWrongLock(): Unit = {
    val missing = assertThrows(classOf[HolodeskException], () => new HolodeskTable(zkAddress, "missing", "lock"))
    // The message names the table under the default database.
    assertEquals("Holodesk table default.missing does not exist.", missing.getMessage)
    admin.createTable("locked", columns = columns, timeWindow = 60000L, windowTimeout = 1000L)
    assertThrows(classOf[HolodeskException], () => new HolodeskTable(zkAddress, "locked", "not the lock"))
  }

  @Test def putSerializesEachTypedCell(): Unit = {
    val types = HolodeskType.values.toArray
    val lock = admin.createTable("typed", columns = types.map(t => Column(t.toString, t)), timeWindow = 1L, windowTimeout = 1L)
    val table = new HolodeskTable(zkAddress, "typed", lock)
    val (byte, short) = (1.toByte, 2.toShort)
    val values = Seq(byte, short, true, 4, 5L, 6f, 7d, "eight")
    val expected = values.zip(types).map { case (value, t) => HolodeskSerde.serialize(value, t).toSeq }
    val put = table.createPut()
    // This string, 46 characters repeated 30 times or 1380 bytes, is set first and then replaced
    // through index 7 by "eight", so the assertion also checks that a later setter overwrites the
    // cell. Setters by name and by index are mixed; the index is the position in
    // HolodeskType.values, the order the columns were declared in.
    put.setString("STRING", "a value longer than the first 1024-byte buffer" * 30)
    put.setByte("BYTE", byte); put.setShort(1, short); put.setBoolean("BOOLEAN", true); put.setInt(3, 4)
    put.setLong("LONG", 5L); put.setFloat(5, 6f); put.setDouble("DOUBLE", 7d); put.setString(7, "eight")
    assertEquals(expected, put.row.map(_.copyBytes.toSeq).toSeq)
  }

  @Test def putFillsUnsetCellsAndRefusesUnknownNames(): Unit = {
    val table = open("unset")
    // Index 1 is the name column. An unset cell defaults to the single null-flag byte 0, while
    // setDefaultValue = false leaves the slot null.
    assertEquals(Seq(0.toByte), table.createPut().row(1).copyBytes.toSeq)
    assertNull(table.createPut(setDefaultValue = false).row(1))
    assertThrows(classOf[NoSuchElementException], () => table.createPut().setInt("unknown", 1))
  }

  @Test def closeReportsEachBlockUnderThisBlockManager(): Unit = {
    val table = open("closed")
    addRows(table, 3)
    // The info is taken before close, which fills in its blockId. Three rows of 8 bytes give
    // length 24, all inside one block of up to 64 rows.
    val info = table.blockInfos.head
    val before = System.currentTimeMillis()
    table.close()
    val blockId = info.blockId
    assertEquals((0L, 24L, 1), (blockId.start, blockId.length, blockId.blockNum))
    assertTrue(blockId.endTime >= before && blockId.endTime <= System.currentTimeMillis())
    val reported = admin.holodeskMetaMaster.blocks(SparkEnv.get.blockManager.blockManagerId)
    // The report is keyed by the info's table, split and segment, and it is compared field by
    // field with the closed block id.
    assertEquals(blockId, reported(info))
  }

  @Test def flushSizeAndFlushIntervalCommitAndFreeTheSplit(): Unit = {
    val bySize = open("flushed", flushSize = 2L)
    addRows(bySize, 2)
    assertEquals(-1, bySize.splitIndex)
    addRows(bySize, 1)
    assertEquals((1, 0), (bySize.blockInfos.size, bySize.splitIndex))
    // Reopening "flushed" gets the same lock back from createTable. With flushInterval 0, a single
    // row is expected to leave no split held.
    val byTime = open("flushed", flushInterval = 0L)
    addRows(byTime, 1)
    assertEquals(-1, byTime.splitIndex)
  }

  @Test def fullSegmentRollsOverOnTheSameSplit(): Unit = {
    val table = open("rolled")
    // 64 rows per block times 4 blocks fill one segment with 256 rows. The 257th row starts a
    // second segment of one block, still on split 0.
    addRows(table, RowsPerBlock * BlocksPerSegment + 1)
    val infos = table.blockInfos.toList
    table.close()
    assertEquals(Seq(0, 0), infos.map(_.split))
    assertEquals(Seq(BlocksPerSegment, 1), infos.map(_.blockId.blockNum))
  }
}
