/*
 * Decodes the elapsed active time from a BACnet4J UnsignedInteger into Milo's UInteger through the
 * shared decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

/**
 * A stateless singleton, so the same instance can be reused for every call.
 */
internal object ElapsedActiveTimeDecoder : (UnsignedInteger, SerializationContext) -> UInteger {
    override fun invoke(value: UnsignedInteger, context: SerializationContext): UInteger = value.decode(context)
}
