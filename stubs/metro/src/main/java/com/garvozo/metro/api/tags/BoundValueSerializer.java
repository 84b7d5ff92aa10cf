// Stands in for com.garvozo.metro.api.tags.BoundValueSerializer of the gateway network library.
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BoundValuePB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;

/**
 * A binding of a property: its bind type and binding text.
 */
public class BoundValueSerializer implements ProtobufSerializable<BoundValue, BoundValuePB> {
    @Override
    public BoundValuePB getProtoMsgInstance() {
        return BoundValuePB.getDefaultInstance();
    }

    @Override
    public BoundValuePB toProtobufMessage(BoundValue value) {
        BoundValuePB.Builder b = BoundValuePB.newBuilder();
        if (value.getBindType() != null) {
            b.setBindType(value.getBindType());
        }
        if (value.getBinding() != null) {
            b.setBinding(value.getBinding());
        }
        return b.build();
    }

    @Override
    public BoundValue fromProtobufMessage(Message message) {
        BoundValuePB pb = (BoundValuePB) message;
        return new BoundValue(pb.getBindType(), pb.getBinding());
    }
}
