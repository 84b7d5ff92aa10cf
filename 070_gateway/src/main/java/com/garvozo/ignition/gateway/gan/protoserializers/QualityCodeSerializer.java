/*
 * Converts a quality code to and from its protobuf form, copying the integer code and an optional
 * diagnostic message.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.metro.api.ProtobufSerializable;

public class QualityCodeSerializer implements ProtobufSerializable<QualityCode, QualityCodePB> {

    @Override
    public QualityCodePB getProtoMsgInstance() {
        return QualityCodePB.getDefaultInstance();
    }

    @Override
    public QualityCodePB toProtobufMessage(QualityCode qualityCode) throws ProtobufSerializationException {
        var qcBuilder = QualityCodePB.newBuilder().setCode(qualityCode.getCode());
        // Protobuf builders reject null strings, so the diagnostic field is set only when a
        // message exists.
        if (qualityCode.getDiagnosticMessage() != null) {
            qcBuilder.setDiagnosticMsg(qualityCode.getDiagnosticMessage());
        }
        return qcBuilder.build();
    }

    @Override
    public QualityCode fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (QualityCodePB) theMessage;
        // Without the has-check, reading an unset field would give the field's default rather than
        // null, and a null message would not round-trip.
        return new QualityCode(pb.getCode(), pb.hasDiagnosticMsg() ? pb.getDiagnosticMsg() : null);
    }

}
