/*
 * Converts an extended property set, made of a local PropertySet and a parent PropertySet, to and
 * from its protobuf message. Each half is passed to a PropertySetSerializer and handled on its
 * own, so a message may carry either half, both halves or neither.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ExtendedPropertySetProto.ExtendedPropertySetPB;
import com.garvozo.metro.api.ProtobufSerializable;

public class ExtendedPropertySetSerializer
    implements ProtobufSerializable<ExtendedPropertySet, ExtendedPropertySetPB> {

    private final PropertySetSerializer propSetSerializer;

    public ExtendedPropertySetSerializer() {
        this.propSetSerializer = new PropertySetSerializer();
    }

    @Override
    public ExtendedPropertySetPB getProtoMsgInstance() {
        return ExtendedPropertySetPB.getDefaultInstance();
    }

    @Override
    public ExtendedPropertySetPB toProtobufMessage(ExtendedPropertySet propSet)
        throws ProtobufSerializationException {
        var builder = ExtendedPropertySetPB.newBuilder();
        // Null halves are skipped because protobuf builders reject null, and a skipped half leaves
        // its field unset in the message.
        if (propSet.getLocal() != null) {
            builder.setLocalProps(propSetSerializer.toProtobufMessage(propSet.getLocal()));
        }
        if (propSet.getParent() != null) {
            builder.setParentProps(propSetSerializer.toProtobufMessage(propSet.getParent()));
        }
        return builder.build();
    }

    @Override
    public ExtendedPropertySet fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        var pb = (ExtendedPropertySetPB) theMessage;
        // Both halves start as null and stay null when the matching field is absent. A property
        // set written with a null half therefore comes back with that half null again.
        PropertySet local = null;
        PropertySet parent = null;
        if (pb.hasLocalProps()) {
            local = propSetSerializer.fromProtobufMessage(pb.getLocalProps());
        }
        if (pb.hasParentProps()) {
            parent = propSetSerializer.fromProtobufMessage(pb.getParentProps());
        }
        // The constructor is always called with both arguments, even when both are null, as
        // happens for an empty message.
        return new ExtendedPropertySet(local, parent);
    }
}
