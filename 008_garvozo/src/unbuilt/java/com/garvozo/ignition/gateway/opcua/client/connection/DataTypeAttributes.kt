/*
 * Holds a data type, value rank and array dimensions, all nullable, and overrides equals and
 * hashCode so that instances whose dimension arrays hold equal elements compare equal.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import java.util.Arrays

data class DataTypeAttributes(
    val dataType: NodeId?,
    val valueRank: Int?,
    val arrayDimensions: Array<UInteger>?
) {
    // Compares arrayDimensions by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as DataTypeAttributes

        if (dataType != other.dataType) return false
        if (valueRank != other.valueRank) return false
        // Arrays.equals counts two null arrays as equal, and a null array as unequal to a non-null
        // one.
        if (!Arrays.equals(arrayDimensions, other.arrayDimensions)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dataType?.hashCode() ?: 0
        result = 31 * result + (valueRank?.hashCode() ?: 0)
        // Arrays.hashCode keeps the hash consistent with the content-based equals; a null array
        // adds 0, as the other null fields do.
        result = 31 * result + (arrayDimensions?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
