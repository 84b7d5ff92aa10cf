/*
 * Stores alarm events in a per-journal SQLite file under the gateway's transient directory, and
 * can push them to an alarm journal on a remote gateway. Startup moves any file left in the older
 * local directory, starts the storing sink unless the journal is query-only, and, when remote sync
 * is enabled, creates a sync-id tracker and registers with the sync manager. Incoming events reach
 * the sink through storeJournalEvent, and queries run an EdgeJournalQuery over a connection from a
 * data source built on first use. Sync reads rows whose id is above the last sync id, converts and
 * encodes them, sends them over the gateway network, and reports the largest id read.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.journal.util.AlarmJournalSerializerHelper;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sync.DatabaseSyncIdTracker;
import com.garvozo.ignition.gateway.util.SQLiteUtils;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * Implements Syncable so the sync manager can ask how many rows are pending, call sync with the
 * stored id, and write back the id returned in a successful SyncResult.
 */
public class LocalAlarmJournal extends AbstractDatabaseAlarmJournal implements Syncable {

    public static final String JOURNAL_NAME = "Edge Alarm Journal";
    private static final String LEGACY_DB_NAME = "EdgeJournal";
    private static final String LOCAL_DIR_NAME = "alarm-journal";
    /**
     * The same alias string that newEventQuery sets for the alarm_events table.
     */
    static final String EVENT_ALIAS = "e";

    /**
     * Used by sync both as the throttled log text and as the failure quality message when neither
     * plugin is present.
     */
    private static final String NO_EDGE_PLUGIN = "Neither the Enterprise plugin nor the Sync plugin is available on this " + "Edge gateway. The alarm journal cannot be " + "synced to a remote gateway.";

    /**
     * Assigned together with datasource in getDataSource and read by the queries; it stays null
     * until getDataSource has run once.
     */
    private String url;
    /**
     * Derived from the journal name, e.g. a journal named "Main" gives "alarmjournal_Main.idb";
     * getDatabasePath and maybeMoveSqliteFile both resolve it.
     */
    private final String filename;

    private SQLiteDataSource datasource;

    /**
     * Created only in startup when sync is enabled; getLastSyncId, setLastSyncId and reset
     * dereference it, so they need a successful startup first.
     */
    private DatabaseSyncIdTracker syncTracker;
    private LocalAlarmJournalConfig localConfig;

    //Null unless this journal syncs with a remote system
    private EdgeRemoteSyncSettings syncSettings = null;

    /**
     * Null while the journal is disabled, query-only, or when startup failed before creating it;
     * storeJournalEvent drops events in that case.
     */
    protected @Nullable LocalAlarmJournalSink journalSink;

    /**
     * Constructs a new alarm journal that syncs with a remote system.
     *
     * @param context         the Ignition gateway context
     * @param journalSettings the settings for this journal
     * @param syncSettings    the sync settings for this journal
     */
    protected LocalAlarmJournal(
        GatewayContext context,
        AlarmJournalSettings journalSettings,
        EdgeRemoteSyncSettings syncSettings
    ) {
        // The private constructor computes filename and the task owner id from the settings;
        // syncSettings is set afterwards, so it stays null there.
        this(context, journalSettings);
        this.syncSettings = syncSettings;
    }

    private LocalAlarmJournal(GatewayContext context, AlarmJournalSettings settings) {
        super(context, settings);

        filename = String.format("alarmjournal_%s.idb", settings.journalName());
        taskOwnerId = String.format("AlarmJournal[%s]", settings.journalName());
    }

    public LocalAlarmJournal(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
        LocalAlarmJournalConfig localConfig
    ) {
        // The settings are rebuilt from the decoded config instead of being passed in.
        super(context, alarmJournalConfig);
        // Must be assigned before createJournalSettings runs, because its builder lambdas read
        // localConfig.
        this.localConfig = localConfig;

        super.setJournalSettings(createJournalSettings());

        // Uses journalSettings only after setJournalSettings has filled it in.
        filename = String.format("alarmjournal_%s.idb", journalSettings.journalName());
        taskOwnerId = String.format("AlarmJournal[%s]", journalSettings.journalName());
    }

    /**
     * Table names are fixed; queryOnly comes from the profile, while the shelved, enabled-change,
     * priority, pruning, stored-property and filter settings all come from the local config.
     */
    public AlarmJournalSettings createJournalSettings() {

        return AlarmJournalSettings.newBuilder()
            .with((builder) -> {
                builder.journalName = config.name();
                builder.enabled = config.enabled();

                builder.eventTableName = "alarm_events";
                builder.eventDataTableName = "alarm_event_data";

                builder.queryOnly = config.config().profile().queryOnly();
                builder.allowShelved = localConfig.shouldStoreShelvedEvents();
                builder.allowEnabledChanges = localConfig.shouldStoreFromEnabledChange();
                builder.minimumPriority = localConfig.getMinimumPriority().getIntValue();
                builder.pruningPeriod = localConfig.getPrunePeriodMillis();

            })
            .withStoredEventProperties((props) -> props.addAll(localConfig.getEventTypesToStore()))
            .displayPathFilters(localConfig.dataFilters().pathFilterName())
            .displayPathOrSourceFilters(localConfig.dataFilters().pathOrSourceFilterName())
            .sourceFilters(localConfig.dataFilters().sourceFilterName())
            .build();
    }


    @Override
    public void startup() {
        // A disabled journal returns without creating a sink, so every later storeJournalEvent
        // call is skipped.
        if (!journalSettings.enabled()) {
            log.debug("Alarm journal system won't be started - it is currently disabled.");
            return;
        }

        shutdown = false;

        try {
            // Runs before any getDataSource call, so an existing file is moved into place before a
            // connection can open the new path.
            maybeMoveSqliteFile();

            if (!journalSettings.queryOnly()) {
                //The sink only gets this journal as a sync destination when remote sync is enabled
                boolean isSyncEnabled = syncSettings != null && syncSettings.getRemoteJournalEnabled();
                // When sync is disabled the sink is given null instead of this journal as its sync
                // destination.
                journalSink = new LocalAlarmJournalSink(context, journalSettings, getDataSource(),
                    isSyncEnabled ? this : null);
                journalSink.startup();
            }

            log.info("Alarm journal system started.");

            if (isSyncEnabled()) {
                // The tracker is keyed by getKey, so it reads and writes the stored id under the
                // journal's fixed name.
                syncTracker = new DatabaseSyncIdTracker(getDataSource(), getKey());
                // Initialize the sync ID if there is nothing to sync yet
                if (!TypeUtilities.toBool(getSyncableCount(0L))) {
                    setLastSyncId(0);
                }

                // Register with the SyncManager so we start trying to sync data up to the remote server
                if (!context.getSyncManager().register(this)) {
                    log.error("Unable to register Edge Alarm Journal with Sync Manager");
                }

            }

        } catch (Exception e) {
            // Any failure in these steps lands here and only marks the journal as errored; a sink
            // created earlier in the block is kept.
            log.error("Error starting alarm journaling system. Alarm events will not be stored.", e);
            errored = true;
        }
    }

    @Override
    public void shutdown() {
        // Deregistration runs after the base shutdown and only when sync is enabled, mirroring the
        // registration in startup.
        super.shutdown();

        if (isSyncEnabled()) {
            context.getSyncManager().deregister(this);
        }
    }

    @Override
    public boolean handleNameChange(String newName) {
        // The journal is shut down before its file is moved, and the method returns false whether
        // or not the move succeeds.
        shutdown();

        Path oldPath = getDatabasePath();
        // Keeps the file in the same directory, e.g. renaming to "Plant" moves it to
        // alarmjournal_Plant.idb; the filename field itself is not updated here.
        Path newPath = oldPath.getParent().resolve(String.format("alarmjournal_%s.idb", newName));
        try {
            SQLiteUtils.moveDatabaseFile(oldPath, newPath);
        } catch (Exception e) {
            log.errorf("Unable to migrate local alarm journal data from '%s' to '%s'", oldPath, newPath, e);
        }
        return false;
    }

    @Override
    public void storeJournalEvent(AlarmJournalEvent journalEvent) {
        int priority = journalEvent.getPriority();
        int eventFlags = journalEvent.getEventFlags();
        // An event is skipped when there is no sink, when the settings filter it by priority or
        // flags, or when the journal is query-only.
        boolean shouldNotStore = this.journalSink == null ||
            AlarmJournalUtils.shouldSkipEvent(journalSettings, priority, eventFlags) ||
            journalSettings.queryOnly();
        if (shouldNotStore) {
            log.tracef(
                "Will not store event: %s. (%s, %s, %s, %d, %d, [%s])",
                journalSettings.enabled() ? "journal settings prevent storage" : "journal not enabled",
                journalEvent.getSource(),
                journalEvent.getDisplayPath(),
                journalEvent.getUuid(),
                journalEvent.getEventType(),
                eventFlags,
                journalEvent.getEventData()
            );
            return;
        }

        // Convert the journal event into our own JournalEvent type, if it isn't already.
        if (!(journalEvent instanceof DefaultJournalEvent)) {
            // storeData accepts only DefaultJournalEvent, so any other implementation is copied
            // through its builder first.
            journalEvent = DefaultJournalEvent.newBuilder(journalEvent).build();
        }

        try {
            journalSink.storeData((DefaultJournalEvent) journalEvent);
        } catch (Exception e) {
            // Storage errors are logged and swallowed, so the caller sees no exception.
            log.errorf("Error storing alarm event to alarm journal '%s'. {JournalEvent: %s}",
                journalSettings.journalName(), journalEvent, e);
        }
    }

    @Override
    public AlarmQueryResult query(@NonNull AlarmFilter filter) throws Exception {
        // Arguments are evaluated left to right, so getConnection runs getDataSource and sets url
        // before url is read.
        return new EdgeJournalQuery(filter, getConnection(), url).execute();
    }

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    protected DataSource getDataSource() {
        // Built once and then reused; after that the url and data source stay fixed even if the
        // journal name later changes.
        if (this.url == null || this.datasource == null) {
            SQLiteConfig sqLiteConfig = new SQLiteConfig();
            // A 30000 ms busy timeout lets SQLite wait up to 30 seconds on a locked database,
            // where the sink and sync queries may contend, before failing.
            sqLiteConfig.setBusyTimeout(30000);

            this.url = "jdbc:sqlite:" + getDatabasePath();

            this.datasource = new SQLiteDataSource(sqLiteConfig);
            datasource.setUrl(url);
        }
        return datasource;
    }

    /**
     * Gets the path representing the alarm journal database file for the local journal
     *
     * @return a path to the database file
     */
    protected Path getDatabasePath() {
        // Resolves to transient dir / alarm-journal / local / filename, since TYPE_ID "LOCAL" is
        // lowercased.
        return context.getSystemManager().getPlatformTransientDir()
            .resolve(LOCAL_DIR_NAME)
            .resolve(LocalAlarmJournalExtensionPoint.TYPE_ID.toLowerCase(Locale.ROOT))
            .resolve(filename);
    }

    /**
     * Migrate the local alarm journal sqlite db file from the old local directory to the current location. Failure
     * to move the file is only logged.
     */
    protected void maybeMoveSqliteFile() {
        Path databasePath = getDatabasePath();
        // The older location is the local dir's alarm-journal folder holding the same filename.
        Path pre83Path =
            context.getSystemManager().getLocalDir().toPath().resolve(LOCAL_DIR_NAME).resolve(filename);
        try {
            // A failed move is only logged, so startup goes on and opens the database at the new
            // path.
            SQLiteUtils.moveDatabaseFile(pre83Path, databasePath);
        } catch (Exception e) {
            log.errorf("Unable to move existing local alarm journal file '%s' to new location '%s'",
                pre83Path.toAbsolutePath(),
                databasePath.toAbsolutePath(),
                e);
        }
    }

    private boolean isSyncEnabled() {
        return syncSettings != null && syncSettings.getRemoteJournalEnabled();
    }

    /**
     * Builds the base select of eight columns from alarm_events with alias e; getSyncQuery adds
     * the id filter to it.
     */
    static DBQuery newEventQuery() {
        //Identifiers are quoted with double quotes
        DBQuery query = new DBQuery("\"", DatabaseVendor.MYSQL);

        query.setCurrentTableAlias("e");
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


    // region Syncable impl
    @Override
    public String getKey() {
        // Also used as the key of the sync-id tracker, so changing it changes which stored sync id
        // is read.
        return JOURNAL_NAME;
    }

    @Override
    public String getSyncType() {
        return "Alarm Journal";
    }

    @Override
    public long getLastSyncId() {
        return syncTracker.getLastSyncId();
    }

    @Override
    public void setLastSyncId(long value) {
        syncTracker.setLastSyncId(value);
    }

    @Override
    public void reset() {
        // Setting the id just below the oldest row makes the next sync resend every row still in
        // the table.
        long resetId = getResetSyncId();
        log.infof("Resetting syncable '%s' to oldest available sync id %d.", getKey(), resetId);
        setLastSyncId(resetId);
    }

    private long getResetSyncId() {
        String sql = String.format("SELECT MIN(%s) FROM %s", "id", "alarm_events");
        try (Connection connection = getConnection()) {
            long oldest = TypeUtilities.toLong(SQLiteUtils.runPrepScalarQuery(connection, sql));
            // E.g. oldest id 101 gives reset id 100, so the next sync reads ids above 100 and
            // includes 101; an oldest id of 0 gives max(0, -1) = 0.
            return Math.max(0, oldest - 1);
        } catch (SQLException e) {
            log.errorf("Error determining oldest alarm journal id; resetting sync id to 0.", e);
            // Default to a value of 0 if we hit an exception
            return 0;
        }
    }

    @Override
    public int getSyncableCount(long syncId) {
        // Counts rows with id strictly above syncId; startup uses it with 0 to detect an empty
        // journal.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s > ?",
            "alarm_events", "id");
        try (Connection connection = getConnection()) {
            return TypeUtilities.toInteger(SQLiteUtils.runPrepScalarQuery(connection, sql, syncId));
        } catch (SQLException e) {
            log.errorf("Error fetching sync ID from %s", JOURNAL_NAME, e);
            // A database error returns 0, which reads as nothing to sync.
            return 0;
        }
    }

    private static DBQuery getSyncQuery(long syncId) {
        DBQuery eventQuery = newEventQuery();
        // Selects rows with id strictly greater than syncId, so the row at the last synced id is
        // not sent again.
        return eventQuery.addWhereClause(eventQuery.gt("id", syncId, SQLType.INTEGER));
    }

    @Override
    public SyncResult sync(long syncId) throws Exception {
        // Only Edge editions are checked; there, sync fails with access denied unless the
        // Enterprise or Sync plugin is available.
        if (PlatformEdition.isEdge() && !EdgePlugin.ENTERPRISE.isAvailable(context) &&
            !EdgePlugin.SYNC.isAvailable(context)) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, NO_EDGE_PLUGIN);
            return SyncResult.failure(QualityCode.Bad_AccessDenied.derive(NO_EDGE_PLUGIN));
        }

        // syncSettings is dereferenced without a null check; startup registers with the sync
        // manager only when syncSettings is non-null.
        String remoteServer = syncSettings.getRemoteServerName();
        String remoteJournal = syncSettings.getRemoteJournalName();

        // Largest id seen in this sync attempt; becomes the new sync id when the sync succeeds
        AtomicLong maxId = new AtomicLong(syncId);

        // maxId starts at syncId, so if the query passes no ids a success reports the same sync id
        // and nothing advances.
        try (Connection connection = getConnection()) {

            GatewayNetworkManager manager = context.getGatewayNetworkManager();
            ServerId serverAddress = ServerId.fromString(remoteServer);
            ServerInterface server = manager.getServerIfKnown(serverAddress);

            try {
                // If the server isn't present or isn't connected, exit early
                if (server == null || manager.getServerState(serverAddress) != ServerState.Connected) {
                    // The state is reported as "unknown" when the server is not known at all.
                    String unavailableMessage = String.format(
                        "The remote server isn't available. Current state: %s",
                        server == null ? "unknown" : manager.getServerState(serverAddress)
                    );
                    LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, unavailableMessage);
                    return SyncResult.failure(QualityCode.Bad_Failure.derive(unavailableMessage));
                }

                // getChecked fetches the remote journal service; a failure there falls through to
                // the outer catch.
                JournalService journalService =
                    manager.getServiceManager().getService(serverAddress, JournalService.class).getChecked();

                // Make sure the remote journal accepts stored events before sending anything
                if (!journalService.canStoreData(remoteJournal)) {
                    LogUtil.logOncePerMinute(
                        log,
                        Level.WARN,
                        String.format(
                            "Remote server [%s] does not accept storage on alarm journal '%s'",
                            remoteServer,
                            remoteJournal
                        )
                    );
                    return SyncResult.failure(QualityCode.Bad_Failure.derive(String.format(
                        "Remote gateway will not accept entries on alarm journal '%s' due to security settings",
                        remoteJournal
                    )));
                }

                //Events are read with their data and sent as unfiltered to the remote journal
                AlarmFilter filter = new AlarmFilterBuilder()
                    .includeData()
                    .build();

                // execute receives maxId::set, and whatever value it last passes to that setter
                // becomes the id a successful sync reports.
                List<RemoteJournalEvent> journalEventList = new EdgeJournalQuery(filter, connection, url)
                    .execute(getSyncQuery(syncId), maxId::set)
                    .stream()
                    .map(alarmEvent -> {
                        AlarmStateTransition transition = alarmEvent.getLastEventState();
                        // Event data and base flags are derived from the alarm's last transition,
                        // starting from a flag value of 0.
                        EventData eventData = AlarmJournalUtils.getEventData(alarmEvent, transition);
                        int eventFlags = AlarmJournalUtils.buildFlagsForEvent(eventData, alarmEvent, 0);

                        // Acknowledgement bits are added only when the last transition is not
                        // itself an Ack; an alarm acknowledged by the system ends up with both
                        // bits, 8 | 4 = 12.
                        if (transition != AlarmStateTransition.Ack && alarmEvent.isAcked()) {
                            // acknowledged flag
                            eventFlags |= 8;
                            if (alarmEvent.getNonNull(CommonAlarmProperties.SystemAck, false)) {
                                // acknowledged by the system
                                eventFlags |= 4;
                            }
                        }

                        // Every event targets the configured remote journal and is marked
                        // unfiltered; the source is qualified with this gateway's system name, and
                        // a null display path stays null.
                        return RemoteJournalEvent.newBuilder()
                            .targetJournal(remoteJournal)
                            .useUnfiltered(true)
                            .source(qualifySource(alarmEvent.getSource()))
                            .displayPath(
                                alarmEvent.getDisplayPath() == null ? null : alarmEvent.getDisplayPath().toString()
                            )
                            .uuid(alarmEvent.getId().toString())
                            .priority(alarmEvent.getPriority().getIntValue())
                            .eventType(transition.getIntValue())
                            .eventFlags(eventFlags)
                            .eventData(eventData)
                            .build();
                    })
                    .collect(Collectors.toList());
                // The send callback completes this future; a throwable completes it exceptionally,
                // so get throws ExecutionException and the catch below reports failure.
                CompletableFuture<Boolean> status = new CompletableFuture<>();
                server.<Boolean>send(Message.buildWithDiagnosticMsg("JOURNAL_STORAGE|2",
                        JournalStorageIntent.class,
                        encodeEvents(journalEventList)),
                    (statusResult, throwable) -> {
                        if (throwable != null) {
                            status.completeExceptionally(throwable);
                        } else {
                            status.complete(statusResult);
                        }
                    });

                // get blocks until the remote reply arrives; only an explicit false is treated as
                // failure, so a null result still counts as success.
                if (Boolean.FALSE.equals(status.get())) {
                    log.warnf(
                        "Remote server [%s] indicated that it could not process " + "edge alarm journal data",
                        remoteServer
                    );
                    return SyncResult.failure(QualityCode.Bad_Failure.derive("Remote gateway reported failure"));
                }
            } catch (ExecutionException e) {
                log.errorf("Error sending Edge alarm journal data to remote server [%s]", remoteServer, e);
                return SyncResult.failure(QualityCode.Bad_Failure.derive("Remote gateway reported failure"));
            }
            // Only this path reports the new sync id; every failure return leaves the stored sync
            // id where it was.
            return SyncResult.success(maxId.get());
        } catch (InterruptedException ie) {
            // Interruption is rethrown so the caller sees it; every other exception is logged and
            // becomes Bad_Unsupported.
            throw ie;
        } catch (Exception e) {
            log.errorf("Unhandled exception syncing query results in %s", getKey(), e);
            return SyncResult.failure(QualityCode.Bad_Unsupported);
        }
    }

    /**
     * A null source stays null; otherwise a "sys" part holding the system name is prepended before
     * converting to a string.
     */
    private @Nullable String qualifySource(@Nullable QualifiedPath source) {
        if (source == null) {
            return null;
        }

        // Prepend this gateway's system name as the "sys" part of the source path
        return source.prepend("sys", context.getSystemPropertiesManager().getSystemName()).toString();
    }

    /**
     * Converts each event with the serializer helper and collects them, in list order, into one
     * JournalEventsPB message sent as a single payload.
     */
    private static AlarmJournalProto.JournalEventsPB encodeEvents(List<RemoteJournalEvent> journalEvents) {
        return AlarmJournalProto.JournalEventsPB.newBuilder().addAllEvents(journalEvents.stream()
            .map(journalEvent -> AlarmJournalSerializerHelper.toJournalEventPB(journalEvent))
            .toList()).build();
    }

    @Override
    public SyncSettings getSyncSettings() {
        // Dereferences syncSettings, so it needs a journal built with sync settings.
        return syncSettings.getJournalSyncSettings();
    }
    // endregion

    public static class LocalAlarmJournalExtensionPoint extends AbstractJournalExtensionPoint<LocalAlarmJournalConfig> {

        /**
         * Also used, lowercased, as a directory name in getDatabasePath, so changing it changes
         * where the database file is kept.
         */
        public static final String TYPE_ID = "LOCAL";

        protected LocalAlarmJournalExtensionPoint() {
            super(
                TYPE_ID,
                "AlarmJournalTypes.LOCAL.Display",
                "AlarmJournalTypes.LOCAL.Description",
                LocalAlarmJournalConfig.class
            );
        }

        @Override
        public Optional<LocalAlarmJournalConfig> defaultSettings() {
            // New journals of this type start from LocalAlarmJournalConfig.DEFAULT.
            return Optional.of(LocalAlarmJournalConfig.DEFAULT);
        }

        @Override
        protected AlarmJournal createJournal(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
            LocalAlarmJournalConfig journalInfo
        ) {
            // Uses the public constructor, so journals created here never get remote sync
            // settings.
            return new LocalAlarmJournal(context, alarmJournalConfig, journalInfo);
        }

        @Override
        protected void validate(@Nullable LocalAlarmJournalConfig settings, ValidationErrors.Builder errors) {
            // Null settings is the only case this validation rejects.
            errors.check(settings != null, "Settings cannot be null");
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form combines the shared journal schema with the local-journal schema under the
            // same type id.
            return Optional.of(new ExtensionPointResourceForm(
                AlarmJournalConfig.RESOURCE_TYPE,
                "Alarm Journal Profile",
                LocalAlarmJournalExtensionPoint.TYPE_ID,
                SchemaUtil.fromType(AlarmJournalConfig.class),
                SchemaUtil.fromType(LocalAlarmJournalConfig.class)
            ));
        }

    }

}
