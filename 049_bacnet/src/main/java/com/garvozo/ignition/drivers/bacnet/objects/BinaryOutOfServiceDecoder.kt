/*
 * Turns a BACnet4J Boolean into a Kotlin Boolean through the shared decode extension, passing the
 * context along.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.Boolean as BACnetBoolean
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

/**
 * A singleton of function type, usable wherever such a converter is expected.
 */
internal object BinaryOutOfServiceDecoder : (BACnetBoolean, SerializationContext) -> Boolean {
    override fun invoke(value: BACnetBoolean, context: SerializationContext): Boolean = value.decode(context)
}
