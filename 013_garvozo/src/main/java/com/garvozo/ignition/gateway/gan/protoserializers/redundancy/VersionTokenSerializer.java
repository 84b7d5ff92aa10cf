/*
 * Converts VersionToken values to and from VersionTokenPB. The state id and the new-data flag are
 * copied directly, and the optional version details go through an AnyObjectSerializer. Details are
 * written only when non-null. On decode, their presence chooses between the three-argument and the
 * two-argument VersionToken constructors.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.VersionTokenProto.VersionTokenPB;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.io.Serializable;

public class VersionTokenSerializer implements ProtobufSerializable<VersionToken, VersionTokenPB> {

    private final AnyObjectSerializer objectSerializer;

    public VersionTokenSerializer() {
        objectSerializer = new AnyObjectSerializer();
    }

    @Override
    public VersionTokenPB getProtoMsgInstance() {
        return VersionTokenPB.getDefaultInstance();
    }

    @Override
    public VersionTokenPB toProtobufMessage(VersionToken version) throws ProtobufSerializationException {
        var versionBuilder = VersionTokenPB.newBuilder()
            .setStateId(version.getStateId())
            .setNewDataAvailable(version.newDataAvailable());

        // Leaving details unset when they are null is what allows hasDetails to select the
        // two-argument constructor on decode.
        if (version.getVersionDetails() != null) {
            versionBuilder.setDetails(objectSerializer.toProtobufMessage(version.getVersionDetails()));
        }

        return versionBuilder.build();
    }

    @Override
    public VersionToken fromProtobufMessage(final Message theMessage) throws ProtobufDeserializationException {
        var versionPb = (VersionTokenPB) theMessage;

        VersionToken versionToken;
        if (versionPb.hasDetails()) {
            // The decoded details are cast to Serializable to match the constructor parameter. A
            // decoded object that is not Serializable throws ClassCastException here.
            versionToken = new VersionToken(
                versionPb.getStateId(),
                versionPb.getNewDataAvailable(),
                (Serializable) objectSerializer.fromProtobufMessage(versionPb.getDetails())
            );
        } else {
            versionToken = new VersionToken(versionPb.getStateId(), versionPb.getNewDataAvailable());
        }

        return versionToken;
    }

}
