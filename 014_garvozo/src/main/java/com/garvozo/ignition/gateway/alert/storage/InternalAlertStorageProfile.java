/*
 * Stores alert history in the gateway's internal persistence store and answers history queries
 * against it. receiveAlert opens one session per message, inserts a row when an alert goes active,
 * and stamps every open matching row when the alert clears or is acknowledged. It then trims rows
 * older than the retention period and commits once. query builds a read-only, filtered and sorted
 * query over the same records. The retention trim is throttled through lastRetentionClear, which
 * every call on the instance shares.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class InternalAlertStorageProfile extends AlertStorageProfile {

    // Wait 5 minutes between retention deletes...
    private static final long TIME_BETWEEN_RETENTION_CLEARS = 5 * 60 * 1000;
    /**
     * Multiplied by retention in days: 7 days gives 7 * 86,400,000 = 604,800,000 ms, computed as a
     * long because this constant is a long.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private GatewayContext context;
    private Logger log;
    /**
     * Number of days to keep; null turns retention trimming off entirely.
     */
    private Integer retention;

    /**
     * Starts at 0, so the first alert handled with a retention set always triggers a trim.
     */
    long lastRetentionClear = 0;

    public InternalAlertStorageProfile(GatewayContext context, final String name, Integer retention) {
        // Each profile gets its own logger, named after the profile, so debug output can be
        // enabled for one profile alone.
        this.log = LogManager.getLogger("Alerting.Storage." + name); //$NON-NLS-1$
        this.context = context;
        this.retention = retention;
    }

    @Override
    public List<AlertEvent> query(AlertEventFilterParams filterParams, Date startTimestampFilter, Date endTimestampFilter, String sort) throws Exception {

        SQuery<PersistentAlertStorageRecord> query = new SQuery<PersistentAlertStorageRecord>(PersistentAlertStorageRecord.META, SQueryMode.SREAD_ONLY);

        // Both bounds are inclusive and apply only to the active timestamp; a null bound leaves
        // that side open.
        if (startTimestampFilter != null) {
            query.ge(PersistentAlertStorageRecord.ActiveTimestamp, new Timestamp(startTimestampFilter.getTime()));
        }
        if (endTimestampFilter != null) {
            query.le(PersistentAlertStorageRecord.ActiveTimestamp, new Timestamp(endTimestampFilter.getTime()));
        }

        // filters
        if (filterParams != null) {
            // The text filters go to like exactly as given, so any wildcards must already be in
            // the caller's string; the severity bounds compare against the stored severity number.
            if (filterParams.getSystemFilter() != null) {
                query.like(PersistentAlertStorageRecord.System, filterParams.getSystemFilter());
            }
            if (filterParams.getPathFilter() != null) {
                query.like(PersistentAlertStorageRecord.Path, filterParams.getPathFilter());
            }
            if (filterParams.getStateNameFilter() != null) {
                query.like(PersistentAlertStorageRecord.StateName, filterParams.getStateNameFilter());
            }
            if (filterParams.getMinSeverityFilter() != null) {
                query.ge(PersistentAlertStorageRecord.StateSeverity, filterParams.getMinSeverityFilter());
            }
            if (filterParams.getMaxSeverityFilter() != null) {
                query.le(PersistentAlertStorageRecord.StateSeverity, filterParams.getMaxSeverityFilter());
            }
        }

        // Any sort string starting with a or A, such as ASC, gives oldest first; null or anything
        // else, such as desc, gives newest first.
        if (sort != null && sort.toLowerCase().startsWith("a")) {
            query.ascending(PersistentAlertStorageRecord.ActiveTimestamp);
        }
        else {
            query.descending(PersistentAlertStorageRecord.ActiveTimestamp);
        }

        if (log.isDebugEnabled()) {
            log.debug("Issuing database alert query: " + query); //$NON-NLS-1$
        }

        List<PersistentAlertStorageRecord> records = context.getPersistenceInterface().query(query);
        // The records are copied one by one because a List<PersistentAlertStorageRecord> cannot be
        // returned as a List<AlertEvent>, even though each record implements AlertEvent.
        List<AlertEvent> events = new ArrayList<AlertEvent>();

        for (PersistentAlertStorageRecord record : records) {
            events.add(record);
        }

        return events;
    }

    @Override
    public void receiveAlert(AlertMessage alert) {
        // Update messages are ignored; only activation, clearing and acknowledgement change stored
        // rows.
        if (alert == null || alert.isUpdate()) return;

        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            // The three checks are independent, so one message can create a row and also clear or
            // acknowledge rows in the same session.
            if (alert.isActive()) {
                active(session, alert);
            }
            if (alert.isCleared()) {
                cleared(session, alert);
            }
            if (alert.isAcknowledged()) {
                acknowledged(session, alert);
            }
            // Trimming runs before the commit, so the deletions and this message's changes are
            // committed together.
            deleteOldRecords(session);
            session.commit();
        }
        catch (Exception ex) {
            // Failures are logged and not rethrown, and the commit is skipped for this message.
            log.error(ex.getMessage(), ex);
        }
        finally {
            // The session is closed on every path, including after a failure.
            session.close();
        }
    }

    private void active(PersistenceSession session, AlertMessage alert) {

        if (log.isDebugEnabled()) {
            log.debug("Logging alert \"" + alert + "\" to internal database"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Creates a new row with a generated Id; the values set below are saved by the session
        // commit in receiveAlert.
        PersistentAlertStorageRecord record = session.createWithGeneratedKey(PersistentAlertStorageRecord.META);
        // A missing severity is stored as the ordinal of AlertSeverity.Low.
        record.setEventInfo(alert.getSystem(), alert.getPath(), alert.getStateName(), alert.getStateSeverity() == null ? AlertSeverity.Low.ordinal() : alert.getStateSeverity().ordinal());
        record.setActive(alert.getValue(), alert.getTimestamp());
    }

    private void cleared(PersistenceSession session, AlertMessage alert) {
        if (log.isDebugEnabled()) {
            log.debug("Clearing alert \"" + alert + "\" in internal database"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Matches every row for this system, path and state name that has not yet been cleared, so
        // one message closes all open rows for the same alert.
        SQuery<PersistentAlertStorageRecord> query = new SQuery<PersistentAlertStorageRecord>(PersistentAlertStorageRecord.META);
        query.eq(PersistentAlertStorageRecord.System, alert.getSystem());
        query.eq(PersistentAlertStorageRecord.Path, alert.getPath());
        query.eq(PersistentAlertStorageRecord.StateName, alert.getStateName());
        query.isNull(PersistentAlertStorageRecord.ClearedTimestamp);

        List<PersistentAlertStorageRecord> records = session.query(query);
        for (PersistentAlertStorageRecord record : records) {
            record.setCleared(alert.getValue(), alert.getTimestamp());
        }
    }

    private void acknowledged(PersistenceSession session, AlertMessage alert) {
        if (log.isDebugEnabled()) {
            log.debug("Acknowledging alert \"" + alert + "\" in internal database"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SQuery<PersistentAlertStorageRecord> query = new SQuery<PersistentAlertStorageRecord>(PersistentAlertStorageRecord.META);
        query.eq(PersistentAlertStorageRecord.System, alert.getSystem());
        query.eq(PersistentAlertStorageRecord.Path, alert.getPath());
        query.eq(PersistentAlertStorageRecord.StateName, alert.getStateName());
        // Same matching as in cleared, but on the acknowledgement timestamp, so rows that are
        // already acknowledged keep their original user and time.
        query.isNull(PersistentAlertStorageRecord.AcknowledgedTimestamp);

        List<PersistentAlertStorageRecord> records = session.query(query);
        for (PersistentAlertStorageRecord record : records) {
            record.setAcknowledged(alert.getUser(), alert.getTimestamp());
        }
    }

    private void deleteOldRecords(PersistenceSession session) {

        if (retention != null) {
            // don't trim too often
            long now = System.currentTimeMillis();

            // Example: with the last trim at 10:00:00 and now 10:04:00, 240,000 ms is not over
            // 300,000, so nothing is deleted; at 10:05:01 the trim runs and lastRetentionClear
            // moves to now.
            if (now - lastRetentionClear > TIME_BETWEEN_RETENTION_CLEARS) {
                lastRetentionClear = now;
                // The cutoff is passed as text in this pattern, formatted in the JVM's default
                // time zone.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
                // Deletes by active timestamp only, so a row that went active before the cutoff is
                // removed even if it was cleared or acknowledged later.
                int affected = session.rawUpdateDB(
                        "DELETE FROM " + PersistentAlertStorageRecord.META.getTableName() + //$NON-NLS-1$
                        " WHERE " + PersistentAlertStorageRecord.ActiveTimestamp.getColumnName() + " < ?", //$NON-NLS-1$ //$NON-NLS-2$
                        df.format(new Date(now - retention * MILLIS_PER_DAY)));
                if (affected > 0 && log.isDebugEnabled()) {
                    log.debug("Deleted " + affected + " old alert events."); //$NON-NLS-1$
                }
            }
        }
    }

}
