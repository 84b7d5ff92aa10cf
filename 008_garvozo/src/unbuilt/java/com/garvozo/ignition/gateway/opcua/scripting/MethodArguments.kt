package com.garvozo.ignition.gateway.opcua.scripting

import org.eclipse.milo.opcua.stack.core.types.structured.Argument

/**
 * Input and output argument metadata of a method.
 */
private data class MethodArguments(
    val inputArguments: Array<Argument>,
    val outputArguments: Array<Argument>
) {

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        // The data-class default equals would compare the arrays by reference.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MethodArguments

        if (!inputArguments.contentEquals(other.inputArguments)) return false
        if (!outputArguments.contentEquals(other.outputArguments)) return false

        return true
    }

    /**
     * Must stay consistent with equals: content hashes of both arrays, combined with the usual 31
     * multiplier.
     */
    override fun hashCode(): Int {
        var result = inputArguments.contentHashCode()
        result = 31 * result + outputArguments.contentHashCode()
        return result
    }
}
