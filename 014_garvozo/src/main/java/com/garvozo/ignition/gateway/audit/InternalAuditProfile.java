/*
 * Stores audit events as persisted records tagged with this profile's id and reads them back
 * through filtered queries. Each audit call opens a session, inserts the record and commits. At
 * most once per half hour, the same call also deletes this profile's records older than the
 * retention window. The last-purge time lives in an unsynchronized field that every call checks
 * and updates. Failures while auditing are logged and never thrown to the caller.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class InternalAuditProfile implements AuditProfile {

    /**
     * Thirty minutes is 1,800,000 ms. The retention purge is not scheduled; it rides on whichever
     * audit call first finds this much time passed.
     */
    private static final long TIME_BETWEEN_RETENTION_CLEARS = 30 * 60 * 1000;
    /**
     * One day is 86,400,000 ms. It is a long, so a product like retentionDays * MILLIS_PER_DAY is
     * computed in long arithmetic.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private GatewayContext context;
    private int retentionDays;
    /**
     * Zero makes the first audit call after construction run a purge.
     */
    private long lastRetentionClear = 0;
    private long profileId;

    private Logger log = Logger.getLogger(getClass());

    InternalAuditProfile(GatewayContext context, int retention, long profileId) {
        this.context = context;
        this.retentionDays = retention;
        this.profileId = profileId;
    }

    public void audit(AuditRecord event) {
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            if (log.isDebugEnabled()) {
                log.debug("Logging event \"" + event + "\"");
            }

            PersistentAuditRecord record =
                    session.createWithGeneratedKey(PersistentAuditRecord.META);

            record.setLong(PersistentAuditRecord.ProfileId, profileId);
            record.setAll(event);

            long now = System.currentTimeMillis();
            // For example, with the last purge at t=0, a call at t=1,800,001 purges and a call at
            // t=1,800,000 does not.
            if ((now - lastRetentionClear) > TIME_BETWEEN_RETENTION_CLEARS) {
                // Set before the delete runs, so a delete that throws still counts as a purge and
                // is not retried until the next interval.
                lastRetentionClear = now;

                // time to clear out old events!
                int affected = session.rawUpdateDB(
                        "DELETE FROM " + PersistentAuditRecord.META.getTableName() +
                        " WHERE " + PersistentAuditRecord.ProfileId.getColumnName() + " = ? AND " +
                        PersistentAuditRecord.Timestamp.getColumnName() + " < ?",
                        new Object[]{
                            profileId,
                            new Date(now - (retentionDays * MILLIS_PER_DAY))});

                if (affected > 0 && log.isDebugEnabled()) {
                    log.debug("Deleted " + affected + " old audit events.");
                }
            }

            // The insert and any purge from this call are committed together on this one session.
            session.commit();
        }
        catch (Exception ex) {
            log.error("Error auditing record [" + event + "], due to underlying exception.", ex);
        }
    }

    /**
     * Only this profile's records are matched. A null or blank string filter, a null date or a
     * null or zero context mask adds no condition. The string filters use LIKE, so callers may
     * pass SQL wildcards.
     */
    public List<AuditRecord> query(String actorFilter, String actionFilter, String actionTargetFilter,
                                   String actionValueFilter, Date startTime, Date endTime, String systemFilter,
                                   Integer contextFilter) {

        SQuery<PersistentAuditRecord> query = new SQuery<>(PersistentAuditRecord.META, SQueryMode.SREAD_ONLY)
                .eq(PersistentAuditRecord.ProfileId, profileId);

        if (startTime != null) {
            query.ge(PersistentAuditRecord.Timestamp, startTime);
        }

        if (endTime != null) {
            query.le(PersistentAuditRecord.Timestamp, endTime);
        }

        if (StringUtils.isNotBlank(actorFilter)) {
            query.like(PersistentAuditRecord.Actor, actorFilter);
        }

        if (StringUtils.isNotBlank(actionFilter)) {
            query.like(PersistentAuditRecord.Action, actionFilter);
        }

        if (StringUtils.isNotBlank(actionTargetFilter)) {
            query.like(PersistentAuditRecord.ActionTarget, actionTargetFilter);
        }

        if (StringUtils.isNotBlank(actionValueFilter)) {
            query.like(PersistentAuditRecord.ActionValue, actionValueFilter);
        }

        if (StringUtils.isNotBlank(systemFilter)) {
            query.like(PersistentAuditRecord.OriginatingSystem, systemFilter);
        }

        // For example, a mask of 5 (binary 101) becomes the list [4, 1]. Bits above the lowest
        // three are ignored.
        if (contextFilter != null && contextFilter != 0) {
            // contextFilter is a bit mask of originating contexts
            List<Object> contexts = new ArrayList<>(3);
            if ((contextFilter & 4) == 4) {
                contexts.add(4);
            }
            if ((contextFilter & 2) == 2) {
                contexts.add(2);
            }
            if ((contextFilter & 1) == 1) {
                contexts.add(1);
            }
            query.in(PersistentAuditRecord.OriginatingContext, contexts.toArray());
        }

        // Results come back oldest first.
        query.ascending(PersistentAuditRecord.Timestamp);

        List<PersistentAuditRecord> records = context.getPersistenceInterface().query(query);
        // The persistent records are copied into a List<AuditRecord> to match the return type.
        List<AuditRecord> copy = new ArrayList<>(records.size());
        copy.addAll(records);
        return copy;
    }
}
