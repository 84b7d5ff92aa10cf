/*
 * Journals alarm state transitions and system events for one configured journal into a main event
 * table and a per-property data table, and runs queries against them. The constructor caches the
 * settings through configSettings; startup checks the datasource name and table names, then
 * tryInit verifies both tables, registers the prune task and sets initialized, retrying every 60
 * seconds while the datasource is unusable. Each stored event passes the path filters and the
 * priority and shelved checks, is packed into an AlarmJournalSFData, and goes either to the
 * history manager's store-and-forward system or straight to a fresh connection. storeToConnection
 * writes one main row, then one data row per kept property, then commits. JournalMaintenanceTask
 * deletes old rows from the data table first and then from the main table.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.AlarmLoggers;
import com.garvozo.ignition.gateway.alarming.config.JournalSettings;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class that handles the storage of alarm events to a journal.
 */
public class AlarmJournal {

    // User provided:
    String name;
    /**
     * Owner key, set in configSettings as "AlarmJournal[name]"; the prune task is registered under
     * it, and shutdown unregisters everything under it.
     */
    String taskOwnerId;
    /**
     * Datasource name, resolved in configSettings only when the journal is enabled; it stays null
     * if no datasource record is found.
     */
    String datasource;
    GatewayContext context;
    LoggerEx log;
    
    // Cached settings, based on user config:
    EnumSet<EventPropertyType> storedEventProps;
    /**
     * Integer priority threshold; lower-priority events are dropped unless they carry the system
     * flag (bit 1).
     */
    int minPriority = 0;
    boolean enabled = false;
    /**
     * Set only by tryInit, after the tables are verified and the prune task is registered;
     * storeEvent drops events while the journal is enabled but not yet initialized.
     */
    boolean initialized = false;
    /**
     * Set when configuration or startup fails; storeEvent then skips its "not initialized" error
     * because the failure was already logged.
     */
    boolean errored = false;
    /**
     * True routes events through the history manager's store and forward; false writes each event
     * immediately on its own connection.
     */
    boolean useSF = true;
    boolean allowShelved = false;
    /**
     * Age in milliseconds beyond which rows are pruned; a value of 0 or less means
     * registerPruneTask registers no task.
     */
    long prunePeriod = 0;
    
    /**
     * The main table holds one row per event; the data table holds one row per stored property,
     * keyed by the main row's generated id.
     */
    String mainTable;
    String dataTable;

    /**
     * Built from comma-separated settings by getPatternList; an empty list accepts every event in
     * matchesFilterList.
     */
    List<SimplePatternSearcher> sourceFilterList;
    List<SimplePatternSearcher> displayPathFilterList;
    List<SimplePatternSearcher> displayPathOrSourceFilterList;

    
    /**
     * Checked by tryInit so that a pending retry does nothing after shutdown; startup clears it
     * again.
     */
    boolean shutdown = false;
    
    
    
    public AlarmJournal(GatewayContext context, JournalSettings settings) {
        this.context = context;
        // The logger name is the journal logger's name with ".Journal[name]" appended, so each
        // journal logs under its own category.
        this.log = new LoggerEx(LogManager.getLogger(AlarmLoggers.Journal.getLogger().getName() + ".Journal[" +
        		settings.getName() + "]"));
        // Failures inside configSettings are caught there and set errored instead of propagating
        // out of the constructor.
        configSettings(settings);
    }

    protected GatewayContext getContext() {
        return context;
    }
    
    /**
     * Looked up by name through the datasource manager on every call rather than cached, so it
     * reflects the datasource's current state.
     */
    protected Datasource getDatasource() {
        return getContext().getDatasourceManager().getDatasource(datasource);
    }
    
    /**
     * The caller owns the returned connection and closes it, as storeEvent and the prune task do
     * in their finally blocks.
     */
    protected SRConnection getConnection() throws Exception {
        return getDatasource().getConnection();
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Configures internal settings based on the provided settings object.
     */
    protected void configSettings(JournalSettings settings) {
        try {
            this.name = settings.getName();
            this.taskOwnerId = String.format("AlarmJournal[%s]", name);
            this.enabled = settings.isEnabled();
            this.useSF = settings.getUseStoreAndForward();
            this.storedEventProps = settings.getEventTypesToStore();
            // Stored as an int so storeEvent can compare it directly with each event's integer
            // priority.
            this.minPriority = settings.getMinimumPriority().getIntValue();
            this.allowShelved = settings.getStoreShelved();
            this.mainTable = settings.getTableName();
            this.dataTable = settings.getDataTableName();
            
            this.sourceFilterList = getPatternList(settings.getSourceFilter());
            this.displayPathFilterList = getPatternList(settings.getPathFilter());
            this.displayPathOrSourceFilterList = getPatternList(settings.getPathOrSourceFilter());
            
            // A disabled journal never looks up its datasource, so datasource keeps its previous
            // value, null for a new journal.
            if (enabled) {
                // only populate the datasource if the journal is actually enabled
                DatasourceRecord dsr = (DatasourceRecord)
                    context.getPersistenceInterface().find(DatasourceRecord.META, new Object [] {
                        settings.getLong(JournalSettings.DatasourceId)
                    });
                // A missing record leaves datasource null, which startup then reports as
                // "datasource not specified".
                this.datasource = dsr == null ? null : dsr.getName();
            }
            this.prunePeriod = settings.getPrunePeriodMS();
        }
        catch (Exception e) {
            // Fields assigned before the exception keep their new values; only the flag marks the
            // journal as failed.
            log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
            errored = true;
        }
    }
    

    public void startup() {
        // Returns without changing errored or initialized, and without calling tryInit.
        if (!enabled) {
            log.debug("Alarm journal system won't be started - it is currently disabled.");
            return;
        }
        try {
            // Clears the flag left by an earlier shutdown so tryInit and its scheduled retries run
            // again.
            this. shutdown = false;
            if (StringUtils.isBlank(datasource)) {
                // journaling enabled, but datasource not set?
                log.error("Unable to start alarm journal system - datasource not specified.");
                errored = true;
            }
            else if (mainTable == null || dataTable == null) {
                log.error("Unable to start alarm journal system - table names have not been correctly specified.");
                errored = true;
            }
            else {  
                // tryInit may defer initialization and schedule a retry, so "started" is logged
                // even when the tables are not yet verified.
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
     * Does not clear initialized; it only stops pending retries through the flag and removes the
     * prune task registered under taskOwnerId.
     */
    public void shutdown() {
        log.debugf("Shutting down alarm journal '%s'", name);
        shutdown = true;
        context.getExecutionManager().unRegisterAll(taskOwnerId);
    }
    
    /**
     * Attempts to initialize the database / datasource connection. This will verify that 
     * the datasource is valid, and if it is not, it will periodically attempt to 
     * reconnect until it is valid.
     */
    protected void tryInit() {
        // Stays true unless table verification and task registration both succeed, including when
        // either throws; the early return for a disabled or shut-down journal exits before the
        // retry is scheduled.
        boolean tryAgain = true;
        try {
            if (!enabled || shutdown) {
                return;
            }
        
            Datasource ds = getDatasource();
            // Both VALID and UNKNOWN statuses are accepted; a missing datasource or any other
            // status waits for the next attempt.
            if (ds == null || 
                (getDatasource().getExtendedStatus() != DatasourceStatus.VALID && 
                    getDatasource().getExtendedStatus() != DatasourceStatus.UNKNOWN)) 
            {
                log.debug("Alarm journal datasource not available, will try again in 60 seconds.");
            }
            else {
                // Tables are verified before the prune task is registered, and initialized is set
                // only after both succeed.
                verifyTables();
                registerPruneTask();
                tryAgain = false;
                this.initialized = true;
                log.info("Alarm journal initialized successfully against datasource '" + 
                    datasource + "'");
            }
        }
        catch (Exception e) {
            log.error("Alarm journal initialization failed. Will try again in 60 seconds.", e);
        }
    
        // Schedules one run 60000 ms later; each failed run schedules the next, so retries
        // continue until success, shutdown or disable.
        if (tryAgain) {
            getContext().getExecutionManager().executeOnce(new Runnable() {
                @Override
                public void run() {
                    tryInit();
                }
            }, 60000);
        }
    }
    
    /** 
     * Ensures that the main table and the data table exist and have the correct schema.
     */
    protected void verifyTables() throws Exception {
        SRConnection conn = null;
        try {
            // The connection is closed in the finally block even if either table check throws.
            conn = getDatasource().getConnection();
            JournalTables.EventTable.verifyTable(mainTable, conn);
            JournalTables.EventDataTable.verifyTable(dataTable, conn);
        }
        finally {
            DBUtilities.close(conn);
        }
    }
    
    /**
     * Registers the prune task - a task that gets run on a regular 
     * basis and deletes alarm event rows past a certain age threshold.
     */
    protected void registerPruneTask() {
        if (prunePeriod > 0) {
            // The time value passed to register is prunePeriod capped at 10 minutes: a one-hour
            // period (3,600,000 ms) gives 600,000, while a five-minute period gives 300,000.
            int startime = (int) Math.min(prunePeriod, TimeUnits.toMillis(10.0d, TimeUnits.MIN));
            // Registered under taskOwnerId so that shutdown's unRegisterAll removes it; the task
            // receives prunePeriod as the age of rows to delete.
            context.getExecutionManager().register(taskOwnerId, "PruneMaintenaceTask", 
                new JournalMaintenanceTask(prunePeriod), startime);
            log.debugf("Journal maintenance task registered at %s ms", prunePeriod);
        }
        else {
            log.debug("Will not register pruning task, journal maintenance is disabled.");
        }
    }
    
    /**
     * Stores a state transition of the provided event. 
     */
    public void storeEvent(AlarmEvent event, AlarmStateTransition transition) {
        // Finished transitions are never journaled.
        if (transition == AlarmStateTransition.Finished) {
            return;
        }
        
        EventData data = null;
        // Selects the EventData recorded for this transition; transitions not listed leave data
        // null.
        switch (transition) {
        case Active:
            data = event.getActiveData();
            break;
        case Clear:
            data = event.getClearedData();
            break;
        case Ack:
            data = event.getAckData();
            break;
        default:
        }
        
        // The event must be accepted by all three filter lists before anything reaches the common
        // storeEvent.
        if (event != null && matchesFilter(event)) {

            // The event itself is passed as the runtime PropertySet so its shelved state sets bit
            // 2; base flags start at 0, and a missing display path is stored as null.
            storeEvent(event.getSource().toString(), 
                        event.getDisplayPath() == null ? null : event.getDisplayPath().toString(), 
                        event.getId().toString(), 
                        event.getPriority().getIntValue(), 
                        transition.getIntValue(),
                        buildFlagsForEvent(data, event, 0), 
                        data);
        }
    }
        
    /**
     * Stores a journal record for a system-generated event, flagged as a system event.
     * 
     * @param eventSource
     * @param data
     */
    public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
        // System events use an empty display path, a fresh random UUID, priority 1 and event type
        // 0; base flag 1 lets them bypass the priority and shelved checks in storeEvent.
        String dispPath = "";
        String uuid = UUID.randomUUID().toString();        
        // Replaced with an empty EventData so buildFlagsForEvent and the property selection have
        // data to read.
        if (data == null) {
            data = new EventData();
        }
        storeEvent(eventSource.toString(), 
                    dispPath, 
                    uuid, 
                    1, 
                    0,
                    buildFlagsForEvent(data, null, 1),
                    data);
    }

    /**
     * Queries this journal.
     */
    public AlarmQueryResult query(AlarmFilter filter) throws Exception {
        // Builds a new JournalQuery on each call against the current datasource and the cached
        // table names.
        return new JournalQuery(filter, getDatasource(), mainTable, dataTable).execute();
    }
    
    /**
     * Helper method to build the 'flags' bitmap set for an event, based on the dynamic properties of an event.
     * Bits: 1 = system event, 2 = shelved, 4 = system ack.
     */
    protected int buildFlagsForEvent(EventData eventData, PropertySet runtimeData, int baseFlags) {
        // Example: base 1, a shelved runtime set and SystemAck true give 1 | 2 | 4 = 7; a normal
        // event with base 0 that is only shelved gives 2.
        int ret = baseFlags;
        // A null runtime set, as passed for system events, counts as not shelved.
        boolean shelved = (runtimeData == null ? false : (Boolean)runtimeData.getOrDefault(CommonAlarmProperties.IsShelved));
        if (shelved) {
            ret |= 2;
        }
        
        // IsSystemEvent in the event data also sets bit 1, so such an event bypasses the priority
        // and shelved checks like a system event.
        if ((Boolean) eventData.getOrDefault(CommonAlarmProperties.IsSystemEvent)) {
            ret |= 1;
        }
        
        if ((Boolean) eventData.getOrDefault(CommonAlarmProperties.SystemAck)) {
            ret |= 4;
        }
        
        return ret;
    }
    
    /**
     * Common store event method that actually performs the SQL queries. 
     */
    protected void storeEvent(String source, String dispPath, String uuid, int priority, int eventType, 
            int eventFlags, EventData data) {
        
        // An enabled but uninitialized journal drops the event; the error is logged only if
        // startup has not already recorded a failure.
        if (enabled && !initialized) {
            if (!errored) {
                // will get reported as an error during startup
                log.error("Attempted to store alarm information before journal system was initialized. " + 
                        "Data will not be stored.");
            }
            return;
        }
        // Example with minPriority 2: a non-system event of priority 1 is dropped; priority 3
        // shelved with allowShelved false is dropped; a system event of any priority is stored.
        if (enabled && 
            (Flags.hasFlag(eventFlags, 1) ||
            (priority >= minPriority && (allowShelved || !Flags.hasFlag(eventFlags, 2))))) { 
            
            // storedEventProps travels with the object so the property filtering happens at write
            // time, wherever the write runs.
            AlarmJournalSFData storeObject = new AlarmJournalSFData(name, mainTable, dataTable, 
                source, dispPath, uuid, 
                priority, eventType, eventFlags, data, storedEventProps);
            
            if (useSF) {
                try {
                    // Use the store & forward system
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Sending log event for UUID '%s' to store and forward system.", uuid));
                    }
                    // Handed to the history manager under the datasource name; exceptions here are
                    // only logged, and the event is not retried by this class.
                    context.getHistoryManager().storeHistory(datasource, storeObject);
                }
                catch (Exception e) {
                    log.error("Error logging alarm event to the database.", e);
                }
            }
            else {
                // Skip the SF system, and immediately store it raw to the datasource
                SRConnection conn = null;
                try {
                    conn = getConnection();
                    // Autocommit is turned off so the main row and its data rows commit together
                    // in storeToConnection, or are rolled back here on failure.
                    conn.setAutoCommit(false);
                    storeObject.storeToConnection(conn);
                }
                catch (Exception e) {
                    log.error("Error logging alarm event to the database.", e);
                    DBUtilities.rollback(conn);
                }
                finally {
                    DBUtilities.close(conn);
                }
            }
        }
        else {
            if (log.isTraceEnabled()) {
                // more expensive tracing code - only run if we have to...
                log.trace(String.format("Will not store event: %s. (%s, %s, %s, %d, %d, [%s])", 
                    (enabled ? "journal settings prevent storage" : "journal not enabled"), 
                    source, dispPath, uuid, eventType, eventFlags, data));
            }
        }
    }
    
    /**
     * Runs the provided event against the internal list of filters and returns true
     * if the event matches the journal settings. the event must match ALL fields
     * in order to be logged.
     */
    protected boolean matchesFilter(AlarmEvent event) {
        // A null event never matches.
        boolean doesMatchFilter = false;
        if (event != null) {
            // Missing parts become empty strings, so a non-empty filter list is tested against ""
            // rather than skipped.
            String sourceStr = "";
            String displayPathStr = "";
            String displayPathOrSourceStr = "";
            
            if (event.getSource() != null) {
                sourceStr = event.getSource().toString();
            }
            
            if (event.getDisplayPath() != null) {
                displayPathStr = event.getDisplayPath().toString();
            }
            
            if (event.getDisplayPathOrSource() != null) {
                displayPathOrSourceStr = event.getDisplayPathOrSource().toString();
            }
 
            // Each list accepts the event if any of its patterns match, and the event must be
            // accepted by all three lists.
            doesMatchFilter = matchesFilterList(sourceFilterList, sourceStr) &&
                                matchesFilterList(displayPathFilterList, displayPathStr) &&
                                matchesFilterList(displayPathOrSourceFilterList, displayPathOrSourceStr);
        }
        
        return doesMatchFilter;
    }
    
    /**
     * Helper method that checks if a given input matches a list of search patterns.
     */
    protected boolean matchesFilterList(List<SimplePatternSearcher> patternList, String source) {
        
        if (patternList == null || patternList.isEmpty()) {
            // Empty filter means all sources accepted:
            return true;
        }
        
        boolean matchesSource = false;
        
        if (source == null) {
            // A null source never matches a non-empty filter
            return false;
        }
        
        // Once a pattern matches, the short-circuit skips calling matches on the remaining
        // patterns.
        for (SimplePatternSearcher pattern : patternList) {
            matchesSource = matchesSource || pattern.matches(source);
        }
        return matchesSource;
    }
    
    /**
     * Helper method to transform a string into a list of search patterns.
     */
    protected List<SimplePatternSearcher> getPatternList(String inputStr) {
        ArrayList<SimplePatternSearcher> searchPatterns = new ArrayList<SimplePatternSearcher>();
        
        if (StringUtils.isNotEmpty(inputStr)) {
            String [] inputs = inputStr.split(",");
            for (String i : inputs) {
                i = i.trim();
                searchPatterns.add(new SimplePatternSearcher(i, true));
            }
        }
        return searchPatterns;
    }
    
    /**
     * SF Data object for storing alarm data to the journal.
     */
    public static class AlarmJournalSFData implements DatasourceData {
        private static final long serialVersionUID = 1L;
        
        /**
         * Properties in this set are skipped when writing data rows, since the main row already
         * stores the event timestamp.
         */
        protected static final transient Set<Property<?>> CORE_TABLE_PROPS = new HashSet<Property<?>>(
            Arrays.<Property<?>> asList(CommonAlarmProperties.EventTime));
            
        /**
         * Static and created lazily, so every instance shares the logger named after the profile
         * of whichever instance first calls getLogger.
         */
        protected static transient Logger log;

        String profileName;
        String tableName;
        String dataTableName;
        String source;
        String dispPath;
        String uuid;
        int priority;
        int eventType;
        int eventFlags;
        EventData data;
        EnumSet<EventPropertyType> storedProps;
        /**
         * Created by storeToConnection and used by storeEventData, so storeEventData depends on
         * storeToConnection setting it first.
         */
        protected transient QueryCache qc;

        public AlarmJournalSFData(String profile, String tableName, String dataTableName,
            String source, String dispPath, String uuid, int priority, int eventType,
            int eventFlags, EventData data, EnumSet<EventPropertyType> storedProps) 
        {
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

        public HistoryFlavor getFlavor() {
            return FLAVOR;
        }

        public String getSignature() {
            return "Alarm Journal Event";
        }
        
        /**
         * Each object holds exactly one journal event.
         */
        public int getDataCount() {
            return 1;
        }

        public String getLoggerName() {
            return null;
        }    
        
        protected Logger getLogger() {
            if (log == null) {
                log = LogManager.getLogger(AlarmLoggers.Journal.getLogger().getName() + ".Journal[" +
                        profileName + "]");
            }
            return log;
        }
        
        public void storeToConnection(SRConnection conn) throws Exception {
            // Built with the datasource's column quote character so the table query templates are
            // quoted correctly for that database.
            qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());
            
            long eventId = -1;
            String query = qc.getQuery(null, JournalTables.EventTable.getInsertQuery(tableName));
            
            // Inserts the main row and returns its generated "id" key, which every data row then
            // references; the event time comes from data.getTimestamp().
            eventId = conn.runPrepInsertGetKey(query, tableName, "id", 
                uuid, source, dispPath, priority, eventType, eventFlags, new Date(data.getTimestamp())
            );
            
            // Data rows are written before the commit, so with autocommit off the event and its
            // properties become visible together.
            storeEventData(conn, eventId, data);

            conn.commit();
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Stored event to alarm journal (%s, %s, %s, %d, %d, [%s])", 
                    source, dispPath, uuid, eventType, eventFlags, data)
                );
            }
        }
        
        /**
         * Gets the appropriate list of properties to store. If the event is a system event,
         * or is an ack event, then all of the data is stored. Otherwise,
         * only the property types that the user configured are stored.
         */
        protected Collection<Property<?>> getPropertiesToStore(EventData data) {
            // Null or empty data stores no properties, so storeEventData writes nothing.
            Set<Property<?>> ret = new HashSet<Property<?>>();
            if (data == null || data.getCount() == 0) {
                return ret;
            }

            // Events with the system flag and acknowledgement events keep every property without
            // filtering.
            if (Flags.hasFlag(eventFlags, 1) || 
                eventType == AlarmStateTransition.Ack.getIntValue()) 
            {
                // no need to do fancy filtering - just insert it all
                return data.getProperties();
            } else {
                for (Property<?> p : data.getProperties()) {
                    
                    // Only EventProperty instances whose type is configured for storage are kept;
                    // any other property is dropped, with a trace message.
                    if (p instanceof EventProperty && storedProps.contains(((EventProperty)p).getPropertyType())) {
                        ret.add(p);
                    } else {
                        if (getLogger().isTraceEnabled()) {
                            getLogger().trace(String.format(             
                               "Will not store event data for property '%s': either the property is not the correct " + 
                                 "type, or the event type is not configured for storage. [%s]", p.getName(), p.toString()));
                        }
                    }
                }
                // the event value is always stored when present
                if (data.contains(CommonAlarmProperties.EventValue)) {
                    // EventValue is added whenever present, even if its property type is not
                    // configured.
                    ret.add(CommonAlarmProperties.EventValue);
                }
                return ret;
            }
        }
        
        /**
         * Inserts data to the dataTable for each property that's being stored.
         */
        protected void storeEventData(SRConnection conn, long eventId, EventData data) throws Exception {

            Collection<Property<?>> propsToStore = getPropertiesToStore(data);
            // When nothing is to be stored, no statement is prepared.
            if (propsToStore.size() == 0) {
                return;
            }
            
            PreparedStatement stmt = conn.prepareStatement(qc.getQuery(null, 
                JournalTables.EventDataTable.getInsertQuery(dataTableName)));
            try {
                
                for (Property<?> p : propsToStore) {
                    if (CORE_TABLE_PROPS.contains(p)) {
                        continue; 
                    } else {
                        // The parameter index restarts at 1 for each property because the same
                        // prepared statement is reused for every row.
                        int j = 1;
                        Object v = data.get(p);
                        
                        // The data type comes from the property's declared class, then from the
                        // value's runtime class (String for a null value), and finally defaults to
                        // String.
                        DataType dt = DataType.getTypeForClass(p.getType());
                        if (dt == null) {
                            dt = DataType.getTypeForClass(v == null ? String.class : v.getClass());
                            if (dt == null) {
                                // fall back to string
                                dt = DataType.String;
                            }
                        }
                        DataTypeClass dtype = dt.getTypeClass();
                        // Type classes ordered after String become String, so their values are
                        // written through TypeUtilities.toString.
                        if (dtype.getIntValue() > DataTypeClass.String.getIntValue()) {
                            // We only handle data by tag data types (int, float, string).  Anything like a timestamp or
                            // dataset is going to be better coerced to a string, so whatever.
                            dtype = DataTypeClass.String; 
                        }
                        
                        // eventId, propertyName, dataType, intValue, floatValue, stringValue
                        stmt.setLong(j++, eventId);
                        stmt.setString(j++, p.getName());
                        stmt.setInt(j++, dtype.getIntValue());
                        
                        // Exactly one value column is filled and the other two are set to SQL
                        // NULL; an integer value 5 gives (eventId, name, Integer code, 5, NULL,
                        // NULL).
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
                                break;
                        }
                        // One insert per property; the statement is closed in the finally block
                        // even if an insert fails.
                        stmt.execute();
                    }
                }
            }
            finally {
                DBUtilities.close(stmt);
            }
        }
    }
    
    
    /**
     * Inner class, so it uses the journal's connection, table names and logger.
     */
    protected class JournalMaintenanceTask implements Runnable {
        
        long pruneAge;
        
        public JournalMaintenanceTask(long pruneAge) {
            this.pruneAge = pruneAge;
        }
        
        @Override
        public void run() {
            SRConnection conn = null;
            long start = System.currentTimeMillis();
            int mainRows = 0;
            int dataRows = 0;
            // Runs only when the redundancy manager reports this gateway as active; otherwise it
            // returns without touching the database.
            if (getContext() == null || !getContext().getRedundancyManager().isActive()) {
                log.debug("Will not execute journal prune task, the gateway is not active.");
                return;
            }
            log.debugf("Starting journal prune task.");
            
            try {
                conn = getConnection();
                // The cutoff is computed from the database's clock rather than the gateway's.
                long dbnow = conn.getCurrentDatabaseTime().getTime();
                // Example: a database time of 1,000,000,000 ms and a prune age of 86,400,000 ms
                // (one day) give a cutoff of 913,600,000 ms.
                Timestamp targetTime = new Timestamp(dbnow - pruneAge);
                
                QueryCache qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());
                // The select returns a single id for the cutoff time, and both delete queries take
                // that id as their parameter.
                Long id = TypeUtilities.toLong(
                    conn.runScalarPrepQuery(
                        qc.getQuery(null, JournalTables.EventTable.getPruneIdSelectQuery(mainTable)), 
                        targetTime
                    )
                );
                
                // A null or non-positive id deletes nothing, and both counts stay 0.
                if (id != null && id > 0) {
                    // Data rows are deleted before main rows, so the data table's rows are removed
                    // before the main rows they are keyed to.
                    dataRows = conn.runPrepUpdate(
                    qc.getQuery(null, JournalTables.EventDataTable.getPruneDeleteQuery(dataTable)), id);
                    mainRows = conn.runPrepUpdate(
                    qc.getQuery(null, JournalTables.EventTable.getPruneDeleteQuery(mainTable)), id);
                }
                
                if (log.isDebugEnabled()) {
                    log.debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.",
                        FormatUtil.formatDurationSince(start), mainRows, dataRows);
                }
            }
            catch (Exception e) {
                log.error("Error pruning alarm journal data.", e);
            }
            finally {
                DBUtilities.close(conn);
            }
        }
        
    }
}
