// Stands in for com.garvozo.metro.impl.protoserializers.generic.UuidSerializer of the gateway network library.
package com.garvozo.metro.impl.protoserializers.generic;

import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB;
import com.google.protobuf.Message;

import java.util.UUID;

/**
 * A UUID as its two 64-bit halves.
 */
public class UuidSerializer implements ProtobufSerializable<UUID, UUID_PB> {

    @Override
    public UUID_PB getProtoMsgInstance() {
        return UUID_PB.getDefaultInstance();
    }

    @Override
    public UUID_PB toProtobufMessage(UUID uuid) {
        return UUID_PB.newBuilder()
            .setMostSigBits(uuid.getMostSignificantBits())
            .setLeastSigBits(uuid.getLeastSignificantBits())
            .build();
    }

    @Override
    public UUID fromProtobufMessage(Message message) {
        UUID_PB pb = (UUID_PB) message;
        return new UUID(pb.getMostSigBits(), pb.getLeastSigBits());
    }
}
