/*
 * Converts an OPC browse element to and from its protobuf message. Server, browse path, item name
 * and item id are optional strings: they are written only when non-null and restored only when
 * set. Item type and the complete flag are always copied. Each property becomes a nested message
 * holding id, name and value, and is rebuilt in list order through addProperty.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.opc.BrowseElement.PropertyElement;
import com.garvozo.ignition.common.protocolbuffers.OpcBrowseElementProto.OpcBrowseElementPB;
import com.garvozo.ignition.common.protocolbuffers.OpcBrowseElementProto.PropertyElementPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Collection;
import java.util.List;

public class OpcBrowseElementSerializer
    implements ProtobufSerializable<BrowseElement, OpcBrowseElementPB> {

    @Override
    public OpcBrowseElementPB getProtoMsgInstance() {
        return OpcBrowseElementPB.getDefaultInstance();
    }

    @Override
    public OpcBrowseElementPB toProtobufMessage(BrowseElement browseElement)
        throws ProtobufSerializationException {
        // The nullable strings are checked one by one because protobuf builders throw on null.
        var builder = OpcBrowseElementPB.newBuilder();
        if (browseElement.getServer() != null) {
            builder.setServer(browseElement.getServer());
        }
        if (browseElement.getBrowsePath() != null) {
            builder.setBrowsePath(browseElement.getBrowsePath());
        }
        if (browseElement.getItemName() != null) {
            builder.setItemName(browseElement.getItemName());
        }
        if (browseElement.getItemId() != null) {
            builder.setItemId(browseElement.getItemId());
        }
        // Item type and the complete flag are written unconditionally, so the reading side copies
        // them even when they hold default values.
        builder.setItemType(browseElement.getItemType());
        builder.setComplete(browseElement.isComplete());
        Collection<PropertyElement> props = browseElement.getProperties();
        // Properties are mapped in the collection's iteration order into a list built with
        // Stream.toList before being added to the message.
        List<PropertyElementPB> propPbs = props.stream().map(
            theProp -> PropertyElementPB.newBuilder()
                .setId(theProp.getId())
                .setName(theProp.getName())
                .setValue(theProp.getValue())
                .build()
            ).toList();
        builder.addAllProperties(propPbs);
        return builder.build();
    }

    @Override
    public BrowseElement fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        OpcBrowseElementPB pb = (OpcBrowseElementPB) theMessage;
        // The element starts empty and each set field is applied to it. Unset optional strings
        // leave the element's own initial values untouched.
        BrowseElement browseElement = new BrowseElement();
        if (pb.hasServer()) {
            browseElement.setServer(pb.getServer());
        }
        if (pb.hasBrowsePath()) {
            browseElement.setBrowsePath(pb.getBrowsePath());
        }
        if (pb.hasItemId()) {
            browseElement.setItemId(pb.getItemId());
        }
        if (pb.hasItemName()) {
            browseElement.setItemName(pb.getItemName());
        }
        browseElement.setItemType(pb.getItemType());
        browseElement.setComplete(pb.getComplete());
        List<PropertyElementPB> propPbs = pb.getPropertiesList();
        // Properties are added back one at a time in message order, which restores the order in
        // which they were written.
        for (PropertyElementPB propPb : propPbs) {
            browseElement.addProperty(propPb.getId(), propPb.getName(), propPb.getValue());
        }
        return browseElement;
    }
}
