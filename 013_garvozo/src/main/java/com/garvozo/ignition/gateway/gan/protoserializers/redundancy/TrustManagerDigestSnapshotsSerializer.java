/*
 * Converts the optional client and server DigestSnapshot values of a trust-list manager to and
 * from TrustManagerDigestSnapshotsPB, with one GatewayNetworkTrustDigestSnapshotSerializer doing
 * the per-snapshot work for both sides. Encoding sets a field only when its Optional holds a
 * value. Decoding passes null for any unset field, so input with both sides empty becomes an empty
 * message and decodes to a snapshots object built from two nulls.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.TrustManagerDigestSnapshotsProto.TrustManagerDigestSnapshotsPB;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.GatewayNetworkTrustDigestSnapshotSerializer;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.DigestSnapshot;

public class TrustManagerDigestSnapshotsSerializer
    implements ProtobufSerializable<
        AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots,
        TrustManagerDigestSnapshotsPB
        > {

    /**
     * Shared by both sides because client and server snapshots have the same DigestSnapshot type.
     */
    private final GatewayNetworkTrustDigestSnapshotSerializer serializer;

    public TrustManagerDigestSnapshotsSerializer() {
        serializer = new GatewayNetworkTrustDigestSnapshotSerializer();
    }

    @Override
    public TrustManagerDigestSnapshotsPB getProtoMsgInstance() {
        return TrustManagerDigestSnapshotsPB.getDefaultInstance();
    }

    @Override
    public TrustManagerDigestSnapshotsPB toProtobufMessage(
        AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots snapshots)
        throws ProtobufSerializationException {

        var builder = TrustManagerDigestSnapshotsPB.newBuilder();

        // Each side is tested on its own, so either snapshot can be absent without affecting the
        // other.
        var clientSnapshotOpt = snapshots.getClientDigestSnapshot();
        if (clientSnapshotOpt.isPresent()) {
            builder.setClientSnapshot(serializer.toProtobufMessage(clientSnapshotOpt.get()));
        }

        var serverSnapshotOpt = snapshots.getServerDigestSnapshot();
        if (serverSnapshotOpt.isPresent()) {
            builder.setServerSnapshot(serializer.toProtobufMessage(serverSnapshotOpt.get()));
        }

        return builder.build();
    }

    @Override
    public AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        // The cast expects a TrustManagerDigestSnapshotsPB. Any other Message type throws
        // ClassCastException.
        var pb = (TrustManagerDigestSnapshotsPB) theMessage;

        // These nulls represent snapshots missing from the message and reach the constructor
        // unchanged when the matching has-check fails.
        DigestSnapshot clientDigestSnapshot = null;
        DigestSnapshot serverDigestSnapshot = null;

        if (pb.hasClientSnapshot()) {
            clientDigestSnapshot = serializer.fromProtobufMessage(pb.getClientSnapshot());
        }

        if (pb.hasServerSnapshot()) {
            serverDigestSnapshot = serializer.fromProtobufMessage(pb.getServerSnapshot());
        }

        return new AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots(
            clientDigestSnapshot,
            serverDigestSnapshot
        );
    }
}
