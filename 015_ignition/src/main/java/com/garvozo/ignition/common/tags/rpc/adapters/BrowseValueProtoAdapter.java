/*
 * Sends browse results over tag RPC by writing only the parts of a BrowseValue that changed. The
 * qualified value and the node description are each included only when the value reports a change
 * in them, and decode treats their absence as no change by leaving the builder untouched.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.protocolbuffers.tags.TagBrowseValueProto.BrowseValuePB;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.rpc.TagProto;

public class BrowseValueProtoAdapter implements TagProto.Adapter<BrowseValuePB, BrowseValue> {
    @Override
    public BrowseValuePB parse(ByteString serialized) throws Exception {
        return BrowseValuePB.parseFrom(serialized);
    }

    @Override
    public BrowseValuePB encode(BrowseValue value, TagProto.EncodeContext context) throws Exception {
        BrowseValuePB.Builder pb = BrowseValuePB.newBuilder();

        // An unchanged value is left out entirely, which keeps update messages small; decode keys
        // off hasQualifiedValue to match.
        if (value.isValueChange()) {
            pb.setQualifiedValue(context.encode(value.getValue()));
        }

        if (value.isInfoChange()) {
            pb.setNodeDescription(context.encode(value.getInfo()));
        }

        // The null guard is needed because generated protobuf setters reject null.
        if (value.getChildrenConfigVersion() != null) {
            pb.setChildrenConfigVersion(value.getChildrenConfigVersion());
        }

        return pb.build();
    }

    @Override
    public BrowseValue decode(BrowseValuePB message, TagProto.DecodeContext context) throws Exception {
        BrowseValue.Builder builder = BrowseValue.Builder.newBuilder();

        if (message.hasQualifiedValue()) {
            builder.value(context.decode(message.getQualifiedValue()));
        }

        if (message.hasNodeDescription()) {
            builder.info(context.decode(message.getNodeDescription()));
        }

        // This is set even when the message lacks the field, so the decoded value then holds the
        // protobuf getter's default rather than null.
        builder.childrenConfigVersion(message.getChildrenConfigVersion());

        return builder.build();
    }
}
