/*
 * Converts an array of SecurityTagPath to and from one SecurityTagPathListPB; each entry is a tag
 * path with either a full security context or a security hash. Paths go through TagPathSerializer
 * and contexts through SecurityContextSerializer. Array order is kept in both directions.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.SecurityTagPathsProto.SecurityTagPathListPB;
import com.garvozo.ignition.common.protocolbuffers.SecurityTagPathsProto.SecurityTagPathPB;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecurityTagPathArraySerializer implements ProtobufSerializable<SecurityTagPath[], SecurityTagPathListPB> {

    private final TagPathSerializer tagPathSerializer;
    private final SecurityContextSerializer securityContextSerializer;

    public SecurityTagPathArraySerializer() {
        this.tagPathSerializer = new TagPathSerializer();
        this.securityContextSerializer = new SecurityContextSerializer();
    }

    @Override
    public SecurityTagPathListPB getProtoMsgInstance() {
        return SecurityTagPathListPB.getDefaultInstance();
    }

    @Override
    public SecurityTagPathListPB toProtobufMessage(SecurityTagPath[] stpArr) throws ProtobufSerializationException {
        final List<SecurityTagPathPB> items;

        // Null and empty arrays both produce an empty list, so a null array reads back as an empty
        // array, not null.
        if (stpArr == null || stpArr.length == 0) {
            items = Collections.emptyList();
        } else {
            items = new ArrayList<>(stpArr.length);
            for (SecurityTagPath stp : stpArr) {
                SecurityTagPathPB.Builder builder = SecurityTagPathPB.newBuilder();
                builder.setTagPath(tagPathSerializer.toProtobufMessage(stp.getPath()));
                // The context takes priority: when one is present the hash is not written. The
                // reader uses the presence of the context field to choose between the two
                // SecurityTagPath constructors.
                if (stp.getSecurityContext() != null) {
                    builder.setSecurityContext(securityContextSerializer.toProtobufMessage(stp.getSecurityContext()));
                } else {
                    builder.setSecurityHash(stp.getSecurityHash());
                }

                items.add(builder.build());
            }
        }

        return SecurityTagPathListPB.newBuilder().addAllSecurityTagPaths(items).build();
    }

    @Override
    public SecurityTagPath[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        SecurityTagPathListPB pb = (SecurityTagPathListPB) theMessage;

        List<SecurityTagPathPB> paths = pb.getSecurityTagPathsList();
        // Sized from the message, so an empty list gives a zero-length array.
        SecurityTagPath[] items = new SecurityTagPath[paths.size()];

        for (int i = 0; i < paths.size(); i++) {
            SecurityTagPathPB pathPb = paths.get(i);

            TagPath tagPath = tagPathSerializer.fromProtobufMessage(pathPb.getTagPath());
            SecurityTagPath stp = null;

            if (pathPb.hasSecurityContext()) {
                SecurityContext sc = securityContextSerializer.fromProtobufMessage(pathPb.getSecurityContext());
                stp = new SecurityTagPath(tagPath, sc);
            } else {
                int securityHash = pathPb.getSecurityHash();
                stp = new SecurityTagPath(tagPath, securityHash);
            }

            items[i] = stp;
        }

        return items;
    }
}
