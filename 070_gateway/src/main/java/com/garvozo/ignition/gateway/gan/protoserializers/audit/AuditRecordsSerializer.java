/*
 * Exposes the default AuditRecordsPB instance through getProtoMsgInstance, its only method, to
 * identify the message type; no separate Java model is converted here.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.audit;

import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.metro.api.ProtobufSerialized;

public class AuditRecordsSerializer implements ProtobufSerialized<AuditRecordProto.AuditRecordsPB> {
    @Override
    public AuditRecordProto.AuditRecordsPB getProtoMsgInstance() {
        return AuditRecordProto.AuditRecordsPB.getDefaultInstance();
    }
}
