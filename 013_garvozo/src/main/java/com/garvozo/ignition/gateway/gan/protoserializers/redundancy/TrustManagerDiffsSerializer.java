/*
 * Converts the pair of optional client and server trust-list diffs to and from
 * TrustManagerDiffsPB, using one GatewayNetworkTrustDiffSerializer for both sides. An empty
 * Optional leaves its field unset when encoding. An unset field becomes a null constructor
 * argument when decoding, so a message may carry neither, one or both diffs.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.TrustManagerDiffsProto.TrustManagerDiffsPB;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.GatewayNetworkTrustDiffSerializer;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Diff;

public class TrustManagerDiffsSerializer
    implements ProtobufSerializable<AbstractStateManager.GatewayNetworkTrustListManagerDiffs, TrustManagerDiffsPB> {

    /**
     * A single serializer is enough because the client and server sides are both Diff values.
     */
    private final GatewayNetworkTrustDiffSerializer serializer;

    public TrustManagerDiffsSerializer() {
        serializer = new GatewayNetworkTrustDiffSerializer();
    }

    @Override
    public TrustManagerDiffsPB getProtoMsgInstance() {
        return TrustManagerDiffsPB.getDefaultInstance();
    }

    @Override
    public TrustManagerDiffsPB toProtobufMessage(AbstractStateManager.GatewayNetworkTrustListManagerDiffs diffs)
        throws ProtobufSerializationException {

        var builder = TrustManagerDiffsPB.newBuilder();

        // Client and server are checked independently, so a missing client diff has no effect on
        // whether the server diff is written.
        var clientDiffOpt = diffs.getClientDiff();
        if (clientDiffOpt.isPresent()) {
            builder.setClientDiff(serializer.toProtobufMessage(clientDiffOpt.get()));
        }

        var serverDiffOpt = diffs.getServerDiff();
        if (serverDiffOpt.isPresent()) {
            builder.setServerDiff(serializer.toProtobufMessage(serverDiffOpt.get()));
        }

        return builder.build();
    }

    @Override
    public AbstractStateManager.GatewayNetworkTrustListManagerDiffs fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        // The cast expects a TrustManagerDiffsPB. Any other Message type throws ClassCastException
        // here, before any field is read.
        var pb = (TrustManagerDiffsPB) theMessage;

        // Null stands for a diff the message did not carry and is passed straight to the
        // GatewayNetworkTrustListManagerDiffs constructor.
        Diff clientDiff = null;
        Diff serverDiff = null;

        if (pb.hasClientDiff()) {
            clientDiff = serializer.fromProtobufMessage(pb.getClientDiff());
        }

        if (pb.hasServerDiff()) {
            serverDiff = serializer.fromProtobufMessage(pb.getServerDiff());
        }

        return new AbstractStateManager.GatewayNetworkTrustListManagerDiffs(clientDiff, serverDiff);
    }
}
