/*
 * Converts a UDT definition's type id, root node description and map of member paths to
 * descriptions into a protobuf message, and back. Members travel as a repeated list of path and
 * description pairs, each converted through the shared NodeDescriptionSerializer and
 * TagPathSerializer. On the way back the type id is parsed from its string form first, because
 * every member path is rebuilt relative to it.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.NodeDescriptionProto.NodeDescriptionPB;
import com.garvozo.ignition.common.protocolbuffers.UdtDefinitionInfoProto.MembersPb;
import com.garvozo.ignition.common.protocolbuffers.UdtDefinitionInfoProto.UdtDefinitionInfoPB;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UdtDefinitionInfoSerializer implements ProtobufSerializable<UdtDefinitionInfo, UdtDefinitionInfoPB> {

    private final NodeDescriptionSerializer nodeSerializer;

    private final TagPathSerializer tagPathSerializer;

    public UdtDefinitionInfoSerializer() {
        this.nodeSerializer = new NodeDescriptionSerializer();
        this.tagPathSerializer = new TagPathSerializer();
    }

    @Override
    public UdtDefinitionInfoPB getProtoMsgInstance() {
        return UdtDefinitionInfoPB.getDefaultInstance();
    }

    @Override
    public UdtDefinitionInfoPB toProtobufMessage(UdtDefinitionInfo udtDefinitionInfo)throws ProtobufSerializationException {
        NodeDescriptionPB rootPB = nodeSerializer.toProtobufMessage(udtDefinitionInfo.getRootInfo());
        // One builder is reused for every member, and clear() after each build stops one member's
        // fields from carrying over into the next.
        MembersPb.Builder memberBuilder = MembersPb.newBuilder();
        Map<TagPath, NodeDescription> members = udtDefinitionInfo.getMemberMap();
        // Member order in the message follows the map's entry-set iteration order.
        ArrayList<MembersPb> membersPB = new ArrayList<>(members.size());
        for(Map.Entry<TagPath, NodeDescription> member : members.entrySet()) {
            memberBuilder.setTagPath(tagPathSerializer.toProtobufMessage(member.getKey()));
            memberBuilder.setNodeDescription(nodeSerializer.toProtobufMessage(member.getValue()));

            membersPB.add(memberBuilder.build());
            memberBuilder.clear();
        }

        return UdtDefinitionInfoPB.newBuilder().setTypeId(udtDefinitionInfo.getTypeId()).setRoot(rootPB).addAllMembers(membersPB).build();
    }

    @Override
    public UdtDefinitionInfo fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        UdtDefinitionInfoPB udtDefInfoPB = (UdtDefinitionInfoPB)theMessage;
        // A type id that cannot be parsed comes back as null here and is turned into a
        // deserialization exception, because nothing can be appended to it below.
        TagPath typeId = TagPathParser.parseSafe(udtDefInfoPB.getTypeId());
        if (typeId == null) {
            throw new ProtobufDeserializationException("Type ID missing from protobuf message");
        }
        NodeDescription root = nodeSerializer.fromProtobufMessage(udtDefInfoPB.getRoot());
        HashMap<TagPath, NodeDescription> members = new HashMap<>();
        List<MembersPb> membersPb = udtDefInfoPB.getMembersList();
        for(MembersPb memberPb : membersPb) {
            // Each member key is the type id with the stored path appended, while
            // toProtobufMessage writes keys exactly as they appear in the map. If two members
            // resolve to the same path, the later one replaces the earlier in the HashMap.
            members.put(BasicTagPath.append(typeId, tagPathSerializer.fromProtobufMessage(memberPb.getTagPath())),
                        nodeSerializer.fromProtobufMessage(memberPb.getNodeDescription()));
        }

        return new UdtDefinitionInfo(typeId, root, members);
    }
}
