/*
 * Holds one legacy audit record together with an optional insert statement and a parent logger
 * name, and converts it to the current storage types. With no stored insert query, upgrade wraps
 * the audit record and converts the package's old DefaultAuditRecord first. Otherwise it builds a
 * query item that runs the stored insert with the record's fields as parameters.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.gateway.audit.storeforward.PersistentAuditRecord;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Represents an individual audit record.
 *
 * @deprecated use {@link PersistentAuditRecord}
 */
@Deprecated(since = "8.3.0")
public record AuditProfileData(
    AuditRecord auditRecord,
    String insertQuery,
    String parentLog
) implements DatasourceData {

    // uniquely identifies this version
    private static final long serialVersionUID = 3037488986978918285L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.audit.AuditProfileData",
        AuditProfileData.class.getName()
    );

    public HistoryFlavor getFlavor() {
        return new HistoryFlavor("__datasourcedata__");
    }

    public String getSignature() {
        return "Audit Profile Data";
    }

    public int getDataCount() {
        return 1;
    }

    /**
     * Appends a fixed suffix to the parent logger name, so a parentLog of "Audit" gives
     * "Audit.Store And Forward".
     */
    public String getLoggerName() {
        return parentLog + ".Store And Forward";
    }

    @Override
    public PersistentData upgrade(String engineId) {
        if (insertQuery == null) {
            // Check if we need to upgrade the audit record
            AuditRecord converted = auditRecord instanceof DefaultAuditRecord dar ? dar.upgrade() : auditRecord;

            return PersistentAuditRecord.wrap(converted);
        } else {
            // The arguments are positional and must line up with the placeholders in the stored
            // insert, in this order: timestamp, system, context, actor, host, action, target,
            // value, status code.
            Object[] queryArgs = {
                auditRecord.getTimestamp(),
                auditRecord.getOriginatingSystem(),
                auditRecord.getOriginatingContext(),
                auditRecord.getActor(),
                auditRecord.getActorHost(),
                auditRecord.getAction(),
                auditRecord.getActionTarget(),
                auditRecord.getActionValue(),
                auditRecord.getStatusCode()
            };

            return new com.garvozo.ignition.gateway.datasource.storage.QuerySFData(insertQuery, queryArgs,
                engineId);
        }
    }
}
