/*
 * Turns a Read response into a list of its result values, kept in the order the server returned
 * them.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object ClientManagerReadResultsList : Function<ReadResponse, List<DataValue>> {
    override fun apply(response: ReadResponse): List<DataValue> {
        // The !! makes a response with a null results array throw a NullPointerException.
        return response.results!!.toList()
    }
}
