/*
 * Exposes a ReadResponse's DataValue results as a List, in a form usable wherever a Java Function
 * is expected.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object ManagedClientReadResultsList : Function<ReadResponse, List<DataValue>> {
    override fun apply(it: ReadResponse): List<DataValue> {
        // The !! throws NullPointerException when results is null.
        return it.results!!.toList()
    }
}
