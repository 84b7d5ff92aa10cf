/*
 * Converts BACnet4J StatusFlags into an OPC UA ExtensionObject by delegating to the decode
 * extension for a StatusFlags receiver.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject

internal object BinaryStatusFlagsDecoder : (StatusFlags, SerializationContext) -> ExtensionObject {
    /**
     * Which decode overload runs is fixed at compile time by the StatusFlags parameter type.
     */
    override fun invoke(value: StatusFlags, context: SerializationContext): ExtensionObject = value.decode(context)
}
