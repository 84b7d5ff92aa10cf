/*
 * Converts UDT definition info to and from its protobuf message: a type ID, a root node
 * description and a map from member paths to node descriptions. encode asks the context to encode
 * the root and each member's path and description, packing every member into its own entry. decode
 * reverses this, and it requires a parseable type ID so that it can resolve each member path
 * against it.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import static com.garvozo.ignition.common.tags.paths.BasicTagPath.append;
import static com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parseSafe;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto.NodeDescriptionPB;
import com.garvozo.ignition.common.protocolbuffers.tags.UdtDefinitionInfoProto.MembersPb;
import com.garvozo.ignition.common.protocolbuffers.tags.UdtDefinitionInfoProto.UdtDefinitionInfoPB;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform implementation to handle UdtDefinitionInfo <--> UdtDefinitionInfoPB
 */
public class UdtDefinitionInfoProtoAdapter
    implements TagProto.Adapter<UdtDefinitionInfoPB, UdtDefinitionInfo> {

    @Override
    public UdtDefinitionInfoPB parse(ByteString bytes) throws Exception {
        return UdtDefinitionInfoPB.parseFrom(bytes);
    }

    @Override
    public UdtDefinitionInfoPB encode(
        UdtDefinitionInfo udtDefinitionInfo,
        TagProto.EncodeContext context
    ) throws Exception {
        NodeDescriptionPB rootPB = (NodeDescriptionPB) context.encode(udtDefinitionInfo.getRootInfo());
        // One builder is reused for every member and cleared after each build, so no field from a
        // previous member carries into the next entry.
        MembersPb.Builder memberBuilder = MembersPb.newBuilder();
        Map<TagPath, NodeDescription> members = udtDefinitionInfo.getMemberMap();
        // Sized to the member count, since each map entry yields exactly one member message.
        List<MembersPb> membersPB = new ArrayList<>(members.size());
        for (Map.Entry<TagPath, NodeDescription> member : members.entrySet()) {
            memberBuilder.setTagPath((TagPathPB) context.encode(member.getKey()));
            memberBuilder.setNodeDescription((NodeDescriptionPB) context.encode(member.getValue()));
            membersPB.add(memberBuilder.build());
            memberBuilder.clear();
        }
        return UdtDefinitionInfoPB.newBuilder()
                                  .setTypeId(udtDefinitionInfo.getTypeId())
                                  .setRoot(rootPB)
                                  .addAllMembers(membersPB)
                                  .build();
    }

    @Override
    public UdtDefinitionInfo decode(
        UdtDefinitionInfoPB pb,
        TagProto.DecodeContext context
    ) throws Exception {
        // A null from parseSafe means there is no usable type ID; failing here stops members from
        // being resolved against a missing base path.
        TagPath typeId = parseSafe(pb.getTypeId());
        if (typeId == null) {
            throw new ProtobufDeserializationException("Type ID missing from protobuf message");
        }
        NodeDescription root = (NodeDescription) context.decode(pb.getRoot());
        Map<TagPath, NodeDescription> members = new HashMap<>();
        List<MembersPb> membersPb = pb.getMembersList();
        for (MembersPb memberPb : membersPb) {
            // Each stored key is the decoded member path appended to the type ID, so members come
            // back keyed under the type; if two entries resolve to the same path, the later one
            // replaces the earlier in the HashMap.
            members.put(
                append(typeId, (TagPath) context.decode(memberPb.getTagPath())),
                (NodeDescription) context.decode(memberPb.getNodeDescription())
            );
        }
        return new UdtDefinitionInfo(typeId, root, members);
    }
}
