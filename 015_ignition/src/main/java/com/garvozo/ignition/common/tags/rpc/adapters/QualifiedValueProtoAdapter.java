/*
 * Converts a QualifiedValue to and from QualifiedValuePB: the value goes through the context's
 * value codec, the quality code through the context's message codec, and the timestamp as epoch
 * milliseconds. A null value leaves the value field unset, and decode turns a missing field back
 * into null.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto.QualifiedValuePB;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.Date;

public class QualifiedValueProtoAdapter implements Adapter<QualifiedValuePB, QualifiedValue> {
    @Override
    public QualifiedValuePB parse(ByteString serialized) throws Exception {
        return QualifiedValuePB.parseFrom(serialized);
    }

    @Override
    public QualifiedValuePB encode(QualifiedValue qv, EncodeContext context) throws Exception {
        QualifiedValuePB.Builder pb = QualifiedValuePB.newBuilder();
        Object value = qv.getValue();
        if (value != null) {
            // ProtoSerializationException passes through unchanged so its message is kept; any
            // other failure from the value codec is wrapped in one, so callers see only that type
            // from this step.
            try {
                pb.setValue(context.encodeValue(value));
            } catch (ProtoSerializationException ex) {
                throw ex;
            } catch (Exception e) {
                throw new ProtoSerializationException("Unable to serialize TagValuePB", e);
            }
        }
        pb.setQualityCode( (QualityCodePB) context.encode(qv.getQuality()));
        // Date.getTime gives milliseconds since the epoch and decode rebuilds the Date from the
        // same long, so a timestamp of 1500 ms comes back as 1500 ms; a null timestamp throws
        // here.
        pb.setTimestamp(qv.getTimestamp().getTime());
        return pb.build();
    }

    @Override
    public QualifiedValue decode(QualifiedValuePB message, DecodeContext context) throws Exception {
        Object value = null;
        if (message.hasValue()) {
            try {
                value = context.decodeValue(message.getValue());
            } catch (ProtoSerializationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ProtoSerializationException("Unable to parse TagValuePB", ex);
            }
        }
        return new BasicQualifiedValue(
                value,
                (QualityCode) context.decode(message.getQualityCode()),
                new Date(message.getTimestamp())
        );
    }
}
