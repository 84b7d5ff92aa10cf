/*
 * Wraps a RedundancyDiff in a RedundancyDiffPB envelope, and the presence of its basicDiff field
 * marks the concrete kind. Only BasicRedundancyDiff is handled in either direction. Serializing
 * any other class throws ProtobufSerializationException naming that class. A message without
 * basicDiff fails to deserialize, and the error text holds the message rendered as JSON.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancyDiffProto.RedundancyDiffPB;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class RedundancyDiffSerializer implements ProtobufSerializable<RedundancyDiff, RedundancyDiffPB> {

    private final BasicRedundancyDiffSerializer basicSerializer = new BasicRedundancyDiffSerializer();

    private final RedundancyResourceDiffSerializer resourceSerializer = new RedundancyResourceDiffSerializer();

    @Override
    public RedundancyDiffPB getProtoMsgInstance() {
        return RedundancyDiffPB.getDefaultInstance();
    }

    @Override
    public RedundancyDiffPB toProtobufMessage(RedundancyDiff redundancyDiff) throws ProtobufSerializationException {
        // The instanceof test also matches subclasses of BasicRedundancyDiff, so they are sent
        // through the basic serializer as well.
        if (redundancyDiff instanceof BasicRedundancyDiff) {
            BasicRedundancyDiff diff = (BasicRedundancyDiff) redundancyDiff;

            return RedundancyDiffPB.newBuilder()
                    .setBasicDiff(basicSerializer.toProtobufMessage(diff))
                    .build();
        }

        throw new ProtobufSerializationException(
            "Redundancy diff class '%s' not supported".formatted(redundancyDiff.getClass().getName()));
    }

    @Override
    public RedundancyDiff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RedundancyDiffPB diffPB = (RedundancyDiffPB) theMessage;

        // hasBasicDiff is the only presence check, so an empty envelope reaches the exception
        // below.
        if (diffPB.hasBasicDiff()) {
            return basicSerializer.fromProtobufMessage(diffPB.getBasicDiff());
        }

        // The whole received message is dumped as JSON into the exception text.
        throw new ProtobufDeserializationException(
                "Deserializer not available for RedundancyDiff '%s'".formatted(ProtobufUtil.protobufMsgToJson(diffPB)));
    }
}
