/*
 * Reads a WriteValue's numeric attribute id as an AttributeId, yielding null when it matches no
 * known attribute.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal object WriteValueAttributeId : (WriteValue) -> AttributeId? {
    override fun invoke(writeValue: WriteValue): AttributeId? =
        AttributeId.from(writeValue.attributeId).orElse(null)
}
