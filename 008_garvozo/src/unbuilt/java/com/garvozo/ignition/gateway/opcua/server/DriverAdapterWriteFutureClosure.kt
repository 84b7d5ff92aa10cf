/*
 * Extracts a write item's numeric attribute id, usable as a key for grouping writes by attribute.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal object DriverAdapterWriteFutureClosure : (WriteValue) -> UInteger {

    override fun invoke(wv: WriteValue): UInteger = wv.attributeId
}
