/*
 * Carries tag provider edit permissions as four booleans (create, modify, rename, delete), reading
 * them from EditRights on encode and passing them to its factory on decode.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.TagProviderPropsProto.EditRightsPB;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class EditRightsProtoAdapter implements TagProto.Adapter<EditRightsPB, EditRights> {

    @Override
    public EditRightsPB parse(ByteString serialized) throws Exception {
        return EditRightsPB.parseFrom(serialized);
    }

    @Override
    public EditRightsPB encode(EditRights value, TagProto.EncodeContext context) throws Exception {
        // Each permission goes into its own named field, so field order in the builder does not
        // matter.
        return EditRightsPB.newBuilder()
            .setCreate(value.canCreate())
            .setModify(value.canModify())
            .setRename(value.canRename())
            .setDelete(value.canDelete())
            .build();
    }

    @Override
    public EditRights decode(EditRightsPB message, TagProto.DecodeContext context)
            throws Exception {
        // The arguments must stay in create, modify, rename, delete order to match the factory, or
        // the permissions would be swapped.
        return EditRights.create(
                message.getCreate(),
                message.getModify(),
                message.getRename(),
                message.getDelete());
    }
}
