/*
 * Converts a tree of tag configuration models to and from nested protobuf messages, one message
 * per node. Both directions recurse depth first through the children, handling each node's type,
 * flags, local configuration and optional parent property set before its children in list order.
 * Reading creates each node with the constructor and adds the decoded children with addChild, so
 * child order survives a round trip.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicTagConfigurationModelProto.BasicTagConfigModelPB;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.tags.BasicBoundPropertySetSerializer;

import java.util.ArrayList;
import java.util.List;

public class BasicTagConfigModelSerializer implements ProtobufSerializable<BasicTagConfigurationModel, BasicTagConfigModelPB> {

    /**
     * One pair of nested serializers per instance handles every node of the tree.
     */
    private final BasicTagConfigurationSerializer tagConfigSerializer = new BasicTagConfigurationSerializer();
    private final BasicBoundPropertySetSerializer boundPropSerializer = new BasicBoundPropertySetSerializer();

    @Override
    public BasicTagConfigModelPB getProtoMsgInstance() {
        return BasicTagConfigModelPB.getDefaultInstance();
    }

    @Override
    public BasicTagConfigModelPB toProtobufMessage(BasicTagConfigurationModel model)
        throws ProtobufSerializationException {
        return populatePbModel(model);
    }

    private BasicTagConfigModelPB populatePbModel(BasicTagConfigurationModel model) throws ProtobufSerializationException {
        // The type travels as its enum ordinal, so both ends need the TagObjectType constants in
        // the same order. Reading indexes values() with it, so a number outside the range throws
        // ArrayIndexOutOfBoundsException. The mutable field carries isEditable.
        BasicTagConfigModelPB.Builder builder = BasicTagConfigModelPB.newBuilder()
            .setTypeValue(model.getType().ordinal())
            .setMutable(model.isEditable())
            .setIsInherited(model.isInherited())
            .setIsUdtMember(model.isUdtMember());

        // The local and parent sets are cast to the basic types that the nested serializers
        // accept; any other implementation throws ClassCastException.
        BasicTagConfiguration localProps = (BasicTagConfiguration) model.getLocal();
        builder.setLocalProps(tagConfigSerializer.toProtobufMessage(localProps));

        BasicBoundPropertySet parentProps = (BasicBoundPropertySet) model.getParent();
        // A null parent leaves the field unset, and reading detects this with hasParentProps.
        if (parentProps != null) {
            builder.setParentProps(boundPropSerializer.toProtobufMessage(parentProps));
        }

        List<TagConfigurationModel> children = model.getChildren();
        List<BasicTagConfigModelPB> childrenPbs = new ArrayList<>(children.size());
        // Each child must be a BasicTagConfigurationModel, and the recursion goes as deep as the
        // tree.
        for (TagConfigurationModel child : model.getChildren()) {
            childrenPbs.add(populatePbModel((BasicTagConfigurationModel)child));
        }

        builder.addAllChildren(childrenPbs);

        return builder.build();
    }

    @Override
    public BasicTagConfigurationModel fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        BasicTagConfigModelPB pb = (BasicTagConfigModelPB)theMessage;
        return populateDeserializedPb(pb);
    }

    private BasicTagConfigurationModel populateDeserializedPb(BasicTagConfigModelPB pb)
        throws ProtobufDeserializationException {

        TagConfiguration localProps = tagConfigSerializer.fromProtobufMessage(pb.getLocalProps());
        BasicBoundPropertySet parentProps = null;
        if (pb.hasParentProps()) {
            parentProps = boundPropSerializer.fromProtobufMessage(pb.getParentProps());
        }

        // The constructor takes the three flags, then the type, the local set and the parent set;
        // a missing parent is passed as null.
        BasicTagConfigurationModel model = new BasicTagConfigurationModel(
            pb.getMutable(),
            pb.getIsInherited(),
            pb.getIsUdtMember(),
            TagObjectType.values()[pb.getTypeValue()],
            localProps,
            parentProps);

        List<BasicTagConfigModelPB> childPbs = pb.getChildrenList();
        for (BasicTagConfigModelPB childPb : childPbs) {
            // Children are decoded recursively and added after their parent node exists, in
            // message order.
            model.addChild(populateDeserializedPb(childPb));
        }

        return model;
    }
}
