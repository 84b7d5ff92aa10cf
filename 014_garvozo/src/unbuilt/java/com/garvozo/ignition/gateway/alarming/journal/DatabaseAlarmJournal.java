/*
 * Stores alarm events in two database tables and prunes old rows. The constructor reads the
 * settings, and startup checks the datasource and table names before handing off to tryInit, which
 * retries every 60 seconds until the tables are verified and the prune task is registered.
 * storeRawEvent filters each event and wraps it in an AlarmJournalSFData, which either goes to the
 * history manager or is written at once on a new connection. In the store-and-forward case it may
 * first be placed in an AlarmJournalSFGroup. JournalMaintenanceTask deletes rows older than the
 * prune period, and DatabaseJournalType builds journals from the persisted records.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.AckNotes;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.AckUser;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.DisplayPath;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.EventTime;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.EventValue;
import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.ShelfExpiration;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.UnfilteredEventData;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.DatabaseJournalRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.GroupableData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Database-backed journal. As an extension point manager it offers exactly one type,
 * DatabaseJournalType, while getExtensionPoint returns null for every id.
 */
public class DatabaseAlarmJournal extends AbstractDatabaseAlarmJournal implements ExtensionPointManager {

    
    /**
     * Datasource name, looked up by id in configSettings only when the journal is enabled. It is
     * left null if no DatasourceRecord is found, which makes startup mark the journal errored.
     */
    private String datasource;
    /**
     * When true, events go through the history manager instead of a direct connection, and
     * shouldSkipEvent applies only the priority and flag checks.
     */
    private boolean useSF = true;
    /**
     * Event table name. startup refuses to initialize if either table name is null.
     */
    private String mainTable;
    private String dataTable;

    /**
     * Start of the current 100 ms grouping window. Reads and writes happen only inside the
     * synchronized block in getGroupId.
     */
    private Instant groupTimestamp = Instant.now();
    
    /**
     * Group id pattern. The %d is filled with the window start in epoch milliseconds, so events in
     * one window share an id.
     */
    private static final String JOURNAL_ID = "_alarmjournal_grp_id_%d";
    
    /**
     * All settings are applied before the journal's logger is built, and that logger carries the
     * journal name as MDC context under the key "journal".
     */
    public DatabaseAlarmJournal(@Nonnull GatewayContext context, @Nonnull AlarmJournalRecord settings, @Nonnull DatabaseJournalRecord dbSettings) {
        super(context);
        configSettings(settings, dbSettings);
        log = LoggerEx.newBuilder()
                .mdcContext("journal", settings.getName())
                .build(AlarmLoggers.Journal.getName() + ".DatabaseJournal");
    }
    
    
    private Datasource getDatasource() {
        return getContext().getDatasourceManager().getDatasource(datasource);
    }
    
    private SRConnection getConnection() throws Exception {
        return getDatasource().getConnection();
    }
    
    /**
     * Copies both records into the inherited fields. Any exception is logged and sets errored
     * instead of propagating, so construction still completes.
     */
    private void configSettings(@Nonnull AlarmJournalRecord baseSettings, @Nonnull DatabaseJournalRecord dbSettings) {

        try {
            name = baseSettings.getName();
            taskOwnerId = String.format("AlarmJournal[%s]", name);
            enabled = baseSettings.isEnabled();
            queryOnly = baseSettings.isQueryOnly();

            useSF = dbSettings.getUseStoreAndForward();

            storedEventProps = dbSettings.getEventTypesToStore();
            minPriority = dbSettings.getMinimumPriority().getIntValue();
            allowShelved = dbSettings.getStoreShelved();
            
            mainTable = dbSettings.getTableName();
            dataTable = dbSettings.getDataTableName();

            sourceFilterList = getPatternList(dbSettings.getSourceFilter());
            displayPathFilterList = getPatternList(dbSettings.getPathFilter());
            displayPathOrSourceFilterList = getPatternList(dbSettings.getPathOrSourceFilter());

            // The datasource is resolved only for enabled journals, and a disabled journal's
            // startup returns before it is needed.
            if (enabled) {
                DatasourceRecord dsr = (DatasourceRecord) context.getPersistenceInterface()
                        .find(DatasourceRecord.META, dbSettings.getLong(DatabaseJournalRecord.DatasourceId));
                
                datasource = dsr == null ? null : dsr.getName();
            }

            // Prune period in milliseconds. JournalMaintenanceTask deletes rows with times before
            // now minus this value.
            prunePeriod = dbSettings.getPrunePeriodMS();
        }
        catch (Exception e) {
            log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
            errored = true;
        }
    }
    
    /**
     * A disabled journal returns at once without changing errored. Otherwise shutdown is cleared
     * so tryInit's guard lets it run. A blank datasource or a missing table name marks the journal
     * errored with no retry.
     */
    @Override
    public void startup() {
        if (!enabled) {
            log.debug("Alarm journal system won't be started - it is currently disabled.");
            return;
        }
            
        try {
            shutdown = false;
                
            if (StringUtils.isBlank(datasource)) {
                log.error("Unable to start alarm journal system - datasource not specified.");
                errored = true;
            }
            else if (mainTable == null || dataTable == null) {
                log.error("Unable to start alarm journal system - table names have not been correctly specified.");
                errored = true;
            }
            else {
                tryInit();
                log.info("Alarm journal system started.");
            }
        }
        catch (Exception e) {
            log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
            errored = true;
        }
    }
    
    /**
     * Try to init the journal. If this fails, schedule an attempt for 60 seconds in the future.
     */
    private void tryInit() {
        // tryAgain starts true, so an unavailable datasource or any exception leads to a
        // rescheduled attempt. The early return for a disabled or shut-down journal skips
        // scheduling, which ends the retry loop.
        boolean tryAgain = true;
        try {
            if (!enabled || shutdown) return;
            
            Datasource ds = getDatasource();
            // Only VALID or CONNECTING datasources are attempted. Any other status, or a missing
            // datasource, waits for the next retry.
            if (ds == null || (getDatasource().getExtendedStatus() != DatasourceStatus.VALID && getDatasource().getExtendedStatus() != DatasourceStatus.CONNECTING)) {
                log.debug("Alarm journal datasource not available, will try again in 60 seconds.");
            }
            else {
                verifyTables();
                // registerPruneTask runs after verifyTables, so a failure here repeats table
                // verification on the next attempt as well.
                registerPruneTask(); // This can throw exceptions - will retry if it fails.

                tryAgain = false;
                // initialized is set only after both steps above have succeeded.
                initialized = true;
                log.info("Alarm journal initialized successfully against datasource '" + datasource + "'");
            }
        }
        catch (Exception e) {
            log.error("Alarm journal initialization failed. Will try again in 60 seconds.", e);
        }

        // Schedules this same method once, 60000 ms later, so the attempts form a chain that stops
        // on success or shutdown.
        if (tryAgain)
            getContext().getExecutionManager().executeOnce(this::tryInit, 60000);
    }
    
    /**
     * Checks the event table, then the event data table, on one connection. The connection is
     * closed in finally even when verification throws.
     */
    private void verifyTables() throws Exception {
        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            JournalTables.EventTable.verifyTable(mainTable, conn);
            JournalTables.EventDataTable.verifyTable(dataTable, conn);
        } finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    protected Runnable getJournalMaintenanceTask() {
        return new JournalMaintenanceTask();
    }
    
    
    @Override
    public AlarmQueryResult query(@Nonnull AlarmFilter filter) throws Exception {
        // Builds a new JournalQuery on each call, using the current datasource and both table
        // names.
        return new JournalQuery(filter, getDatasource(), mainTable, dataTable).execute();
    }

    /**
     * Stores an alarm event, either through store and forward or directly to the datasource.
     */
    @Override
    public void storeRawEvent(String source, String dispPath, String uuid, int priority, int eventType, int eventFlags, EventData data) {
        // The skip decision depends on useSF; see shouldSkipEvent below.
        if (shouldSkipEvent(source, dispPath, uuid, priority, eventType, eventFlags)) {
            // The logged reason depends only on the enabled flag, so an enabled journal whose
            // filters reject an event reports the settings as the cause.
            log.tracef("Will not store event: %s. (%s, %s, %s, %d, %d, [%s])", (enabled ? "journal settings prevent storage" : "journal not enabled"), 
                    source, dispPath, uuid, eventType, eventFlags, data);
            return;
        }

        // Create an instance of our history data.
        AlarmJournalSFData storeObject = new AlarmJournalSFData(name, mainTable, dataTable, source, dispPath, uuid, priority, eventType, eventFlags, data, storedEventProps);
        
        // Store-and-forward path. Events with a group id are wrapped in a group so the history
        // manager can merge them, and events without one are stored singly.
        if (useSF) {
            try {
                if(log.isTraceEnabled()) log.tracef("Sending log event for UUID '%s' to store and forward system.", uuid);

                String groupId = getGroupId();
                if(groupId != null) {
                    AlarmJournalSFGroup newGroup = new AlarmJournalSFGroup(groupId, storeObject);

                    context.getHistoryManager().storeHistory(datasource, newGroup);
                }
                else
                    context.getHistoryManager().storeHistory(datasource, storeObject);
            }
            catch (Exception e) {
                log.error("Error logging alarm event to the database.", e);
            }
        }
        else {
            // Direct path. Auto-commit is turned off so the event row and its data rows are
            // committed together by storeToConnection. On failure the work is rolled back before
            // the connection is closed.
            SRConnection conn = null;
            try {
                conn = getConnection();
                conn.setAutoCommit(false);
                storeObject.storeToConnection(conn);
            }
            catch (Exception e) {
                log.error("Error logging alarm event to the database.", e);
                DBUtilities.rollback(conn);
            } finally {
                DBUtilities.close(conn);
            }
        }
    }
    
    
    @Override
    @Nullable
    public ExtensionPointType getExtensionPoint(String typeId) {
        return null;
    }
    
    public List<? extends ExtensionPointType> getExtensionPoints() {
        return List.of(new DatabaseJournalType());
    }
    
    
    /**
     * Returns null and starts a new window when 100 ms or more have passed since the window start,
     * so the first event of a burst is stored ungrouped. Example: a window starts at time T; an
     * event at T+40 gets the id built from T; an event at T+120 resets the window and gets null.
     * Grouped events do not extend the window.
     */
    @Nullable
    private String getGroupId() {
        String ret = null;

        synchronized(this) {
            Duration dur = Duration.between(groupTimestamp, Instant.now());

            if(dur.toMillis() < 100) {
                ret = String.format(JOURNAL_ID, groupTimestamp.toEpochMilli());
            }
            else
                groupTimestamp = Instant.now();
        }

        return ret;
    }
    
    @Override
    protected boolean shouldSkipEvent(String source, String dispPath, String uuid, int priority, int eventType, int eventFlags) {
        // With store and forward, only isEventStorable on priority and flags decides, and source,
        // display path, uuid and event type are not consulted. Without it, the superclass check
        // receives every argument.
        return useSF ? !isEventStorable(priority, eventFlags) : super.shouldSkipEvent(source, dispPath, uuid, priority, eventType, eventFlags);
    }
    
    
     /**
     * A data object for use with the store and forward system.
     */
    public static class AlarmJournalSFData implements DatasourceData {
        private static final long serialVersionUID = 1L;
        
        /**
         * Event time and display path are written to columns of the event table, so storeEventData
         * skips them for the data table.
         */
        transient static final Set<Property<?>> CORE_TABLE_PROPS = Set.of(EventTime, DisplayPath);
        /**
         * Acknowledgement user and notes always pass propertyFilter, whatever event property types
         * are configured.
         */
        private transient static final Set<Property<?>> ACK_PROPS = Set.of(AckUser, AckNotes);
        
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
        private EnumSet<EventPropertyType> storedProps;
        
        /**
         * Set at the start of storeToConnection and used by storeEventData, so storeEventData must
         * only run after it has been set.
         */
        protected transient QueryCache qc;
        
        AlarmJournalSFData(String profile, String tableName, String dataTableName, String source, String dispPath, String uuid, int priority, int eventType, 
                int eventFlags, EventData data, EnumSet<EventPropertyType> storedProps) {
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
         * Builds a new logger on every call, with the profile name as MDC context.
         */
        private LoggerEx getLog() {
            return LoggerEx.newBuilder()
                    .mdcContext("journal-name", profileName)
                    .build(AlarmLoggers.Journal.getName() + ".DatabaseJournal.AlarmJournalSFData");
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
            // A single event, so the count is always 1.
            return 1;
        }
        
        @Override
        public String getLoggerName() {
            return null;
        }
        
        /**
         * Writes this event and its event data to the given connection, then commits.
         */
        @Override
        public void storeToConnection(@Nonnull SRConnection conn) throws Exception {
            
            // The cache is built from the datasource's column quote character so the table queries
            // are quoted correctly for that database.
            qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());
            
            // Insert the event row and get its generated id
            String query = qc.getQuery(null, JournalTables.EventTable.getInsertQuery(tableName));

            // Parameter order must match the event insert query: uuid, source, display path,
            // priority, event type, flags, then the event timestamp as a Date.
            long eventId = conn.runPrepInsertGetKey(query, tableName, "id", 
                    new Object[] {uuid, source, dispPath, priority, eventType, eventFlags, new Date(data.getTimestamp())});

            storeEventData(conn, eventId, data);

            conn.commit();
            
            if(getLog().isTraceEnabled()) {
                getLog().trace(String.format("Stored event to alarm journal (%s, %s, %s, %d, %d, [%s])", source, dispPath, uuid, eventType, eventFlags, data));
            }
        }

        /**
         * Accepts acknowledgement properties unconditionally. Any other property passes only if it
         * is an EventProperty whose property type is among the configured stored types.
         */
        private boolean propertyFilter(Property<?> property) {
            if (ACK_PROPS.contains(property))
                return true;

            boolean passesFilter = property instanceof EventProperty && storedProps.contains(((EventProperty) property).getPropertyType());

            if (!passesFilter && getLog().isTraceEnabled()) {
                getLog().trace(String.format("Will not store event data for property '%s': either the property is not the correct type, " +
                        "or the event type is not configured for storage. [%s]", property.getName(), property.toString()));
            }
            return passesFilter;
        }

        @Nonnull
        Collection<Property<?>> getPropertiesToStore(@Nullable EventData data) {
            Set<Property<?>> ret = new HashSet<>();

            if (data == null || data.getCount() == 0)
                return ret;

            if (data instanceof UnfilteredEventData)
                return data.getProperties();
            
            // Flag 1 requests that all properties be stored unfiltered.
            if (Flags.hasFlag(eventFlags, 1))
                return data.getProperties();

            data.getProperties().stream()
                    .filter(this::propertyFilter)
                    .forEach(ret::add);

            // These properties are always stored when present.
            if (data.contains(ShelfExpiration))
                ret.add(ShelfExpiration);
            if (data.contains(EventValue))
                ret.add(EventValue);

            return ret;
        }
        
        /**
         * Uses one prepared statement for every property row of this event. It returns without
         * preparing anything when no properties are selected.
         */
        void storeEventData(@Nonnull SRConnection conn, long eventId, @Nonnull EventData data) throws Exception {
            Collection<Property<?>> propsToStore = getPropertiesToStore(data);

            if (propsToStore.isEmpty())
                return;

            PreparedStatement stmt = conn.prepareStatement(qc.getQuery(null, JournalTables.EventDataTable.getInsertQuery(dataTableName)));
            try {
                for (Property<?> prop : propsToStore) {
                    // These are already stored in the event table columns.
                    if (CORE_TABLE_PROPS.contains(prop))
                        continue;

                    // The parameter index restarts for each row because the same statement is
                    // reused.
                    int index = 1;
                    Object value = data.get(prop);

                    // The type is resolved in three steps: the property's declared type, then the
                    // value's class (String when the value is null), then String as the final
                    // fallback.
                    DataType dataType = DataType.getTypeForClass(prop.getType());

                    // May be misconfigured - try to get it from the value if possible.
                    if (dataType == null) {
                        dataType = DataType.getTypeForClass(value == null ? String.class : value.getClass());

                        if (dataType == null) {
                            dataType = DataType.String; // If that still doesn't work, store it as a string.
                        }
                    }

                    DataTypeClass dataTypeClass = dataType.getTypeClass();

                    // Any type class whose int value exceeds String's is stored as a string.
                    if (dataTypeClass.getIntValue() > DataTypeClass.String.getIntValue())
                        dataTypeClass = DataTypeClass.String;

                    // Each row holds event id, property name and type class, then integer, float
                    // and string value columns. Exactly one value column is filled and the other
                    // two are set to null.
                    stmt.setLong(index++, eventId);
                    stmt.setString(index++, prop.getName());
                    stmt.setInt(index++, dataTypeClass.getIntValue());

                    switch (dataTypeClass) {
                        case Integer:
                            stmt.setLong(index++, TypeUtilities.toLong(value));
                            stmt.setNull(index++, Types.DOUBLE);
                            stmt.setNull(index++, Types.VARCHAR);
                            break;
                        case Float:
                            stmt.setNull(index++, Types.INTEGER);
                            stmt.setDouble(index++, TypeUtilities.toDouble(value));
                            stmt.setNull(index++, Types.VARCHAR);
                            break;
                        case String:
                            stmt.setNull(index++, Types.INTEGER);
                            stmt.setNull(index++, Types.DOUBLE);
                            stmt.setString(index++, TypeUtilities.toString(value));
                            break;
                    }
                    // One insert runs per property, with no batching.
                    stmt.execute();
                }
            }
            finally {
                DBUtilities.close(stmt);
            }
        }
        
        @Override
        public String toString() {
            // Lists every field, including the event data and stored property types.
            return String.format("AlarmJournalSFData [profileName=%s, tableName=%s, dataTableName=%s, source=%s, dispPath=%s, uuid=%s, " +
                    "priority=%s, eventType=%s, eventFlags=%s, data=%s, storedProps=%s]", profileName, tableName, dataTableName, source, dispPath, uuid, priority, eventType, eventFlags, data, storedProps);
        }
    }

    /**
     * Prune data older than the configured prune period from the journal.
     */
    protected class JournalMaintenanceTask implements Runnable {
        @Override
        public void run() {
            SRConnection conn = null;
            long start = System.currentTimeMillis();

            if (getContext() == null || !getContext().getRedundancyManager().isActive()) {
                log.debug("Will not execute journal prune task, the gateway is not active.");
                return;
            }

            log.debugf("Starting journal prune task.");

            try {
                conn = getConnection();

                // Cutoff time. Example: start = 1,000,000 ms and prunePeriod = 600,000 ms give a
                // target time of 400,000 ms.
                Timestamp targetTime = new Timestamp(start - prunePeriod);

                // A fresh cache is built for each run from this datasource's quote character.
                QueryCache qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());

                // The data-table delete also receives the main table name and runs before the
                // main-table delete, while those main rows still exist.
                int dataRows = conn.runPrepUpdate(qc.getQuery(null, JournalTables.EventDataTable.getPruneDeleteQuery(dataTable, mainTable)), targetTime);
                int mainRows = conn.runPrepUpdate(qc.getQuery(null, JournalTables.EventTable.getPruneDeleteQuery(mainTable)), targetTime);

                if (log.isDebugEnabled())
                    log.debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.", FormatUtil.formatDurationSince(start), mainRows, dataRows);
            }
            catch (Exception e) {
                log.error("Error pruning alarm journal data.", e);
            } finally {
                DBUtilities.close(conn);
            }
        }
    }

    /**
     * Extension point type for alarm journals which store their data to a database datasource.
     */
    public static class DatabaseJournalType extends AbstractJournalType {
        public static final String TYPE = "DATASOURCE";
        
        DatabaseJournalType() {
            super(TYPE);
        }
        
        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return DatabaseJournalRecord.META;
        }

        @Override
        AlarmJournal createAlarmJournal(GatewayContext context, AlarmJournalRecord settings) {
            // The database settings record is looked up by the base settings' id, so both records
            // share the same id.
            DatabaseJournalRecord journalRecord =
                    (DatabaseJournalRecord) context.getPersistenceInterface().find(DatabaseJournalRecord.META, settings.getId());
            return new DatabaseAlarmJournal(context, settings, journalRecord);
        }
    }

    /**
     * Helper class so groups of events can be sent to be stored as a single piece of data.
     */
    public static class AlarmJournalSFGroup implements GroupableData, DatasourceData {
        public static final String SIGNATURE = "Alarm Journal Grouped Entries";
        
        private final String groupId;
        private List<AlarmJournalSFData> entries = new ArrayList<>();

        public AlarmJournalSFGroup(String groupId, AlarmJournalSFData firstEntry) {
            this.groupId = groupId;
            this.entries.add(firstEntry);
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public GroupableData groupData(GroupableData other) {
            // Only another group can be merged in. Its entries are appended to this group, and
            // this group is returned.
            if (!(other instanceof AlarmJournalSFGroup))
                throw new IllegalArgumentException("The provided data cannot be grouped to this data- it is a different type.");

            AlarmJournalSFGroup otherGroup = (AlarmJournalSFGroup) other;

            synchronized (entries) {
                entries.addAll(otherGroup.getEntries());
            }
            return this;
        }
        
        @Override
        public HistoryFlavor getFlavor() {
            return FLAVOR;
        }

        @Override
        public String getSignature() {
            return SIGNATURE;
        }

        @Override
        public int getDataCount() {
            // The size is read under the list lock so it matches the entries merged so far.
            int size;
            synchronized(entries) {
                size = entries.size();
            }
            return size;
        }
        
        @Override
        public String getLoggerName() {
            return null;
        }

        /**
         * Returns a snapshot, so storing can iterate while groupData appends entries concurrently.
         */
        List<AlarmJournalSFData> getEntries() {
            List<AlarmJournalSFData> copy;
            synchronized (entries) {
                copy = new ArrayList<>(entries);
            }
            return copy;
        }

        @Override
        public void storeToConnection(SRConnection conn) throws Exception {
            List<AlarmJournalSFData> copy = getEntries();

            for (AlarmJournalSFData entry : copy) {
                entry.storeToConnection(conn);
            }
        }
    }
}
