/*
 * Converts a BoundValue, a bind type plus a binding string, to and from its protobuf message for
 * tag RPC traffic.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.Objects;

public class BoundValueProtoAdapter implements TagProto.Adapter<BasicBoundPropertySetProto.BoundValuePB, BoundValue> {

    @Override
    public BasicBoundPropertySetProto.BoundValuePB parse(ByteString serialized) throws Exception {
        return BasicBoundPropertySetProto.BoundValuePB.parseFrom(serialized);
    }

    @Override
    public BasicBoundPropertySetProto.BoundValuePB encode(BoundValue value, TagProto.EncodeContext context)
        throws Exception {

        // Protobuf string setters reject null, so a missing bind type or binding is sent as an
        // empty string. decode passes the strings straight to the constructor, so a null on the
        // sending side comes back as "".
        return BasicBoundPropertySetProto.BoundValuePB.newBuilder()
            .setBindType(Objects.requireNonNullElse(value.getBindType(), ""))
            .setBinding(Objects.requireNonNullElse(value.getBinding(), ""))
            .build();
    }

    @Override
    public BoundValue decode(BasicBoundPropertySetProto.BoundValuePB message, TagProto.DecodeContext context)
        throws Exception {

        return new BoundValue(message.getBindType(), message.getBinding());
    }
}
