/*
 * Runs one OPC UA read request as a suspending job. The requested items are grouped by attribute
 * id, Value reads go to the address space's DNP3 value reader and every other attribute goes to
 * its non-value reader. The combined result is then handed to the read context in a single call.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class DynamicAddressSpaceReadClosure2(
    private val readValueIds: List<ReadValueId>,
    private val context: AttributeServices.ReadContext,
    private val space: DynamicAddressSpace,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val values =
            readValueIds.groupMapCollateSuspending({ it.attributeId }) { attributeId ->
                { valuesForKey ->
                    if (attributeId == AttributeId.Value.uid()) {
                        // Attribute ids are compared by numeric uid, so every item asking for the
                        // Value attribute lands in this one group.
                        space.readDnp3ValueAttribute(valuesForKey)
                    } else {
                        space.readDnp3NonValueAttribute(valuesForKey)
                    }
                }
            }

        // Success is reported once, after all groups have been read; an exception before this line
        // propagates out of invoke and the context is not completed here.
        context.success(values)
    }
}
