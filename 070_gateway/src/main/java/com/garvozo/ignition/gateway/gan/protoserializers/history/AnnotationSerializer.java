/*
 * Converts history annotations to and from AnnotationPB by handing both directions to
 * HistorySerializerHelper, so the field mapping lives there and this class only adapts it to the
 * ProtobufSerializable interface.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;
import com.garvozo.metro.api.ProtobufSerializable;

public class AnnotationSerializer implements ProtobufSerializable<Annotation, HistoryDataProto.AnnotationPB> {

    @Override
    public HistoryDataProto.AnnotationPB getProtoMsgInstance() {
        return HistoryDataProto.AnnotationPB.getDefaultInstance();
    }

    @Override
    public HistoryDataProto.AnnotationPB toProtobufMessage(Annotation ann) throws ProtobufSerializationException {
        return HistorySerializerHelper.toAnnotationPB(ann);
    }

    @Override
    public Annotation fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The incoming Message is cast to AnnotationPB before delegation, so any other message
        // type fails with ClassCastException rather than reaching the helper.
        return HistorySerializerHelper.fromAnnotationPB((HistoryDataProto.AnnotationPB) theMessage);
    }
}
