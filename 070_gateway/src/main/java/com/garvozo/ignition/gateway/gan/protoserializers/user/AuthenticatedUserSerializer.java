/*
 * Converts authenticated users to and from AuthenticatedUserPB messages by handing the work to a
 * BasicAuthenticatedUserSerializer, the only concrete form handled. Serialization wraps the nested
 * BasicAuthenticatedUserPB in the basicAuthUser field. Deserialization reads that field back and
 * throws when it is absent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AuthenticatedUserProto.AuthenticatedUserPB;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class AuthenticatedUserSerializer
    implements ProtobufSerializable<AuthenticatedUser, AuthenticatedUserPB> {

    /**
     * Supplied by the caller; UserSerializer passes one built on its own BasicUserSerializer, so
     * the authenticated and basic paths share it.
     */
    private final BasicAuthenticatedUserSerializer basicAuthUserSerializer;

    public AuthenticatedUserSerializer(BasicAuthenticatedUserSerializer basicAuthUserSerializer) {
        this.basicAuthUserSerializer = basicAuthUserSerializer;
    }

    @Override
    public AuthenticatedUserPB getProtoMsgInstance() {
        return AuthenticatedUserPB.getDefaultInstance();
    }

    @Override
    public AuthenticatedUserPB toProtobufMessage(AuthenticatedUser user)
        throws ProtobufSerializationException {

        AuthenticatedUserPB.Builder builder = AuthenticatedUserPB.newBuilder();

        // Only BasicAuthenticatedUser instances can be written; any other AuthenticatedUser
        // implementation falls through to the exception, which names its runtime class.
        if (user instanceof BasicAuthenticatedUser bau) {
            builder.setBasicAuthUser(basicAuthUserSerializer.toProtobufMessage(bau));

        } else {
            throw new ProtobufSerializationException(
                "No Protobuf serialization available for AuthenticatedUser class '%s'"
                    .formatted(user.getClass().getName()));
        }

        return builder.build();
    }

    @Override
    public AuthenticatedUser fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        // The cast requires an AuthenticatedUserPB and throws ClassCastException otherwise. A
        // message without basicAuthUser set cannot be turned back into a user, so it is rejected
        // with its JSON form in the exception text.
        var pb = (AuthenticatedUserPB) theMessage;
        if (pb.hasBasicAuthUser()) {
            return basicAuthUserSerializer.fromProtobufMessage(pb.getBasicAuthUser());
        } else {
            throw new ProtobufDeserializationException("No Protobuf deserialization available for"
                + " AuthenticatedUser class. Message='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }
}
