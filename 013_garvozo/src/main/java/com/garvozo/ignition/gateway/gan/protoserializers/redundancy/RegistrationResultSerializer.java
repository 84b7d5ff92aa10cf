/*
 * Converts a RegistrationResult to and from protobuf. The session UUID, the result QualityCode and
 * the peer NodeInfo are delegated to their own serializers, the requested ActivityLevel travels as
 * its ordinal, and the master start time as a long. On receipt, the decoded quality picks the
 * constructor. A good result builds the success form with the master start time, and any other
 * result builds the form that carries the quality code without the master start time.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.gan.protoserializers.QualityCodeSerializer;
import com.garvozo.ignition.gateway.protocolbuffers.RegistrationResultProto.RegistrationResultPB;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;

import java.util.UUID;

public class RegistrationResultSerializer  implements ProtobufSerializable<RegistrationResult, RegistrationResultPB> {

    private final UuidSerializer uuidSerializer = new UuidSerializer();
    private final QualityCodeSerializer qualityCodeSerializer = new QualityCodeSerializer();
    private final NodeInfoSerializer nodeInfoSerializer = new NodeInfoSerializer();

    @Override
    public RegistrationResultPB getProtoMsgInstance() {
        return RegistrationResultPB.getDefaultInstance();
    }

    @Override
    public RegistrationResultPB toProtobufMessage(RegistrationResult theMessage) throws ProtobufSerializationException {
        return RegistrationResultPB.newBuilder()
                .setSessionId(uuidSerializer.toProtobufMessage(theMessage.getSessionId()))
                .setResult(qualityCodeSerializer.toProtobufMessage(theMessage.getResult()))
                .setPeerInfo(nodeInfoSerializer.toProtobufMessage(theMessage.getPeerInfo()))
                .setRequestedLevelValue(theMessage.getRequestedLevel().ordinal())
                .setMasterStartTime(theMessage.getMasterStartTime())
                .build();
    }

    @Override
    public RegistrationResult fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        RegistrationResultPB registrationResultPB = (RegistrationResultPB) theMessage;

        UUID sessionId = uuidSerializer.fromProtobufMessage(registrationResultPB.getSessionId());
        QualityCode result = qualityCodeSerializer.fromProtobufMessage(registrationResultPB.getResult());
        NodeInfo nodeInfo = nodeInfoSerializer.fromProtobufMessage(registrationResultPB.getPeerInfo());
        // Indexes values() with the received ordinal, so a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException; for example, 5 would throw when ActivityLevel has fewer
        // than six constants.
        ActivityLevel requestedLevel = ActivityLevel.values()[registrationResultPB.getRequestedLevelValue()];
        // The start time is read for every message but used only in the good branch below.
        long masterStartTime = registrationResultPB.getMasterStartTime();


        // For a result that is not good, the master start time read above is dropped, because the
        // failure constructor takes the quality code instead.
        if (result.isGood()) {
            return new RegistrationResult(sessionId, nodeInfo, requestedLevel, masterStartTime);
        }
        else {
            return new RegistrationResult(result, sessionId, nodeInfo, requestedLevel);
        }
    }
}
