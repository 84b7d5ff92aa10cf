/*
 * Converts the time of the last state-count reset from a BACnet4J DateTime into a BACnetDateTime
 * using the shared decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetDateTime
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.DateTime
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

/**
 * Declared as a function type, so callers invoke it directly, like a lambda that takes a value and
 * a context.
 */
internal object TimeOfStateCountResetDecoder : (DateTime, SerializationContext) -> BACnetDateTime {
    override fun invoke(value: DateTime, context: SerializationContext): BACnetDateTime = value.decode(context)
}
