/*
 * Serves an OPC UA read by grouping the requested ReadValueIds by attribute. Each group is read
 * through the address space's readMapper, using the same maxAge and timestamps settings for every
 * group. The collated result is then reported to the read context in a single success call.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Reads the values grouped by attribute and reports them to the read context.
 */
internal class GroupedRead(
    private val readValueIds: List<ReadValueId>,
    private val context: AttributeServices.ReadContext,
    private val addressSpace: FinsDeviceAddressSpace,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Attribute ids that AttributeId.from does not recognise become a null key, so readMapper
        // must cope with a null attribute.
        val attrMap = groupMapCollateSuspending(
            readValueIds,
            { readValueId: ReadValueId -> AttributeId.from(readValueId.attributeId).orElse(null) },
            { attributeId: AttributeId? -> addressSpace.readMapper(attributeId, context, maxAge, timestamps) }
        )
        context.success(attrMap)
    }
}
