/*
 * Performs a batch of writes on the address space by splitting the list by attribute id and
 * passing each group to one of two write methods.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * writeValues and space are fixed at construction, so each invoke issues the same writes again.
 */
internal class WriteValuesTask(
    val writeValues: List<WriteValue>,
    val space: LegacyDriverAdapter<*>.DriverAddressSpace
) : suspend (CoroutineScope) -> List<StatusCode> {
    // Groups writes by attribute id: Value attributes go through the driver, all others are handled separately.
    override suspend operator fun invoke(p1: CoroutineScope): List<StatusCode> = groupMapCollateSuspending(writeValues, 
        { wv -> wv.attributeId },
        { attributeId -> { values: List<WriteValue> ->
            if (attributeId == AttributeId.Value.uid()) space.writeValueAttributes(values) else space.writeOtherAttributes(values) }
        },
    )
}
