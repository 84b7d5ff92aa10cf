/*
 * Converts an alarm subscription update to and from its protobuf form. The subscription UUID
 * travels as its string text, and every alarm event goes through one shared
 * BasicAlarmEventSerializer. Serialization accepts only BasicAlarmEvent instances and stops at the
 * first event of any other kind, so no partial message is built. Deserialization rebuilds the
 * event list in wire order.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmSubscriptionUpdateProto;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmEventProto;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.UUID;

public class AlarmSubscriptionUpdateSerializer
        implements ProtobufSerializable<AlarmSubscriptionUpdate, AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB> {

    /**
     * Static, so every instance of this serializer uses the same event serializer.
     */
    private final static BasicAlarmEventSerializer evtSerializer = new BasicAlarmEventSerializer();

    @Override
    public AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB getProtoMsgInstance() {
        return AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB.getDefaultInstance();
    }

    @Override
    public AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB toProtobufMessage(AlarmSubscriptionUpdate update) throws ProtobufSerializationException {
        var builder = AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB.newBuilder()
                .setSubscriptionId(update.getSubscriptionId().toString());

        var eventsPB = new ArrayList<BasicAlarmEventProto.BasicAlarmEventPB>(update.getAlarmEvents().length);
        for (AlarmEvent evt: update.getAlarmEvents()) {
            // An event that is not a BasicAlarmEvent aborts the whole update with a
            // ProtobufSerializationException naming its class, and the events already converted
            // are dropped with the local list.
            if (evt instanceof BasicAlarmEvent be) {
                eventsPB.add(evtSerializer.toProtobufMessage(be));
            } else {
                throw new ProtobufSerializationException(
                        String.format("AlarmEvent class '%s' and object '%s' is not a BasicAlarmEvent and cannot be Protobuf serialized",
                                evt.getClass().getName(), evt));
            }
        }

        builder.addAllAlarmEvents(eventsPB);

        return builder.build();
    }

    @Override
    public AlarmSubscriptionUpdate fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // A message of any other type fails here with a ClassCastException rather than a
        // ProtobufDeserializationException.
        var pb = (AlarmSubscriptionUpdateProto.AlarmSubscriptionUpdatePB)theMessage;
        var events = new ArrayList<AlarmEvent>(pb.getAlarmEventsCount());

        for (BasicAlarmEventProto.BasicAlarmEventPB evtPB: pb.getAlarmEventsList()) {
            events.add(evtSerializer.fromProtobufMessage(evtPB));
        }

        // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID form.
        return new AlarmSubscriptionUpdate(UUID.fromString(pb.getSubscriptionId()), events);
    }
}
