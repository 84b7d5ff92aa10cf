/*
 * Maps a BACnet UnsignedInteger to an OPC UA UInteger through the shared serialization decode
 * extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

/**
 * Delegation forwards each invoke to the extension reference, so the object keeps no state.
 */
internal object ApduTimeoutDecoder : (UnsignedInteger, SerializationContext) -> UInteger by UnsignedInteger::decode
