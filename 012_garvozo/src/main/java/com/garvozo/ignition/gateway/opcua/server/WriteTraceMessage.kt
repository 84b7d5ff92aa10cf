/*
 * Formats a one-line trace message describing a single write.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal object WriteTraceMessage : (WriteValue) -> CharSequence {
    /**
     * The ?. chain prints null when the DataValue or its Variant is absent, rather than throwing.
     */
    override operator fun invoke(it: WriteValue): CharSequence = "write ${it.nodeId} attribute=${AttributeId.from(it.attributeId)} value=${it.value?.value?.value}"
}
