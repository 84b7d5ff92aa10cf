/*
 * Converts a NodeBrowseInfo, which pairs a full tag path with a node description, to and from its
 * protobuf message. Each part is delegated to its own serializer and the two results are combined.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.NodeBrowseInfoProto.NodeBrowseInfoPB;
import com.garvozo.ignition.common.protocolbuffers.NodeDescriptionProto.NodeDescriptionPB;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.metro.api.ProtobufSerializable;

public class NodeBrowseInfoSerializer
    implements ProtobufSerializable<NodeBrowseInfo, NodeBrowseInfoPB> {

    /**
     * Both delegates are created with each instance and reused by every call.
     */
    private final TagPathSerializer tagPathSerializer = new TagPathSerializer();
    private final NodeDescriptionSerializer nodeSerializer = new NodeDescriptionSerializer();

    @Override
    public NodeBrowseInfoPB getProtoMsgInstance() {
        return NodeBrowseInfoPB.getDefaultInstance();
    }

    @Override
    public NodeBrowseInfoPB toProtobufMessage(NodeBrowseInfo node) throws ProtobufSerializationException {
        // The path and description are converted before the builder is created, so an exception
        // from either delegate propagates before any message is assembled.
        TagPathPB tagPathPB = tagPathSerializer.toProtobufMessage(node.getFullPath());
        NodeDescriptionPB nodeDescrPB = nodeSerializer.toProtobufMessage(node.getDescription());
        return NodeBrowseInfoPB.newBuilder()
            .setFullPath(tagPathPB)
            .setNodeDescription(nodeDescrPB)
            .build();
    }

    @Override
    public NodeBrowseInfo fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        NodeBrowseInfoPB pb = (NodeBrowseInfoPB) theMessage;
        // The fullPath and nodeDescription fields feed the NodeBrowseInfo constructor as its first
        // and second arguments.
        TagPath tagPath = tagPathSerializer.fromProtobufMessage(pb.getFullPath());
        NodeDescription nodeDescr = nodeSerializer.fromProtobufMessage(pb.getNodeDescription());
        return new NodeBrowseInfo(tagPath, nodeDescr);
    }

}
