/*
 * Converts a RedundancySignature, an id paired with an optional byte digest, to and from protobuf.
 * The id goes through AnyObjectSerializer and comes back as a generic object. The digest is copied
 * as raw bytes. A null digest is sent by leaving the field unset, and hasDigest on receipt turns
 * that back into null.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.RedundancySignatureProto.RedundancySignaturePB;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class RedundancySignatureSerializer
    implements ProtobufSerializable<RedundancySignature, RedundancySignaturePB> {

    /**
     * Encodes the signature id whatever its runtime type; decoding yields an untyped object that
     * is cast below.
     */
    private final AnyObjectSerializer idSerializer = new AnyObjectSerializer();

    @Override
    public RedundancySignaturePB getProtoMsgInstance() {
        return RedundancySignaturePB.getDefaultInstance();
    }

    @Override
    public RedundancySignaturePB toProtobufMessage(RedundancySignature signature)
            throws ProtobufSerializationException {
        RedundancySignaturePB.Builder builder = RedundancySignaturePB.newBuilder()
                .setId(idSerializer.toProtobufMessage(signature.id()));

        ImmutableBytes digest = signature.digest();
        if (digest != null) {
            // ByteString.copyFrom copies the bytes, so later changes to the array from getBytes do
            // not reach the built message.
            builder.setDigest(ByteString.copyFrom(digest.getBytes()));
        }

        return builder.build();
    }

    @Override
    public RedundancySignature fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        RedundancySignaturePB signaturePB = (RedundancySignaturePB) theMessage;

        ImmutableBytes digest = null;
        // Without this presence check, an absent digest would come back as an empty byte string
        // instead of null.
        if (signaturePB.hasDigest()) {
            digest = ImmutableBytes.copyOf((signaturePB.getDigest().toByteArray()));
        }

        // The decoded id is cast to raw Comparable to fit the constructor, so a decoded object
        // that is not Comparable fails here with ClassCastException.
        return new RedundancySignature(
                (Comparable) idSerializer.fromProtobufMessage(signaturePB.getId()),
                digest);
    }
}
