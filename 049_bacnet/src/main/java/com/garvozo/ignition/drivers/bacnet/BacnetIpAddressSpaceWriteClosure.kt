package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class BacnetIpAddressSpaceWriteClosure(
    private val writeValues: List<WriteValue>,
    private val context: AttributeServices.WriteContext,
    private val addressSpace: BacnetIpAddressSpace
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Writes are grouped by attribute id so Value writes go through writeValues and every
        // other attribute through writeNonValues; results are collated back into request order.
        val results = writeValues.groupMapCollateSuspending(BacnetIpAddressSpaceWriteResultsClosure1x1) { key ->
            { valuesForKey: List<WriteValue> ->
                if (key == AttributeId.Value.uid()) {
                    addressSpace.writeValues(context, valuesForKey)
                } else {
                    addressSpace.writeNonValues(context, valuesForKey)
                }
            }
        }

        // Success is reported once with all results, after every group has finished.
        context.success(results)
    }
}
