/*
 * Converts a RedundancyResourceSnapshot, a collection of resource Snapshot objects, to and from a
 * protobuf message with a repeated snapshots field. Each Snapshot is passed through a single
 * ResourceSnapshotSerializer, one at a time. Order is kept in both directions, so the list rebuilt
 * on receipt follows the sender's iteration order. An empty snapshot collection yields a message
 * with no entries, which decodes back to a snapshot over an empty list.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.ResourceSnapshotProto.ResourceSnapshotPB;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceSnapshotSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancyResourceSnapshotProto.RedundancyResourceSnapshotPB;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceSnapshot;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

public class RedundancyResourceSnapshotSerializer
    implements ProtobufSerializable<RedundancyResourceSnapshot, RedundancyResourceSnapshotPB> {

    /**
     * Used by both directions for every nested snapshot.
     */
    private final ResourceSnapshotSerializer resourceSerializer = new ResourceSnapshotSerializer();

    @Override
    public RedundancyResourceSnapshotPB getProtoMsgInstance() {
        return RedundancyResourceSnapshotPB.getDefaultInstance();
    }

    @Override
    public RedundancyResourceSnapshotPB toProtobufMessage(RedundancyResourceSnapshot theSnapshot)
            throws ProtobufSerializationException {
        List<ResourceSnapshotPB> snapshotPbs = new ArrayList<>();
        for (Snapshot resourceSnapshot : theSnapshot.getResourceSnapshots()) {
            // If any nested snapshot fails to serialize, the exception propagates and no message
            // is built.
            snapshotPbs.add(resourceSerializer.toProtobufMessage(resourceSnapshot));
        }

        return RedundancyResourceSnapshotPB.newBuilder()
                .addAllSnapshots(snapshotPbs)
                .build();
    }

    @Override
    public RedundancyResourceSnapshot fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RedundancyResourceSnapshotPB snapshotPB = (RedundancyResourceSnapshotPB) theMessage;

        // All snapshots are decoded before construction, so a failure on any entry means no
        // RedundancyResourceSnapshot is created.
        List<Snapshot> snapshots = new ArrayList<>();

        for (ResourceSnapshotPB resourceSnapshotPB : snapshotPB.getSnapshotsList()) {
            Snapshot snapshot = resourceSerializer.fromProtobufMessage(resourceSnapshotPB);
            snapshots.add(snapshot);
        }

        // The snapshot is built from the fully decoded list in wire order.
        return new RedundancyResourceSnapshot(snapshots);
    }
}
