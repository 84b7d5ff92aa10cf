/*
 * Stores alarm journal events from store-and-forward into two database tables: a core event table
 * with one row per event, and an event-data table with one row per kept property. Each store call
 * first inserts every event's core row and collects its generated id, then batch-inserts the
 * chosen properties keyed by those ids in the same list order. Initialization checks that the
 * journal is enabled and the datasource is reachable, verifies both tables, then registers a
 * periodic prune task that deletes rows older than the pruning period; shutdown unregisters it
 * under the same owner and task names. The journal settings drive every step and are also used to
 * build copies of the sink under other storage keys.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabaseAlarmJournalSink extends AbstractDatasourceSink<DefaultJournalEvent> {

    private static final String PRUNE_TASK_NAME = "PruneMaintenanceTask";
    /**
     * Properties held in columns of the core table; insertEventData skips them so they are not
     * written a second time as data rows.
     */
    private static final Set<Property<?>> CORE_TABLE_PROPS = Set.of(
            CommonAlarmProperties.EventTime,
            CommonAlarmProperties.DisplayPath
    );
    /**
     * Acknowledgement properties, which propertyFilter lets through whatever the configured stored
     * event properties are.
     */
    private static final Set<Property<?>> ACK_PROPS = Set.of(
            CommonAlarmProperties.AckUser,
            CommonAlarmProperties.AckNotes
    );
    private static final LocalizedString DESCRIPTION = new LocalizedString(
            "StoreAndForward.DataSinks.Datasource.AlarmJournalSink");

    private String pruneTaskKey;
    /**
     * Read by every insert, table check and prune step, and copied when withStorageKey builds a
     * sibling sink.
     */
    protected final AlarmJournalSettings journalSettings;


    /**
     * Derives the storage key from the settings and passes true for useDatasourceListener.
     */
    public DatabaseAlarmJournalSink(GatewayContext context, AlarmJournalSettings journalSettings) {
        this(context, journalSettings, true);
    }

    protected DatabaseAlarmJournalSink(GatewayContext context,
                                       AlarmJournalSettings journalSettings,
                                       boolean useDatasourceListener) {
        super(context, createStorageIdentifier(journalSettings),
                AlarmJournalFlavors.ALARM_JOURNAL_EVENT,
                1000, useDatasourceListener);
        this.journalSettings = journalSettings;
        // The prune task is registered and unregistered under this key. Both constructors set it
        // from the sink's own storage key.
        this.pruneTaskKey = getStorageKey().toString();

    }

    /**
     * Takes an explicit storage key instead of deriving one, and always passes true for the
     * datasource listener flag.
     */
    protected DatabaseAlarmJournalSink(GatewayContext context,
                                       AlarmJournalSettings journalSettings, StorageKey key) {
        super(context, key, AlarmJournalFlavors.ALARM_JOURNAL_EVENT,
                1000, true);
        this.journalSettings = journalSettings;
        this.pruneTaskKey = getStorageKey().toString();

    }

    /**
     * A blank database name gives a key built from the journal name alone; otherwise both names
     * form the key, e.g. database "db1" and journal "main" give StorageKey.of("db1", "main").
     * isEngineBound tests the same blank condition.
     */
    private static StorageKey createStorageIdentifier(AlarmJournalSettings journalSettings) {
        return StringUtils.isBlank(journalSettings.databaseName())
                ? StorageKey.repeated(journalSettings.journalName())
                : StorageKey.of(journalSettings.databaseName(), journalSettings.journalName());
    }

    /**
     * With matchPruning the new sink shares these settings, so it registers its own prune task;
     * otherwise the settings are rebuilt with a pruning period of 0, so registerPruneTask and
     * onShutdown both skip the task for the copy. The Optional is present in both branches.
     */
    @Override
    public Optional<DataSink<DefaultJournalEvent>> withStorageKey(StorageKey storageKey, boolean matchPruning) {
        if (matchPruning) {
            return Optional.of(new DatabaseAlarmJournalSink(getContext(), journalSettings, storageKey));
        }
        else {
            // Every setting is copied field by field here, so a setting added to
            // AlarmJournalSettings is not carried into the copy unless it is also set in this
            // builder block.
            var newSettings = AlarmJournalSettings.newBuilder().with(
                b -> {
                    b.journalName    = journalSettings.journalName();
                    b.databaseName   = journalSettings.databaseName();
                    b.eventTableName = journalSettings.eventTableName();
                    b.eventDataTableName = journalSettings.eventDataTableName();
                    b.enabled = journalSettings.enabled();
                    b.queryOnly = journalSettings.queryOnly();
                    b.useSf = journalSettings.useSf();
                    b.allowShelved = journalSettings.allowShelved();
                    b.allowEnabledChanges = journalSettings.allowEnabledChanges();
                    b.minimumPriority = journalSettings.minimumPriority();
                    b.pruningPeriod = 0L; // set this to 0 to disable pruning
                }).withStoredEventProperties(
                    f -> f.addAll(journalSettings.storedEventProperties())
            ).withSourceFilters(
                    f -> f.addAll(journalSettings.sourceFilterList())
            ).withDisplayPathFilters(
                    f-> f.addAll(journalSettings.displayPathFilterList())
            ).withDisplayPathOrSourceFilters(
                    f-> f.addAll(journalSettings.displayPathOrSourceFilterList())
            ).build();
            return Optional.of(new DatabaseAlarmJournalSink(getContext(), newSettings, storageKey));
        }
    }

    @Override
    protected synchronized void onInitialize() throws Exception {
        // A disabled journal or an unavailable datasource fails before any table work; after that,
        // tables are verified before the prune task is registered, and any failure in either is
        // rethrown wrapped in an IllegalStateException.
        super.onInitialize();
        if (!journalSettings.enabled()) {
            throw new IllegalStateException("Unable to initialize alarm journal sink due to journal being disabled.");
        }
        else if (!isDatasourceAvailable()) {
            throw new IllegalStateException("Alarm journal datasource not available!");
        }
        try {
            verifyTables();
            registerPruneTask();
            getLogger().infof("Alarm journal sink initialized successfully against datasource '%s'", datasourceName);
        }
        catch (Exception e) {
            throw new IllegalStateException("Alarm journal sink initialization failed!", e);
        }
    }

    @Override
    protected synchronized void onShutdown() {
        super.onShutdown();
        // Same condition and same owner and task names as registerPruneTask, so only a task that
        // was registered is unregistered.
        if (journalSettings.pruningPeriod() > 0) {
            getContext().getExecutionManager().unRegister(String.format("AlarmJournal[%s]", pruneTaskKey), PRUNE_TASK_NAME);
        }
    }

    /**
     * Core rows must be written first, because insertEventData needs their generated ids to key
     * the property rows.
     */
    protected void storeToConnection(SRConnection conn, List<DefaultJournalEvent> data) throws Exception {
        if (!isAccepting()) {
            throw new Exception("Could not store data, alarm journal sink is not accepting data.");
        }
        var eventIds = insertEventCore(conn, data);
        insertEventData(conn, eventIds, data);

        getLogger().tracef("Stored events to alarm journal: %s", data);
    }

    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean isEngineBound() {
        // True when no database name is set, the same case in which the storage key is built from
        // the journal name alone.
        return StringUtils.isBlank(journalSettings.databaseName());
    }

    /**
     * When fetchKey is true the statement is prepared with RETURN_GENERATED_KEYS so the new row id
     * can be read back; the query text comes from the same cached event-table insert query that
     * insertEventCore uses.
     */
    protected PreparedStatement getInsertCoreStatement(Connection connection, boolean fetchKey) throws SQLException {
        String query = getQueryCache().getQuery(null, JournalTables.EventTable.getInsertQuery(journalSettings.eventTableName()));
        return fetchKey? connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)
                       : connection.prepareStatement(query);
    }

    /**
     * Runs one insert per event rather than a batch, since each row's generated "id" must be read
     * back; the returned ids are in the same order as journalEvents, which insertEventData relies
     * on to pair them by index.
     */
    private List<Long> insertEventCore(SRConnection conn, List<DefaultJournalEvent> journalEvents) throws Exception {
        String query = getQueryCache().getQuery(null, JournalTables.EventTable.getInsertQuery(journalSettings.eventTableName()));
        var ids = new ArrayList<Long>();
        for (var journalEvent : journalEvents) {
            // Values are passed as uuid, source, display path, priority, event type, flags and
            // event time, in the order the event-table insert query expects.
            ids.add((long) conn.runPrepInsertGetKey(query,
                    journalSettings.eventTableName(), "id",
                    journalEvent.getUuid(),
                    journalEvent.getSource(),
                    journalEvent.getDisplayPath(),
                    journalEvent.getPriority(),
                    journalEvent.getEventType(),
                    journalEvent.getEventFlags(),
                    new Timestamp(journalEvent.getEventData().getTimestamp())));
        }
        return ids;
    }

    /**
     * Uses a single prepared statement for all events and runs one batch at the end; events with
     * null or empty data add no rows. Any failure, including an unexpected type, is rethrown as a
     * DataStorageException carrying the original message and cause.
     */
    protected void insertEventData(Connection conn, List<Long> eventIds, List<DefaultJournalEvent> journalEvents) throws DataStorageException {
        String query = getQueryCache().getQuery(null, JournalTables.EventDataTable.getInsertQuery(journalSettings.eventDataTableName()));
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int idx= 0; idx < journalEvents.size(); idx++) {
                var journalEvent = journalEvents.get(idx);
                // Relies on eventIds being index-aligned with journalEvents, as insertEventCore
                // returns them.
                long eventId = eventIds.get(idx); // the id mapped to this event in the core table
                EventData data = journalEvent.getEventData();
                if (data != null && data.getCount() != 0) {
                    // attempt to insert the properties
                    Set<Property<?>> propsToStore = new HashSet<>();
                    // if we're essentially forwarding this event from a remote gateway we want to disable filtering,
                    // but need to add all properties for forwarding.
                    if (journalEvent instanceof RemoteJournalEvent remoteEvent &&
                            remoteEvent.shouldUseUnfiltered()) {
                        // The unfiltered path keeps every property on the event, bypassing both
                        // the flag check and the configured property filter.
                        propsToStore.addAll(data.getProperties());
                    }
                    else {
                        // Otherwise the event flags and the configured stored properties decide
                        // which properties are kept.
                        propsToStore.addAll(getPropertiesToStore(journalEvent.getEventFlags(), data));
                    }
                    // if we aren't storing/forwarding data, don't do anything.
                    if (!propsToStore.isEmpty()) {
                        for (var p : propsToStore) {
                            if (CORE_TABLE_PROPS.contains(p)) {
                                continue; // ignore these, we store them in the parent table.
                            }
                            // Restarts at 1 for each property, because every batched row sets all
                            // six parameters afresh.
                            int j = 1; // index for prepared statements
                            Object v = journalEvent.getEventData().get(p);
                            // First thing to do is figure out which datatype we need to use
                            DataType dt = DataType.getTypeForClass(p.getType());
                            // Resolution falls back in three steps: the property's declared type,
                            // then the runtime class of the value, then String; a null value with
                            // no declared type is resolved through String.class.
                            if (dt == null) {
                                // Property isn't attached to a datatype, try again with concrete type
                                dt = DataType.getTypeForClass(v == null ? String.class : v.getClass());
                                // If that still didn't work make this a string
                                dt = dt == null ? DataType.String : dt;
                            }
                            // Type classes numbered above String collapse to String, so only
                            // classes at or below it reach the switch; one of those that is not
                            // Integer, Float or String hits the default branch and aborts the
                            // whole batch.
                            DataTypeClass dtype = dt.getTypeClass();
                            // Any type class beyond String is stored as a String
                            if (dtype.getIntValue() > DataTypeClass.String.getIntValue()) {
                                dtype = DataTypeClass.String;
                            }
                            // Run the values into the table
                            stmt.setLong(j++, eventId); // Core event id
                            stmt.setString(j++, p.getName()); // Property Name
                            // The type class number is stored with the row, recording which of the
                            // three value columns below was filled.
                            stmt.setInt(j++, dtype.getIntValue());
                            // Exactly one of the integer, double and string value columns is set
                            // per row; the other two are written as SQL NULL.
                            switch (dtype) {
                                case Integer -> {
                                    stmt.setLong(j++, TypeUtilities.toLong(v));
                                    stmt.setNull(j++, Types.DOUBLE);
                                    stmt.setNull(j++, Types.VARCHAR);
                                }
                                case Float -> {
                                    stmt.setNull(j++, Types.INTEGER);
                                    stmt.setDouble(j++, TypeUtilities.toDouble(v));
                                    stmt.setNull(j++, Types.VARCHAR);
                                }
                                // In this case we don't really know, just set that bad boy into the table as a String
                                case String -> {
                                    stmt.setNull(j++, Types.INTEGER);
                                    stmt.setNull(j++, Types.DOUBLE);
                                    stmt.setString(j++, TypeUtilities.toString(v));
                                }
                                default -> {
                                    throw new Exception("Unexpected datatype '%s' when attempting to store alarm data property!".formatted(dtype));
                                }
                            }
                            // Each kept property adds one batch entry; nothing reaches the
                            // database until executeBatch runs after the last event.
                            stmt.addBatch();
                        }
                    }
                }
            }
            // Finally, push the batch into the database
            stmt.executeBatch();
        }
        catch (Exception e) {
            throw new DataStorageException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Acknowledgement properties always pass; any other property passes only if it is an
     * EventProperty whose property type is listed in the configured stored event properties. A
     * trace message is logged only for rejected properties.
     */
    private boolean propertyFilter(Property<?> property) {
        // first override -- if it's a property that the ack table wants, always allow it in
        if (ACK_PROPS.contains(property)) {
            return true;
        }

        boolean passesFilter = property instanceof EventProperty ep &&
                journalSettings.storedEventProperties().contains(ep.getPropertyType());

        if (!passesFilter && getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Will not store event data for property '%s': either the property is not the correct type, " +
                    "or the event type is not configured for storage. [%s]", property.getName(), property));
        }

        return passesFilter;
    }

    /**
     * Null or empty data yields an empty set. When flag 1 is set in eventFlags, the event's full
     * property collection is returned unfiltered. Otherwise the filtered properties are collected,
     * and ShelfExpiration and EventValue are added whenever the data holds them, even if the
     * filter rejected them.
     */
    protected @NonNull Collection<Property<?>> getPropertiesToStore(int eventFlags, @Nullable EventData data) {
        Set<Property<?>> ret = new HashSet<>();
        if (data != null && data.getCount() != 0) {
            if (Flags.hasFlag(eventFlags, 1)) {
                return data.getProperties(); // When this event is inserted, we always want all the data
            }
            data.getProperties().stream()
                    .filter(this::propertyFilter).forEach(ret::add);
            if (data.contains(CommonAlarmProperties.ShelfExpiration))
                ret.add(CommonAlarmProperties.ShelfExpiration);

            if (data.contains(CommonAlarmProperties.EventValue))
                ret.add(CommonAlarmProperties.EventValue);

            return ret;
        }
        return ret;
    }

    /**
     * The event table is verified before the data table, and only its call passes the extra true
     * argument; the connection is closed by try-with-resources even when verification throws.
     */
    protected void verifyTables() throws Exception {
        try (SRConnection connection = getDatasource().getConnection()) {
            DBTranslator translator = connection.getParentDatasource().getTranslator();
            JournalTables.EventTable.verifyTable(journalSettings.eventTableName(), connection, translator, true);
            JournalTables.EventDataTable.verifyTable(journalSettings.eventDataTableName(), connection, translator);
        }
    }

    /**
     * Supplies the Runnable that registerPruneTask schedules; subclasses can override it to change
     * the prune behaviour.
     */
    protected Runnable getJournalMaintenanceTask() {
        return new JournalMaintenanceTask();
    }

    /**
     * The run interval is the smaller of the pruning period and a system-property interval in
     * minutes, default 10. With a 7-day period of 604,800,000 ms and the default, 600,000 ms wins;
     * a 5-minute period of 300,000 ms runs every 300,000 ms. Taking the minimum first keeps the
     * value small enough for the int cast.
     */
    private void registerPruneTask() {
        if (journalSettings.pruningPeriod() > 0) {
            var exec = getContext().getExecutionManager();
            exec.register(
                    String.format("AlarmJournal[%s]", pruneTaskKey), PRUNE_TASK_NAME,
                    getJournalMaintenanceTask(),
                    (int) Math.min(journalSettings.pruningPeriod(),
                            // Run the prune task at least once per configured interval (in minutes)
                            TimeUnits.toMillis((double)
                                     Integer.getInteger("ignition.alarmjournal.prunetimeinterval",
                                             10), TimeUnits.MIN)));
            getLogger().debugf("Journal maintenance task registered at %s ms", journalSettings.pruningPeriod());
        }
        else {
            getLogger().debug("Will not register pruning task, journal maintenance is disabled.");
        }
    }

    /**
     * Inner class, so each run reads the enclosing sink's current settings, context and
     * datasource.
     */
    private class JournalMaintenanceTask implements Runnable {

        @Override
        public void run() {
            LoggerEx logger = getLogger();
            GatewayContext context = getContext();
            // Skips the run when there is no gateway context or this gateway is not the active
            // one, so pruning happens only on the active gateway.
            if (context == null || !context.getRedundancyManager().isActive()) {
                logger.debug("Will not execute journal prune task, the gateway is not active.");
                return;
            }
            Datasource datasource = getDatasource();
            // Checks availability and null separately, so a missing datasource stops the run
            // before a connection is requested.
            if (!isDatasourceAvailable() || datasource == null) {
                logger.debug("Will not execute journal prune task, the alarm journal datasource is not available.");
                return;
            }
            getLogger().debugf("Starting journal prune task.");
            long start = System.currentTimeMillis();
            try  (SRConnection connection = datasource.getConnection()) {
                // Rows older than this cutoff are deleted, e.g. a start of 1,000,000,000 ms with a
                // one-day period of 86,400,000 ms gives a cutoff of 913,600,000 ms.
                Timestamp targetTime = new Timestamp(start - journalSettings.pruningPeriod());
                // A fresh QueryCache is built on each run from this connection's column quote
                // character.
                QueryCache qc = new QueryCache(connection.getParentDatasource().getTranslator().getColumnQuoteChar());
                // must remove event data first due to constraints!
                String eventDataPruneQuery = qc.getQuery(null,
                        JournalTables.EventDataTable.getPruneDeleteQuery(journalSettings.eventDataTableName(), journalSettings.eventTableName()));
                // The data-table delete query is built from both table names, and both deletes use
                // the same cutoff timestamp.
                int dataRows = connection.runPrepUpdate(eventDataPruneQuery, targetTime);
                String eventPruneQuery = qc.getQuery(null, JournalTables.EventTable.getPruneDeleteQuery(journalSettings.eventTableName()));
                int mainRows = connection.runPrepUpdate(eventPruneQuery, targetTime);

                if (getLogger().isDebugEnabled()) {
                    getLogger().debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.",
                            FormatUtil.formatDurationSince(start), mainRows, dataRows);
                }
            }
            catch (Exception e) {
                // Errors are logged and not rethrown; the deleted row counts are logged only when
                // both deletes succeed.
                getLogger().error("Error pruning alarm journal data.", e);
            }
        }
    }
}
