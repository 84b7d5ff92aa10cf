/*
 * Converts a saved tag report search to and from its message. The three fields, name, query and
 * column config, are copied directly in both directions, and nothing is converted through the
 * context.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReportSearchProto.TagReportSearchPB;
import com.garvozo.ignition.common.tags.query.TagReportSearch;
import com.garvozo.ignition.common.tags.rpc.TagProto;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class TagReportSearchProtoAdapter
    implements TagProto.Adapter<TagReportSearchPB, TagReportSearch> {

    @Override
    public TagReportSearchPB parse(ByteString serialized) throws Exception {
        return TagReportSearchPB.parseFrom(serialized);
    }

    @Override
    public TagReportSearchPB encode(TagReportSearch value, EncodeContext context) throws Exception {
        // Each value goes straight to a generated protobuf setter, which throws on null, so all
        // three must be present for encode to succeed.
        return TagReportSearchPB.newBuilder()
                .setName(value.getName())
                .setQuery(value.getQuery())
                .setColumnConfig(value.getColumnConfig())
                .build();
    }

    @Override
    public TagReportSearch decode(TagReportSearchPB message, DecodeContext context) throws Exception {
        // Constructor order is name, query, then column config, the same order the builder sets
        // them.
        return new TagReportSearch(
            message.getName(),
            message.getQuery(),
            message.getColumnConfig()
        );
    }
}
