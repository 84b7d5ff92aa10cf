/*
 * Carries auth token records across GAN as JSON inside a single-field protobuf message.
 * toProtobufMessage serializes the record with a Gson instance that has adapters for project
 * tokens, security levels and web auth users. fromProtobufMessage parses that JSON back, always as
 * ProjectAuthTokenRecord, whatever subtype was written.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AuthTokenRecordProto.AuthTokenRecordPB;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.metro.api.ProtobufSerializable;

public class AuthTokenRecordSerializer implements ProtobufSerializable<AuthTokenRecord, AuthTokenRecordPB> {

    /**
     * Shared by both directions, so the same adapters write and read; a type without an adapter
     * here falls back to Gson's reflective handling.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ProjectAuthTokenRecord.class, new ProjectAuthTokenRecord.GsonAdapter())
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter())
            .registerTypeAdapter(WebAuthUserContext.class, new WebAuthUserContext.GsonAdapter())
            .create();

    @Override
    public AuthTokenRecordPB getProtoMsgInstance() {
        return AuthTokenRecordPB.getDefaultInstance();
    }

    @Override
    public AuthTokenRecordPB toProtobufMessage(AuthTokenRecord theRecord) throws ProtobufSerializationException {
        // Gson.toJson(Object) serializes by the record's runtime class, so a registered adapter
        // applies when the runtime class matches it.
        String json = GSON.toJson(theRecord);
        return AuthTokenRecordPB.newBuilder()
                .setJson(json)
                .build();
    }

    @Override
    public AuthTokenRecord fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if a message of another type is passed in.
        AuthTokenRecordPB pb = (AuthTokenRecordPB) theMessage;
        return GSON.fromJson(pb.getJson(), ProjectAuthTokenRecord.class);
    }

}
