/*
 * Wraps and unwraps a redundancy message whose only carried content is its payload. The any-object
 * serializer encodes the payload, so payloads of different types share one message field. The
 * generic type argument is not sent, so on read the message is rebuilt as a raw type and returned
 * with a wildcard type.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.RedundancyMessageProto.RedundancyMessagePB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class RedundancyMsgSerializer implements ProtobufSerializable<RedundancyMessage<?>, RedundancyMessagePB> {

    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public RedundancyMessagePB getProtoMsgInstance() {
        return RedundancyMessagePB.getDefaultInstance();
    }

    @Override
    public RedundancyMessagePB toProtobufMessage(RedundancyMessage<?> msg) throws ProtobufSerializationException {
        var builder = RedundancyMessagePB.newBuilder();
        // The payload is handed to the any-object serializer as it is, whatever its runtime type.
        builder.setPayload(objectSerializer.toProtobufMessage(msg.getPayload()));
        return builder.build();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RedundancyMessage<?> fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (RedundancyMessagePB) theMessage;
        // The raw constructor call accepts the decoded Object payload without knowing its original
        // type parameter, which is why unchecked and raw-type warnings are suppressed.
        return new RedundancyMessage(objectSerializer.fromProtobufMessage(pb.getPayload()));
    }


}
