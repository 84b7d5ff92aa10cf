/*
 * Converts a redundancy diff, a manifest digest plus an ordered list of change operations, to and
 * from protobuf. Each operation is written as its operation type's ordinal plus the fields that
 * type needs: CREATE carries a value, MODIFY a value and a signature, and DELETE only a signature.
 * Values go through an AnyObjectSerializer and signatures through a RedundancySignatureSerializer,
 * both owned by this instance. Deserialization reads the type ordinal back and rebuilds the
 * matching operation class in the same order.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.BasicRedundancyDiffProto;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;

public class BasicRedundancyDiffSerializer
        implements ProtobufSerializable<BasicRedundancyDiff, BasicRedundancyDiffProto.BasicRedundancyDiffPB> {

    private final RedundancySignatureSerializer signatureSerializer = new RedundancySignatureSerializer();
    /**
     * Handles the arbitrary payload objects of CREATE and MODIFY operations in both directions.
     */
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    public BasicRedundancyDiffSerializer() {
    }

    @Override
    public BasicRedundancyDiffProto.BasicRedundancyDiffPB getProtoMsgInstance() {
        return BasicRedundancyDiffProto.BasicRedundancyDiffPB.getDefaultInstance();
    }

    @Override
    public BasicRedundancyDiffProto.BasicRedundancyDiffPB toProtobufMessage(BasicRedundancyDiff diff) throws ProtobufSerializationException {
        var builder = BasicRedundancyDiffProto.BasicRedundancyDiffPB.newBuilder()
                .setManifestDigest(diff.getManifestDigest());
        var changePbs = new ArrayList<BasicRedundancyDiffProto.RedundancyChangeOpPB>(diff.getChangeOps().size());
        for (var changeOp: diff.getChangeOps()) {
            // The type travels as its ordinal, so the order of the OperationType constants is part
            // of the wire format.
            var sigBuilder = BasicRedundancyDiffProto.RedundancyChangeOpPB.newBuilder()
                    .setChangeTypeValue(changeOp.getOperationType().ordinal());
            switch (changeOp.getOperationType()) {
                case CREATE -> {
                    // Each cast assumes an operation's class matches its reported type, so a
                    // CREATE-typed operation of another class fails with a ClassCastException.
                    var createOp = (RedundancyChangeOp.CreateOp<?>)changeOp;
                    sigBuilder.setUpdatedValue(
                            objectSerializer.toProtobufMessage(createOp.getValue()));
                }
                case MODIFY -> {
                    var modifyOp = (RedundancyChangeOp.ModifyOp<?>) changeOp;
                    sigBuilder.setUpdatedValue(objectSerializer.toProtobufMessage(modifyOp.getValue()));
                    sigBuilder.setSignature(signatureSerializer.toProtobufMessage(modifyOp.getSignature()));
                }
                case DELETE -> {
                    var deleteOp = (RedundancyChangeOp.DeleteOp)changeOp;
                    sigBuilder.setSignature(signatureSerializer.toProtobufMessage(deleteOp.getSignature()));
                }
                // Reached only for a type with no branch above, and it aborts the whole diff.
                default -> throw new ProtobufSerializationException("Unrecognized operation type: %s".formatted(changeOp.getOperationType()));
            }
            // Built once the fields for its type are set, then collected so the whole list is
            // added in one call.
            changePbs.add(sigBuilder.build());
        }

        builder.addAllChangeOps(changePbs);

        return builder.build();
    }

    @Override
    public BasicRedundancyDiff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (BasicRedundancyDiffProto.BasicRedundancyDiffPB)theMessage;
        var changePbs = pb.getChangeOpsList();
        var changeOps = new ArrayList<RedundancyChangeOp>(changePbs.size());
        for (var changeOp: changePbs) {
            // A stored ordinal past the end of OperationType throws ArrayIndexOutOfBoundsException
            // before the switch, so the default branch below only sees real constants that have no
            // branch.
            var changeType = RedundancyChangeOp.OperationType.values()[changeOp.getChangeTypeValue()];
            switch (changeType) {
                case CREATE -> {
                    // Fields a type did not write read back as protobuf defaults, so each branch
                    // reads only the fields its matching serialize branch set.
                    Object value = objectSerializer.fromProtobufMessage(changeOp.getUpdatedValue());
                    RedundancyChangeOp.CreateOp<?> op =
                            new RedundancyChangeOp.CreateOp<>(value);
                    changeOps.add(op);
                }
                case MODIFY -> {
                    Object value = objectSerializer.fromProtobufMessage(changeOp.getUpdatedValue());
                    var signature = signatureSerializer.fromProtobufMessage(changeOp.getSignature());
                    RedundancyChangeOp.ModifyOp<?> op =
                            new RedundancyChangeOp.ModifyOp<>(value, signature);
                    changeOps.add(op);
                }
                case DELETE -> {
                    var signature = signatureSerializer.fromProtobufMessage(changeOp.getSignature());
                    RedundancyChangeOp.DeleteOp op = new RedundancyChangeOp.DeleteOp(signature);
                    changeOps.add(op);
                }
                default -> throw new ProtobufDeserializationException(
                        "Unrecognized operation type: %s".formatted(changeType));
            }
        }

        // Change operations keep their wire order, which is the order getChangeOps yielded them in
        // when the diff was written.
        return new BasicRedundancyDiff(changeOps, pb.getManifestDigest());
    }
}
