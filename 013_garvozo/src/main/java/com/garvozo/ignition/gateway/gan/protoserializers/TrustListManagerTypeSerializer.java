/*
 * Converts a trust list manager type enum to and from protobuf by its ordinal, so the declaration
 * order of the enum constants is the wire format.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.TrustListManagerTypeProto;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.metro.api.ProtobufSerializable;

public class TrustListManagerTypeSerializer
        implements ProtobufSerializable<AbstractStateManager.TrustListManagerType,
        TrustListManagerTypeProto.TrustListManagerTypePB> {
    @Override
    public TrustListManagerTypeProto.TrustListManagerTypePB getProtoMsgInstance() {
        return TrustListManagerTypeProto.TrustListManagerTypePB.getDefaultInstance();
    }

    @Override
    public TrustListManagerTypeProto.TrustListManagerTypePB toProtobufMessage(
            AbstractStateManager.TrustListManagerType trustListManagerType)
            throws ProtobufSerializationException {
        return TrustListManagerTypeProto.TrustListManagerTypePB.newBuilder()
                .setTrustListManagerTypeValue(trustListManagerType.ordinal())
                .build();
    }

    @Override
    public AbstractStateManager.TrustListManagerType fromProtobufMessage(Message message)
            throws ProtobufDeserializationException {
        TrustListManagerTypeProto.TrustListManagerTypePB pb =
                (TrustListManagerTypeProto.TrustListManagerTypePB) message;
        // Indexes values() with the stored number, so 1 reads back as the second declared
        // constant, and a number outside the constant range throws ArrayIndexOutOfBoundsException.
        return AbstractStateManager.TrustListManagerType.values()[pb.getTrustListManagerTypeValue()];
    }
}
