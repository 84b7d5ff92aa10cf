/*
 * Converts audit records to and from their protocol buffer messages, either one at a time or as a
 * batch tagged with a profile name. The ValueAdapter methods wrap the single-record message as
 * binary bytes inside an RPC Value and unwrap it again, handing the real work to the message-level
 * encode and decode. Optional fields are written only when set and are read back with fixed
 * defaults. As a result, null strings, a status of -1 and an origin context of 0 all survive a
 * round trip.
 */
package com.garvozo.ignition.common.audit.rpc;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.rpc.proto.ValueAdapter;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public final class AuditProfileProtoSerializer implements ValueAdapter<AuditRecord> {

  @Override
  public AuditRecord decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
    try {
      // Any failure while parsing the bytes or building the record is rethrown wrapped in
      // ProtoSerializationException.
      return decode(AuditRecordProto.AuditRecordPB.parseFrom(serialized.getBinaryValue().toByteArray()));
    } catch (Exception e) {
      throw new ProtoSerializationException(e);
    }
  }

  @Override
  public Value encode(AuditRecord auditRecord, SerializationContext serializationContext) throws ProtoSerializationException {
    return Value.newBuilder().setBinaryValue(encode(auditRecord).toByteString()).build();
  }

  public AuditRecord decode(AuditRecordProto.AuditRecordPB auditRecordPB) {
    // Absent optional strings become null, a missing origin context becomes 0 and a missing status
    // becomes -1. The timestamp is read unconditionally, so an unset one becomes the epoch, which
    // is protobuf's default of 0 millis.
    return new DefaultAuditRecord(
      auditRecordPB.getAction(),
      auditRecordPB.hasActionTarget() ? auditRecordPB.getActionTarget() : null,
      auditRecordPB.hasActionValue() ? auditRecordPB.getActionValue() : null,
      auditRecordPB.hasActor() ? auditRecordPB.getActor() : null,
      auditRecordPB.hasActorHost() ? auditRecordPB.getActorHost() : null,
      auditRecordPB.hasOriginContext() ? auditRecordPB.getOriginContext() : 0,
      auditRecordPB.hasOriginSystem() ? auditRecordPB.getOriginSystem() : null,
      auditRecordPB.hasStatus() ? auditRecordPB.getStatus() : -1,
      new Date(auditRecordPB.getTimestamp())
    );
  }

  public AuditRecordProto.AuditRecordPB encode(AuditRecord auditRecord) {
    // Action, origin context and timestamp are always set, so a null action or timestamp fails
    // here instead of being left out.
    var builder = AuditRecordProto.AuditRecordPB.newBuilder()
      .setAction(auditRecord.getAction())
      .setOriginContext(auditRecord.getOriginatingContext())
      .setTimestamp(auditRecord.getTimestamp().getTime());

    if (auditRecord.getActionTarget() != null) {
      builder.setActionTarget(auditRecord.getActionTarget());
    }
    if (auditRecord.getActionValue() != null) {
      builder.setActionValue(auditRecord.getActionValue());
    }
    if (auditRecord.getActor() != null) {
      builder.setActor(auditRecord.getActor());
    }
    if (auditRecord.getActorHost() != null) {
      builder.setActorHost(auditRecord.getActorHost());
    }
    // -1 is the no-status value that decode restores when the field is absent.
    if (auditRecord.getStatusCode() != -1) {
      builder.setStatus(auditRecord.getStatusCode());
    }
    if (auditRecord.getOriginatingSystem() != null) {
      builder.setOriginSystem(auditRecord.getOriginatingSystem());
    }

    return builder.build();
  }

  public AuditRecordProto.AuditRecordsPB encode(String profileName, List<AuditRecord> auditRecords) {
    var builder = AuditRecordProto.AuditRecordsPB.newBuilder()
      .setProfile(profileName);

    auditRecords.stream()
      .map(this::encode)
      .forEach(builder::addRecords);

    return builder.build();
  }

  /**
   * Reverses the batch encode; records come back in message order in an unmodifiable list.
   */
  public Pair<String, List<AuditRecord>> decode(AuditRecordProto.AuditRecordsPB auditRecordsPB) {
    return Pair.of(
      auditRecordsPB.getProfile(),
      auditRecordsPB.getRecordsList().stream()
        .map(this::decode)
        .toList()
    );
  }

}
