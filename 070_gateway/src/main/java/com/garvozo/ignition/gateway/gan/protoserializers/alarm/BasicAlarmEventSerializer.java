/*
 * Converts alarm events to and from their protobuf form, handing each nested part to a dedicated
 * serializer held in a field. When writing, the active, acknowledged and cleared event-data
 * blocks, the display path, the source and the notes are optional: each is set only when present.
 * When reading, the event is built from its UUID, paths, priority and notes first. The stored
 * event-data blocks are then applied through active, acknowledge and clear in that order. Finally
 * every alarm property from the stored property set is copied onto the event.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmEventProto.BasicAlarmEventPB;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.EventDataProto;
import com.garvozo.ignition.common.protocolbuffers.StringPathProto.StringPathPB;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.StringPathSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.UUID;

public class BasicAlarmEventSerializer implements ProtobufSerializable<BasicAlarmEvent, BasicAlarmEventPB> {
    private final QualifiedPathSerializer qualifiedPathSerializer;
    private final StringPathSerializer stringPathSerializer;
    private final BasicPropertySetSerializer propSetSerializer;
    private final EventDataSerializer eventDataSerializer;

    /**
     * Each instance builds its own nested serializers once and reuses them for every call, so
     * conversions keep no other per-call state.
     */
    public BasicAlarmEventSerializer() {
        qualifiedPathSerializer = new QualifiedPathSerializer();
        stringPathSerializer = new StringPathSerializer();
        propSetSerializer = new BasicPropertySetSerializer();
        eventDataSerializer = new EventDataSerializer();
    }

    @Override
    public BasicAlarmEventPB getProtoMsgInstance() {
        return BasicAlarmEventPB.getDefaultInstance();
    }

    @Override
    public BasicAlarmEventPB toProtobufMessage(BasicAlarmEvent alarm) throws ProtobufSerializationException {
        BasicAlarmEventPB.Builder builder = BasicAlarmEventPB.newBuilder();

        // Handle the various event data properties
        EventData activeData = alarm.getActiveData();
        // A null block leaves the field unset, so hasActiveData is false on read and active is
        // never called for it.
        if (activeData != null) {
            EventDataProto.EventDataPB activeDataPB = eventDataSerializer.toProtobufMessage(activeData);
            builder.setActiveData(activeDataPB);
        }

        EventData ackData = alarm.getAckData();
        if (ackData != null) {
            EventDataProto.EventDataPB ackDataPB = eventDataSerializer.toProtobufMessage(ackData);
            builder.setAckData(ackDataPB);
        }

        EventData clearData = alarm.getClearedData();
        if (clearData != null) {
            EventDataProto.EventDataPB clearDataPB = eventDataSerializer.toProtobufMessage(clearData);
            builder.setClearData(clearDataPB);
        }

        // The cleared and acked flags are written as they stand; the read side does not restore
        // them directly and relies on the clear and acknowledge calls made for the stored
        // event-data blocks.
        builder.setCleared(alarm.isCleared());
        builder.setAcked(alarm.isAcked());
        // The id travels as its string form and is parsed back with UUID.fromString, so a
        // malformed string fails at read time with an IllegalArgumentException.
        builder.setUuid(alarm.getId().toString());

        if (alarm.getDisplayPath() != null) {
            StringPathPB stringPathPB = stringPathSerializer.toProtobufMessage(alarm.getDisplayPath());
            builder.setDisplayPath(stringPathPB);
        }

        if (alarm.getSource() != null) {
            builder.setSourcePath(qualifiedPathSerializer.toProtobufMessage(alarm.getSource()));
        }

        // Priority is stored as the enum ordinal and read back by indexing AlarmPriority.values()
        // with the proto enum number, so the two orderings must line up: ordinal 2 is written as 2
        // and read back as values()[2].
        builder.setPriorityValue(alarm.getPriority().ordinal());

        // Null notes leave the field unset, so they read back as null rather than empty.
        if (alarm.getNotes() != null) {
            builder.setNotes(alarm.getNotes());
        }

        // The alarm itself is handed to the property-set serializer, so its properties land in
        // alarmProps.
        BasicPropertySetPB propsPB = propSetSerializer.toProtobufMessage(alarm);
        builder.setAlarmProps(propsPB);

        return builder.build();
    }

    @Override
    public BasicAlarmEvent fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast fails with a ClassCastException if a message of another type is passed.
        BasicAlarmEventPB alarmPB = (BasicAlarmEventPB) theMessage;

        UUID eventId = UUID.fromString(alarmPB.getUuid());
        QualifiedPath sourcePath = null;
        if (alarmPB.hasSourcePath()) {
            sourcePath = qualifiedPathSerializer.fromProtobufMessage(alarmPB.getSourcePath());
        }
        StringPath displayPath = null;
        if (alarmPB.hasDisplayPath()) {
            StringPathPB pathPB = alarmPB.getDisplayPath();
            displayPath = stringPathSerializer.fromProtobufMessage(pathPB);
        }
        AlarmPriority priority = AlarmPriority.values()[alarmPB.getPriority().getNumber()];
        String notes = null;
        if (alarmPB.hasNotes()) {
            notes = alarmPB.getNotes();
        }
        // Absent source, display path or notes reach the constructor as null.
        BasicAlarmEvent alarmEvent = new BasicAlarmEvent(eventId, sourcePath, displayPath, priority, notes);

        // Event-data blocks are applied in the same order they are written: active, then
        // acknowledge, then clear.
        if (alarmPB.hasActiveData()) {
            EventDataProto.EventDataPB activePB = alarmPB.getActiveData();
            EventData activeData = eventDataSerializer.fromProtobufMessage(activePB);
            alarmEvent.active(activeData);
        }

        if (alarmPB.hasAckData()) {
            EventDataProto.EventDataPB ackPB = alarmPB.getAckData();
            EventData ackData = eventDataSerializer.fromProtobufMessage(ackPB);
            alarmEvent.acknowledge(ackData);
        }

        if (alarmPB.hasClearData()) {
            EventDataProto.EventDataPB clearPB = alarmPB.getClearData();
            EventData clearData = eventDataSerializer.fromProtobufMessage(clearPB);
            alarmEvent.clear(clearData);
        }

        // If alarmProps was never set, protobuf returns the default empty message, so the loop
        // below sets nothing.
        BasicPropertySetPB alarmPropsPB = alarmPB.getAlarmProps();
        BasicPropertySet alarmProps = propSetSerializer.fromProtobufMessage(alarmPropsPB);
        for (PropertyValue pv : alarmProps) {
            alarmEvent.set(pv);
        }

        return alarmEvent;
    }
}
