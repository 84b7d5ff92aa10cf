/*
 * Converts qualified values (a value, a quality code and a timestamp) to and from their protobuf
 * message, handing the value itself to an any-object serializer. Only the basic implementation is
 * handled in either direction, and anything else raises the matching serialization exception. The
 * value and the diagnostic text are optional fields, so a null on the writing side comes back as
 * null on the reading side. The quality code is written inline with the same rules as the quality
 * code serializer.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.QualifiedValueProto.BasicQualifiedValuePB;
import com.garvozo.ignition.common.protocolbuffers.QualifiedValueProto.QualifiedValuePB;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

import java.util.Date;

public class QualifiedValueSerializer implements ProtobufSerializable<QualifiedValue, QualifiedValuePB> {

    /**
     * Encodes and decodes the payload object carried in the Any-style field, and is reused for
     * every call on this instance.
     */
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public QualifiedValuePB getProtoMsgInstance() {
        return QualifiedValuePB.getDefaultInstance();
    }

    @Override
    public QualifiedValuePB toProtobufMessage(QualifiedValue qv) throws ProtobufSerializationException {
        var builder = QualifiedValuePB.newBuilder();
        if (qv instanceof BasicQualifiedValue basicQv) {
            // A null value is left unset, since the 'Any' protobuf type cannot carry null
            Object value = basicQv.getValue();
            var basicBuilder = BasicQualifiedValuePB.newBuilder();
            if (value != null) {
                AnyObjectPB objPb = objectSerializer.toProtobufMessage(value);
                basicBuilder.setValue(objPb);
            }
            builder.setBasicQv(basicBuilder.build());
            QualityCode qc = qv.getQuality();
            // The diagnostic text is only set when non-null, because protobuf builders reject null
            // strings. Reading then uses hasDiagnosticMsg to restore the null.
            QualityCodePB.Builder qcBuilder = QualityCodePB.newBuilder().setCode(qc.getCode());
            if (qc.getDiagnosticMessage() != null) {
                qcBuilder.setDiagnosticMsg(qc.getDiagnosticMessage());
            }
            builder.setQualityCode(qcBuilder.build());
            // Sent as epoch milliseconds from Date.getTime and rebuilt with new Date on read,
            // which is the same unit Date holds. For example, 1000 ms goes out as 1000 and returns
            // the same instant.
            builder.setTimestamp(qv.getTimestamp().getTime());
        } else {
            // String.format prints a null value as "null", so building this message does not fail
            // on a null value.
            throw new ProtobufSerializationException(
                String.format(
                    "Serializer not available for QualifiedValue implementation class '%s' and value '%s'",
                    qv.getClass().getName(),
                    qv.getValue()
                )
            );
        }
        return builder.build();
    }

    @Override
    public QualifiedValue fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (QualifiedValuePB) theMessage;
        // If the message has no quality code set, protobuf returns its default instance here, so
        // the code reads as 0 with no diagnostic message.
        var qc = new QualityCode(
            pb.getQualityCode().getCode(),
            pb.getQualityCode().hasDiagnosticMsg() ? pb.getQualityCode().getDiagnosticMsg() : null
        );
        var timestamp = new Date(pb.getTimestamp());
        // Quality and timestamp are decoded before this check but are only used when the basic
        // variant is present.
        if (pb.hasBasicQv()) {
            var basicPb = pb.getBasicQv();
            Object value = null;
            // An absent value field is how a null value was written, so value stays null and is
            // passed to the constructor as such.
            if (basicPb.hasValue()) {
                AnyObjectPB objectPB = basicPb.getValue();
                value = objectSerializer.fromProtobufMessage(objectPB);
            }
            return new BasicQualifiedValue(value, qc, timestamp);
        } else {
            throw new ProtobufDeserializationException("Deserializer not available for QualifiedValue '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }

}
