/*
 * Turns a Plaintext into a PlaintextPB holding its raw bytes and rebuilds one from those bytes.
 * The data is copied in each direction, through ByteString.copyFrom when encoding and toByteArray
 * when decoding.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.secrets;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PlaintextProto.PlaintextPB;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.metro.api.ProtobufSerializable;

public class PlaintextSerializer implements ProtobufSerializable<Plaintext, PlaintextPB> {

    @Override
    public PlaintextPB getProtoMsgInstance() {
        return PlaintextPB.getDefaultInstance();
    }

    @Override
    public PlaintextPB toProtobufMessage(Plaintext theObject) throws ProtobufSerializationException {
        var builder = PlaintextPB.newBuilder();
        byte[] bytes = theObject.getBytes();
        builder.setBytes(ByteString.copyFrom(bytes));
        return builder.build();
    }

    @Override
    public Plaintext fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (PlaintextPB) theMessage;
        // A message with the bytes field unset yields an empty array, which is passed to fromBytes
        // as is.
        return Plaintext.fromBytes(pb.getBytes().toByteArray());
    }
}
