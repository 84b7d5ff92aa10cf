/*
 * Converts QualifiedPath values to and from QualifiedPathPB messages by carrying the path's string
 * form in one field. Writing uses toString() and reading uses QualifiedPath.parse, so a path
 * round-trips only while parse accepts that text.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.io.IOException;

public class QualifiedPathSerializer implements ProtobufSerializable<QualifiedPath, QualifiedPathPB> {

    @Override
    public QualifiedPathPB getProtoMsgInstance() {
        return QualifiedPathPB.getDefaultInstance();
    }

    @Override
    public QualifiedPathPB toProtobufMessage(QualifiedPath qualifiedPath) throws ProtobufSerializationException {
        return QualifiedPathPB.newBuilder()
            .setAsString(qualifiedPath.toString())
            .build();
    }

    @Override
    public QualifiedPath fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        QualifiedPathPB qualifiedPathPB = (QualifiedPathPB) theMessage;

        try {
            return QualifiedPath.parse(qualifiedPathPB.getAsString());

        } catch (IOException e) {
            throw new ProtobufDeserializationException(
                String.format("Could not parse path '%s' to a QualifiedPath", qualifiedPathPB.getAsString()), e);
        }
    }
}
