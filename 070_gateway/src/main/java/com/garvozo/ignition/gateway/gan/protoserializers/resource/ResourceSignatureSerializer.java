/*
 * Converts a ResourceSignature, a resource id paired with signature bytes, to and from a
 * ResourceSignaturePB. The id is handed to a ResourceIdSerializer, and the bytes are copied into a
 * ByteString on the way out and into ImmutableBytes on the way back.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceSignatureProto.ResourceSignaturePB;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.metro.api.ProtobufSerializable;

public class ResourceSignatureSerializer
    implements ProtobufSerializable<ResourceSignature, ResourceSignaturePB> {

    private final ResourceIdSerializer idSerializer = new ResourceIdSerializer();

    public ResourceSignatureSerializer() {
    }

    @Override
    public ResourceSignaturePB getProtoMsgInstance() {
        return ResourceSignaturePB.getDefaultInstance();
    }

    @Override
    public ResourceSignaturePB toProtobufMessage(ResourceSignature theObject) throws ProtobufSerializationException {
        var builder = ResourceSignaturePB.newBuilder();
        var signature = theObject.signature();
        builder.setResourceId(idSerializer.toProtobufMessage(theObject.resourceId()));
        // ByteString.copyFrom copies the array, so the message does not share storage with the
        // array returned by getBytes.
        builder.setSignature(ByteString.copyFrom(signature.getBytes()));
        return builder.build();
    }

    @Override
    public ResourceSignature fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (ResourceSignaturePB) theMessage;
        return new ResourceSignature(
            idSerializer.fromProtobufMessage(pb.getResourceId()),
            ImmutableBytes.copyOf(pb.getSignature().toByteArray())
        );
    }

}
