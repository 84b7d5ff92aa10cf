/*
 * Stores remembered subjects as rows in the gateway's internal database, scoped by identity
 * provider name, and periodically deletes expired rows. Callers receive a random value while only
 * its SHA-256 hash is written, so lookups and deletes hash the given id before querying. setup
 * runs the schema work: it renames any existing table and then updates the record table. onStartup
 * reaps once and starts a self-rescheduling reaper chain, and onShutdown cancels it through the
 * future held in nextScheduledReaper. Adds and deletes are announced through the persistence
 * interface, and a failed announcement is only logged.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreCollectors;
import com.google.common.hash.Hashing;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import fenmevik.dataset.SQuery;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

public class InternalDatabaseRememberedSubjects extends AbstractLifecycle {

    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build("gateway.InternalDatabaseRememberedSubjects");

    // A period of zero or less stops the reaper from being rescheduled
    private static final long REAPER_PERIOD_MINUTES;

    static {
        // The period comes from a system property in minutes; a value that doesn't parse as a
        // long, such as "abc", is logged and replaced by 60, while "15" reaps every 15 minutes.
        String prop = System.getProperty("internal.db.remembered.subjects.reaper.period", "60");
        long reaperPeriodMinutes;
        try {
            reaperPeriodMinutes = Long.parseLong(prop);
        } catch (NumberFormatException e) {
            LOG.errorf("Unable to parse reaper period in minutes from '%s' - defaulting to '60'", prop, e);
            reaperPeriodMinutes = 60;
        }
        REAPER_PERIOD_MINUTES = reaperPeriodMinutes;
    }

    private final GatewayContext gatewayContext;
    private final Random random;
    private final Clock clock;
    /**
     * ticker returns nanoseconds, as the NANOSECONDS conversions in the timing logs assume; it
     * only measures durations, while clock supplies wall time for expiry checks.
     */
    private final LongSupplier ticker;

    /**
     * Holds the most recently scheduled reaper so onShutdown can cancel it; each scheduleReaper
     * call replaces the previous value.
     */
    private final AtomicReference<ScheduledFuture<?>> nextScheduledReaper;

    public InternalDatabaseRememberedSubjects(GatewayContext gatewayContext, Random random, Clock clock, LongSupplier ticker) {
        this.gatewayContext = gatewayContext;
        this.random = random;
        this.clock = clock;
        this.ticker = ticker;
        this.nextScheduledReaper = new AtomicReference<>();
    }

    // Ids are stored as SHA-256 hashes of the values handed out to callers
    private static String secureHash(String str) {
        byte[] bytes = Hashing.sha256()
            .hashString(str, StandardCharsets.UTF_8)
            .asBytes();
        // A 32-byte digest encodes to 43 characters, within the 64-character ID column.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public Optional<? extends Subject> getSubject(String idpName, String id) {
        // Only rows with EXP strictly after the current epoch millisecond are returned, so a row
        // expiring at exactly now is already treated as expired even before the reaper deletes it.
        long now = Instant.now(clock).toEpochMilli();
        SQuery<InternalRememberedSubjectRecord> query = new SQuery<>(InternalRememberedSubjectRecord.META)
            .eq(InternalRememberedSubjectRecord.IDP_NAME, idpName)
            .eq(InternalRememberedSubjectRecord.ID, secureHash(id))
            .gt(InternalRememberedSubjectRecord.EXP, now);
        // IDP_NAME and ID together form the primary key, so at most one row can match; toOptional
        // would throw if more than one did.
        return gatewayContext.getPersistenceInterface()
            .query(query)
            .stream()
            .map(InternalRememberedSubjectRecord::getSubject)
            .collect(MoreCollectors.toOptional());
    }

    /**
     * Lists each unexpired subject for one identity provider, using the same strict EXP-after-now
     * filter as getSubject.
     */
    public ImmutableCollection<? extends Subject> getSubjects(String idpName) {
        long now = Instant.now(clock).toEpochMilli();
        SQuery<InternalRememberedSubjectRecord> query = new SQuery<>(InternalRememberedSubjectRecord.META)
            .eq(InternalRememberedSubjectRecord.IDP_NAME, idpName)
            .gt(InternalRememberedSubjectRecord.EXP, now);
        return gatewayContext.getPersistenceInterface()
            .query(query)
            .stream()
            .map(InternalRememberedSubjectRecord::getSubject)
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * Produces the raw id handed to callers: 32 random bytes encoded as 43 URL-safe Base64
     * characters without padding; how unpredictable it is depends on the Random passed to the
     * constructor.
     */
    private String generateRandomValue() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Saves a row keyed by the hash of a fresh random value and returns the unhashed value, which
     * is the only way a caller can find this row again.
     */
    public String createSubject(String idpName, Subject subject, Instant exp) {
        String id = generateRandomValue();
        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        InternalRememberedSubjectRecord record = pi.createNew(InternalRememberedSubjectRecord.META)
            .setIdpName(idpName)
            .setId(secureHash(id))
            .setSubject(subject)
            .setExp(exp);
        pi.save(record);
        // The row is already saved when notification runs, so a failure here is logged and the id
        // is still returned.
        try {
            pi.notifyRecordAdded(record);
        } catch (Exception e) {
            LOG.error("Unable to notify record added", e);
        }
        return id;
    }

    /**
     * Used by deleteSubject and doReap; catching here means one failed notification neither fails
     * the caller nor stops later notifications in a loop.
     */
    private void notifyRecordDeleted(KeyValue kv) {
        LOG.debugf("Notifying record for key '%s' was deleted", kv);
        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        try {
            pi.notifyRecordDeleted(InternalRememberedSubjectRecord.META, kv);
        } catch (Exception e) {
            LOG.errorf("Unable to notify record deleted for key '%s'", kv, e);
        }
    }

    public void deleteSubject(String idpName, String id) {
        SQuery<InternalRememberedSubjectRecord> query = new SQuery<>(InternalRememberedSubjectRecord.META)
            .eq(InternalRememberedSubjectRecord.IDP_NAME, idpName)
            .eq(InternalRememberedSubjectRecord.ID, secureHash(id));
        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        KeyValue kv;
        // The row is looked up and deleted within one session; its KeyValue is taken before
        // deleteRecord, and the notification is sent only after the session is closed.
        try (PersistenceSession ps = pi.getSession()) {
            Optional<InternalRememberedSubjectRecord> optRecord = ps.query(query)
                .stream()
                .collect(MoreCollectors.toOptional());
            // Unlike getSubject this query has no EXP filter, so an expired row not yet reaped is
            // still deleted; an unknown id or one from another provider returns with no
            // notification.
            if (!optRecord.isPresent()) {
                return;
            }
            InternalRememberedSubjectRecord record = optRecord.get();
            kv = new KeyValue(record);
            record.deleteRecord();
        }
        notifyRecordDeleted(kv);
    }

    // Renames an existing legacy table to a backup copy before the record table is created
    private static class BackupLegacyRememberedSubjectRecords implements SchemaFeature{

        /**
         * Builds an ALTER TABLE statement that renames the record table to the same name with _BK
         * appended.
         */
        private static final String BACKUP_QUERY = String.format(
            "ALTER TABLE %s RENAME TO %s_BK",
            InternalRememberedSubjectRecord.META.getTableName(),
            InternalRememberedSubjectRecord.META.getTableName()
        );

        @Override
        public String getFeatureKey() {
            return "BACKUP_LEGACY_REMEMBERED_SUBJECT_RECORDS";
        }

        private boolean doesTableExist(DBInterface db) throws SQLException {
            Connection connection = db.getConnection();
            DatabaseMetaData metadata = connection.getMetaData();
            // Null catalog, schema and type arguments match any, so rs.next() is true when at
            // least one table with this name is reported.
            try (ResultSet rs = metadata.getTables(null, null, InternalRememberedSubjectRecord.META.getTableName(), null)) {
                return rs.next();
            }
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            boolean tableExists = doesTableExist(db);
            // With no such table there is nothing to back up, so the feature only logs.
            if (tableExists) {
                int rowsAffected = db.runUpdateQuery(BACKUP_QUERY);
                LOG.infof("%d rows affected", rowsAffected);
            } else {
                LOG.info("Legacy Remembered Subjects Table not found.");
            }
        }
    }

    /**
     * The backup feature goes to updateSchema before updatePersistentRecords, so an existing table
     * is renamed out of the way before the record table is updated from META.
     */
    public void setup() throws SQLException {
        LOG.debug("Setting up");
        long t0 = ticker.getAsLong();
        SchemaUpdater schemaUpdater = gatewayContext.getSchemaUpdater();
        schemaUpdater.updateSchema("ignition", Collections.singletonList(new BackupLegacyRememberedSubjectRecords()));
        schemaUpdater.updatePersistentRecords(InternalRememberedSubjectRecord.META);
        long t1 = ticker.getAsLong();
        // Ticker deltas are nanoseconds, so a delta of 2,500,000 logs as 2 ms.
        LOG.infof("Set up in %d ms", NANOSECONDS.toMillis(t1 - t0));
    }

    private void doReap() {
        LOG.debug("Starting reaper");

        long t0 = ticker.getAsLong();
        // Rows whose EXP is strictly before now are removed; a row with EXP equal to now is
        // skipped both here and by lookups until a later pass.
        long now = Instant.now(clock).toEpochMilli();
        SQuery<InternalRememberedSubjectRecord> query = new SQuery<>(InternalRememberedSubjectRecord.META)
            .lt(InternalRememberedSubjectRecord.EXP, now);
        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        final List<KeyValue> kvs;
        // Expired rows are deleted one by one inside the session, and their KeyValues are
        // collected so notifications can be sent after the session is closed.
        try (PersistenceSession ps = pi.getSession()){
            List<InternalRememberedSubjectRecord> expiredRecords = ps.query(query);
            kvs = new ArrayList<>(expiredRecords.size());
            for (InternalRememberedSubjectRecord expiredRecord : expiredRecords) {
                kvs.add(new KeyValue(expiredRecord));
                expiredRecord.deleteRecord();
            }
        }
        long t1 = ticker.getAsLong();
        LOG.debugf("Reaper deleted %d expired records in %d ms", kvs.size(), NANOSECONDS.toMillis(t1 - t0));

        // Notifications are skipped when nothing expired; each goes through notifyRecordDeleted,
        // which logs a failure per key and carries on.
        if(!kvs.isEmpty()) {
            LOG.debugf("Notifying %d records were deleted", kvs.size());
            t0 = ticker.getAsLong();
            for (KeyValue kv : kvs) {
                notifyRecordDeleted(kv);
            }
            t1 = ticker.getAsLong();
            LOG.debugf("Record deletion notification completed in %d ms", NANOSECONDS.toMillis(t1 - t0));
        }
    }

    /**
     * Runs one reaping pass and, in finally, schedules the next whether or not doReap threw, so an
     * exception is logged without ending the chain.
     */
    private void reap() {
        if (!isRunning()) {
            LOG.info("Reaper aborted: no longer running");
            return;
        }
        try {
            doReap();
        } catch (Exception e) {
            LOG.error("Unexpected problem reaping expired records", e);
        } finally {
            scheduleReaper();
        }
    }

    /**
     * Runs on the scheduled executor and only hands reap to the gateway executor service, so the
     * reaping itself happens on that service's thread.
     */
    private void executeReaper() {
        if (!isRunning()) {
            LOG.info("Execution of next reaper aborted: no longer running");
            return;
        }
        LOG.debug("Executing next reaper now");
        gatewayContext.getExecutorService().execute(this::reap);
    }

    /**
     * reap, executeReaper and scheduleReaper each check isRunning, so the cycle of reap, then
     * schedule, then executeReaper, then reap again stops at whichever step first sees it false.
     */
    private void scheduleReaper() {
        if (!isRunning()) {
            LOG.info("Scheduling execution of next reaper aborted: no longer running");
            return;
        }
        LOG.debugf("Scheduling next reaper in %d minutes", REAPER_PERIOD_MINUTES);
        if (REAPER_PERIOD_MINUTES > 0L) {
            nextScheduledReaper.set(gatewayContext.getScheduledExecutorService()
                .schedule(this::executeReaper, REAPER_PERIOD_MINUTES, TimeUnit.MINUTES));
        }
    }

    @Override
    protected void onStartup() {
        LOG.debug("Starting up");
        long t0 = ticker.getAsLong();
        // The first pass runs synchronously on the startup thread, so the logged startup time
        // includes deleting whatever has already expired, and its finally starts the periodic
        // chain.
        reap();
        long t1 = ticker.getAsLong();
        LOG.infof("Started up in %d ms", NANOSECONDS.toMillis(t1 - t0));
    }

    @Override
    protected void onShutdown() {
        LOG.debug("Shutting down");
        long t0 = ticker.getAsLong();
        // getAndSet(null) takes the pending future at most once; cancel(false) stops it if it
        // hasn't started but doesn't interrupt a running task, which then depends on the isRunning
        // checks to stop rescheduling.
        ScheduledFuture<?> scheduledFuture = nextScheduledReaper.getAndSet(null);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        long t1 = ticker.getAsLong();
        LOG.infof("Shut down in %d ms", NANOSECONDS.toMillis(t1 - t0));
    }

}
