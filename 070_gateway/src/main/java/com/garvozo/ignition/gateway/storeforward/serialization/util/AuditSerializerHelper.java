package com.garvozo.ignition.gateway.storeforward.serialization.util;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.gateway.audit.storeforward.PersistentAuditRecord;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helper class for the store and forward proto serialization/deserialization methods.
 *
 */
public final class AuditSerializerHelper {
    private AuditSerializerHelper() {
        // should not be instantiated
    }

    /**
     * Creates a proto byte {@link AuditRecordProto.AuditRecordPB} from the {@link PersistentAuditRecord} object without prepending the source tag.
     *
     * @param auditRecord is the {@link PersistentAuditRecord} to convert
     * @return the {@link AuditRecordProto.AuditRecordPB} object that represents the audit record
     */
    public static AuditRecordProto.AuditRecordPB fromAuditRecordToProto(PersistentAuditRecord auditRecord) {
        return fromAuditRecordToProto(auditRecord, null);
    }

    /**
     * Creates a proto byte {@link AuditRecordProto.AuditRecordPB} from the {@link PersistentAuditRecord} object while prepending the source tag.
     *
     * @param auditRecord is the {@link PersistentAuditRecord} to convert
     * @param sourceSystem is the source system name to prepend to the originating system name
     *
     * @return the {@link AuditRecordProto.AuditRecordPB} object that represents the audit record
     */
    public static AuditRecordProto.AuditRecordPB fromAuditRecordToProto(PersistentAuditRecord auditRecord, @Nullable String sourceSystem) {
        // Null text fields become empty strings because proto string setters reject null. A null
        // timestamp is written as Long.MAX_VALUE, the sentinel that fromProtoToAuditRecord reads
        // back as "use the current time".
        return AuditRecordProto.AuditRecordPB.newBuilder()
            .setAction(StringUtils.defaultString(auditRecord.getAction()))
            .setActionTarget(StringUtils.defaultString(auditRecord.getActionTarget()))
            .setActionValue(StringUtils.defaultString(auditRecord.getActionValue()))
            .setActor(StringUtils.defaultString(auditRecord.getActor()))
            .setActorHost(StringUtils.defaultString(auditRecord.getActorHost()))
            .setOriginContext(auditRecord.getOriginatingContext())
            .setTimestamp((auditRecord.getTimestamp() != null) ? auditRecord.getTimestamp().getTime() : Long.MAX_VALUE)
            .setStatus(auditRecord.getStatusCode())
            .setOriginSystem(
                prependSourceToOriginatingSystem(auditRecord.getOriginatingSystem(), sourceSystem))
            .build();
    }

    /**
     * Creates a {@link PersistentAuditRecord} wrapper from a deserialized proto byte array
     *
     * @param auditRecordPB is the {@link AuditRecordProto.AuditRecordPB} to convert
     * @return a {@link PersistentAuditRecord} representation of the given record
     */
    public static PersistentAuditRecord fromProtoToAuditRecord(AuditRecordProto.AuditRecordPB auditRecordPB) {
        // Reverses fromAuditRecordToProto. Text fields that were null on the way in come back as
        // empty strings, not null.
        DefaultAuditRecord auditRecord = DefaultAuditRecord.newBuilder()
                .action(auditRecordPB.getAction())
                .actionValue(auditRecordPB.getActionValue())
                .actionTarget(auditRecordPB.getActionTarget())
                .actor(auditRecordPB.getActor())
                .actorHost(auditRecordPB.getActorHost())
                .timestamp((auditRecordPB.getTimestamp() == Long.MAX_VALUE) ? new Date() : new Date(auditRecordPB.getTimestamp())) // Set the default to system time.
                .originatingSystem(auditRecordPB.getOriginSystem())
                .originatingContext(auditRecordPB.getOriginContext())
                .statusCode(auditRecordPB.getStatus())
                .build();

        //Return the wrapped PersistentAuditRecord.
        return PersistentAuditRecord.wrap(auditRecord);
    }

    private static String prependSourceToOriginatingSystem(final String originatingSystem,
                                                            final @Nullable String sourceSystem) {
        // A blank or null source leaves the originating system as it was, so the one-argument
        // overload adds nothing.
        if (StringUtils.isBlank(sourceSystem)) {
            return originatingSystem;
        }

        QualifiedPath qualifiedPath = QualifiedPath.parseSafe(originatingSystem);

        // When the originating system does not parse as a qualified path, the source is still kept
        // as a plain-text prefix, e.g. "source=A; xyz".
        if (qualifiedPath == null) {
            return "source=" + sourceSystem + "; " + originatingSystem;
        }

        // Parsed paths get the source as a leading "source" component, so the result still parses
        // as a qualified path.
        return qualifiedPath.prepend("source", sourceSystem).toString();
    }
}
