/*
 * Converts a TagConfiguration tree to and from TagConfigurationPB: the path and tag properties go
 * through the context, the new and removed flags are copied, and each child is encoded recursively
 * as the same message type. Decode rebuilds every child before constructing the parent.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto.TagPathPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto.TagConfigurationPB;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.ArrayList;
import java.util.List;

public class TagConfigurationProtoAdapter implements Adapter<TagConfigurationPB, TagConfiguration> {

    @Override
    public TagConfigurationPB parse(ByteString serialized) throws Exception {
        return TagConfigurationPB.parseFrom(serialized);
    }

    @Override
    public TagConfigurationPB encode(TagConfiguration value, EncodeContext context) throws Exception {
        TagConfigurationPB.Builder builder = TagConfigurationPB.newBuilder();
        builder.setPath((TagPathPB) context.encode(value.getPath()));
        builder.setRemoved(value.isRemoved());
        builder.setNew(value.isNew());
        // The tag properties are encoded through the context and must come back as a
        // PropertySetPB; decode expects a BoundPropertySet from that field.
        builder.setConfig((PropertySetPB) context.encode(value.getTagProperties()));

        List<? extends TagConfiguration> nullableChildren = value.getNullableChildren();
        // nullChildren lets decode hand the constructor null for a null child list and an empty
        // list for an empty one.
        if (nullableChildren != null) {
            builder.setNullChildren(false);
            for (TagConfiguration child : nullableChildren) {
                builder.addChildren((TagConfigurationPB) context.encode(child));
            }
        } else {
            builder.setNullChildren(true);
        }

        return builder.build();
    }

    @Override
    public TagConfiguration decode(TagConfigurationPB message, DecodeContext context) throws Exception {
        List<TagConfiguration> children = null;
        if (!message.getNullChildren()) {
            // Sizing the list to the child count avoids regrowing it; for three children it is
            // created with room for exactly three.
            children = new ArrayList<>(message.getChildrenCount());
            for (TagConfigurationPB child : message.getChildrenList()) {
                children.add((TagConfiguration) context.decode(child));
            }
        }
        // The constructor takes new before removed, the reverse of the order in which encode
        // writes them, so swapped arguments would silently exchange the two flags.
        return new BasicTagConfiguration(
                (TagPath) context.decode(message.getPath()),
                (BoundPropertySet) context.decode(message.getConfig()),
                message.getNew(),
                message.getRemoved(),
                children
        );
    }
}
