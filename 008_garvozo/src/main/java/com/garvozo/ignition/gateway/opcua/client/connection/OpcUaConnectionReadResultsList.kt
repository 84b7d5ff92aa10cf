/*
 * Converts a Milo ReadResponse into a list of its DataValue results; a null results array throws
 * NullPointerException through the !! assertion.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object OpcUaConnectionReadResultsList : Function<ReadResponse, List<DataValue>> {
    override fun apply(it: ReadResponse): List<DataValue> {
        return it.results!!.toList()
    }
}
