/*
 * Converts a tag query filter to and from its message together with the maximum result count. The
 * message holds either a continuation point or the query serialized as JSON, never both. One Gson
 * instance created by TagQueryGson is used for both serializing and parsing the query.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQueryFilterProto.TagQueryFilterPB;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQuery.TagQueryGson;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class TagQueryFilterProtoAdapter
    implements TagProto.Adapter<TagQueryFilterPB, TagQueryFilter> {

    /**
     * Built once per adapter and reused by encode and decode, so both directions share the same
     * JSON mapping for TagQuery.
     */
    private final Gson tagQueryGson = TagQueryGson.create();

    @Override
    public TagQueryFilterPB parse(ByteString serialized) throws Exception {
        return TagQueryFilterPB.parseFrom(serialized);
    }

    @Override
    public TagQueryFilterPB encode(TagQueryFilter value, EncodeContext context) throws Exception {
        TagQueryFilterPB.Builder builder = TagQueryFilterPB.newBuilder()
            .setMaxResults(value.getMaxResults());

        // A continuation point takes precedence: when one is present the query is not serialized
        // at all, so the follow-up request carries only that point.
        if (value.getContinuationPoint() != null) {
            builder.setContinuationPoint(value.getContinuationPoint());
        } else {
            builder.setTagQueryJson(tagQueryGson.toJson(value.getQuery()));
        }
        return builder.build();
    }

    @Override
    public TagQueryFilter decode(TagQueryFilterPB message, DecodeContext context) throws Exception {
        // Whether a continuation point is present decides which kind of filter is rebuilt,
        // mirroring the encoder's choice.
        TagQueryFilter filter = message.hasContinuationPoint() ?
            TagQueryFilter.newContinuation(message.getContinuationPoint()) :
            TagQueryFilter.newQuery(tagQueryGson.fromJson(message.getTagQueryJson(), TagQuery.class));

        // The max result count is applied after construction, so both kinds of filter receive it.
        filter.setMaxResults(message.getMaxResults());
        return filter;
    }
}
