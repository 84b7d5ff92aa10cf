/*
 * Routes a batch of writes to the address space by attribute: writes are grouped by attribute id,
 * Value writes go to writeValues and all others to writeNonValues, and groupMapCollateSuspending
 * combines the groups' status codes into the returned list.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteByAttributeTask(
    private val writeValues: List<WriteValue>,
    private val context: WriteContext,
    private val addressSpace: BacnetIpAddressSpace
) : suspend (CoroutineScope) -> List<StatusCode> {

    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> {
        val results = writeValues.groupMapCollateSuspending({ it.attributeId }) { key ->
            { valuesForKey: List<WriteValue> ->
                if (key == AttributeId.Value.uid()) {
                    addressSpace.writeValues(context, valuesForKey)
                } else {
                    addressSpace.writeNonValues(context, valuesForKey)
                }
            }
        }

        // All results are returned together, after every group has finished.
        return results
    }
}
