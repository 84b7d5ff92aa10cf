/*
 * Serializes any alarm event by dispatching on its concrete type to either the basic-event
 * serializer or the instance serializer. The result goes into the matching field of one wrapper
 * message. Deserializing checks which field is present, so a receiver can read an event without
 * knowing its type in advance.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEventProto;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class AlarmEventSerializer
    implements ProtobufSerializable<
                        AlarmEvent,
                        AlarmEventProto.AlarmEventPB
        > {

    /**
     * This serializer owns its helpers; the instance serializer holds separate helpers of its own.
     */
    private final BasicAlarmEventSerializer basicEventSerializer = new BasicAlarmEventSerializer();
    private final AlarmEventInstanceSerializer instanceSerializer = new AlarmEventInstanceSerializer();

    @Override
    public AlarmEventProto.AlarmEventPB getProtoMsgInstance() {
        return AlarmEventProto.AlarmEventPB.getDefaultInstance();
    }

    @Override
    public AlarmEventProto.AlarmEventPB toProtobufMessage(AlarmEvent alarmEvent) throws ProtobufSerializationException {
        var builder = AlarmEventProto.AlarmEventPB.newBuilder();

        // The checks run in order, so a type that matched both would be written as a basic event.
        if (alarmEvent instanceof BasicAlarmEvent bae) {
            builder.setBasicAlarmEvent(this.basicEventSerializer.toProtobufMessage(bae));
        }
        else if (alarmEvent instanceof AlarmEventInstance aei) {
            builder.setAlarmEventInstance(this.instanceSerializer.toProtobufMessage(aei));
        }
        else {
            // Only the two handled types can be sent; a new event type needs a branch here and a
            // matching field check in fromProtobufMessage.
            throw new ProtobufSerializationException("No Protobuf serialization available for AlarmEvent class '%s'"
                .formatted(alarmEvent.getClass().getName()));
        }

        return builder.build();
    }

    @Override
    public AlarmEvent fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        AlarmEvent event = null;

        AlarmEventProto.AlarmEventPB pb = (AlarmEventProto.AlarmEventPB)theMessage;

        // Mirrors the serializer's branch order; the first field present decides which type comes
        // back.
        if (pb.hasBasicAlarmEvent()) {
            event = this.basicEventSerializer.fromProtobufMessage(pb.getBasicAlarmEvent());
        }
        else if (pb.hasAlarmEventInstance()) {
            event = this.instanceSerializer.fromProtobufMessage(pb.getAlarmEventInstance());
        }
        else {
            throw new ProtobufDeserializationException(
                    "No Protobuf deserialization available for AlarmEvent."
                    + " Message='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb))
                    );
        }

        return event;
    }
}
