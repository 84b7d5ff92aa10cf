/*
 * Encodes an ActivityLevel as the int of its enum ordinal and decodes it by indexing
 * ActivityLevel.values().
 */
package com.garvozo.ignition.gateway.gan.protoserializers.redundancy;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.protocolbuffers.ActivityLevelProto;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.metro.api.ProtobufSerializable;

public class ActivityLevelSerializer
        implements ProtobufSerializable<ActivityLevel, ActivityLevelProto.ActivityLevelPB> {

    @Override
    public ActivityLevelProto.ActivityLevelPB getProtoMsgInstance() {
        return ActivityLevelProto.ActivityLevelPB.getDefaultInstance();
    }

    @Override
    public ActivityLevelProto.ActivityLevelPB toProtobufMessage(ActivityLevel activityLevel) throws ProtobufSerializationException {
        // The wire value is the constant's declaration position, so the second constant travels as
        // 1. Reordering or inserting ActivityLevel constants changes what numbers already written
        // mean.
        return ActivityLevelProto.ActivityLevelPB.newBuilder()
                .setActivityLevelValue(activityLevel.ordinal())
                .build();
    }

    @Override
    public ActivityLevel fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (ActivityLevelProto.ActivityLevelPB) theMessage;
        // A value outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException rather
        // than a ProtobufDeserializationException.
        return ActivityLevel.values()[pb.getActivityLevelValue()];
    }
}
