/*
 * Converts tag provider properties to a TagProviderPropsPB and back, field by field. Nested parts
 * are delegated: each allowed type's object type goes through TagEnumsSerializer, and the provider
 * path goes through TagPathSerializer. Both helpers are created once in the constructor and reused
 * on every call. Name, description, edit rights and path are written only when non-null and read
 * only when present. The enabled flag and attribute bits are always written and always read.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto.TagEnumPB;
import com.garvozo.ignition.common.protocolbuffers.TagProviderPropsProto.EditRightsPB;
import com.garvozo.ignition.common.protocolbuffers.TagProviderPropsProto.TagProviderPropsPB;
import com.garvozo.ignition.common.protocolbuffers.TagProviderPropsProto.TagTypeDescriptorPB;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagProviderPropsSerializer implements ProtobufSerializable<TagProviderProps,TagProviderPropsPB> {

    private final TagPathSerializer tagPathSerializer;
    private final TagEnumsSerializer tagEnumsSerializer;

    public TagProviderPropsSerializer() {
        this.tagPathSerializer = new TagPathSerializer();
        this.tagEnumsSerializer = new TagEnumsSerializer();
    }

    @Override
    public TagProviderPropsPB getProtoMsgInstance() {
        return TagProviderPropsPB.getDefaultInstance();
    }

    @Override
    public TagProviderPropsPB toProtobufMessage(TagProviderProps props) throws ProtobufSerializationException {
        TagProviderPropsPB.Builder builder = TagProviderPropsPB.newBuilder();

        // A null name or description leaves the field unset, and the read side then leaves the
        // builder's default in place.
        if (props.getName() != null) {
            builder.setName(props.getName());
        }

        if (props.getDescription() != null) {
            builder.setDesc(props.getDescription());
        }

        if (props.getEditRights() != null) {
            EditRights editRights = props.getEditRights();
            // Edit rights flatten to four booleans; the read side rebuilds them with
            // EditRights.create in the same order: create, modify, rename, delete.
            EditRightsPB editPB = EditRightsPB.newBuilder()
                .setCreate(editRights.canCreate())
                .setModify(editRights.canModify())
                .setRename(editRights.canRename())
                .setDelete(editRights.canDelete())
                .build();
            builder.setEditRights(editPB);
        }

        // getAllowedTypes must not return null because size() is called on it; an empty set yields
        // an empty repeated field.
        Set<TagTypeDescriptor> allowedTagTypes = props.getAllowedTypes();
        List<TagTypeDescriptorPB> tagTypePbs = new ArrayList<>(allowedTagTypes.size());
        for (TagTypeDescriptor descriptor : allowedTagTypes) {
            TagEnumPB tagEnumPb = tagEnumsSerializer.toProtobufMessage(descriptor.getObjectType());
            TagTypeDescriptorPB.Builder tagTypeBuilder = TagTypeDescriptorPB.newBuilder()
                .setTagObjectType(tagEnumPb);

            LocalizedString displayName = descriptor.getDisplayName();
            // Only the localization key is sent, not any resolved text; a null display name or a
            // null key leaves the field unset.
            if (displayName != null && displayName.getKey() != null) {
                tagTypeBuilder.setDisplayName(displayName.getKey());
            }

            if (descriptor.getSubId() != null) {
                tagTypeBuilder.setSubId(descriptor.getSubId());
            }

            tagTypePbs.add(tagTypeBuilder.build());
        }
        builder.addAllAllowedTagTypes(tagTypePbs);

        builder.setIsEnabled(props.isEnabled());
        // Attributes travel as the raw value of the Flags, and Flags.createFromValue restores them
        // on read.
        builder.setAttributes(props.getAttributes().getRawValue());

        // A null path is omitted here, and the read side deserializes the tag path field only when set.
        if (props.getPath() != null) {
            builder.setTagPath(tagPathSerializer.toProtobufMessage(props.getPath()));
        }

        return builder.build();
    }

    @Override
    public TagProviderProps fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast expects a TagProviderPropsPB; any other message type fails with
        // ClassCastException.
        TagProviderPropsPB pb = (TagProviderPropsPB) theMessage;
        TagProviderProps.Builder propBuilder = new TagProviderProps.Builder();

        if (pb.hasName()) {
            propBuilder.name(pb.getName());
        }

        if (pb.hasDesc()) {
            propBuilder.desc(pb.getDesc());
        }

        List<TagTypeDescriptorPB> tagTypePbs = pb.getAllowedTagTypesList();
        // Descriptors are collected into a HashSet, so the sender's iteration order is not kept
        // and equal descriptors collapse into one entry.
        Set<TagTypeDescriptor> allowedTagTypes = new HashSet<>();
        for (TagTypeDescriptorPB typePb : tagTypePbs) {
            // The enum serializer returns a general result, which is cast here to TagObjectType.
            TagObjectType tagObjectType = (TagObjectType)tagEnumsSerializer.fromProtobufMessage(typePb.getTagObjectType());

            String key = null;
            if (typePb.hasDisplayName()) key = typePb.getDisplayName();

            String subId = null;
            if (typePb.hasSubId()) subId = typePb.getSubId();

            // A LocalizedString is always built, so a type sent without a display name comes back
            // holding a LocalizedString with a null key rather than a null display name.
            TagTypeDescriptor descriptor = new TagTypeDescriptor(tagObjectType, subId, new LocalizedString(key));
            allowedTagTypes.add(descriptor);
        }
        propBuilder.allowedTypes(allowedTagTypes);

        if (pb.hasEditRights()) {
            EditRightsPB editPb = pb.getEditRights();
            EditRights editRights = EditRights.create(editPb.getCreate(), editPb.getModify(), editPb.getRename(), editPb.getDelete());
            propBuilder.editRights(editRights);
        }

        // These two fields are read without a presence check, which matches the writer because it
        // sets them unconditionally.
        propBuilder.isEnabled(pb.getIsEnabled());
        propBuilder.attributes(Flags.createFromValue(pb.getAttributes()));
        if (pb.hasTagPath()) {
            // The path written from getPath is restored through the builder's rootPath, and it
            // stays unset when the sender's path was null.
            propBuilder.rootPath(tagPathSerializer.fromProtobufMessage(pb.getTagPath()));
        }

        return propBuilder.build();
    }
}
