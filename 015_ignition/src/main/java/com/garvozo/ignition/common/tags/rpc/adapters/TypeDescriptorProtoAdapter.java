/*
 * Converts tag type descriptors to and from their protobuf message form for tag RPC. parse reads
 * raw bytes into the message, encode builds a message from a descriptor, and decode rebuilds a
 * descriptor from a message. The object type and the localized display name go through the
 * supplied context's enum and object conversions, while the sub ID is copied directly.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagObjectTypePB;
import com.garvozo.ignition.common.protocolbuffers.tags.LocalizedStringProto.LocalizedStringPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigProto.TagTypeDescriptorPB;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.rpc.TagProto;

/**
 * Platform implementation to handle TagTypeDescriptor <--> TagTypeDescriptorPB
 */
public class TypeDescriptorProtoAdapter
    implements TagProto.Adapter<TagTypeDescriptorPB, TagTypeDescriptor> {

    @Override
    public TagTypeDescriptorPB parse(ByteString bytes) throws Exception {
        return TagTypeDescriptorPB.parseFrom(bytes);
    }

    @Override
    public TagTypeDescriptorPB encode(
        TagTypeDescriptor typeDescriptor,
        TagProto.EncodeContext context
    ) throws Exception {

        TagTypeDescriptorPB.Builder pb = TagTypeDescriptorPB.newBuilder();
        // A missing object type is sent as Unknown, so the message always carries a type value.
        TagObjectType type = typeDescriptor.getObjectType() != null
            ? typeDescriptor.getObjectType()
            : TagObjectType.Unknown;
        pb.setTagObjectType((TagObjectTypePB) context.encodeEnum(type));
        // Display name and sub ID are set only when present, because protobuf builder setters
        // reject null; absent ones stay unset in the message.
        if (typeDescriptor.getDisplayName() != null) {
            pb.setDisplayName((LocalizedStringPB) context.encode(typeDescriptor.getDisplayName()));
        }
        if (typeDescriptor.getSubId() != null) {
            pb.setSubId(typeDescriptor.getSubId());
        }
        return pb.build();
    }

    @Override
    public TagTypeDescriptor decode(
        TagTypeDescriptorPB pb,
        TagProto.DecodeContext context
    ) throws Exception {

        // Unset optional fields decode back to null, so a descriptor without a sub ID or display
        // name keeps them null after a round trip.
        return new TagTypeDescriptor(
            (TagObjectType) context.decodeEnum(pb.getTagObjectType()),
            pb.hasSubId() ? pb.getSubId() : null,
            pb.hasDisplayName() ? (LocalizedString) context.decode(pb.getDisplayName()) : null);
    }
}
