/*
 * Converts an OPC browse element to and from protobuf for tag RPC traffic. Server, browse path,
 * item name and item id are optional strings: encode writes each only when it is non-null, and
 * decode sets each only when it is present. Item type and the complete flag are always carried.
 * Each property becomes one entry holding its id, name and value, in list order.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.protocolbuffers.OpcBrowseElementProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.List;

public class BrowseElementProtoAdapter
    implements TagProto.Adapter<OpcBrowseElementProto.OpcBrowseElementPB, BrowseElement> {
    @Override
    public OpcBrowseElementProto.OpcBrowseElementPB parse(ByteString serialized) throws Exception {
        return OpcBrowseElementProto.OpcBrowseElementPB.parseFrom(serialized);
    }

    @Override
    public OpcBrowseElementProto.OpcBrowseElementPB encode(BrowseElement value, TagProto.EncodeContext context)
        throws Exception {

        OpcBrowseElementProto.OpcBrowseElementPB.Builder builder =
            OpcBrowseElementProto.OpcBrowseElementPB.newBuilder();

        if (value.getServer() != null) {
            builder.setServer(value.getServer());
        }

        if (value.getBrowsePath() != null) {
            builder.setBrowsePath(value.getBrowsePath());
        }

        if (value.getItemName() != null) {
            builder.setItemName(value.getItemName());
        }

        if (value.getItemId() != null) {
            builder.setItemId(value.getItemId());
        }

        // Written unconditionally, so decode reads them without a presence check; a field left
        // unset on the wire decodes to the protobuf default.
        builder.setItemType(value.getItemType());
        builder.setComplete(value.isComplete());
        // Each property maps to one PropertyElementPB in stream order, and toList keeps that
        // order, so decode rebuilds the properties in the same sequence.
        List<OpcBrowseElementProto.PropertyElementPB> propPbs =
            value.getProperties().stream().map(theProp -> OpcBrowseElementProto.PropertyElementPB.newBuilder()
                .setId(theProp.getId())
                .setName(theProp.getName())
                .setValue(theProp.getValue())
                .build()).toList();
        builder.addAllProperties(propPbs);

        return builder.build();
    }

    @Override
    public BrowseElement decode(OpcBrowseElementProto.OpcBrowseElementPB message, TagProto.DecodeContext context)
        throws Exception {
        BrowseElement browseElement = new BrowseElement();

        if (message.hasServer()) {
            browseElement.setServer(message.getServer());
        }

        if (message.hasBrowsePath()) {
            browseElement.setBrowsePath(message.getBrowsePath());
        }

        if (message.hasItemId()) {
            browseElement.setItemId(message.getItemId());
        }

        if (message.hasItemName()) {
            browseElement.setItemName(message.getItemName());
        }

        browseElement.setItemType(message.getItemType());
        browseElement.setComplete(message.getComplete());
        // Properties are rebuilt through addProperty, one call per entry in wire order, rather
        // than by setting a whole list.
        for (OpcBrowseElementProto.PropertyElementPB propPb : message.getPropertiesList()) {
            browseElement.addProperty(propPb.getId(), propPb.getName(), propPb.getValue());
        }

        return browseElement;
    }
}
