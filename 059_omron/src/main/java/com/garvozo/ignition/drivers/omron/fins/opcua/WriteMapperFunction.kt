/*
 * Maps an attribute id, which may be null, to the suspending batch write function that the device
 * address space builds for the given write context, with device as receiver.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteMapperFunction(private val device: FinsDeviceAddressSpace, private val context: AddressSpace.WriteContext) :
    (AttributeId?) -> suspend (List<WriteValue>) -> List<StatusCode> by { with(device) { it.writeMapper(context) } }
