package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Grouping key for reads: an attribute id number that AttributeId does not know maps to null, so
 * such reads share one null group and take the non-value path.
 */
internal object ReadValueAttributeId : (ReadValueId) -> AttributeId? {
    /**
     * An object because it keeps no state; the same key function serves every read request.
     */
    override fun invoke(readValueId: ReadValueId): AttributeId? =
        AttributeId.from(readValueId.attributeId).orElse(null)
}
