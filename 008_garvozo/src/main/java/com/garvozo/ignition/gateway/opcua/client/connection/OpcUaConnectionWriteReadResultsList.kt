/*
 * Converts a Milo ReadResponse into a list of its result DataValues, and throws a
 * NullPointerException if the response has no results array.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.function.Function

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object OpcUaConnectionWriteReadResultsList : Function<ReadResponse, List<DataValue>> {
    override fun apply(it: ReadResponse): List<DataValue> {
        return it.results!!.toList()
    }
}
