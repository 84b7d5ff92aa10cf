/*
 * Wraps the Real decode extension as a function object that turns a BACnet Real into a Float under
 * a given encoding context.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.Real
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

internal object AnalogRealDecoder : (Real, SerializationContext) -> Float {
    override fun invoke(value: Real, context: SerializationContext): Float {
        return value.decode(context)
    }
}
