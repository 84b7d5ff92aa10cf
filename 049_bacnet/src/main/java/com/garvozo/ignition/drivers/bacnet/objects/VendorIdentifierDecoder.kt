/*
 * Maps a BACnet Unsigned16 to an OPC UA UShort through the shared serialization decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

/**
 * Delegation forwards each invoke to the extension reference, so the object keeps no state.
 */
internal object VendorIdentifierDecoder : (Unsigned16, SerializationContext) -> UShort by Unsigned16::decode
