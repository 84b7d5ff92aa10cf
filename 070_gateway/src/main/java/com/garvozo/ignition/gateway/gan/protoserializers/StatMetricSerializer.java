/*
 * Carries a stat metric as JSON. On write, the metric's own JSON form is converted into a protobuf
 * JSON structure. On read, that structure is converted back to JSON and parsed by
 * StatMetric.fromJson, so which fields survive depends on that toJson and fromJson pair.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.StatMetricProto.StatMetricPB;
import com.garvozo.ignition.common.util.ProtoGsonUtils;
import com.garvozo.metro.api.ProtobufSerializable;

public class StatMetricSerializer implements ProtobufSerializable<StatMetric, StatMetricPB> {

    @Override
    public StatMetricPB getProtoMsgInstance() {
        return StatMetricPB.getDefaultInstance();
    }

    @Override
    public StatMetricPB toProtobufMessage(StatMetric statMetric) throws ProtobufSerializationException {
        return StatMetricPB.newBuilder().setJson(ProtoGsonUtils.toProto(statMetric.toJson())).build();
    }

    @Override
    public StatMetric fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (StatMetricPB) theMessage;
        // Reverses the write path step by step: protobuf structure to JSON, then JSON to metric.
        return StatMetric.fromJson(ProtoGsonUtils.toJson(pb.getJson()));
    }

}
