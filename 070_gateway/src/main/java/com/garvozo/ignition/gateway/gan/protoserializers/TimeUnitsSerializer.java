/*
 * Converts a TimeUnits enum constant to a protobuf enum field by its position, and back again.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TimeUnitsProto.TimeUnitsPB;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.metro.api.ProtobufSerializable;

public class TimeUnitsSerializer implements ProtobufSerializable<TimeUnits, TimeUnitsPB> {

    @Override
    public TimeUnitsPB getProtoMsgInstance() {
        return TimeUnitsPB.getDefaultInstance();
    }

    @Override
    public TimeUnitsPB toProtobufMessage(TimeUnits theObject) throws ProtobufSerializationException {
        // The ordinal is sent as the raw enum number, so the Java enum order and the protobuf enum
        // numbering must line up. For example, the constant at ordinal 2 is written as number 2.
        return TimeUnitsPB.newBuilder().setTimeUnitValue(theObject.ordinal()).build();
    }

    @Override
    public TimeUnits fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (TimeUnitsPB) theMessage;
        // The number is used as an index into values(). A number with no TimeUnits constant at
        // that index makes this lookup fail.
        return TimeUnits.values()[pb.getTimeUnit().getNumber()];
    }

}
