/*
 * Holds a node's data type id, value rank and array dimensions, overriding equality and hashing so
 * the dimensions array is compared by content rather than by reference.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

internal data class DataTypeAttributes(
  val dataTypeId: NodeId,
  val valueRank: Int?,
  val arrayDimensions: Array<UInteger>?,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DataTypeAttributes

    if (valueRank != other.valueRank) return false
    if (dataTypeId != other.dataTypeId) return false
    // Two null arrays match, one null and one non-null never do, and non-null arrays such as [2,
    // 3] and [2, 3] match element by element.
    if (arrayDimensions != null) {
      if (other.arrayDimensions == null) return false
      if (!arrayDimensions.contentEquals(other.arrayDimensions)) return false
    } else if (other.arrayDimensions != null) {
      return false
    }

    return true
  }

  override fun hashCode(): Int {
    var result = valueRank ?: 0
    result = 31 * result + dataTypeId.hashCode()
    result = 31 * result + (arrayDimensions?.contentHashCode() ?: 0)
    return result
  }
}
