// Stand-in for the Holodesk client, which no registry serves: see the README.
package io.zennenex.holodesk.serde

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

/**
 * The column types a cell can be serialized as.
 */
object HolodeskType extends Enumeration {
  val BYTE, SHORT, BOOLEAN, INT, LONG, FLOAT, DOUBLE, STRING = Value
}

/**
 * Serializes a cell as a null flag byte (0 for null, 1 otherwise) followed by the value's
 * big-endian bytes, or a string's UTF-8 bytes.
 */
object HolodeskSerde {
  def serialize(value: Any, holodeskType: HolodeskType.Value): Array[Byte] = {
    if (value == null) {
      Array[Byte](0)
    } else {
      val bytes = holodeskType match {
        case HolodeskType.BYTE => Array(value.asInstanceOf[Byte])
        case HolodeskType.SHORT => ByteBuffer.allocate(2).putShort(value.asInstanceOf[Short]).array
        case HolodeskType.BOOLEAN => Array[Byte](if (value.asInstanceOf[Boolean]) 1 else 0)
        case HolodeskType.INT => ByteBuffer.allocate(4).putInt(value.asInstanceOf[Int]).array
        case HolodeskType.LONG => ByteBuffer.allocate(8).putLong(value.asInstanceOf[Long]).array
        case HolodeskType.FLOAT => ByteBuffer.allocate(4).putFloat(value.asInstanceOf[Float]).array
        case HolodeskType.DOUBLE => ByteBuffer.allocate(8).putDouble(value.asInstanceOf[Double]).array
        case HolodeskType.STRING => value.asInstanceOf[String].getBytes(UTF_8)
      }
      1.toByte +: bytes
    }
  }
}
