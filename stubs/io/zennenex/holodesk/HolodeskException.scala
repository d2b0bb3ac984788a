// Stand-in for the Holodesk client, which no registry serves: see the README.
package io.zennenex.holodesk

/**
 * Thrown by the stand-in when a table, lock or segment refuses a call.
 */
class HolodeskException(message: String) extends RuntimeException(message)
