/*
 * Supplies a key function that returns a read request's attribute id, for grouping read requests
 * by attribute.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal object AttributeIdGroupKey : Function1<ReadValueId, UInteger> {
    override fun invoke(readValueId: ReadValueId): UInteger {
        return readValueId.attributeId
    }
}
