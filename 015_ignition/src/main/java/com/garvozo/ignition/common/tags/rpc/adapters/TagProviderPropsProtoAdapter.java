/*
 * Converts tag provider properties to and from their protocol-buffer message. Optional fields are
 * copied only when present. Encode skips a null name, description, edit rights, allowed-type list
 * or path. Decode uses has-checks and a non-zero count, so absent fields are never set on the
 * builder. The enabled flag and the attribute flags are always copied. Edit rights, type
 * descriptors and the path are converted by their own adapters through the context.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigProto.TagTypeDescriptorPB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagProviderPropsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagProviderPropsProto.TagProviderPropsPB;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;
import com.garvozo.ignition.common.util.Flags;

import java.util.ArrayList;

public class TagProviderPropsProtoAdapter
    implements TagProto.Adapter<TagProviderPropsPB, TagProviderProps> {

    @Override
    public TagProviderPropsPB parse(ByteString serialized) throws Exception {
        return TagProviderPropsPB.parseFrom(serialized);
    }

    @Override
    public TagProviderPropsPB encode(TagProviderProps value, EncodeContext context) throws Exception {
        TagProviderPropsPB.Builder builder = TagProviderPropsPB.newBuilder();
        // Generated protobuf setters reject null, so each nullable property is guarded and left
        // unset when absent.
        if (value.getName() != null) {
            builder.setName(value.getName());
        }
        if (value.getDescription() != null) {
            builder.setDesc(value.getDescription());
        }
        if (value.getEditRights() != null) {
            builder.setEditRights(
                (TagProviderPropsProto.EditRightsPB) context.encode(value.getEditRights())
            );
        }
        if (value.getAllowedTypes() != null) {
            // Each allowed type is encoded on its own and appended in iteration order, so decode
            // rebuilds the list in the same order.
            for (TagTypeDescriptor allowedType : value.getAllowedTypes()) {
                builder.addAllowedTagTypes((TagConfigProto.TagTypeDescriptorPB) context.encode(allowedType));
            }
        }
        builder.setIsEnabled(value.isEnabled());
        // Attributes travel as their raw flag value, and decode rebuilds them with
        // Flags.createFromValue.
        builder.setAttributes(value.getAttributes().getRawValue());
        if (value.getPath() != null) {
            builder.setTagPath((TagPathProto.TagPathPB) context.encode(value.getPath()));
        }
        return builder.build();
    }

    @Override
    public TagProviderProps decode(
        TagProviderPropsPB message,
        DecodeContext context
    ) throws Exception {
        TagProviderProps.Builder builder = TagProviderProps.newBuilder();
        if (message.hasName()) {
            builder.name(message.getName());
        }
        if (message.hasDesc()) {
            builder.desc(message.getDesc());
        }
        if (message.hasEditRights()) {
            builder.editRights((EditRights) context.decode(message.getEditRights()));
        }
        // An empty list is not passed to the builder. A non-null but empty allowed-type list
        // therefore decodes the same way as a null one, with allowedTypes left unset.
        if (message.getAllowedTagTypesCount() > 0) {
            ArrayList<TagTypeDescriptor> allowedTypes = new ArrayList<>();
            for (TagTypeDescriptorPB allowedType : message.getAllowedTagTypesList()) {
                allowedTypes.add((TagTypeDescriptor) context.decode(allowedType));
            }
            builder.allowedTypes(allowedTypes);
        }
        // The enabled flag has no presence check, so a message that never set it decodes as false.
        builder.isEnabled(message.getIsEnabled());
        builder.attributes(Flags.createFromValue(message.getAttributes()));
        if (message.hasTagPath()) {
            // The message's tag path field fills the builder's rootPath.
            builder.rootPath((TagPath) context.decode(message.getTagPath()));
        }
        return builder.build();
    }
}
