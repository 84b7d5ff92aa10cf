/*
 * Converts a redundancy snapshot, made of an empty-snapshot flag and a collection of signatures,
 * to and from protobuf. Each signature goes through this instance's RedundancySignatureSerializer.
 * Signatures are written as a repeated field in the snapshot's iteration order and read back into
 * a HashSet.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.BasicRedundancySnapshotProto;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancySignatureProto;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.HashSet;

public class BasicRedundancySnapshotSerializer
        implements ProtobufSerializable<BasicRedundancySnapshot, BasicRedundancySnapshotProto.BasicRedundancySnapshotPB> {

    /**
     * Created for each snapshot serializer and used for every signature in both directions.
     */
    private final RedundancySignatureSerializer signatureSerializer = new RedundancySignatureSerializer();

    public BasicRedundancySnapshotSerializer() {
    }

    @Override
    public BasicRedundancySnapshotProto.BasicRedundancySnapshotPB getProtoMsgInstance() {
        return BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.getDefaultInstance();
    }

    @Override
    public BasicRedundancySnapshotProto.BasicRedundancySnapshotPB toProtobufMessage(BasicRedundancySnapshot snapshot) throws ProtobufSerializationException {
        var builder = BasicRedundancySnapshotProto.BasicRedundancySnapshotPB.newBuilder()
                .setIsEmptySnapshot(snapshot.isEmptySnapshot());

        // Sized to the signature count, with one message per signature in the order getSignatures
        // yields them.
        var signaturePbs = new ArrayList<RedundancySignatureProto.RedundancySignaturePB>(snapshot.getSignatures().size());
        for (var sig: snapshot.getSignatures()) {
            signaturePbs.add(signatureSerializer.toProtobufMessage(sig));
        }

        return builder.addAllSignatures(signaturePbs).build();
    }

    @Override
    public BasicRedundancySnapshot fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (BasicRedundancySnapshotProto.BasicRedundancySnapshotPB)theMessage;
        // A set, so signatures that compare equal collapse into one and the wire order is not
        // kept. For example, three messages holding two equal signatures give a set of two.
        var signatures = new HashSet<RedundancySignature>(pb.getSignaturesCount());
        for (var sigPb: pb.getSignaturesList()) {
            signatures.add(signatureSerializer.fromProtobufMessage(sigPb));
        }

        // The empty flag comes back from its own field and is not derived from whether any
        // signatures were read.
        return new BasicRedundancySnapshot(pb.getIsEmptySnapshot(), signatures);
    }
}
