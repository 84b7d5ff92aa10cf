/*
 * Maps a BACnet Segmentation enumerated value to the OPC UA BACnetSegmentation type through the
 * shared decode extension.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.types.BACnetSegmentation
import com.garvozo.ignition.drivers.bacnet.objects.serialization.decode
import com.serotonin.bacnet4j.type.enumerated.Segmentation
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext

/**
 * Each invoke is delegated unchanged to the extension reference.
 */
internal object SegmentationSupportedDecoder : (Segmentation, SerializationContext) -> BACnetSegmentation by Segmentation::decode
