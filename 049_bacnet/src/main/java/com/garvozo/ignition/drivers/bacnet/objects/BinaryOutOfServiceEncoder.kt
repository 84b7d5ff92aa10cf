/*
 * Works in the opposite direction to BinaryOutOfServiceDecoder: it wraps a Kotlin Boolean as a
 * BACnet4J Boolean through the shared encode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.serotonin.bacnet4j.type.primitive.Boolean as BACnetBoolean
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

internal object BinaryOutOfServiceEncoder : (Boolean, SerializationContext) -> BACnetBoolean {
    /**
     * The context is forwarded untouched, and this object holds no state of its own.
     */
    override fun invoke(value: Boolean, context: SerializationContext): BACnetBoolean = value.encode(context)
}
