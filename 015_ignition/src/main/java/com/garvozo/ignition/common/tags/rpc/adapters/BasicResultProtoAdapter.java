/*
 * Converts tag browse results to and from protobuf for tag RPC traffic. The result's own path is
 * always sent as a qualified-path string. The display path goes through encodePath and decodePath,
 * which carry it as a tag path, a string path or a qualified path. The child flag is always
 * written; path, display path and explicit type are written only when present, and decode mirrors
 * those presence checks.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.protocolbuffers.BasicResultProto;
import com.garvozo.ignition.common.protocolbuffers.PathProto;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.List;

public class BasicResultProtoAdapter implements TagProto.Adapter<BasicResultProto.BasicResultPB, BasicResult> {
    @Override
    public BasicResultProto.BasicResultPB parse(ByteString serialized) throws Exception {
        return BasicResultProto.BasicResultPB.parseFrom(serialized);
    }

    @Override
    public BasicResultProto.BasicResultPB encode(BasicResult value, TagProto.EncodeContext context) throws Exception {
        BasicResultProto.BasicResultPB.Builder builder = BasicResultProto.BasicResultPB.newBuilder();
        if (value.getPath() != null) {
            // Sent as a qualified-path string whatever the path's class, and read back with
            // QualifiedPath.parseSafe in decode.
            builder.setQualifiedPath(
                QualifiedPathProto.QualifiedPathPB.newBuilder()
                    .setAsString(value.getPath().toString())
                    .build()
            );
        }

        builder.setHasChildren(value.hasChildren());

        if (value.getDisplayPath() != null) {
            builder.setDisplayPath(encodePath(value.getDisplayPath(), context));
        }

        // Only an explicitly set type is sent; without one, decode skips setType entirely.
        String explicitType = value.getExplicitType();
        if (explicitType != null) {
            builder.setType(explicitType);
        }

        return builder.build();
    }

    @Override
    public BasicResult decode(BasicResultProto.BasicResultPB message, TagProto.DecodeContext context) throws Exception {
        BasicResult result = new BasicResult();

        if (message.hasQualifiedPath()) {
            result.setPath(QualifiedPath.parseSafe(message.getQualifiedPath().getAsString()));
        }

        result.setHasChildren(message.getHasChildren());

        if (message.hasDisplayPath()) {
            result.setDisplayPath((decodePath(message.getDisplayPath(), context)));
        }

        if (message.hasType()) {
            result.setType(message.getType());
        }

        return result;
    }

    /**
     * Checks TagPath, StringPath and QualifiedPath in that order, and the first match fills its
     * field of the PathPB; any other path class is rejected with IllegalArgumentException. The
     * caller passes only a non-null display path.
     */
    private static PathProto.PathPB encodePath(Path path, TagProto.EncodeContext context) throws Exception {
        PathProto.PathPB.Builder builder = PathProto.PathPB.newBuilder();
        if (path instanceof TagPath tagpath) {
            // Delegated to the context's encoder and cast to TagPathPB, so whatever encodes a
            // TagPath must produce that message type.
            TagPathProto.TagPathPB tagPathPb = (TagPathProto.TagPathPB) context.encode(tagpath);
            builder.setTagPath(tagPathPb);
        } else if (path instanceof StringPath stringPath) {
            StringPathProto.StringPathPB stringPathPb = StringPathProto.StringPathPB.newBuilder()
                .addAllParts(List.of(stringPath.getParts())).build();
            builder.setStringPath(stringPathPb);
        } else if (path instanceof QualifiedPath qualifiedPath) {
            QualifiedPathProto.QualifiedPathPB qualifiedPathPb = QualifiedPathProto.QualifiedPathPB.newBuilder()
                .setAsString(qualifiedPath.toString()).build();
            builder.setQualifiedPath(qualifiedPathPb);
        } else {
            throw new IllegalArgumentException("Unsupported path type: " + path.getClass().getName());
        }

        return builder.build();
    }


    @SuppressWarnings("ConstantConditions")
    private static Path decodePath(PathProto.PathPB pathPb, TagProto.DecodeContext context) throws Exception {
        // Checks the three kinds in the order encodePath writes them; a PathPB with none set fails
        // with IllegalArgumentException.
        if (pathPb.hasTagPath()) {
            return (Path) context.decode(pathPb.getTagPath());
        } else if (pathPb.hasStringPath()) {
            return new StringPath(pathPb.getStringPath().getPartsList().toArray(new String[]{}));
        } else if (pathPb.hasQualifiedPath()) {
            return QualifiedPath.parse(pathPb.getQualifiedPath().getAsString());
        }

        throw new IllegalArgumentException("Unable to decode PathPB, missing path type");
    }
}
