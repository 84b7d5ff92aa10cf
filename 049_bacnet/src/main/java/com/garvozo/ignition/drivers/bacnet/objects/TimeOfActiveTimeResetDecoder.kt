/*
 * Converts the time of the last active-time reset from a BACnet4J DateTime into a BACnetDateTime
 * by delegating to the decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetDateTime
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.DateTime
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

internal object TimeOfActiveTimeResetDecoder : (DateTime, SerializationContext) -> BACnetDateTime {
    /**
     * The context argument is passed straight through to decode.
     */
    override fun invoke(value: DateTime, context: SerializationContext): BACnetDateTime = value.decode(context)
}
