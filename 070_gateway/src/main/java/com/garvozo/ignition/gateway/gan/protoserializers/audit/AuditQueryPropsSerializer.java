/*
 * Supplies the default AuditQueryPropsPB instance as its only member, so this serializer names the
 * message type it handles and does no conversion of its own.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.audit;

import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.metro.api.ProtobufSerialized;

public class AuditQueryPropsSerializer implements ProtobufSerialized<AuditRecordProto.AuditQueryPropsPB> {
    @Override
    public AuditRecordProto.AuditQueryPropsPB getProtoMsgInstance() {
        return AuditRecordProto.AuditQueryPropsPB.getDefaultInstance();
    }
}
