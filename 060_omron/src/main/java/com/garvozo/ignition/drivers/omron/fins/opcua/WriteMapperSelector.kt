/*
 * Gives, for each attribute id, the suspend write function applied to that id's group. The choice
 * is made by the address space's writeMapper call with the shared write context.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteMapperSelector(private val addressSpace: FinsDeviceAddressSpace, private val context: WriteContext) : (AttributeId?) -> suspend (List<WriteValue>) -> List<StatusCode> {
    override fun invoke(attributeId: AttributeId?): suspend (List<WriteValue>) -> List<StatusCode> {
        // with(addressSpace) supplies the address space as the receiver that the writeMapper call
        // on attributeId needs.
        return with(addressSpace) { attributeId.writeMapper(context) }
    }
}
