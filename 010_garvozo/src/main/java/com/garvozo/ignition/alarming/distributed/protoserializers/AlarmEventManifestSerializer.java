/*
 * Converts an AlarmEventManifest to and from its protobuf message, turning each UUID into a
 * UUID_PB with one reused UuidSerializer and carrying the last operation id unchanged. A null
 * event array and an empty one are written the same way, and reading a message with no events
 * gives a null array, so an empty array comes back as null. getEventsAsSet hides that difference
 * by returning an empty set for null.
 */
package com.garvozo.ignition.alarming.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.alarm_notification.protocolbuffers.AlarmEventManifestProto.AlarmEventManifestPB;
import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AlarmEventManifestSerializer
    implements ProtobufSerializable<AlarmEventManifest, AlarmEventManifestPB> {

    private final UuidSerializer uuidSerializer = new UuidSerializer();

    @Override
    public AlarmEventManifestPB getProtoMsgInstance() {
        return AlarmEventManifestPB.getDefaultInstance();
    }

    @Override
    public AlarmEventManifestPB toProtobufMessage(AlarmEventManifest manifest) throws ProtobufSerializationException {

        // Entries keep their array order: a manifest with three UUIDs and last id 42 becomes three
        // repeated events in the same positions plus lastOpId 42.
        if(manifest.getEvents() != null) {
            List<UUID_PB> uuidPbs = new ArrayList<>(manifest.getEvents().length);
            for(UUID uuid : manifest.getEvents()) {
                uuidPbs.add(uuidSerializer.toProtobufMessage(uuid));
            }

            return AlarmEventManifestPB.newBuilder()
                .addAllEvents(uuidPbs)
                .setLastOpId(manifest.getLastOpId())
                .build();
        } else {
            // No event list, only the last operation id is sent
            return AlarmEventManifestPB.newBuilder().setLastOpId(manifest.getLastOpId()).build();
        }
    }

    @Override
    public AlarmEventManifest fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        AlarmEventManifestPB pb = (AlarmEventManifestPB) theMessage;
        UUID[] events = null;

        // A count of zero leaves events null instead of allocating a zero-length array, matching
        // the null case on the writing side.
        if (pb.getEventsCount() > 0) {
            events = new UUID[pb.getEventsCount()];

            for(int i = 0; i < pb.getEventsCount(); i++) {
                UUID_PB uuidPb = pb.getEventsList().get(i);
                events[i] = uuidSerializer.fromProtobufMessage(uuidPb);
            }
        }

        return new AlarmEventManifest(events, pb.getLastOpId());
    }
}
