// Stands in for com.garvozo.metro.impl.protoserializers.GatewayNetworkTrustDiffSerializer of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Diff;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Type;
import com.garvozo.metro.protocolbuffers.GatewayNetworkTrustProto.GatewayNetworkTrustDiffPB;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A trust list diff: entries to add keyed "PART/hex digest" with their DER encoding, and the
 * "PART/hex digest" keys of entries to remove.
 */
public class GatewayNetworkTrustDiffSerializer implements ProtobufSerializable<Diff, GatewayNetworkTrustDiffPB> {
    @Override
    public GatewayNetworkTrustDiffPB getProtoMsgInstance() {
        return GatewayNetworkTrustDiffPB.getDefaultInstance();
    }

    @Override
    public GatewayNetworkTrustDiffPB toProtobufMessage(Diff diff) {
        GatewayNetworkTrustDiffPB.Builder b = GatewayNetworkTrustDiffPB.newBuilder();
        diff.getAdded().forEach((t, m) -> m.forEach((hex, der) -> b.putAdded(t + "/" + hex, ByteString.copyFrom(der))));
        diff.getRemoved().forEach((t, s) -> s.forEach(hex -> b.addRemoved(t + "/" + hex)));
        return b.build();
    }

    @Override
    public Diff fromProtobufMessage(Message message) {
        GatewayNetworkTrustDiffPB pb = (GatewayNetworkTrustDiffPB) message;
        Map<Type, Map<String, byte[]>> added = new HashMap<>();
        Map<Type, Set<String>> removed = new HashMap<>();
        pb.getAddedMap().forEach((key, der) -> {
            int slash = key.indexOf('/');
            added.computeIfAbsent(Type.valueOf(key.substring(0, slash)), t -> new LinkedHashMap<>())
                .put(key.substring(slash + 1), der.toByteArray());
        });
        for (String key : pb.getRemovedList()) {
            int slash = key.indexOf('/');
            removed.computeIfAbsent(Type.valueOf(key.substring(0, slash)), t -> new HashSet<>()).add(key.substring(slash + 1));
        }
        return new Diff(added, removed);
    }
}
