/*
 * Builds a log text on demand, when invoked, that names the written value, the target attribute
 * and the node id.
 */
package com.garvozo.ignition.drivers.bacnet

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class NonValueWriteLogMessage(
    private val writeValue: WriteValue
) : () -> Any {

    /**
     * An attribute id that AttributeId.from cannot map is shown as "unknown".
     */
    override fun invoke(): Any = "Wrote %s to %s attribute of %s".format(
        writeValue.value,
        AttributeId.from(writeValue.attributeId).map { it.toString() }.orElse("unknown"),
        writeValue.nodeId
    )
}
