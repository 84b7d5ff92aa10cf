/*
 * Converts a subscription update, made of a subscription id and a list of secured value changes,
 * to and from its protobuf message form. Serialization wraps each change's tag path and qualified
 * value in a value-change message, adds the change's security hash, and collects the results under
 * the subscription id. Deserialization walks the message list by index and rebuilds the same
 * structure as an array. Both directions use the tag path and qualified value serializers held in
 * fields, and a field left unset on write comes back as null on read.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagPathSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.SecureSubscriptionUpdateProto;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

public class SecureSubscriptionUpdateSerializer implements
                                                ProtobufSerializable<SecureSubscriptionUpdate,
                                                        SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB> {

    /**
     * Used in both directions, so path encoding on write and path decoding on read stay paired.
     */
    TagPathSerializer tagPathSerializer = new TagPathSerializer();

    QualifiedValueSerializer qvSerializer = new QualifiedValueSerializer();

    @Override
    public SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB getProtoMsgInstance() {
        return SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB.getDefaultInstance();
    }

    @Override
    public SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB toProtobufMessage(SecureSubscriptionUpdate ssu) throws
            ProtobufSerializationException {
        // A null update list is written as a message with no value changes, which reads back as an
        // empty array rather than null.
        List<SecureSubscriptionUpdateProto.SecureValueChangePB> changes = new ArrayList<>();
        if (ssu.getUpdates() != null) {
            for (SecureValueChange svc : ssu.getUpdates()) {
                SecureSubscriptionUpdateProto.ValueChangePB.Builder vcBuilder =
                        SecureSubscriptionUpdateProto.ValueChangePB.newBuilder();
                // Only BasicQualifiedValue instances can be encoded. A null value just leaves the
                // field unset, while any other implementation aborts the whole update with an
                // exception.
                if (svc.getValue() instanceof BasicQualifiedValue qv) {
                    vcBuilder.setQualifiedValue(qvSerializer.toProtobufMessage(qv));
                } else if (svc.getValue() != null) {
                    throw new ProtobufSerializationException(
                            String.format("QualifiedValue '%s' is a '%s' class, and cannot be Protobuf serialized",
                                    svc.getValue(), svc.getValue().getClass()));
                }
                // Leaving the path unset when it is null lets the reader's hasTagPath check
                // restore null.
                if (svc.getPath() != null) {
                    vcBuilder.setTagPath(tagPathSerializer.toProtobufMessage(svc.getPath()));
                }
                changes.add(SecureSubscriptionUpdateProto.SecureValueChangePB.newBuilder()
                        .setValueChange(vcBuilder.build())
                        .setSecurityHash(svc.getSecurityHash())
                        .build());
            }
        }
        return SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB.newBuilder()
                .setSubscriptionId(ssu.getSubscriptionId())
                .addAllValueChanges(changes)
                .build();
    }

    @Override
    public SecureSubscriptionUpdate fromProtobufMessage(Message theMessage) throws
            ProtobufDeserializationException {
        // The cast throws ClassCastException if any other message type is passed in.
        SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB pb =
                (SecureSubscriptionUpdateProto.SecureSubcriptionUpdatePB) theMessage;
        List<SecureSubscriptionUpdateProto.SecureValueChangePB> changesPb = pb.getValueChangesList();
        // The array is sized from the message list, so index i in the array matches the i-th
        // change on the wire and order is kept.
        SecureValueChange[] changes = new SecureValueChange[changesPb.size()];
        for (int i = 0; i < changesPb.size(); i++) {
            SecureSubscriptionUpdateProto.SecureValueChangePB changePb = changesPb.get(i);
            SecureSubscriptionUpdateProto.ValueChangePB vcPb = changePb.getValueChange();
            TagPath tagPath = null;
            QualifiedValue qv = null;
            if (vcPb.hasTagPath()) {
                tagPath = tagPathSerializer.fromProtobufMessage(vcPb.getTagPath());
            }
            if (vcPb.hasQualifiedValue()) {
                qv = qvSerializer.fromProtobufMessage(vcPb.getQualifiedValue());
            }
            // Path and value each stay null when their field was absent, mirroring the null checks
            // in toProtobufMessage.
            ValueChange vc = new ValueChange(tagPath, qv);
            SecureValueChange svc = new SecureValueChange(vc,
                    changePb.getSecurityHash());
            changes[i] = svc;
        }
        return new SecureSubscriptionUpdate(pb.getSubscriptionId(), changes);
    }

}
