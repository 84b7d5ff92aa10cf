package com.garvozo.ignition.gateway.opcua.scripting

import org.eclipse.milo.opcua.stack.core.types.structured.Argument
import java.util.Arrays

/**
 * Holds the input and output arguments of an OPC UA method.
 *
 * @param inputArguments The input arguments to send/receive
 * @param outputArguments The output arguments to send/receive
 */

internal data class MethodArguments(val inputArguments: Array<Argument>, val outputArguments: Array<Argument>) {
    /**
     * Arrays compare by element content here; the generated data class equality would compare
     * array references only.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MethodArguments

        if (!Arrays.equals(inputArguments, other.inputArguments)) return false
        if (!Arrays.equals(outputArguments, other.outputArguments)) return false

        return true
    }

    /**
     * Hashes from array content so equal instances hash alike; 31 folds the two hashes as in the
     * generated form.
     */
    override fun hashCode(): Int {
        var result = Arrays.hashCode(inputArguments)
        result = 31 * result + Arrays.hashCode(outputArguments)
        return result
    }
}
