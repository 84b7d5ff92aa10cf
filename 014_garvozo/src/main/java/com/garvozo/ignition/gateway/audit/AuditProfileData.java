/*
 * Wraps one audit record and its insert statement so a store-and-forward pipeline can write the
 * record to a datasource later. storeToConnection binds the record's nine fields as parameters of
 * the prepared insert. The flavor comes from the FLAVOR constant inherited from DatasourceData.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;

class AuditProfileData implements DatasourceData {
    private final AuditRecord auditRecord;
    private final String insertQuery;
    private final String parentLog;

    AuditProfileData(AuditRecord auditRecord, String insertQuery, String logName) {
        this.auditRecord = auditRecord;
        this.insertQuery = insertQuery;
        parentLog = logName;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return FLAVOR;
    }

    @Override
    public String getSignature() {
        return "Audit Profile Data";
    }

    @Override
    public int getDataCount() {
        // Each instance carries exactly one audit record, so the count is fixed at 1.
        return 1;
    }

    @Override
    public String getLoggerName() {
        // The logger name is built from the log name given at construction, so a log name "A"
        // gives "A.Store And Forward".
        return parentLog + ".Store And Forward";
    }

    @Override
    public void storeToConnection(SRConnection conn) throws Exception {
        // The argument order must match the placeholder order in insertQuery: timestamp,
        // originating system, originating context, actor, actor host, action, target, value,
        // status code. Any exception from the connection propagates to the caller.
        conn.runPrepUpdate(
            insertQuery,
            auditRecord.getTimestamp(),
            auditRecord.getOriginatingSystem(),
            auditRecord.getOriginatingContext(),
            auditRecord.getActor(),
            auditRecord.getActorHost(),
            auditRecord.getAction(),
            auditRecord.getActionTarget(),
            auditRecord.getActionValue(),
            auditRecord.getStatusCode()
        );
    }
}
