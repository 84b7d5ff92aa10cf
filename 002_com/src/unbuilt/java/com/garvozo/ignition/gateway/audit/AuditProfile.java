package com.garvozo.ignition.gateway.audit;

import java.util.Date;
import java.util.List;

/**
 *
 * Each audit profile is responsible for auditing the actions that occur
 * with an ignition project. How the audit data gets stored, and when
 * it gets purged will be controlled by each implementation of a
 * specific audit profile type.
 *
 *
 * @see AuditProfileType
 *
 */
public interface AuditProfile {

    /**
     * Write an audit record to some Auditing storage module.
     *
     * @param record The AuditRecord to be stored.
     */
    public void audit(AuditRecord record);

    /**
     * Query the current Audit log to generate a list of AuditRecords.
     *
     * @param user the user for which to query.
     * @param userHost the user host for which to query.
     * @param action the auditing action for which to query, see {@link AuditAction}.
     * @param module the designer module for which to query
     * @param startDate the start date of when to query after.
     * @param endDate the end date of when to query before.
     * @param value value used to filter records, (i.e. parts of a path name).
     * @param statusCode the status code to query against AuditStatus.
     *
     * @return the list of AuditRecords that were found.
     */
    public List<AuditRecord> query(String user, String userHost,
        String action, String module, Date startDate, Date endDate,
        String value, Integer statusCode) throws Exception;
}
