/*
 * Holds a node's nullable data type, value rank and array dimensions. Its equality and hash are
 * kept consistent with each other, so instances behave predictably in hashed collections.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

data class DataTypeAttributes(
    val dataType: NodeId?,
    val valueRank: Int?,
    val arrayDimensions: Array<UInteger>?,
) {

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DataTypeAttributes

        if (dataType != other.dataType) return false
        if (valueRank != other.valueRank) return false
        // Two null arrays match, and null against non-null does not; [1, 2] matches a separate [1,
        // 2].
        if (!arrayDimensions.contentEquals(other.arrayDimensions)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dataType?.hashCode() ?: 0
        result = 31 * result + (valueRank?.hashCode() ?: 0)
        // contentHashCode gives arrays with equal contents equal hashes, in line with equals; a
        // null array contributes 0.
        result = 31 * result + (arrayDimensions?.let { it.contentHashCode() } ?: 0)
        return result
    }
}
