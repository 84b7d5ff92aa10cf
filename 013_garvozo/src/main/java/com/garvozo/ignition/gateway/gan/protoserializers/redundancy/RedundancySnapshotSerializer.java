/*
 * Wraps a RedundancySnapshot in a RedundancySnapshotPB envelope that holds either a basic snapshot
 * or a resource snapshot. The branch is picked by runtime class when serializing and by which
 * field is present when deserializing. A null snapshot is encoded as an envelope with neither
 * field set, and such an envelope decodes back to null, so null survives the round trip. Any class
 * other than the two handled ones fails serialization, with its class name in the exception.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancySnapshotProto.RedundancySnapshotPB;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceSnapshot;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.metro.api.ProtobufSerializable;

public class RedundancySnapshotSerializer implements ProtobufSerializable<RedundancySnapshot, RedundancySnapshotPB> {

    private final BasicRedundancySnapshotSerializer basicSerializer = new BasicRedundancySnapshotSerializer();

    private final RedundancyResourceSnapshotSerializer resourceSerializer = new RedundancyResourceSnapshotSerializer();

    @Override
    public RedundancySnapshotPB getProtoMsgInstance() {
        return RedundancySnapshotPB.getDefaultInstance();
    }

    @Override
    public RedundancySnapshotPB toProtobufMessage(RedundancySnapshot redundancySnapshot)
            throws ProtobufSerializationException {

        // The builder is created before the null check so that the null case can return it empty.
        RedundancySnapshotPB.Builder builder = RedundancySnapshotPB.newBuilder();

        if (redundancySnapshot == null) {
            // A null snapshot is sent as an empty message
            return builder.build();
        }

        // BasicRedundancySnapshot is tested first, so an object that was an instance of both types
        // would be sent as basic.
        if (redundancySnapshot instanceof BasicRedundancySnapshot) {
            BasicRedundancySnapshot snapshot = (BasicRedundancySnapshot) redundancySnapshot;

            builder.setBasicSnapshot(basicSerializer.toProtobufMessage(snapshot));
        }
        else if (redundancySnapshot instanceof RedundancyResourceSnapshot) {
            RedundancyResourceSnapshot payload = (RedundancyResourceSnapshot) redundancySnapshot;

            builder.setResourceSnapshot(resourceSerializer.toProtobufMessage(payload));
        }
        else {
            // This branch is reached only for non-null snapshots of any other class.
            throw new ProtobufSerializationException(
                    "RedundancySnapshot class '%s' not supported".formatted(redundancySnapshot.getClass().getName()));
        }

        return builder.build();
    }

    @Override
    public RedundancySnapshot fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RedundancySnapshotPB redundancySnapshotPB = (RedundancySnapshotPB) theMessage;

        // The fields are checked in the same order as the serialization branches.
        if (redundancySnapshotPB.hasBasicSnapshot()) {
            return basicSerializer.fromProtobufMessage(redundancySnapshotPB.getBasicSnapshot());
        }
        else if (redundancySnapshotPB.hasResourceSnapshot()) {
            return resourceSerializer.fromProtobufMessage(redundancySnapshotPB.getResourceSnapshot());
        }

        // This is reached for the empty envelope produced for a null snapshot, or for one carrying
        // neither known field.
        return null;
    }
}
