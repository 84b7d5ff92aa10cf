/*
 * Converts an alarm shelf PathComparable to and from a protobuf message that holds only its path.
 * Both directions hand the path itself to the PathSerializer passed to the constructor, so this
 * class only wraps and unwraps it.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.gan.protoserializers.PathSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.AlarmShelfPathComparable;
import com.garvozo.ignition.gateway.redundancy.util.AlarmSerializationUtil;
import com.garvozo.metro.api.ProtobufSerializable;

public class ShelfPathComparableSerializer
        implements ProtobufSerializable<AlarmSerializationUtil.PathComparable, AlarmShelfPathComparable.PathComparablePB> {

    /**
     * Supplied by the caller, so the path format on the wire is whatever this serializer writes
     * and reads.
     */
    private final PathSerializer pathSerializer;

    public ShelfPathComparableSerializer(PathSerializer pathSerializer) {
        this.pathSerializer = pathSerializer;
    }

    @Override
    public AlarmShelfPathComparable.PathComparablePB getProtoMsgInstance() {
        return AlarmShelfPathComparable.PathComparablePB.getDefaultInstance();
    }

    @Override
    public AlarmShelfPathComparable.PathComparablePB toProtobufMessage(AlarmSerializationUtil.PathComparable cmp) throws ProtobufSerializationException {
        return AlarmShelfPathComparable.PathComparablePB.newBuilder()
                .setPath(pathSerializer.toProtobufMessage(cmp.getPath()))
                .build();
    }

    @Override
    public AlarmSerializationUtil.PathComparable fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (AlarmShelfPathComparable.PathComparablePB)theMessage;
        // The decoded path is wrapped in a new PathComparable, and a message that is not a
        // PathComparablePB fails on the cast with a ClassCastException.
        return new AlarmSerializationUtil.PathComparable(pathSerializer.fromProtobufMessage(pb.getPath()));
    }
}
