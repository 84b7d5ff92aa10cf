/*
 * Converts a custom-editor descriptor to and from its protobuf message by copying the class name
 * and version across in both directions. getProtoMsgInstance supplies the empty default message,
 * toProtobufMessage builds a new message from the descriptor, and fromProtobufMessage casts the
 * incoming message and rebuilds a descriptor from the same two fields.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.ConfigurationProperty.CustomEditorDescriptor;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ConfigPropCustomEditorProto.CustomEditorDescriptorPB;
import com.garvozo.metro.api.ProtobufSerializable;

public class ConfigPropCustomEditorSerializer
    implements ProtobufSerializable<CustomEditorDescriptor, CustomEditorDescriptorPB> {

    @Override
    public CustomEditorDescriptorPB getProtoMsgInstance() {
        return CustomEditorDescriptorPB.getDefaultInstance();
    }

    @Override
    public CustomEditorDescriptorPB toProtobufMessage(CustomEditorDescriptor descriptor)
        throws ProtobufSerializationException {
        // Protobuf builders reject null values, so a descriptor with a null class name or version
        // makes this call throw.
        return CustomEditorDescriptorPB.newBuilder()
            .setClassName(descriptor.getClassName())
            .setVersion(descriptor.getVersion()).build();
    }

    @Override
    public CustomEditorDescriptor fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if any other message type is passed in.
        var pb = (CustomEditorDescriptorPB) theMessage;
        return new CustomEditorDescriptor(pb.getClassName(), pb.getVersion());
    }
}
