/*
 * Stores alarm journal events in a local SQLite database reached through a supplied DataSource,
 * and prunes old rows on a schedule. storeData splits the incoming list into batches and writes
 * all of them in one transaction. For each event it inserts a core row, reads back that row's id,
 * and then inserts the event's data rows under that id. The inner maintenance task deletes event
 * data and core events older than the pruning period, but only while the gateway is active. After
 * data rows are removed, it may reset the Syncable's last sync id.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The edge journal sink, which writes directly to a sqlite database owned by the alarm journal.
 */
public class LocalAlarmJournalSink extends DatabaseAlarmJournalSink {

    /**
     * SQLite dialect translator, shared by every instance and used when verifying both journal
     * tables.
     */
    private static final DBTranslator DB_TRANSLATOR = new JournalTables.SqlLiteDbTranslator();

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataSinks.Local.AlarmJournalSink");

    /**
     * Optional sync tracker; the maintenance task null-checks it and resets its last sync id after
     * pruning.
     */
    private final Syncable syncable;
    /**
     * Source of every connection this sink opens, both for storing and for pruning.
     */
    private final DataSource dataSource;

    public LocalAlarmJournalSink(
        GatewayContext context,
        AlarmJournalSettings settings,
        DataSource dataSource,
        Syncable syncable) {
        super(context, settings, false);
        this.dataSource = dataSource;
        this.syncable = syncable;
    }

    /**
     * Synchronized so startup initialization cannot overlap the other synchronized members, such
     * as isAccepting.
     */
    protected synchronized void onStartup() {
        initialize();
    }

    /**
     * Verifies the event table first and then the event data table, over one connection that
     * try-with-resources closes even if verification throws.
     */
    @Override
    protected void verifyTables() throws Exception {
        try (Connection connection = getConnection()) {
            JournalTables.EventTable.verifyTable(journalSettings.eventTableName(), connection, DB_TRANSLATOR, false);
            JournalTables.EventDataTable.verifyTable(journalSettings.eventDataTableName(), connection, DB_TRANSLATOR);
        }
    }

    @Override
    protected Runnable getJournalMaintenanceTask() {
        return new LocalJournalMaintenanceTask();
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    /**
     * Created lazily on first use, with a double quote as the identifier quote, and then reused on
     * later calls.
     */
    @Override
    protected QueryCache getQueryCache() {
        if (queryCache == null) {
            queryCache = new QueryCache("\"");
        }
        return queryCache;
    }

    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Returns null because this sink reads from its own DataSource rather than a named gateway
     * datasource; isDatasourceAvailable matches this by always reporting true.
     */
    @Override
    protected @Nullable Datasource getDatasource() {
        return null;
    }

    @Override
    public synchronized boolean isAccepting() {
        // The edge sink should always be able to accept data from the S&F system, even if there is no database connection
        return true;
    }

    /**
     * All batches share one transaction, so a failure in any batch rolls back every earlier batch
     * and surfaces as DataStorageException. The metric is recorded only after a successful commit.
     */
    public void storeData(List<DefaultJournalEvent> data) throws DataStorageException {
        Connection conn = null;
        try {
            conn = getConnection();
            // Turning auto-commit off lets the single commit below cover all batches, and it is
            // the flag the rollback branch checks before rolling back.
            conn.setAutoCommit(false);

            // Ceiling division that requires a positive batchSize: with 250 events and batchSize
            // 100, (250 + 99) / 100 = 3 batches, covering [0,100), [100,200) and [200,250). An
            // empty list gives 0 batches, so only an empty commit runs.
            int totalBatches = (data.size() + batchSize - 1) / batchSize;
            for (int i = 0; i < totalBatches; i++) {
                int start = i * batchSize;
                int end = Math.min(start + batchSize, data.size());
                List<DefaultJournalEvent> batch = data.subList(start, end);
                storeToConnection(conn, batch);
            }
            conn.commit();
            markStoreMetric(PersistentDataUtil.size(data));
        } catch (Exception e) {
            try {
                // conn is still null if getConnection itself threw; in that case there is nothing
                // to roll back, and the exception is simply wrapped.
                if (conn != null && !conn.getAutoCommit()) {
                    conn.rollback();
                }
                getLogger().debug("Error storing data, transaction rolled back successfully.", e);
            } catch (Exception rE) {
                getLogger().error("Error rolling back transaction.", rE);
            }
            throw new DataStorageException(e);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Core rows must be inserted first because insertEventData needs their generated ids, which
     * come back in the same order as the events.
     */
    private void storeToConnection(Connection conn, List<DefaultJournalEvent> data) throws Exception {
        List<Long> eventIds = insertEventCore(conn, data);
        insertEventData(conn, eventIds, data);
        getLogger().tracef("Stored events to local alarm journal: %s", data);
    }

    /**
     * Returns one id per event, in list order, so insertEventData can pair each event with its
     * core row. If no id can be found for any single event, the method throws, which makes
     * storeData roll back the whole transaction.
     */
    private List<Long> insertEventCore(Connection conn, List<DefaultJournalEvent> journalEvents) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        // Checked once per call: when the driver cannot return generated keys, every event falls
        // back to the max-id query below.
        boolean fetchGeneratedKeys = conn.getMetaData().supportsGetGeneratedKeys();

        for (DefaultJournalEvent journalEvent : journalEvents) {
            Integer generatedId = null;
            // A new prepared statement is built for each event so that its generated keys belong
            // to that single insert.
            try (PreparedStatement stmt = getInsertCoreStatement(conn, fetchGeneratedKeys)) {
                int idx = 1;
                stmt.setString(idx++, journalEvent.getUuid());
                stmt.setString(idx++, journalEvent.getSource());
                stmt.setString(idx++, journalEvent.getDisplayPath());
                stmt.setInt(idx++, journalEvent.getPriority());
                stmt.setInt(idx++, journalEvent.getEventType());
                stmt.setInt(idx++, journalEvent.getEventFlags());
                // The last of the seven parameters; its position must match the column order of
                // the statement returned by getInsertCoreStatement.
                stmt.setTimestamp(idx, new Timestamp(journalEvent.getEventData().getTimestamp()));
                stmt.executeUpdate();
                if (fetchGeneratedKeys) {
                    ResultSet rs = stmt.getGeneratedKeys();
                    if (rs.next()) {
                        generatedId = TypeUtilities.toInteger(rs.getObject(1));
                    }
                }
            }
            // Fallback for when generated keys are unsupported or come back empty. It reads the
            // table's highest id over the same connection, which inside the open transaction
            // should be the row just inserted.
            if (generatedId == null) {
                try (Statement stmt = conn.createStatement()) {
                    ResultSet rs = stmt.executeQuery(JournalTables.EventTable.getMaxIdQuery(journalSettings.eventTableName()));
                    if (rs.next()) {
                        generatedId = TypeUtilities.toInteger(rs.getObject(1));
                    }
                }
            }
            // Neither the generated key nor the max-id query gave an id.
            if (generatedId == null) {
                throw new DataStorageException("Unable to retrieve new alarm core table ID from inserted event. Must fallback!");
            }
            ids.add(TypeUtilities.toLong(generatedId));
        }
        return ids;
    }

    /**
     * The local database is treated as always reachable, in keeping with isAccepting.
     */
    @Override
    protected boolean isDatasourceAvailable() {
        return true;
    }

    /**
     * Prunes the local journal. It runs only when a context exists and the redundancy manager
     * reports this gateway as active, which keeps a non-active peer from deleting rows.
     */
    protected class LocalJournalMaintenanceTask implements Runnable {
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            int updatedDataRows = 0;
            try (Connection conn = getConnection()) {
                if (getContext() != null && getContext().getRedundancyManager().isActive()) {
                    getLogger().debugf("Starting journal prune task.");

                    // pruningPeriod is subtracted as milliseconds: with start = 100,000,000 and a
                    // period of 86,400,000, rows older than timestamp 13,600,000 are deleted.
                    Timestamp targetTime = new Timestamp(start - journalSettings.pruningPeriod());
                    QueryCache qc = new QueryCache("\"");
                    // Event data is deleted before core events, using the configured table names.
                    updatedDataRows = SQLiteUtils.runPrepUpdateQuery(conn, qc.getQuery(null, JournalTables.EventDataTable.getPruneDeleteQuery(journalSettings.eventDataTableName(), journalSettings.eventTableName())), targetTime);
                    int mainRows = SQLiteUtils.runPrepUpdateQuery(conn, qc.getQuery(null, JournalTables.EventTable.getPruneDeleteQuery(journalSettings.eventTableName())), targetTime);

                    if (getLogger().isDebugEnabled()) {
                        getLogger().debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.", FormatUtil.formatDurationSince(start), mainRows, updatedDataRows);
                    }
                } else {
                    getLogger().debug("Will not execute journal prune task, the gateway is not active.");
                }
            } catch (SQLException e) {
                getLogger().error("Unhandled exception running maintenance task on Edge Alarm Journal", e);
            }

            // updatedDataRows stays 0 when pruning was skipped or threw SQLException, so a sync
            // reset happens only after data rows were actually deleted. It then also requires the
            // syncable's count from id 0, converted by toBool, to be false.
            if(syncable != null){
                if (updatedDataRows > 0 && !TypeUtilities.toBool(syncable.getSyncableCount(0L))) {
                    syncable.setLastSyncId(0L);
                }
            }
        }
    }
}
