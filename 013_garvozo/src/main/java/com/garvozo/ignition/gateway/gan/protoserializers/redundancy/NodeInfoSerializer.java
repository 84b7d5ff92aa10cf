/*
 * Converts a cluster node's NodeInfo to and from protobuf: address, version, activity level,
 * project state, module hash, active time, active mode, edition and a list of HTTP URLs. Enums
 * travel as ordinals, the edition as its toString text, the version through a VersionSerializer,
 * and each URL as a nested message. Deserialization fills a new NodeInfo through its setters and
 * returns it.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.gan.protoserializers.VersionSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.NodeInfoProto;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

public class NodeInfoSerializer
        implements ProtobufSerializable<NodeInfo, NodeInfoProto.NodeInfoPB> {

    private final VersionSerializer versionSerializer = new VersionSerializer();

    @Override
    public NodeInfoProto.NodeInfoPB getProtoMsgInstance() {
        return NodeInfoProto.NodeInfoPB.getDefaultInstance();
    }

    @Override
    public NodeInfoProto.NodeInfoPB toProtobufMessage(NodeInfo nodeInfo) throws ProtobufSerializationException {
        // Scalar fields are copied straight across. Activity level and project state are sent as
        // ordinals, so the constant order of both enums is part of the wire format, and the
        // edition is sent as its toString text.
        var builder = NodeInfoProto.NodeInfoPB.newBuilder()
                .setAddress(nodeInfo.getAddress())
                .setVersion(versionSerializer.toProtobufMessage(nodeInfo.getVersion()))
                .setActivityLevelValue(nodeInfo.getActivityLevel().ordinal())
                .setProjectStateValue(nodeInfo.getProjectState().ordinal())
                .setModuleHash(nodeInfo.getModuleHash())
                .setActiveTime(nodeInfo.getActiveTime())
                .setActiveMode(nodeInfo.getActiveMode())
                .setEdition(nodeInfo.getEdition().toString());

        // Sized to the URL count, and the URLs are written in the order getHttpAddresses yields
        // them.
        var httpUrls = new ArrayList<NodeInfoProto.HttpURL_PB>(nodeInfo.getHttpAddresses().size());
        for (var url: nodeInfo.getHttpAddresses()) {
            var urlBuilder = NodeInfoProto.HttpURL_PB.newBuilder()
                    .setProtocol(url.getProtocol())
                    .setAddress(url.getAddress())
                    .setHttpPort(url.getHttpPort())
                    .setHttpsPort(url.getHttpsPort());
            // Path is optional on HttpURL and is set only when present, since protobuf builder
            // setters throw NullPointerException on null strings.
            if (url.getPath() != null) {
                urlBuilder.setPath(url.getPath());
            }
            httpUrls.add(urlBuilder.build());
        }
        builder.addAllUrls(httpUrls);

        return builder.build();
    }

    @Override
    public NodeInfo fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (NodeInfoProto.NodeInfoPB)theMessage;
        var nodeInfo = new NodeInfo();
        nodeInfo.setAddress(pb.getAddress());
        nodeInfo.setVersion(versionSerializer.fromProtobufMessage(pb.getVersion()));
        // An ordinal beyond the range of either enum throws ArrayIndexOutOfBoundsException.
        nodeInfo.setActivityLevel(ActivityLevel.values()[pb.getActivityLevelValue()]);
        nodeInfo.setProjectState(ProjectState.values()[pb.getProjectStateValue()]);
        nodeInfo.setModuleHash(pb.getModuleHash());
        nodeInfo.setActiveTime(pb.getActiveTime());

        List<NodeInfoProto.HttpURL_PB> urlPbs = pb.getUrlsList();
        List<HttpURL> urls = new ArrayList<>(urlPbs.size());
        for (var urlPb: urlPbs) {
            // Address and ports go through the constructor, and protocol and path are applied
            // afterwards by setters.
            var url = new HttpURL(urlPb.getAddress(), urlPb.getHttpPort(), urlPb.getHttpsPort());
            url.setProtocol(urlPb.getProtocol());
            if (urlPb.getPath() != null) {
                url.setPath(urlPb.getPath());
            }
            urls.add(url);
        }
        // The URL list keeps the order in which the URLs were written.
        nodeInfo.setHttpAddresses(urls);
        nodeInfo.setActiveMode(pb.getActiveMode());
        // PlatformEdition.from rebuilds the edition from the text that toString wrote.
        nodeInfo.setEdition(PlatformEdition.from(pb.getEdition()));

        return nodeInfo;
    }
}
