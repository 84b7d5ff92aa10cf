/*
 * Renders a write item as text with its node id, looked-up attribute and written value, printing
 * null when any link of the value chain is null.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal object DriverAdapterWriteClosure1x1 : (WriteValue) -> String {

    override fun invoke(it: WriteValue): String {
        return "write ${it.nodeId} attribute=${AttributeId.from(it.attributeId)}" +
                " value=${it.value?.value?.value}"
    }
}
