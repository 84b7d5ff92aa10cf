/*
 * Converts a tag reference query to and from its message. The query holds a tag path, an
 * active-subscriptions flag and an active-since time. The path goes through the context's tag path
 * adapter, and the flag and the time are copied directly.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto.TagReferenceQueryPB;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class TagReferenceQueryProtoAdapter
    implements TagProto.Adapter<TagReferenceQueryPB, TagReferenceQuery> {

    @Override
    public TagReferenceQueryPB parse(ByteString serialized) throws Exception {
        return TagReferenceQueryPB.parseFrom(serialized);
    }

    @Override
    public TagReferenceQueryPB encode(TagReferenceQuery value, EncodeContext context) throws Exception {
        TagReferenceQueryPB.Builder builder = TagReferenceQueryPB.newBuilder();
        // The cast relies on the context's tag path adapter producing a TagPathPB.
        builder.setPath((TagPathProto.TagPathPB) context.encode(value.getPath()));
        builder.setActiveSubscriptions(value.getActiveSubscriptions());
        // The active-since value is passed as a raw long in both directions, with no unit
        // conversion here.
        builder.setActiveSince(value.getActiveSince());
        return builder.build();
    }

    @Override
    public TagReferenceQuery decode(TagReferenceQueryPB message, DecodeContext context) throws Exception {
        TagPath path = (TagPath) context.decode(message.getPath());
        boolean activeSubscriptions = message.getActiveSubscriptions();
        long activeSince = message.getActiveSince();
        // Constructor order is path, active-subscriptions flag, then active-since, matching the
        // order the fields are read just above.
        return new TagReferenceQuery(path, activeSubscriptions, activeSince);
    }
}
