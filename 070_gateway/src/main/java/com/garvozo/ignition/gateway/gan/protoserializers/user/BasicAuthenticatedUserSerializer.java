/*
 * Maps a BasicAuthenticatedUser to a BasicAuthenticatedUserPB holding the authentication time as
 * epoch milliseconds plus a nested BasicUserPB, and rebuilds the user from those two parts. The
 * user's own fields go through the injected BasicUserSerializer, which accepts a
 * BasicAuthenticatedUser where a BasicUser is expected.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicAuthenticatedUserProto.BasicAuthenticatedUserPB;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Date;

public class BasicAuthenticatedUserSerializer
    implements ProtobufSerializable<BasicAuthenticatedUser, BasicAuthenticatedUserPB> {

    private final BasicUserSerializer basicUserSerializer;

    public BasicAuthenticatedUserSerializer(BasicUserSerializer basicUserSerializer) {
        this.basicUserSerializer = basicUserSerializer;
    }

    @Override
    public BasicAuthenticatedUserPB getProtoMsgInstance() {
        return BasicAuthenticatedUserPB.getDefaultInstance();
    }

    @Override
    public BasicAuthenticatedUserPB toProtobufMessage(BasicAuthenticatedUser authUser)
        throws ProtobufSerializationException {

        // getAuthenticationTimestamp must be non-null, since getTime is called on it; a Date 5000
        // ms after the epoch is stored as 5000.
        return BasicAuthenticatedUserPB.newBuilder()
            .setTimestamp(authUser.getAuthenticationTimestamp().getTime())
            .setBasicUser(basicUserSerializer.toProtobufMessage(authUser))
            .build();
    }

    @Override
    public BasicAuthenticatedUser fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        var pb = (BasicAuthenticatedUserPB) theMessage;
        // new Date(long) reverses getTime, so the 5000 written above comes back as the same
        // instant; an unset timestamp reads as 0, the epoch.
        Date authTimestamp = new Date(pb.getTimestamp());
        BasicUser basicUser = basicUserSerializer.fromProtobufMessage(pb.getBasicUser());

        return new BasicAuthenticatedUser(basicUser, authTimestamp);
    }
}
