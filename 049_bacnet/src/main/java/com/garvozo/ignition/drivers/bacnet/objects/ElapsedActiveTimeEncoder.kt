/*
 * Encodes a Milo UInteger elapsed active time back into a BACnet4J UnsignedInteger through the
 * shared encode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.encode
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

internal object ElapsedActiveTimeEncoder : (UInteger, SerializationContext) -> UnsignedInteger {
    /**
     * Paired with ElapsedActiveTimeDecoder, with the input and output types swapped.
     */
    override fun invoke(value: UInteger, context: SerializationContext): UnsignedInteger = value.encode(context)
}
