/*
 * Converts a tag configuration tree to and from its protobuf message, recursing so that each child
 * configuration becomes a nested child message. The tag path and the property set are handed to
 * the two delegate serializers held in fields, and the removed and new flags are copied directly.
 * Both directions walk the tree depth-first in the same child order, so a round trip keeps the
 * hierarchy and the order of siblings.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BasicBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.BasicTagConfigurationProto.BasicTagConfigPB;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer;

import java.util.ArrayList;
import java.util.List;

public class BasicTagConfigurationSerializer
    implements ProtobufSerializable<TagConfiguration, BasicTagConfigPB> {

    /**
     * Both delegates are created once in the constructor and reused for every node, including the
     * recursive child calls.
     */
    private final TagPathSerializer tagPathSerializer;
    private final BasicBoundPropertySetSerializer boundPropSerializer;

    public BasicTagConfigurationSerializer() {
        tagPathSerializer = new TagPathSerializer();
        boundPropSerializer = new BasicBoundPropertySetSerializer();
    }

    @Override
    public BasicTagConfigPB getProtoMsgInstance() {
        return BasicTagConfigPB.getDefaultInstance();
    }

    @Override
    public BasicTagConfigPB toProtobufMessage(TagConfiguration tagConfig) throws ProtobufSerializationException {
        return serializeTagConfig(tagConfig);
    }

    /**
     * Builds one message per node and fills its children through recursion before build is called,
     * so a three-level tree yields messages nested three deep; a node with no children gets an
     * empty children list.
     */
    private BasicTagConfigPB serializeTagConfig(TagConfiguration tagConfig) throws
        ProtobufSerializationException {

        BasicTagConfigPB.Builder builder =
            BasicTagConfigPB.newBuilder()
                .setTagPath(tagPathSerializer.toProtobufMessage(tagConfig.getPath()))
                .setRemoved(tagConfig.isRemoved())
                .setIsNew(tagConfig.isNew());

        // The cast requires the tag properties to be a BasicBoundPropertySet, and any other
        // implementation throws ClassCastException here.
        BasicBoundPropertySet tagProps = (BasicBoundPropertySet) tagConfig.getTagProperties();
        BasicBoundPropertySetPB boundPropSetPb = boundPropSerializer.toProtobufMessage(tagProps);
        builder.setConfig(boundPropSetPb);

        // Children are added in the order getChildren returns them, and deserializeTagConfig reads
        // them back in that same order.
        for (TagConfiguration child : tagConfig.getChildren()) {
            builder.addChildren(serializeTagConfig(child));
        }

        return builder.build();
    }

    @Override
    public TagConfiguration fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BasicTagConfigPB pb = (BasicTagConfigPB) theMessage;
        return deserializeTagConfig(pb);
    }

    /**
     * Mirrors serializeTagConfig by rebuilding the children recursively first. Note that the
     * BasicTagConfiguration constructor takes isNew before isRemoved, the reverse of the order in
     * which the flags are read above.
     */
    private TagConfiguration deserializeTagConfig(BasicTagConfigPB pb) throws ProtobufDeserializationException {
        TagPath tagPath = tagPathSerializer.fromProtobufMessage(pb.getTagPath());
        boolean isRemoved = pb.getRemoved();
        boolean isNew = pb.getIsNew();
        BasicBoundPropertySet boundProps = boundPropSerializer.fromProtobufMessage(pb.getConfig());

        List<TagConfiguration> children = new ArrayList<>();
        List<BasicTagConfigPB> childPbs = pb.getChildrenList();
        for (BasicTagConfigPB childPb : childPbs) {
            TagConfiguration childConfig = deserializeTagConfig(childPb);
            children.add(childConfig);
        }

        return new BasicTagConfiguration(tagPath,
                boundProps,
                isNew,
                isRemoved,
                children);
    }

}
