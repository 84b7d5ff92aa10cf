/*
 * Converts a permissions configuration to and from a protobuf message that carries it as a single
 * JSON string. Writing turns the object into a JSON tree and stores that tree's text form. Reading
 * parses the text back into a tree and passes it to PermissionsConfig.fromJsonTree, so the
 * object's own JSON mapping defines what is sent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PermissionsConfigProto.PermissionsConfigPB;
import com.garvozo.metro.api.ProtobufSerializable;

public class PermissionsConfigSerializer
    implements ProtobufSerializable<PermissionsConfig, PermissionsConfigPB> {

    @Override
    public PermissionsConfigPB getProtoMsgInstance() {
        return PermissionsConfigPB.getDefaultInstance();
    }

    @Override
    public PermissionsConfigPB toProtobufMessage(PermissionsConfig config)
        throws ProtobufSerializationException {
        return PermissionsConfigPB.newBuilder().setAsJson(config.toJsonTree().toString()).build();
    }

    @Override
    public PermissionsConfig fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        PermissionsConfigPB pb = (PermissionsConfigPB) theMessage;
        // The string is parsed into a tree first because fromJsonTree takes a JsonElement, not
        // text.
        JsonElement json = JsonParser.parseString(pb.getAsJson());
        return PermissionsConfig.fromJsonTree(json);
    }
}
