/*
 * Decodes each address binding in a BACnet sequence into an OPC UA BACnetAddressBinding array.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetAddressBinding
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.constructed.AddressBinding
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

/**
 * mapNotNull drops any entry whose decode yields null, so the array may be shorter than the
 * sequence.
 */
internal object DeviceAddressBindingDecoder :
    (SequenceOf<AddressBinding>, SerializationContext) -> Array<BACnetAddressBinding> by { seq, ctx ->
        seq.values.mapNotNull { it.decode(ctx) }.toTypedArray()
    }
