// Stands in for com.garvozo.metro.impl.protoserializers.GatewayNetworkTrustDigestSnapshotSerializer of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.DigestSnapshot;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Type;
import com.garvozo.metro.protocolbuffers.GatewayNetworkTrustProto.GatewayNetworkTrustDigestSnapshotPB;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.HashSet;
import java.util.Set;

/**
 * The digests of a trust list, keyed "PART/hex digest" with the digest bytes as values.
 */
public class GatewayNetworkTrustDigestSnapshotSerializer implements ProtobufSerializable<DigestSnapshot, GatewayNetworkTrustDigestSnapshotPB> {
    @Override
    public GatewayNetworkTrustDigestSnapshotPB getProtoMsgInstance() {
        return GatewayNetworkTrustDigestSnapshotPB.getDefaultInstance();
    }

    @Override
    public GatewayNetworkTrustDigestSnapshotPB toProtobufMessage(DigestSnapshot s) {
        GatewayNetworkTrustDigestSnapshotPB.Builder b = GatewayNetworkTrustDigestSnapshotPB.newBuilder();
        s.getIssuerCerts().forEach(d -> b.putDigests(Type.ISSUER_CERT + "/" + d.toHex(), ByteString.copyFrom(d.bytes())));
        s.getTrustedCerts().forEach(d -> b.putDigests(Type.TRUSTED_CERT + "/" + d.toHex(), ByteString.copyFrom(d.bytes())));
        s.getRejectedCerts().forEach(d -> b.putDigests(Type.REJECTED_CERT + "/" + d.toHex(), ByteString.copyFrom(d.bytes())));
        s.getIssuerCrls().forEach(d -> b.putDigests(Type.ISSUER_CRL + "/" + d.toHex(), ByteString.copyFrom(d.bytes())));
        s.getTrustedCrls().forEach(d -> b.putDigests(Type.TRUSTED_CRL + "/" + d.toHex(), ByteString.copyFrom(d.bytes())));
        return b.build();
    }

    @Override
    public DigestSnapshot fromProtobufMessage(Message message) {
        Set<GatewayNetworkCertificate.Digest> issuer = new HashSet<>(), trusted = new HashSet<>(), rejected = new HashSet<>();
        Set<GatewayNetworkCRL.Digest> issuerCrl = new HashSet<>(), trustedCrl = new HashSet<>();
        ((GatewayNetworkTrustDigestSnapshotPB) message).getDigestsMap().forEach((key, bytes) -> {
            byte[] b = bytes.toByteArray();
            switch (Type.valueOf(key.substring(0, key.indexOf('/')))) {
                case ISSUER_CERT -> issuer.add(new GatewayNetworkCertificate.Digest(b));
                case TRUSTED_CERT -> trusted.add(new GatewayNetworkCertificate.Digest(b));
                case REJECTED_CERT -> rejected.add(new GatewayNetworkCertificate.Digest(b));
                case ISSUER_CRL -> issuerCrl.add(new GatewayNetworkCRL.Digest(b));
                case TRUSTED_CRL -> trustedCrl.add(new GatewayNetworkCRL.Digest(b));
            }
        });
        return new DigestSnapshot(issuer, issuerCrl, trusted, trustedCrl, rejected);
    }
}
