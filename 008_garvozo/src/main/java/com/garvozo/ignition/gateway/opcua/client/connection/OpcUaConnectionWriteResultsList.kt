/*
 * Converts a Milo WriteResponse into a list of its result StatusCodes, and throws a
 * NullPointerException if the response has no results array.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.function.Function

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteResponse

internal object OpcUaConnectionWriteResultsList : Function<WriteResponse, List<StatusCode>> {
    override fun apply(it: WriteResponse): List<StatusCode> {
        return it.results!!.toList()
    }
}
