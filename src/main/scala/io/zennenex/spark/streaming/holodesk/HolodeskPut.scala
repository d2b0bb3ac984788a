/*
 * Builds one row of serialized cells to be passed to HolodeskTable.addRow. The row has one
 * BytesWritable per column, set by column position or by name through column2Id. Each typed setter
 * serializes its value with HolodeskSerde and hands the bytes to setColumnValue. setColumnValue
 * copies them through one reusable ByteBuffer into a new BytesWritable. When setDefaultValue is
 * true, the constructor first fills every column with a serialized null.
 */
package io.zennenex.spark.streaming.holodesk

import java.nio.ByteBuffer

import io.zennenex.holodesk.common.Column
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import org.apache.hadoop.io.BytesWritable

import scala.collection.mutable

class HolodeskPut(columns: Array[Column],
                  column2Id: mutable.HashMap[String, Int],
                  setDefaultValue: Boolean = true) {
  /**
   * Slots follow the order of columns. With setDefaultValue false, a slot stays null until it is
   * set, and addRow calls copyBytes on every slot, so each column must be set first.
   */
  private[holodesk] val row = new Array[BytesWritable](columns.length)

  /**
   * One scratch buffer is shared by all cells. It starts at 1024 bytes and grows to fit a longer
   * serialized value.
   */
  private var buffer = ByteBuffer.allocate(1024)
  // This must come after the buffer field, because initRowValues writes through buffer and would
  // find it still null if run earlier.
  if (setDefaultValue) initRowValues()

  // Fills every column with a serialized null value
  private def initRowValues() = {
    for (i <- 0 until columns.length) {
      // The null is serialized as BYTE for every column, whatever the column's own type.
      val serValue = HolodeskSerde.serialize(null, HolodeskType.BYTE)
      setColumnValue(columns(i).columnName, serValue)
    }
  }

  def setByte(colIndex: Int, value: Byte) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.BYTE)
    setColumnValue(colIndex, serValue)
  }

  def setByte(colName: String, value: Byte) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.BYTE)
    setColumnValue(colName, serValue)
  }

  def setShort(colIndex: Int, value: Short) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.SHORT)
    setColumnValue(colIndex, serValue)
  }

  def setShort(colName: String, value: Short) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.SHORT)
    setColumnValue(colName, serValue)
  }

  def setBoolean(colIndex: Int, value: Boolean) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.BOOLEAN)
    setColumnValue(colIndex, serValue)
  }

  def setBoolean(colName: String, value: Boolean) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.BOOLEAN)
    setColumnValue(colName, serValue)
  }

  def setInt(colIndex: Int, value: Int) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.INT)
    setColumnValue(colIndex, serValue)
  }

  def setInt(colName: String, value: Int) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.INT)
    setColumnValue(colName, serValue)
  }

  def setLong(colIndex: Int, value: Long) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.LONG)
    setColumnValue(colIndex, serValue)
  }

  def setLong(colName: String, value: Long) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.LONG)
    setColumnValue(colName, serValue)
  }

  def setFloat(colIndex: Int, value: Float) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.FLOAT)
    setColumnValue(colIndex, serValue)
  }

  def setFloat(colName: String, value: Float) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.FLOAT)
    setColumnValue(colName, serValue)
  }

  def setDouble(colIndex: Int, value: Double) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.DOUBLE)
    setColumnValue(colIndex, serValue)
  }

  def setDouble(colName: String, value: Double) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.DOUBLE)
    setColumnValue(colName, serValue)
  }

  def setString(colIndex: Int, value: String) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.STRING)
    setColumnValue(colIndex, serValue)
  }

  def setString(colName: String, value: String) = {
    val serValue = HolodeskSerde.serialize(value, HolodeskType.STRING)
    setColumnValue(colName, serValue)
  }

  private def setColumnValue(colName: String, serValue: Array[Byte]): Unit = {
    // A name missing from column2Id makes Option.get throw NoSuchElementException.
    val index = column2Id.get(colName).get
    setColumnValue(index, serValue)
  }

  private def setColumnValue(colIndex: Int, serValue: Array[Byte]): Unit = {
    // The buffer only ever grows, to exactly the value's size: a 1500-byte value replaces the
    // 1024-byte buffer with a 1500-byte one, which is then kept for later cells.
    if (serValue.length > buffer.capacity) buffer = ByteBuffer.allocate(serValue.length)
    // Rewinding sets the position back to 0, so after put the position equals serValue.length and
    // gives the cell length used below.
    buffer.rewind()
    buffer.put(serValue)
    // BytesWritable.set copies the bytes into its own storage, so later writes to the shared
    // buffer leave this cell unchanged.
    row(colIndex) = new BytesWritable()
    row(colIndex).set(buffer.array(), 0, buffer.position())
  }
}
