/*
 * Converts a TagConfigurationModel tree to and from BasicTagConfigurationModelPB. The three flags,
 * the object type, the local configuration, the inherited property set and each child are written
 * in turn, with nested objects and the enum going through the context. Decode first builds the
 * model from the flags, the type and both configurations, then decodes each child through the
 * context and adds it with addChild.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto.BasicTagConfigurationModelPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.List;

public class TagConfigurationModelProtoAdapter implements Adapter<BasicTagConfigurationModelPB, TagConfigurationModel> {

    @Override
    public BasicTagConfigurationModelPB parse(ByteString serialized) throws Exception {
        return BasicTagConfigurationModelPB.parseFrom(serialized);
    }

    @Override
    public BasicTagConfigurationModelPB encode(TagConfigurationModel value, EncodeContext context) throws Exception {
        BasicTagConfigurationModelPB.Builder builder = BasicTagConfigurationModelPB.newBuilder();
        builder.setEditable(value.isEditable());
        builder.setInherited(value.isInherited());
        builder.setUdtMember(value.isUdtMember());
        // A null type is sent as TagObjectType.Unknown so that encodeEnum always has a value to
        // convert.
        TagObjectType objectType = value.getType() != null ? value.getType() : TagObjectType.Unknown;
        builder.setTagObjectType((TagObjectTypePB) context.encodeEnum(objectType));
        TagConfiguration localConfig = value.getLocalConfiguration();
        BoundPropertySet parentConfig = value.getInheritedConfiguration();
        // Each configuration is optional: a null one is not written, and decode checks the
        // matching has method and passes null to the constructor.
        if (localConfig != null) {
            builder.setLocalProperties((TagConfigurationPB) context.encode(localConfig));
        }
        if (parentConfig != null) {
            builder.setInheritedProperties((PropertySetPB) context.encode(parentConfig));
        }

        // nullChildren keeps a null child list apart from an empty one, since the repeated
        // children field can only be empty.
        List<? extends TagConfiguration> nullableChildren = value.getNullableChildren();
        if (nullableChildren != null) {
            builder.setNullChildren(false);
            for (TagConfiguration child : nullableChildren) {
                // Each child must encode to a BasicTagConfigurationModelPB for this cast to hold;
                // a child encoded to another message type fails here with ClassCastException.
                builder.addChildren((BasicTagConfigurationModelPB) context.encode(child));
            }
        } else {
            builder.setNullChildren(true);
        }
        return builder.build();
    }

    @Override
    public TagConfigurationModel decode(BasicTagConfigurationModelPB message, DecodeContext context) throws Exception {
        BasicTagConfigurationModel model = new BasicTagConfigurationModel(
                message.getEditable(),
                message.getInherited(),
                message.getUdtMember(),
                (TagObjectType) context.decodeEnum(message.getTagObjectType()),
                message.hasLocalProperties() ? (BoundPropertySet) context.decode(message.getLocalProperties()) : null,
                message.hasInheritedProperties() ? (BoundPropertySet) context.decode(message.getInheritedProperties()) : null
        );
        // When nullChildren is set, the children list is not read at all and addChild is never
        // called.
        if (!message.getNullChildren()) {
            for (BasicTagConfigurationModelPB child : message.getChildrenList()) {
                model.addChild((TagConfiguration) context.decode(child));
            }
        }

        return model;
    }
}
