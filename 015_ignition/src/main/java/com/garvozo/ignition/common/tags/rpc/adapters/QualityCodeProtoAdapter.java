/*
 * Converts a QualityCode to and from QualityCodePB as its code plus an optional diagnostic
 * message.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

public class QualityCodeProtoAdapter implements Adapter<QualityCodePB, QualityCode> {
    @Override
    public QualityCodePB parse(ByteString serialized) throws Exception {
        return QualityCodePB.parseFrom(serialized);
    }

    @Override
    public QualityCodePB encode(QualityCode value, EncodeContext context) throws Exception {
        QualityCodePB.Builder pb =
                QualityCodePB.newBuilder()
                        .setCode(value.getCode());
        // A null message is left unset, since protobuf setters reject null.
        if (value.getDiagnosticMessage() != null) {
            pb.setDiagnosticMsg(value.getDiagnosticMessage());
        }
        return pb.build();
    }

    @Override
    public QualityCode decode(QualityCodePB message, DecodeContext context) throws Exception {
        // An unset message reads back as the field's protobuf default rather than null, so a null
        // message does not survive the round trip unchanged.
        return new QualityCode(message.getCode(), message.getDiagnosticMsg());
    }
}
