/*
 * Routes each User to one of two nested serializers and wraps the result in a UserPB, then
 * reverses this by checking which nested message is present. The two serializers share one
 * BasicUserSerializer, so the authenticated path writes its user fields in the same form as the
 * basic path.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.UserProto.UserPB;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

/**
 * Serializes users to and from UserPB messages, using the authenticated form when the user is an
 * AuthenticatedUser and the basic form otherwise.
 */
public class UserSerializer implements ProtobufSerializable<User, UserPB> {

    /**
     * Also wired into authUserSerializer below; field initializers run in textual order, so this
     * field must be assigned first or a null would be passed in.
     */
    private final BasicUserSerializer basicUserSerializer = new BasicUserSerializer();
    private final AuthenticatedUserSerializer authUserSerializer =
        new AuthenticatedUserSerializer(new BasicAuthenticatedUserSerializer(basicUserSerializer));

    @Override
    public UserPB getProtoMsgInstance() {
        return UserPB.getDefaultInstance();
    }

    @Override
    public UserPB toProtobufMessage(User theUser) throws ProtobufSerializationException {
        UserPB.Builder builder = UserPB.newBuilder();

        // AuthenticatedUser is tested before BasicUser because a BasicAuthenticatedUser is also a
        // BasicUser. In the reverse order it would take the basic branch and lose its
        // authentication timestamp.
        if (theUser instanceof AuthenticatedUser au) {
            builder.setAuthUser(authUserSerializer.toProtobufMessage(au));

        } else if (theUser instanceof BasicUser bu) {
            builder.setBasicUser(basicUserSerializer.toProtobufMessage(bu));

        } else {
            throw new ProtobufSerializationException(
                "No Protobuf serialization available for User class '%s'"
                    .formatted(theUser.getClass().getName()));
        }

        return builder.build();
    }

    @Override
    public User fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        UserPB pb = (UserPB) theMessage;

        // authUser is checked first, mirroring serialization; a message with neither nested user
        // set is rejected with its JSON form in the exception text.
        if (pb.hasAuthUser()) {
            return authUserSerializer.fromProtobufMessage(pb.getAuthUser());

        } else if (pb.hasBasicUser()) {
            return basicUserSerializer.fromProtobufMessage(pb.getBasicUser());

        } else {
            throw new ProtobufDeserializationException(
                "No Protobuf deserialization available for User class."
                    + " Message='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }
}
