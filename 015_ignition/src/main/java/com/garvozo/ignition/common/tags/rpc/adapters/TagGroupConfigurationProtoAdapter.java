/*
 * Converts a tag group configuration to and from its protocol-buffer message. The name and the
 * is-new flag are copied directly. The property set is converted through the encode and decode
 * contexts by its own adapter.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagGroupConfigurationProto.TagGroupConfigurationPB;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class TagGroupConfigurationProtoAdapter
    implements TagProto.Adapter<TagGroupConfigurationPB, TagGroupConfiguration> {

    @Override
    public TagGroupConfigurationPB parse(ByteString serialized) throws Exception {
        return TagGroupConfigurationPB.parseFrom(serialized);
    }

    @Override
    public TagGroupConfigurationPB encode(TagGroupConfiguration value, EncodeContext context) throws Exception {
        TagGroupConfigurationPB.Builder pb = TagGroupConfigurationPB.newBuilder();
        // The original name is what goes on the wire, and decode passes it to the constructor as
        // the group's name.
        pb.setName(value.getOriginalName());
        pb.setIsNew(value.isNew());
        // The cast relies on the context's property-set adapter producing a PropertySetPB.
        pb.setConfig((PropertySetProto.PropertySetPB) context.encode(value.getConfig()));
        return pb.build();
    }

    @Override
    public TagGroupConfiguration decode(
        TagGroupConfigurationPB message,
        DecodeContext context
    ) throws Exception {
        PropertySet config = (PropertySet) context.decode(message.getConfig());
        // The constructor takes name, config and then the is-new flag, an order that differs from
        // the order the message fields are written in.
        return new TagGroupConfiguration(message.getName(), config, message.getIsNew());
    }
}
