/*
 * Converts any of three Path implementations (tag paths, string paths and qualified paths) to and
 * from one protobuf message in which a single matching field is filled. The three type-specific
 * serializers are supplied through the constructor rather than created here. Each direction picks
 * a serializer by type: instanceof checks when writing and has-field checks when reading. A path
 * of any other class, or a message with none of the three fields set, raises a protobuf exception.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PathProto.PathPB;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagPathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class PathSerializer
    implements ProtobufSerializable<Path, PathPB> {

    private final TagPathSerializer tpSerializer;
    private final StringPathSerializer spSerializer;
    private final QualifiedPathSerializer qpSerializer;

    /**
     * Each serializer is stored as passed in and is used only for its own path type.
     */
    public PathSerializer(TagPathSerializer tagPathSerializer,
                          StringPathSerializer stringPathSerializer,
                          QualifiedPathSerializer qualifiedPathSerializer) {
        this.tpSerializer = tagPathSerializer;
        this.spSerializer = stringPathSerializer;
        this.qpSerializer = qualifiedPathSerializer;
    }

    @Override
    public PathPB getProtoMsgInstance() {
        return PathPB.getDefaultInstance();
    }

    @Override
    public PathPB toProtobufMessage(Path path) throws ProtobufSerializationException {
        var builder = PathPB.newBuilder();
        // The checks run in order, so an object that matched more than one of these types would be
        // written under the first match.
        if (path instanceof TagPath tp) {
            builder.setTagPath(tpSerializer.toProtobufMessage(tp));
        }
        else if (path instanceof StringPath sp) {
            builder.setStringPath(spSerializer.toProtobufMessage(sp));
        }
        else if (path instanceof QualifiedPath qp) {
            builder.setQualifiedPath(qpSerializer.toProtobufMessage(qp));
        }
        else {
            throw new ProtobufSerializationException(String.format(
                "Serializer not available for Path implementation class '%s' and path '%s'",
                path.getClass().getName(), path));
        }
        return builder.build();
    }

    @Override
    public Path fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        PathPB pathPB = (PathPB) theMessage;
        Path path;
        // Reading follows the same order as writing. Because a written message sets only one
        // field, the first field found selects the serializer.
        if (pathPB.hasTagPath()) {
            path = tpSerializer.fromProtobufMessage(pathPB.getTagPath());
        }
        else if (pathPB.hasStringPath()) {
            path = spSerializer.fromProtobufMessage(pathPB.getStringPath());
        }
        else if (pathPB.hasQualifiedPath()) {
            path = qpSerializer.fromProtobufMessage(pathPB.getQualifiedPath());
        }
        else {
            // Raised when the message carries none of the three path fields, as with a default
            // instance. The JSON form is included to show what arrived.
            throw new ProtobufDeserializationException("Deserializer not available for Path '%s'".formatted(
                ProtobufUtil.protobufMsgToJson(pathPB)));
        }
        return path;
    }
}
