/*
 * Keeps alarm events in a SQLite file in the gateway data directory, filters incoming events,
 * prunes old ones and answers queries against the same file. The constructor reads the settings,
 * and startup calls tryInit, which checks both tables and registers the prune task; it retries
 * every 60 seconds until both steps succeed. storeEvent rejects events that the settings exclude,
 * then has EdgeAlarmJournalData write one alarm_events row and one alarm_event_data row per kept
 * property, all in one transaction. EdgeJournalMaintTask deletes rows older than seven days, but
 * only while the redundancy manager reports this gateway active. All instances share the JDBC URL
 * held in a static field.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.AlarmLoggers;
import com.garvozo.ignition.gateway.alarming.config.EdgeJournalSettings;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Contract;

/**
 * Alarm journal that stores the event data in a sqlite database in the gateway's data directory.
 */
public class EdgeAlarmJournal extends AbstractAlarmJournal {
   
   private static final String JOURNAL_NAME = "Edge Alarm Journal";
   /**
    * Seven days, or 604,800,000 ms. It is both the age past which rows are pruned and one of the
    * two values compared to pick the task interval.
    */
   private static final long PRUNE_PERIOD = TimeUnits.toMillis(7, TimeUnits.DAY);
   /**
    * Ten minutes, or 600,000 ms. Because this is smaller than PRUNE_PERIOD, registerPruneTask runs
    * the prune task every 600,000 ms.
    */
   private static final long PRUNE_TASK_INTERVAL = TimeUnits.toMillis(10, TimeUnits.MIN);
   private static final String SQLITE_DB_FILENAME = "alarmjournal_EdgeJournal.idb";
   
   /**
    * Static, so it is shared by every instance. The first getConnection call builds it from that
    * instance's data directory, and later calls from any instance reuse it.
    */
   private static String url = null;
   
   public EdgeAlarmJournal(@Nonnull GatewayContext context, @Nonnull EdgeJournalSettings settings) {
      super(context);
      configSettings(settings);
   }
   
   @Override
   public void startup() {
      // A disabled journal never sets initialized; storeEvent then drops events through its
      // enabled check without logging an error.
      if (!enabled) {
         log.debug("Alarm journal system won't be started - it is currently disabled.");
         return;
      }
      
      try {
         shutdown = false;
         // tryInit catches its own failures and schedules a retry, so this logs "started" even
         // when the tables could not be checked yet.
         tryInit();
         log.info("Alarm journal system started.");
      } catch (Exception e) {
         log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
         errored = true;
      }
   }
   
   @Override
   protected void storeEvent(String source, String dispPath, String uuid, int priority, int eventType,
                             int eventFlags, EventData data) {
      // check for internal readiness
      if (enabled && !initialized) {
         // errored is set when configSettings or startup fails; in that case each dropped event is
         // not logged again as an error.
         if (!errored) {
            log.error("Attempted to store alarm information before journal system was initialized. Data will not be stored.");
         }
         
         return;
      }
      
      // check config settings to see if we should store this event. If not, leave and don't store.
      // always store acknowledge events
      if (!enabled || 
            (!Flags.hasFlag(eventFlags, 1)) && 
            ((priority < minPriority) || (!allowShelved && Flags.hasFlag(eventFlags, 2)))) {
         // Reached when the journal is disabled, or when flag bit 1 is clear and either the
         // priority is below minPriority or bit 2 is set while allowShelved is false. For example,
         // with minPriority 2, priority 1 and flags 0 the event is skipped, but priority 1 with
         // flags 1 is stored.
         if (log.isTraceEnabled()) {
            log.trace(String.format("Will not store event: %s. (%s, %s, %s, %d, %d, [%s])",
                  (enabled ? "journal settings prevent storage" : "journal not enabled"),
                  source, dispPath, uuid, eventType, eventFlags, data));
         }
         
         return;
      }
      
      // get params for EdgeAlarmJournalData object
      final EdgeAlarmJournalData storeObject = new EdgeAlarmJournalData(name, "alarm_events", "alarm_event_data",
            source, dispPath, uuid, priority, eventType, eventFlags, data, storedEventProps);

      // get a connection to the database to store and store the event
      Connection conn = null;
      try {
         conn = getConnection();
         // Auto-commit is turned off so the event row and its data rows are committed together by
         // storeToConnection. If any insert fails, the rollback below discards the partial event.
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
      // A fresh connection and the cached URL are handed to EdgeJournalQuery; this method does not
      // close the connection itself.
      return new EdgeJournalQuery(filter, getConnection(), url).execute();
   }
   
   /**
    * Load config settings from the EdgeJournalSettings object.
    * 
    * @param settings
    */
   private void configSettings(@Nonnull EdgeJournalSettings settings) {
      // If any getter throws, the fields after it keep their defaults and errored is set.
      // Construction still completes.
      try {
         name = JOURNAL_NAME;
         // This produces "AlarmJournal[Edge Alarm Journal]", the owner id under which the prune
         // task is registered.
         taskOwnerId = String.format("AlarmJournal[%s]", name);
         enabled = settings.isEnabled();
         minPriority = settings.getMinimumPriority().getIntValue();
         allowShelved = settings.getStoreShelved();
         sourceFilterList = getPatternList(settings.getSourceFilter());
         displayPathFilterList = getPatternList(settings.getPathFilter());
         displayPathOrSourceFilterList = getPatternList(settings.getPathOrSourceFilter());
         storedEventProps = settings.getEventTypesToStore();
      } catch (Exception e) {
         log.error("Error starting internal alarm journaling system (config settings). Alarm events will not be stored.", e);
         errored = true;
      }
   }
   
   /**
    * Verifies the tables and registers the prune task, retrying in 60 seconds on failure.
    */
   private void tryInit() {
      boolean tryAgain = true;
      try {
         // This early return leaves the method before the retry block, so a disabled journal
         // schedules no retry.
         if (!enabled) {
            return;
         }
         verifyTables();
         registerPruneTask();
         tryAgain = false;
         // initialized is set only after the prune task is registered; storeEvent refuses events
         // until then.
         initialized = true;
         log.info("Alarm journal initialized successfully.");
      } catch (Exception e) {
         log.error("Alarm journal initialization failed. Will try again in 60 seconds.", e);
      }
      
      if (tryAgain) {
         // The retry reschedules itself every 60,000 ms for as long as verifyTables or
         // registerPruneTask keeps failing. There is no limit on the number of attempts.
         getContext().getExecutionManager().executeOnce(() -> tryInit(), 60000);
      }
   }
   
   /**
    * This method will call the verifyTable method of each journal table with our table names.
    * 
    * @see EdgeJournalTables
    * @throws Exception
    */
   private void verifyTables() throws Exception {
      Connection conn = null;
      try {
         conn = getConnection();
         // These table names must match the literals used by storeEvent and by the prune task.
         EdgeJournalTables.EventTable.verifyTable("alarm_events", conn);
         EdgeJournalTables.EventDataTable.verifyTable("alarm_event_data", conn);
      } finally {
         DBUtilities.close(conn);
      }
   }
   
   /**
    * Returns a connection to the SQLite database which stores the alarm journal data.
    * Uses a URL to the db file stored in the data directory.
    * 
    * @return
    * @throws SQLException
    */
   protected Connection getConnection() throws SQLException {
      // The URL points at a file named alarmjournal_EdgeJournal.idb, resolved by
      // GatewayUtils.getSubFile under the data directory. Every call opens a new connection, which
      // the caller must close.
      if (url == null) {
         File dbDir = new File(this.context.getSystemManager().getDataDir().toString());
         File newDBFile = GatewayUtils.getSubFile(dbDir, SQLITE_DB_FILENAME);
         url = String.format("jdbc:sqlite:%s", newDBFile.getAbsolutePath());
      }
      return DriverManager.getConnection(url);
   }
   
   /**
    * Registers & starts a task to periodically prune this journal
    */
   private void registerPruneTask() {
      // The interval is min(604,800,000, 600,000) = 600,000 ms, which fits in the int cast. The
      // full seven-day period is passed as the prune age.
      context.getExecutionManager().register(taskOwnerId, "PruneMaintenaceTask",
            new EdgeJournalMaintTask(PRUNE_PERIOD), (int) Math.min(PRUNE_PERIOD, PRUNE_TASK_INTERVAL));
      log.debugf("Journal maintenance task registered at %s ms", PRUNE_PERIOD);
   }
   
   protected static int runUpdateQuery(@Nonnull Connection c, String query) throws SQLException {
      try (Statement stmt = c.createStatement()) {
         return stmt.executeUpdate(query);
      }
   }
   
   protected static int runPrepUpdateQuery(@Nonnull Connection c, String query, @Nullable Object... args) throws SQLException {
      try (PreparedStatement stmt = c.prepareStatement(query)) {
         // JDBC parameters are 1-based, hence i + 1. When args is null, no parameters are bound.
         for (int i = 0; ((args != null) && (i < args.length)); i++) {
            stmt.setObject(i + 1, args[i]);
         }
         return stmt.executeUpdate();
      }
   }
   
   @Nullable
   protected static Object runScalarQuery(@Nonnull Connection c, String query) throws SQLException {
      try (Statement stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery(query)) {
         // Only the first column of the first row is returned; the result is null when the query
         // yields no rows.
         if (!rs.next()) return null;
         return rs.getObject(1);
      }
   }
   
   @Nullable
   protected static Object runPrepScalarQuery(@Nonnull Connection c, String query, @Nullable Object... args) throws SQLException {
      try (PreparedStatement stmt = c.prepareStatement(query)) {
         for (int i = 0; ((args != null) && (i < args.length)); i++) {
            stmt.setObject(i + 1, args[i]);
         }
         try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) return null;
            return rs.getObject(1);
         }
      }
   }
   
   /**
    * Runs the given query (which should be an insert statement) and executes
    * a follow-up query to determine the last inserted primary key, which is
    * returned.
    * 
    * @param conn The connection to query against.
    * @param tableName The table inserted into
    * @param query The query to execute
    * @param args Any arguments
    * @return
    * @throws SQLException
    */
   protected static int runPrepInsertGetKey(@Nonnull Connection conn, @Nonnull String tableName, @Nonnull String query,
         Object... args) throws SQLException {
      // The result is -1 when the insert affected no rows.
      int rows = runPrepUpdateQuery(conn, query, args);
      if (rows <= 0) return -1;
      
      // In SQLite, last_insert_rowid() is kept per connection, so it must run on the same conn as
      // the insert. Selecting it from the table repeats the value for every row; only the first is
      // read, and the table holds at least the row just inserted.
      String idQuery = String.format("SELECT last_insert_rowid() from %s", tableName);
      try (Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(idQuery)) {
         if (!rs.next()) return -1;
         return rs.getInt(1);
      }
   }

   /**
    * A DatasourceData object which stores a journal event to an SQLite database connection.
    */
   public static class EdgeAlarmJournalData implements DatasourceData {
      private static final long serialVersionUID = 1L;
      
      /**
       * EventTime is skipped when data rows are written, because the event row already receives
       * data.getTimestamp().
       */
      protected static final transient Set<Property<?>> CORE_TABLE_PROPS = new HashSet<>(
            Arrays.asList(CommonAlarmProperties.EventTime)
      );
      
      /**
       * The logger is static, so the profileName of the first instance that calls getLogger names
       * the logger for all instances.
       */
      protected static transient Logger log;
      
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
       * Created in storeToConnection and used again by storeEventData, so storeEventData depends
       * on storeToConnection having run first.
       */
      protected transient QueryCache qc;
      
      /**
       * Create a new edge alarm journal data object
       * 
       * @param profile
       * @param tableName
       * @param dataTableName
       * @param source
       * @param dispPath
       * @param uuid
       * @param priority
       * @param eventType
       * @param eventFlags
       * @param data
       * @param storedProps
       */
      public EdgeAlarmJournalData(String profile, String tableName, String dataTableName, String source, 
            String dispPath, String uuid, int priority, int eventType, int eventFlags, EventData data,
            EnumSet<EventPropertyType> storedProps) {
         profileName = profile;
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
      
      /* (non-Javadoc)
       * @see
       * com.garvozo.ignition.gateway.history.DatasourceData#getFlavor()
       */
      @Override
      public HistoryFlavor getFlavor() {
         return FLAVOR;
      }
      
      /* (non-Javadoc)
       * @see
       * com.garvozo.ignition.gateway.history.DatasourceData#getSignature
       * ()
       */
      @Override
      public String getSignature() {
         return "Alarm Journal Event";
      }
      
      /* (non-Javadoc)
       * @see
       * com.garvozo.ignition.gateway.history.DatasourceData#getDataCount
       * ()
       */
      @Override
      public int getDataCount() {
         return 1;
      }
      
      /* (non-Javadoc)
       * @see
       * com.garvozo.ignition.gateway.history.DatasourceData#getLoggerName
       * ()
       */
      @Override
      public String getLoggerName() {
         return null;
      }
      
      protected Logger getLogger() {
         if (log == null) {
            log = LogManager.getLogger(AlarmLoggers.Journal.getLogger().getName() + ".Journal[" + profileName + "]");
         }
         return log;
      }
      
      /**
       * Store this journal event object to the specified connection
       * 
       * @param conn
       * @throws Exception
       */
      public void storeToConnection(@Nonnull Connection conn) throws Exception {
         qc = new QueryCache("\"");
         long eventId = -1;
         String query = qc.getQuery(null, EdgeJournalTables.EventTable.getInsertQuery(tableName));
         // The argument order uuid, source, dispPath, priority, eventType, eventFlags, timestamp
         // must match the placeholders of the EventTable insert query.
         eventId = runPrepInsertGetKey(conn, tableName, query, uuid, source, dispPath, priority, eventType, eventFlags,
               new Date(data.getTimestamp()));
         
         this.storeEventData(conn, eventId, data);
         // The commit runs only after every data row is written. An exception before it propagates
         // to storeEvent, which rolls back.
         conn.commit();
         if (getLogger().isTraceEnabled()) {
            getLogger().trace(
                  String.format("Stored event to alarm journal (%s, %s, %s, %d, %d, [%s])", source, dispPath,
                        uuid, eventType, eventFlags, data));
         }
      }
      
      /**
       * Should return all properties for this event data object that we
       * need to store
       * @param data
       * @return
       */
      @Contract("_ -> !null")
      protected Collection<Property<?>> getPropertiesToStore(@Nullable EventData data) {
         Set<Property<?>> ret = new HashSet<>();
         // Null or empty data yields an empty set, and storeEventData then returns without
         // preparing a statement.
         if ((data == null) || (data.getCount() == 0)) {
            return ret;
         }
         // Events with flag bit 1, and Ack transitions, keep every property regardless of
         // storedProps.
         if ((Flags.hasFlag(eventFlags, 1)) || (eventType == AlarmStateTransition.Ack.getIntValue())) {
            return data.getProperties();
         }
         for (Property<?> p : data.getProperties()) {
            // Otherwise a property is kept only if it is an EventProperty whose type is in the
            // configured storedProps.
            if (!(p instanceof EventProperty) ||
                    !storedProps.contains(((EventProperty) p).getPropertyType())) {
               if (getLogger().isTraceEnabled()) {
                  getLogger().trace(
                        String.format("Will not store event data for property '%s': either the property is not the correct type, or the event type is not configured for storage. [%s]",
                              p.getName(), p.toString()));
               }
               continue;
            }
            
            ret.add(p);
         }
         // EventValue is added whenever it is present, even if its type is not configured; the
         // HashSet removes a duplicate if it was already added.
         if (data.contains(CommonAlarmProperties.EventValue)) {
            ret.add(CommonAlarmProperties.EventValue);
         }
         return ret;
      }
      
      protected void storeEventData(@Nonnull Connection conn, long eventId, @Nonnull EventData data) throws Exception {
         Collection<Property<?>> propsToStore = getPropertiesToStore(data);
         if (propsToStore.size() == 0) return;
         
         // One prepared statement is reused for every property, and each row is executed
         // separately.
         PreparedStatement stmt = conn.prepareStatement(qc.getQuery(null, JournalTables.EventDataTable.getInsertQuery(dataTableName)));
         try {
            for (Property<?> p : propsToStore) {
               if (CORE_TABLE_PROPS.contains(p)) continue;
               // j restarts at 1 because all six parameters are bound again for each property.
               int j = 1;
               Object v = data.get(p);
               // The type is resolved first from the property's declared type, then from the
               // value's runtime class, and finally falls back to String. A null value resolves
               // through String.class.
               DataType dt = DataType.getTypeForClass(p.getType());
               if (dt == null) {
                  dt = DataType.getTypeForClass(v == null ? String.class : v.getClass());
                  if (dt == null) {
                     dt = DataType.String;
                  }
               }
               
               DataTypeClass dtype = dt.getTypeClass();
               // Any type class ranked after String is stored as String text. For example, a class
               // whose int value is above String's goes to the String branch.
               if (dtype.getIntValue() > DataTypeClass.String.getIntValue()) {
                  dtype = DataTypeClass.String;
               }
               
               // Column order: event id, property name, type class code, then the integer, float
               // and string value columns. In each branch below exactly one of the three is set
               // and the others are null.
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
                     // no-op
               }
               stmt.execute();
            }
         } finally {
            DBUtilities.close(stmt);
         }
      }

      @Override
      public String toString() {
         return String.format(
               "AlarmJournalSFData [profileName=%s, tableName=%s, dataTableName=%s, source=%s, dispPath=%s, uuid=%s, priority=%s, eventType=%s, eventFlags=%s, data=%s, storedProps=%s]",
               profileName, tableName, dataTableName, source, dispPath, uuid, priority, eventType, eventFlags, data, storedProps);
      }

      /* (non-Javadoc)
       * @see com.garvozo.ignition.gateway.history.DatasourceData#storeToConnection(com.garvozo.ignition.gateway.datasource.SRConnection)
       */
      @Override
      public void storeToConnection(SRConnection conn) throws Exception {
         // The cast throws ClassCastException if the object passed in is not a
         // java.sql.Connection.
         this.storeToConnection((Connection) conn);
         
      }
   }
   
   /**
    * This maintenance task runs periodically to prune old data from this journal
    * 
    */
   protected class EdgeJournalMaintTask implements Runnable {
      /**
       * The age in milliseconds beyond which rows are deleted.
       */
      long pruneAge;
      
      public EdgeJournalMaintTask(long pruneAge) {
         this.pruneAge = pruneAge;
      }
      
      @Override
      public void run() {
         try {
            // The connection is opened before the redundancy check, so both branches close it.
            Connection conn = getConnection();
            long start = System.currentTimeMillis();
            int mainRows = 0;
            int dataRows = 0;
            // Only an active gateway prunes, so in a redundant pair the backup does not delete
            // rows.
            if ((getContext() != null) && (getContext().getRedundancyManager().isActive())) {
               log.debugf("Starting journal prune task.");
               try {
                  // events older than this time are eligible for pruning
                  Timestamp targetTime = new Timestamp(start - pruneAge);
                  
                  // Quoting with a double quote matches the QueryCache used when storing events.
                  QueryCache qc = new QueryCache("\"");
                  
                  // get the prune boundary ID, then delete event data and events up to it
                  Long id = TypeUtilities.toLong(runPrepScalarQuery(conn,
                        qc.getQuery(null, JournalTables.EventTable.getPruneIdSelectQuery("alarm_events")),
                        targetTime));
                  
                  // With start = T and pruneAge = 604,800,000, the target is T minus seven days,
                  // and the select returns a boundary id for it. Data rows are deleted before
                  // event rows. A null or non-positive id means nothing is deleted. Under JDBC's
                  // default auto-commit, each delete commits on its own.
                  if ((id != null) && (id > 0)) {
                     dataRows = runPrepUpdateQuery(conn,
                           qc.getQuery(null, JournalTables.EventDataTable.getPruneDeleteQuery("alarm_event_data")), id);
                     mainRows = runPrepUpdateQuery(conn, qc.getQuery(null, JournalTables.EventTable.getPruneDeleteQuery("alarm_events")),
                           id);
                  }
                  
                  if (log.isDebugEnabled()) {
                     log.debugf("Finished prune task in '%s', deleted %d alarm rows, and %d event data rows.",
                           FormatUtil.formatDurationSince(start), mainRows, dataRows);
                  }
               } catch (Exception e) {
                  log.error("Error pruning alarm journal data.", e);
               } finally {
                  DBUtilities.close(conn);
               }
            } else {
               DBUtilities.close(conn);
               log.debug("Will not execute journal prune task, the gateway is not active.");
            }
         } catch (SQLException e) {
            // Only a failure to open the connection reaches here. It is printed to standard error,
            // while pruning errors are logged above.
            e.printStackTrace();
         }
      }
      
   }
}
