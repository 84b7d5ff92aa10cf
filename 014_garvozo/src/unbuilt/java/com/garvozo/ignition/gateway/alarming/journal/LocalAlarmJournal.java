/*
 * Stores alarm journal events in a SQLite database file under the gateway data directory, answers
 * filtered queries against it, and syncs new rows to an alarm journal on a remote gateway. The
 * constructors apply the configuration through configSettings. startup then runs tryInit, which
 * verifies both tables and registers the prune task, and retries every 60 seconds until that
 * works. storeRawEvent filters each event and hands it to EdgeAlarmJournalData, which writes one
 * main row plus its data rows in one transaction. sync reads the alarm_events rows whose id is
 * above the last synced id, turns each into a RemoteEvent or UnfilteredEvent, sends the batch, and
 * on success returns the last id reported by the query. The lazily built url and the once-decided
 * useUnfilteredEvents flag are shared by every method that follows.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.UnfilteredEventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.LocalJournalConfig;
import com.garvozo.ignition.gateway.alarming.config.LocalJournalRecord;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.journal.remote.RemoteEvent;
import com.garvozo.ignition.gateway.alarming.journal.remote.UnfilteredEvent;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sync.EdgeSyncSettings;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.ignition.gateway.util.SQLiteUtils;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;

/**
 * An alarm journal that stores data in a local database file.
 */
public class LocalAlarmJournal extends AbstractDatabaseAlarmJournal implements Syncable {
    /**
     * Returned by getKey as this journal's identity toward the sync machinery, and used in sync
     * log messages.
     */
    public static final String JOURNAL_NAME = "Edge Alarm Journal";

    /**
     * With the file name pattern alarmjournal_%s.idb, the default name EdgeJournal yields this
     * same file name, so moving this file into edge_data keeps its name and changes only its
     * directory.
     */
    private static final String LEGACY_DB_FILENAME = "alarmjournal_EdgeJournal.idb";
    /**
     * Name given by the protected constructor; isEdgeJournal compares name against it, so any
     * journal with this exact name takes the edge_data path and the sync deregistration.
     */
    private static final String LEGACY_DB_NAME = "EdgeJournal";

    /**
     * Table alias that newEventQuery gives to alarm_events; it is package-visible so other query
     * code can qualify columns the same way.
     */
    static final String EVENT_ALIAS = "e";

    /**
     * Logged at most once per minute and returned as the failure reason when sync finds neither
     * plugin available.
     */
    private static final String NO_EDGE_PLUGIN = "Neither the Enterprise plugin nor the Sync plugin is available on this Edge gateway. The alarm journal " +
        "cannot be synced to a remote gateway.";

    /**
     * Lowest remote platform version that updateUnfilteredEvents treats as able to accept
     * UnfilteredEvent entries.
     */
    private static final Version UNFILTERED_EVENT_VERSION = Version.parse("8.0.11");

    /**
     * The DB filename, stored under the data directory
     */
    private final String filename;
    /**
     * Only the protected constructor supplies this; journals made by LocalJournalType get null.
     * sync and getSyncSettings read it.
     */
    private final EdgeSyncSettings syncSettings;
    /**
     * Null until the first getConnection call, which builds it once; after that every connection
     * and each EdgeJournalQuery uses the same path.
     */
    private String url;

    // see updateUnfilteredEvents(ServerId) for docs on this
    private Boolean useUnfilteredEvents = null;

    /**
     * Builds the default journal: its name is LEGACY_DB_NAME and it is not query-only, so
     * isEdgeJournal is true and its file lives under edge_data.
     */
    protected LocalAlarmJournal(@Nonnull GatewayContext context, boolean enabled, @Nonnull LocalJournalConfig settings, @Nonnull EdgeSyncSettings syncSettings) {
        this(context, LEGACY_DB_NAME, enabled, false, settings, syncSettings);
    }

    /**
     * Fields are set before configSettings runs, because configSettings builds taskOwnerId from
     * name. For example, the name Plant1 gives the file alarmjournal_Plant1.idb. A config error
     * sets errored instead of throwing, so construction always completes.
     */
    private LocalAlarmJournal(@Nonnull GatewayContext context, String name, boolean enabled, boolean queryOnly, @Nonnull LocalJournalConfig settings,
        @Nullable EdgeSyncSettings syncSettings) {
        super(context);

        this.enabled = enabled;
        this.queryOnly = queryOnly;
        this.name = name;
        this.filename = String.format("alarmjournal_%s.idb", name);
        this.syncSettings = syncSettings;

        configSettings(settings);
    }

    @Override
    public void startup() {
        // Nothing is started while the journal is disabled
        if (!enabled) {
            log.debug("Alarm journal system won't be started - it is currently disabled.");
            return;
        }

        try {
            // Clears the flag left by an earlier shutdown so that a restarted journal runs again.
            shutdown = false;

            // tryInit catches its own setup failures and schedules a retry, so a failed table
            // check does not reach the catch below; it still leaves initialized false.
            tryInit();

            log.info("Alarm journal system started.");
        } catch (Exception e) {
            log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
            errored = true;
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Only the journal named LEGACY_DB_NAME is deregistered from the sync manager; other local
        // journals skip this step.
        if (isEdgeJournal()) {
            context.getSyncManager().deregister(this);
        }
    }

    @Override
    public void storeRawEvent(String source, String dispPath, String uuid, int priority, int eventType, int eventFlags,
        EventData data) {

        // shouldSkipEvent applies the inherited settings; the trace message picks its reason text
        // from enabled.
        if (shouldSkipEvent(source, dispPath, uuid, priority, eventType, eventFlags)) {
            log.tracef("Will not store event: %s. (%s, %s, %s, %d, %d, [%s])",
                enabled ? "journal settings prevent storage" : "journal not enabled",
                source, dispPath, uuid, eventType, eventFlags, data);
            return;
        }

        // Table names are fixed, so every local journal file has the same two tables whatever the
        // journal's name.
        EdgeAlarmJournalData storeObject =
            new EdgeAlarmJournalData(name, "alarm_events", "alarm_event_data", source, dispPath,
                uuid, priority, eventType, eventFlags, data, storedEventProps);

        // Each event gets its own connection. Autocommit is off so that storeToConnection's single
        // commit covers the main row and all data rows. If any step throws, the partial insert is
        // rolled back, and the connection is closed in every case.
        Connection conn = null;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            storeObject.storeToConnection(conn);
        } catch (Exception e) {
            log.error("Error logging alarm event to the database.", e);
            DBUtilities.rollback(conn);
        } finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    public AlarmQueryResult query(@Nonnull AlarmFilter filter) throws Exception {
        // Opens a new connection on each call and passes it, with the shared url, to
        // EdgeJournalQuery.
        return new EdgeJournalQuery(filter,getConnection(),url).execute();
    }

    /**
     * Copies the record's values into the inherited filter and prune fields; with the default name
     * the task owner id is AlarmJournal[EdgeJournal]. If any getter throws, the fields after it
     * keep their previous values and errored is set.
     */
    private void configSettings(@Nonnull LocalJournalConfig settings) {
        try {
            taskOwnerId = String.format("AlarmJournal[%s]", name);
            minPriority = settings.getMinimumPriority().getIntValue();
            allowShelved = settings.getStoreShelved();
            sourceFilterList = getPatternList(settings.getSourceFilter());
            displayPathFilterList = getPatternList(settings.getPathFilter());
            displayPathOrSourceFilterList = getPatternList(settings.getPathOrSourceFilter());
            storedEventProps = settings.getEventTypesToStore();
            prunePeriod = settings.getPrunePeriodMS();
        } catch (Exception e) {
            log.error("Error starting internal alarm journaling system (config settings). Alarm events will not be stored.", e);
            errored = true;
        }
    }

    /**
     * tryAgain is cleared only after both verifyTables and registerPruneTask succeed. Any
     * exception leaves it true, and the method schedules itself once more after 60000 ms, so it
     * repeats until it works. The disabled check returns from the method itself, which skips the
     * retry.
     */
    private void tryInit() {
        boolean tryAgain = true;
        try {
            if (!enabled) {
                return;
            }

            verifyTables();
            registerPruneTask();

            tryAgain = false;
            initialized = true;
            log.info("Alarm journal initialized successfully.");
        } catch (Exception e) {
            log.error("Alarm journal initialization failed. Will try again in 60 seconds.", e);
        }
        if (tryAgain) {
            getContext().getExecutionManager()
                .executeOnce(this::tryInit, 60000);
        }
    }

    /**
     * Checks both tables on one connection, which is closed even when a check throws; the
     * exception is passed on so that tryInit will retry.
     */
    private void verifyTables() throws Exception {
        Connection conn = null;

        try {
            conn = getConnection();
            EdgeJournalTables.EventTable.verifyTable("alarm_events", conn);
            EdgeJournalTables.EventDataTable.verifyTable("alarm_event_data", conn);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Builds the URL on the first call only. For the default journal the path is
     * dataDir/edge_data/alarmjournal_EdgeJournal.idb; an old file at the data directory root is
     * copied there and then deleted. A copy error is logged and not rethrown, so the URL still
     * points at the new path. If the target file already exists, Files.copy with no options
     * throws, and the old file stays in place.
     */
    protected Connection getConnection() throws SQLException {
        if (url == null) {
            Path dataDir = context.getSystemManager().getDataDir().toPath();
            Path dbPath;
            if (isEdgeJournal()) {
                Path existingDb = dataDir.resolve(LEGACY_DB_FILENAME);
                dbPath = dataDir.resolve("edge_data").resolve(filename);
                try {
                    Files.createDirectories(dbPath.getParent());

                    if (Files.exists(existingDb) && Files.isRegularFile(existingDb)) {
                        Files.copy(existingDb, dbPath);
                        Files.delete(existingDb);
                    }
                } catch (Exception fe) {
                    log.errorf("Unable to copy existing edge alarm journal file '%s' to new location '%s'",
                        existingDb.toAbsolutePath(), dbPath.toAbsolutePath(), fe);
                }
            } else {
                dbPath = dataDir.resolve(filename);
            }
            url = "jdbc:sqlite:" + dbPath;
        }
        // Returns a new connection on every call; callers own it and must close it, as the
        // try-with-resources blocks and DBUtilities.close calls in this class do.
        return DriverManager.getConnection(url);
    }

    /**
     * @return true if this is the default journal using settings via the Edge config panel.
     */
    private boolean isEdgeJournal() {
        return LEGACY_DB_NAME.equals(name);
    }

    @Override
    protected Runnable getJournalMaintenanceTask() {
        // The inherited maintenance scheduling runs this task to prune old rows from the local
        // file.
        return new EdgeJournalMaintTask();
    }

    /**
     * Selects the eight alarm_events columns under alias e, quoting identifiers with double
     * quotes; getSyncQuery adds the id filter to it.
     */
    static DBQuery newEventQuery() {
        DBQuery query = new DBQuery("\"", DatabaseVendor.MYSQL);
        query.setCurrentTableAlias(EVENT_ALIAS);
        query.addTable("alarm_events");
        query.addReturnColumn("id", SQLType.INTEGER);
        query.addReturnColumn("eventid", SQLType.VARCHAR);
        query.addReturnColumn("source", SQLType.VARCHAR);
        query.addReturnColumn("displaypath", SQLType.VARCHAR);
        query.addReturnColumn("priority", SQLType.INTEGER);
        query.addReturnColumn("eventtime", SQLType.DATE);
        query.addReturnColumn("eventtype", SQLType.INTEGER);
        query.addReturnColumn("eventflags", SQLType.INTEGER);
        return query;
    }

    /**
     * Holds one event's values, with the table names to write into. storeToConnection inserts the
     * main row, then one data row per stored property, then commits.
     */
    public static class EdgeAlarmJournalData implements DatasourceData {

        private static final long serialVersionUID = 1L;

        /**
         * Properties in this set are referenced as columns in the main table. They will not be
         * stored in the data table no matter what.
         */
        static final transient Set<Property<?>> CORE_TABLE_PROPS = Set.of(
            CommonAlarmProperties.EventTime
        );

        private String profileName;
        private String tableName;
        private String dataTableName;
        private String source;
        private String dispPath;
        private String uuid;
        private int priority;
        private int eventType;
        private int eventFlags;
        private EventData data;

        /**
         * The event property types chosen in the journal config; only EventProperty values of
         * these types are stored, except in the cases that store everything.
         */
        private Set<EventPropertyType> storedProps;
        /**
         * Created at the start of each storeToConnection call; storeEventData reads it, so it must
         * run after that assignment.
         */
        protected transient QueryCache qc;

        EdgeAlarmJournalData(String profile, String tableName, String dataTableName, String source, String dispPath, String uuid, int priority,
            int eventType, int eventFlags, EventData data, Set<EventPropertyType> storedProps) {
            super();

            this.profileName = profile;
            this.tableName = tableName;
            this.dataTableName = dataTableName;
            this.source = source;
            this.dispPath = dispPath;
            this.uuid = uuid;
            this.priority = priority;
            this.eventType = eventType;
            this.eventFlags = eventFlags;
            this.data = data;
            this.storedProps = storedProps;
        }

        /**
         * Makes a sub-logger on each call rather than caching one.
         */
        private static LoggerEx getLog() {
            return AlarmLoggers.Journal.createSubLogger("EdgeAlarmJournal.EdgeAlarmJournalData");
        }

        @Override
        public HistoryFlavor getFlavor() {
            return FLAVOR;
        }

        @Override
        public String getSignature() {
            return "Alarm Journal Event";
        }

        @Override
        public int getDataCount() {
            // Each instance carries exactly one event.
            return 1;
        }

        @Override
        public String getLoggerName() {
            // We'll manually save output
            return null;
        }

        /**
         * The insert parameters are uuid, source, dispPath, priority, eventType, eventFlags and
         * the event time, in that order, and the generated key becomes eventId for the data rows.
         * The commit here makes the two writes atomic only when the caller has turned autocommit
         * off, as storeRawEvent does.
         */
        public void storeToConnection(@Nonnull Connection conn) throws Exception {
            qc = new QueryCache("\"");
            String query = qc.getQuery(null, EdgeJournalTables.EventTable.getInsertQuery(tableName));

            long eventId =
                SQLiteUtils.runPrepInsertGetKey(conn, tableName, query, uuid, source, dispPath, priority, eventType, eventFlags,
                    new Date(data.getTimestamp()));

            storeEventData(conn, eventId, data);

            conn.commit();

            if (getLog().isTraceEnabled()) {
                getLog().tracef("Stored event to alarm journal (%s, %s, %s, %d, %d, [%s])", source, dispPath, uuid, eventType, eventFlags, data);
            }
        }

        /**
         * Returns an empty set for null or empty data. For UnfilteredEventData, for events with
         * flag 1 set, and for Ack transitions it returns all properties. Otherwise it keeps only
         * EventProperty entries whose type is in storedProps, plus EventValue. For example, an
         * Active event without flag 1 whose data holds EventValue and a property of an
         * unconfigured type stores only EventValue.
         */
        @Nonnull
        Collection<Property<?>> getPropertiesToStore(@Nullable EventData data) {
            Set<Property<?>> ret = new HashSet<>();

            if (data == null || data.getCount() == 0) {
                // no data
                return ret;
            }

            // Special case for Unfiltered event types
            if (data instanceof UnfilteredEventData) {
                return data.getProperties();
            }

            // Events with flag 1 set, and acknowledgements, store all of their data regardless of configuration.
            if (Flags.hasFlag(eventFlags, 1) || eventType == AlarmStateTransition.Ack.getIntValue()) {
                // store everything!
                return data.getProperties();
            } else { // only include the types they've configured
                for (Property<?> p : data.getProperties()) {
                    if (p instanceof EventProperty && storedProps.contains(((EventProperty)p).getPropertyType())) {
                        ret.add(p);
                    } else if (getLog().isTraceEnabled()) {
                        getLog().tracef(
                            "Will not store event data for property '%s': either the property is not the correct type, or the event " +
                                "type is not configured for storage. [%s]",
                            p.getName(), p);
                    }
                }

                // Add the current event value - separate property, not in the thresholds
                if (data.contains(CommonAlarmProperties.EventValue)) {
                    // EventValue is added even when it fails the type check in the loop above, so
                    // the current value is always kept when present.
                    ret.add(CommonAlarmProperties.EventValue);
                }
            }

            return ret;
        }

        /**
         * Writes one row per property through a single prepared statement, all inside the caller's
         * transaction. Each row holds eventId, the property name and a type class code, then
         * integer, float and string value columns, with only the one matching the type class
         * filled and the other two null.
         */
        void storeEventData(@Nonnull Connection conn, long eventId, @Nonnull EventData data) throws Exception {
            Collection<Property<?>> propsToStore = getPropertiesToStore(data);
            // No statement is prepared when nothing qualifies, so the event has only its main row.
            if (propsToStore.isEmpty())
                return;

            // Goes through qc, so storeToConnection must already have created it.
            PreparedStatement stmt = conn.prepareStatement(qc.getQuery(null,JournalTables.EventDataTable.getInsertQuery(dataTableName)));
            try {
                for (Property<?> p : propsToStore) {
                    // Skips properties already held in the main row's columns.
                    if (CORE_TABLE_PROPS.contains(p)) {
                        continue;
                    }

                    // Reset for each property because the same statement is rebound and executed
                    // for every row.
                    int j = 1;
                    Object v = data.get(p);
                    // Type lookup order: the property's declared class, then the value's runtime
                    // class (String when the value is null), and finally String when neither maps
                    // to a DataType.
                    DataType dt = DataType.getTypeForClass(p.getType());
                    if (dt == null) {
                        // The property can have a null type, which means it is a string.
                        dt = DataType.getTypeForClass(v == null ? String.class : v.getClass());
                        if (dt == null) {
                            // nothing mapped for the value's class. Just store the value as a string.
                            dt = DataType.String;
                        }
                    }

                    // we can only successfully store a few type classes in the table. Other types should get coerced to a string.
                    DataTypeClass dtype = dt.getTypeClass();
                    // Depends on the DataTypeClass numbering: every class numbered above String is
                    // stored as a string, so the type code written matches the column that is
                    // filled.
                    if (dtype.getIntValue() > DataTypeClass.String.getIntValue()) {
                        dtype = DataTypeClass.String;
                    }

                    stmt.setLong(j++, eventId);
                    stmt.setString(j++, p.getName());
                    stmt.setInt(j++, dtype.getIntValue());
                    switch (dtype) {
                        case Integer:
                            stmt.setLong(j++, TypeUtilities.toLong(v));
                            stmt.setNull(j++, Types.DOUBLE);
                            stmt.setNull(j++, Types.VARCHAR);
                            break;
                        case Float:
                            stmt.setNull(j++, Types.INTEGER);
                            stmt.setDouble(j++, TypeUtilities.toDouble(v));
                            stmt.setNull(j++, Types.VARCHAR);
                            break;
                        case String:
                            stmt.setNull(j++, Types.INTEGER);
                            stmt.setNull(j++, Types.DOUBLE);
                            stmt.setString(j++, TypeUtilities.toString(v));
                            break;
                        default:
                            // skip the others.
                            break;
                    }
                    // Executed once per property rather than batched; a failure here propagates
                    // and storeRawEvent rolls back the whole event.
                    stmt.execute();
                }
            } finally {
                DBUtilities.close(stmt);
            }
        }

        @Override
        public String toString() {
            return String
                .format("AlarmJournalSFData [profileName=%s, tableName=%s, dataTableName=%s, source=%s, dispPath=%s, uuid=%s, priority=%s, eventType=%s, eventFlags=%s, data=%s, storedProps=%s]",
                    profileName, tableName, dataTableName, source, dispPath, uuid, priority, eventType, eventFlags, data, storedProps);
        }

        @Override
        public void storeToConnection(SRConnection conn) throws Exception {
            // The cast throws ClassCastException unless the given SRConnection is also a JDBC
            // Connection.
            storeToConnection((Connection) conn);
        }
    }

    /**
     * Opens its own connection, which try-with-resources closes even on the early return. It does
     * nothing unless the context exists and the redundancy manager reports this gateway active.
     */
    protected class EdgeJournalMaintTask implements Runnable {
        @Override
        public void run() {
            try (Connection conn = getConnection()) {
                long start = System.currentTimeMillis();
                if (getContext() == null || !getContext().getRedundancyManager().isActive()) {
                    log.debug("Will not execute journal prune task, the gateway is not active.");
                    return;
                }

                log.debugf("Starting journal prune task.");
                try {
                    // delete all old data rows before deleting rows
                    // since the data rows key onto id
                    Timestamp targetTime = new Timestamp(start - prunePeriod);

                    QueryCache qc = new QueryCache("\"");
                    // The counts are only used for the debug log; a failure in either delete is
                    // logged, and the connection still closes.
                    int dataRows = SQLiteUtils.runPrepUpdateQuery(conn,qc.getQuery(null,JournalTables.EventDataTable.getPruneDeleteQuery("alarm_event_data", "alarm_events")), targetTime);
                    int mainRows = SQLiteUtils.runPrepUpdateQuery(conn, qc.getQuery(null,JournalTables.EventTable.getPruneDeleteQuery("alarm_events")), targetTime);
                    if (log.isDebugEnabled()) {
                        log.debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.",
                            FormatUtil.formatDurationSince(start), mainRows, dataRows);
                    }
                } catch (Exception e) {
                    log.error("Error pruning alarm journal data.", e);
                }
            } catch (SQLException e) {
                log.error("Unhandled exception running maintenance task on Edge Alarm Journal", e);
            }
        }
    }

    @Override
    public String getKey() {
        return JOURNAL_NAME;
    }

    /**
     * Counts rows whose id is above syncId, which are the rows the next sync would send. For
     * example, syncId 100 with ids 101 to 130 present gives 30. On a SQL error it returns 0, which
     * reports nothing pending.
     */
    @Override
    public int getSyncableCount(long syncId) {
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s > ?", "alarm_events", "id");
        try (Connection conn = getConnection()) {
            return SQLiteUtils.runPrepScalarQuery(conn, sql, syncId);
        } catch (SQLException e) {
            log.errorf("Error fetching sync ID from %s", JOURNAL_NAME, e);
            return 0;
        }
    }

    private static DBQuery getSyncQuery(long syncId) {
        DBQuery eventQuery = newEventQuery();
        // Restricts the event query to ids strictly greater than the last synced id, matching the
        // count in getSyncableCount.
        return eventQuery.addWhereClause(eventQuery.gt("id", syncId, SQLType.INTEGER));
    }

    /**
     * Checks the plugin, then the remote server's connection state, then whether the remote
     * journal accepts storage. It then reads and converts the new rows, sends them, and blocks
     * until the remote reply. Every failure path returns a failure result instead of throwing, and
     * only full success returns a new sync id.
     */
    @Override
    public SyncResult sync(long syncId) {
        // The plugin check applies only on the Edge platform edition; other editions skip straight
        // to the remote checks.
        if (PlatformEdition.isEdge() && !EdgePlugin.ENTERPRISE.isAvailable(context) && !EdgePlugin.SYNC.isAvailable(context)) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, NO_EDGE_PLUGIN);
            return SyncResult.failure(QualityCode.Bad_AccessDenied.derive(NO_EDGE_PLUGIN));
        }

        String remoteServer = syncSettings.getRemoteServer();
        String remoteJournal = syncSettings.getRemoteAlarmJournal();

        // Starts at syncId, so if the query reports no rows, success returns the same id. It is
        // atomic so that the query's callback can set it through maxId::set.
        AtomicLong maxId = new AtomicLong(syncId);
        // Fetch the remote journal config and see if we are allowed to sync

        try (Connection connection = getConnection()) {
            GatewayNetworkManager manager = context.getGatewayAreaNetworkManager();
            ServerId serverAddress = ServerId.fromString(remoteServer);

            ServerInterface server = manager.getServerIfKnown(serverAddress);
            try {
                // The failure text shows unknown when the server is not known, and the actual
                // state otherwise.
                if (server == null || manager.getServerState(serverAddress) != ServerState.Connected) {
                    return SyncResult
                        .failure(QualityCode.Bad_Failure.derive(String.format("Remote server state: %s", server == null
                            ? "unknown"
                            : manager.getServerState(serverAddress))));
                }

                // getChecked may throw, and the outer catch then turns that into a Bad_Unsupported
                // failure.
                JournalService journalService = manager.getServiceManager().getService(serverAddress, JournalService.class).getChecked();
                if (!journalService.canStoreData(remoteJournal)) {
                    LogUtil.logOncePerMinute(log, Level.WARN, String
                        .format("Remote server [%s] does not accept storage on alarm journal '%s'",
                            remoteServer, remoteJournal));
                    return SyncResult.failure(QualityCode.Bad_Failure.derive(String
                        .format("Remote gateway will not accept entries on alarm journal '%s' due to security settings", remoteJournal)));
                }

                // includeData makes each queried event carry its data, so getEventData has values
                // to send.
                AlarmFilter filter = new AlarmFilterBuilder().includeData().build();
                if (useUnfilteredEvents == null) {
                    // Haven't checked the version of the remote gateway yet, do it once the first time we sync after startup
                    useUnfilteredEvents = updateUnfilteredEvents(serverAddress);
                }

                // Both classes are built through the same eight-argument constructor signature
                // from getConstructor, so the choice only changes the class of entry that is sent.
                Constructor<? extends RemoteEvent> eventClass =
                    useUnfilteredEvents ? getConstructor(UnfilteredEvent.class) : getConstructor(RemoteEvent.class);

                // execute passes ids to maxId::set, and whatever value it last reports is returned
                // as the new sync id on success.
                List<RemoteEvent> toSync = new EdgeJournalQuery(filter, connection, url)
                    .execute(getSyncQuery(syncId), maxId::set)
                    .stream()
                    .map(alarmEvent -> {
                        AlarmStateTransition transition = alarmEvent.getLastEventState();

                        EventData eventData = getEventData(alarmEvent, transition);
                        int flags = buildFlagsForEvent(eventData, alarmEvent, 0);

                        // Rows whose transition is not Ack but whose alarm is acked get flag 8,
                        // plus flag 4 when SystemAck is true. For example, an acked Clear event
                        // with SystemAck set ends with 12 added to the flags from
                        // buildFlagsForEvent.
                        if (transition != AlarmStateTransition.Ack && alarmEvent.isAcked()) {
                            // acknowledged flag
                            flags |= 8;

                            // let the server know that the edge journal switched to a system ack.
                            if (alarmEvent.getNonNull(CommonAlarmProperties.SystemAck, false)) {
                                // system ack flag
                                flags |= 4;
                            }
                        }

                        try {
                            // The argument order matches the constructor signature from
                            // getConstructor: journal, qualified source, display path, event id,
                            // priority, transition code, flags and data.
                            return eventClass.newInstance(remoteJournal, qualifySource(alarmEvent.getSource()),
                                (alarmEvent.getDisplayPath() != null) ? alarmEvent.getDisplayPath().toString() : null,
                                alarmEvent.getId().toString(),
                                alarmEvent.getPriority().getIntValue(), transition.getIntValue(), flags, eventData);
                        } catch (Exception impossible) {
                            // The wrapped exception leaves the stream and reaches the outer catch,
                            // so one bad conversion fails the whole batch.
                            throw new RuntimeException(impossible);
                        }
                    })
                    .collect(Collectors.toList());

                CompletableFuture<Boolean> status = new CompletableFuture<>();
                // The reply callback completes the future either with the remote status or
                // exceptionally with the error.
                server.send(Message.buildWithDiagnosticMsg("JOURNAL_STORAGE", JournalStorageIntent.class, toSync), (statusResult, throwable) -> {
                    if (throwable != null) {
                        status.completeExceptionally(throwable);
                    } else {
                        status.complete(statusResult);
                    }
                });

                // status.get waits with no timeout for the callback. A false reply returns a
                // failure without a new sync id.
                if (!status.get()) {
                    log.warnf("Remote server [%s] indicated that it could not process edge alarm journal data", remoteServer);
                    return SyncResult.failure(QualityCode.Bad_Failure.derive("Remote gateway reported failure"));
                }
            } catch (InterruptedException | ExecutionException e) {
                log.errorf("Error sending Edge alarm journal data to remote server [%s]", remoteServer, e);
                return SyncResult.failure(QualityCode.Bad_Failure.derive("Remote gateway reported failure"));
            }

            return SyncResult.success(maxId.get());
        } catch (Exception e) {
            log.errorf("Unhandled exception syncing query results in %s", getKey(), e);
            return SyncResult.failure(QualityCode.Bad_Unsupported);
        }
    }

    /**
     * Checks whether the remote gateway's platform version is new enough to accept {@link UnfilteredEvent} entries
     * instead of plain {@link RemoteEvent} entries.
     *
     * @param serverId the remote gateway we're trying to connect to
     * @return true if the entries sent to the remote gateway should be unfiltered
     */
    private boolean updateUnfilteredEvents(ServerId serverId) {
        try {
            // Waits for the remote node details; any failure to get them or to parse the version
            // falls through to false.
            String versionStr = context
                .getGatewayAreaNetworkManager().getServiceManager().getService(serverId, GanNodeDetailsService.class).get()
                .getPlatformVersion();
            Version version = Version.parse(versionStr);
            // A remote version equal to or above UNFILTERED_EVENT_VERSION returns true; a lower
            // one returns false.
            return version.compareTo(UNFILTERED_EVENT_VERSION) >= 0;
        } catch (Exception ignored) {
            // version unknown, fall back to the older event format
            return false;
        }
    }


    /**
     * A class without this exact public signature throws NoSuchMethodException, which sync turns
     * into a failure result through its outer catch.
     */
    private static <T extends RemoteEvent> Constructor<T> getConstructor(Class<T> clazz) throws NoSuchMethodException {
        return clazz.getConstructor(String.class, String.class, String.class, String.class, int.class, int.class, int.class,
            EventData.class);
    }

    /**
     * Puts a sys segment holding this gateway's system name in front of the source path, so the
     * remote journal can tell which gateway the source belongs to. A null source stays null.
     */
    @Nullable
    private String qualifySource(@Nullable QualifiedPath source) {
        if (source == null) {
            return null;
        }
        return source.prepend("sys", context.getSystemProperties().getSystemName()).toString();
    }

    @Override
    public SyncSettings getSyncSettings() {
        // Reads syncSettings directly, so it relies on this journal having been built by the
        // protected constructor.
        return syncSettings.getJournalSyncSettings();
    }

    /**
     * Factory registered under type LOCAL. It loads the LocalJournalRecord by the generic record's
     * id, then builds a journal with the record's name, enabled flag and query-only flag, and no
     * sync settings.
     */
    public static class LocalJournalType extends AbstractJournalType {

        public static final String TYPE = "LOCAL";

        LocalJournalType() {
            super(TYPE);
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return LocalJournalRecord.META;
        }

        @Override
        AlarmJournal createAlarmJournal(GatewayContext context, AlarmJournalRecord settings) {
            LocalJournalRecord journalRecord = context.getPersistenceInterface().find(LocalJournalRecord.META, settings.getId());
            return new LocalAlarmJournal(context, settings.getName(), settings.isEnabled(), settings.isQueryOnly(), journalRecord, null);
        }
    }
}
