/*
 * Converts five alarm-related enum types to and from one protobuf message. Serializing checks the
 * object's runtime type and writes its ordinal into the matching field. Deserializing checks which
 * field is present and indexes that enum's values() array with the stored number. A round trip
 * therefore works only if both ends declare the constants in the same order.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto;
import com.garvozo.metro.api.ProtobufSerializable;

public class AlarmEnumsSerializer implements ProtobufSerializable<Object, AlarmEnumsProto.AlarmEnumPB> {

    @Override
    public AlarmEnumsProto.AlarmEnumPB getProtoMsgInstance() {
        return AlarmEnumsProto.AlarmEnumPB.getDefaultInstance();
    }

    @Override
    public AlarmEnumsProto.AlarmEnumPB toProtobufMessage(Object theObject) throws ProtobufSerializationException {
        // Null has no runtime type to dispatch on, so it is rejected before any builder work.
        if (theObject == null) {
            throw new ProtobufSerializationException("AlarmEnumSerializer cannot serialize a null enum object");
        }

        AlarmEnumsProto.AlarmEnumPB.Builder builder = AlarmEnumsProto.AlarmEnumPB.newBuilder();

        if (theObject instanceof AlarmState alarmState) {
            // The Java ordinal is written as the raw number, not mapped by name; for example, the
            // third declared constant is sent as 2.
            builder.setAlarmStateValue(alarmState.ordinal());
        }
        else if (theObject instanceof AlarmPriority alarmPriority) {
            builder.setAlarmPriorityValue(alarmPriority.ordinal());
        }
        else if (theObject instanceof AlarmStateTransition transition) {
            builder.setAlarmStateTransitionValue(transition.ordinal());
        }
        else if (theObject instanceof AlarmMode alarmMode) {
            builder.setAlarmModeValue(alarmMode.ordinal());
        }
        else if (theObject instanceof EventPropertyType ep) {
            builder.setEventPropertyTypeValue(ep.ordinal());
        }
        else {
            // A new enum type needs a branch here and a matching field check in
            // fromProtobufMessage.
            throw new ProtobufSerializationException("AlarmEnumSerializer does not support enum class '%s'"
                .formatted(theObject.getClass()));
        }

        return builder.build();
    }

    @Override
    public Object fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast assumes the message has the type returned by getProtoMsgInstance; any other
        // message class fails with ClassCastException.
        AlarmEnumsProto.AlarmEnumPB pb = (AlarmEnumsProto.AlarmEnumPB)theMessage;
        Object obj = null;

        if (pb.hasAlarmState()) {
            // The stored number is used directly as an array index, so it must be from zero to the
            // constant count minus one; 2 yields the third constant.
            obj = AlarmState.values()[pb.getAlarmStateValue()];
        }
        else if (pb.hasAlarmPriority()) {
            obj = AlarmPriority.values()[pb.getAlarmPriorityValue()];
        }
        else if (pb.hasAlarmStateTransition()) {
            obj = AlarmStateTransition.values()[pb.getAlarmStateTransitionValue()];
        }
        else if (pb.hasAlarmMode()) {
            obj = AlarmMode.values()[pb.getAlarmModeValue()];
        }
        else if (pb.hasEventPropertyType()) {
            obj = EventPropertyType.values()[pb.getEventPropertyTypeValue()];
        }
        else {
            // This is reached when none of the five fields is set, as with a default-instance
            // message.
            throw new ProtobufDeserializationException(
                "No enum class found for '%s'".formatted(pb)
            );
        }

        return obj;
    }
}
