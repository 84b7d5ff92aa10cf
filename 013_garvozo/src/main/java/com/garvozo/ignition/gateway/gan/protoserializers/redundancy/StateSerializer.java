/*
 * Converts redundancy State values to and from StatePB protobuf messages, handing the quality
 * code, the data payload and the version token each to its own sub-serializer. Encoding always
 * writes the result and writes data and version only when they are non-null. Decoding picks one of
 * two State constructors, depending on whether the message carries a version token.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.gan.protoserializers.QualityCodeSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancyStateProto.StatePB;
import com.garvozo.ignition.gateway.protocolbuffers.VersionTokenProto.VersionTokenPB;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class StateSerializer implements ProtobufSerializable<State<?>, StatePB> {
    private final QualityCodeSerializer qcSerializer;
    private final VersionTokenSerializer tokenSerializer;
    private final AnyObjectSerializer objectSerializer;

    /**
     * The three sub-serializers are created once here and reused for every conversion made through
     * this instance.
     */
    public StateSerializer() {
        qcSerializer = new QualityCodeSerializer();
        tokenSerializer = new VersionTokenSerializer();
        objectSerializer = new AnyObjectSerializer();
    }

    @Override
    public StatePB getProtoMsgInstance() {
        return StatePB.getDefaultInstance();
    }

    @Override
    public StatePB toProtobufMessage(State<?> state) throws ProtobufSerializationException {
        StatePB.Builder builder = StatePB.newBuilder();
        builder.setResult(qcSerializer.toProtobufMessage(state.getResult()));

        // Null data leaves the field unset at its protobuf default, which is why the decode side
        // tests hasData instead of reading the field blindly.
        if (state.getData() != null) {
            builder.setData(objectSerializer.toProtobufMessage(state.getData()));
        }

        // Writing the token only when present is what lets hasVersionToken choose the constructor
        // on the way back.
        if (state.getVersion() != null) {
            builder.setVersionToken(tokenSerializer.toProtobufMessage(state.getVersion()));
        }

        return builder.build();
    }

    @Override
    public State<?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        StatePB pb = (StatePB) theMessage;

        QualityCode result = qcSerializer.fromProtobufMessage(pb.getResult());

        State<?> state;
        // With a version token, the State is built from the decoded data and token, and data stays
        // null when the message has none. Without a token, only the decoded quality code goes into
        // the State.
        if (pb.hasVersionToken()) {
            Object data = null;
            if (pb.hasData()) {
                data = objectSerializer.fromProtobufMessage(pb.getData());
            }
            VersionTokenPB versionPb = pb.getVersionToken();
            VersionToken versionToken = tokenSerializer.fromProtobufMessage(versionPb);
            state = new State<>(data, versionToken);
        } else {
            state = new State<>(result);
        }

        return state;
    }

}
