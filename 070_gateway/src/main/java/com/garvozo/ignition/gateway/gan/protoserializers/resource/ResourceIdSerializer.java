/*
 * Converts a ResourceId, which is a collection name plus a resource path, to and from
 * ResourceIdPB. The path is handled in both directions by ResourcePathSerializer.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceIdProto.ResourceIdPB;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.metro.api.ProtobufSerializable;

public class ResourceIdSerializer implements ProtobufSerializable<ResourceId, ResourceIdPB> {

    /**
     * Its own ResourcePathSerializer instance, used for the nested path message.
     */
    private final ResourcePathSerializer pathSerializer = new ResourcePathSerializer();

    @Override
    public ResourceIdPB getProtoMsgInstance() {
        return ResourceIdPB.getDefaultInstance();
    }

    @Override
    public ResourceIdPB toProtobufMessage(ResourceId id) throws ProtobufSerializationException {
        // The collection name is set directly, so a null name would be rejected by the protobuf
        // setter.
        return ResourceIdPB.newBuilder()
            .setCollectionName(id.getResourceCollectionName())
            .setResourcePath(pathSerializer.toProtobufMessage(id.getResourcePath()))
            .build();
    }

    @Override
    public ResourceId fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ResourceIdPB pb = (ResourceIdPB) theMessage;
        // Rebuilt through the ResourceId constructor from the collection name and the decoded
        // path, in the same order they were written.
        return new ResourceId(
            pb.getCollectionName(),
            pathSerializer.fromProtobufMessage(pb.getResourcePath())
        );
    }
}
