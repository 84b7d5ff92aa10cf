/*
 * Converts a BACnet4J DateTime into the BACnetDateTime model type by calling the decode extension
 * for DateTime receivers.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetDateTime
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.DateTime
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

internal object ChangeOfStateTimeDecoder : (DateTime, SerializationContext) -> BACnetDateTime {
    /**
     * Uses the same delegation as TimeOfActiveTimeResetDecoder and TimeOfStateCountResetDecoder;
     * only the object name differs.
     */
    override fun invoke(value: DateTime, context: SerializationContext): BACnetDateTime = value.decode(context)
}
