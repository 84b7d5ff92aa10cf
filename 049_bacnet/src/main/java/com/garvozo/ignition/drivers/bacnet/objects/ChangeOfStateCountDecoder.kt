/*
 * Maps a BACnet4J UnsignedInteger change-of-state count to Milo's UInteger through the shared
 * decode extension, forwarding the context.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

/**
 * Its signature matches ElapsedActiveTimeDecoder, so both reach the same UnsignedInteger decode
 * overload.
 */
internal object ChangeOfStateCountDecoder : (UnsignedInteger, SerializationContext) -> UInteger {
    override fun invoke(value: UnsignedInteger, context: SerializationContext): UInteger = value.decode(context)
}
