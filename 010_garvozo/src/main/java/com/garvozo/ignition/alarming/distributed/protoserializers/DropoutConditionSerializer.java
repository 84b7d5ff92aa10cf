/*
 * Encodes a DropoutCondition as its enum ordinal and decodes it by indexing
 * DropoutCondition.values() with that number. Both sides must therefore declare the constants in
 * the same order; reordering or inserting a constant changes which condition a number means.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.DropoutConditionProto.DropoutConditionPB;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;

public class DropoutConditionSerializer
    implements ProtobufSerializable<DropoutCondition, DropoutConditionPB> {

    @Override
    public DropoutConditionPB getProtoMsgInstance() {
        return DropoutConditionPB.getDefaultInstance();
    }

    @Override
    public DropoutConditionPB toProtobufMessage(DropoutCondition theObject) throws ProtobufSerializationException {
        return DropoutConditionPB.newBuilder().setConditionValue(theObject.ordinal()).build();
    }

    @Override
    public DropoutCondition fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        DropoutConditionPB pb = (DropoutConditionPB) theMessage;

        // A number outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException here
        // rather than ProtobufDeserializationException.
        return DropoutCondition.values()[pb.getConditionValue()];
    }
}
