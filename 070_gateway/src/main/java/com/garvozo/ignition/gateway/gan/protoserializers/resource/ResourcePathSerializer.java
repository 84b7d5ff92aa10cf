/*
 * Converts a ResourcePath to and from a ResourcePathPB. The message holds a resource type (a
 * module id plus an optional type id) and a string path, and StringPathSerializer handles the
 * string path itself.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourcePathProto.ResourcePathPB;
import com.garvozo.ignition.common.protocolbuffers.ResourcePathProto.ResourceTypePB;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.gan.protoserializers.StringPathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

public class ResourcePathSerializer implements ProtobufSerializable<ResourcePath, ResourcePathPB> {

    /**
     * Used for every call to encode and decode the nested string path message.
     */
    private final StringPathSerializer stringPathSerializer = new StringPathSerializer();

    @Override
    public ResourcePathPB getProtoMsgInstance() {
        return ResourcePathPB.getDefaultInstance();
    }

    @Override
    public ResourcePathPB toProtobufMessage(
        ResourcePath path
    ) throws ProtobufSerializationException {
        final var builder = ResourcePathPB.newBuilder();
        final ResourceType resourceType = path.getResourceType();
        // The module id is always written. The type id is optional and only set when non-null,
        // since protobuf setters reject null.
        final var typeBuilder = ResourceTypePB.newBuilder().setModuleId(resourceType.moduleId());
        if (resourceType.typeId() != null) {
            typeBuilder.setTypeId(resourceType.typeId());
        }
        builder.setResourceType(typeBuilder.build());
        final StringPath stringPath = path.getPath();
        builder.setPath(stringPathSerializer.toProtobufMessage(stringPath));
        return builder.build();
    }

    @Override
    public ResourcePath fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        final ResourcePathPB pb = (ResourcePathPB) theMessage;
        final ResourceTypePB typePb = pb.getResourceType();
        // hasTypeId maps an unset type id back to null, so a type without a type id round-trips as
        // null rather than as a default value.
        final var resourceType = new ResourceType(
            typePb.getModuleId(),
            typePb.hasTypeId() ? typePb.getTypeId() : null
        );
        final StringPath stringPath = stringPathSerializer.fromProtobufMessage(pb.getPath());
        // The decoded path is converted with caseSensitive() before the ResourcePath is built. The
        // result therefore always holds a CaseSensitiveStringPath, whatever form
        // StringPathSerializer returns.
        final StringPath.CaseSensitiveStringPath caseSensitiveStringPath = stringPath.caseSensitive();
        return new ResourcePath(resourceType, caseSensitiveStringPath);
    }
}
