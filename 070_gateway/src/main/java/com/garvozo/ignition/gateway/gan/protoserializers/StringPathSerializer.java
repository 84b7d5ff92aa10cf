/*
 * Converts a string path to and from a protobuf message holding its parts as a repeated string
 * list, keeping their order.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Arrays;

public class StringPathSerializer implements ProtobufSerializable<StringPath, StringPathPB> {

    @Override
    public StringPathPB getProtoMsgInstance() {
        return StringPathPB.getDefaultInstance();
    }

    @Override
    public StringPathPB toProtobufMessage(StringPath stringPath) throws ProtobufSerializationException {
        // Parts are copied in array order, so parts ["a", "b"] are sent as the list a, b, and an
        // empty array gives an empty list. Protobuf's addAll rejects null elements.
        return StringPathPB.newBuilder().addAllParts(Arrays.stream(stringPath.getParts()).toList()).build();
    }

    @Override
    public StringPath fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (StringPathPB) theMessage;
        // The part list becomes a String array of the same length and order.
        return new StringPath(pb.getPartsList().toArray(new String[] {}));
    }

}
