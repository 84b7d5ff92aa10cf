/*
 * Stores alarm journal events in a database and queries them back, using settings derived from a
 * profile resource and its database config. The resource constructor builds AlarmJournalSettings
 * from both. startup then registers a store-and-forward sink, unless the journal is disabled,
 * lacks a datasource or is query-only. storeJournalEvent needs that sink, and without it every
 * event is dropped. Accepted events go through the store-and-forward manager under the sink's
 * storage key or straight to the sink. The nested extension point creates these journals from
 * resources, validates their config and supplies defaults and a form.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The implementation of {@link AlarmJournal} that stores events to a database.
 *
 */
public class DatabaseAlarmJournal extends AbstractDatabaseAlarmJournal {

    /**
     * Only the resource constructor sets this, and createJournalSettings reads it, so that method
     * needs an instance built from a resource.
     */
    private DatabaseAlarmJournalConfig dbConfig;
    /**
     * Non-null only after startup ran on an enabled, non-query-only journal with a datasource
     * name; shutdown unregisters it but leaves the reference set.
     */
    protected @Nullable DatabaseAlarmJournalSink journalSink;

    public DatabaseAlarmJournal(@NonNull GatewayContext context, @NonNull AlarmJournalSettings journalSettings) {
        super(context, journalSettings);
        log = LoggerEx.newBuilder()
            .mdcContext("journal", journalSettings.journalName())
            .build(AlarmLoggers.Journal.getName() + ".DatabaseJournal");
    }

    public DatabaseAlarmJournal(
        @NonNull GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
        DatabaseAlarmJournalConfig dbConfig
    ) {
        super(context, alarmJournalConfig);
        // Assigned before createJournalSettings runs, because that method reads dbConfig to build
        // the settings.
        this.dbConfig = dbConfig;
        super.setJournalSettings(createJournalSettings());
    }

    public AlarmJournalSettings createJournalSettings() {
        // Profile fields (name, enabled, query-only) come from config, and storage fields come
        // from dbConfig. Minimum priority becomes its integer value and pruning becomes a period
        // in milliseconds. Stored event properties and three filter names are added after the
        // builder block.
        return AlarmJournalSettings.newBuilder().with(
            builder -> {
                builder.journalName = config.name();
                builder.databaseName = dbConfig.datasource();
                builder.eventTableName = dbConfig.getTableName();
                builder.eventDataTableName = dbConfig.getDataTableName();
                builder.useSf = dbConfig.useStoreAndForward();
                builder.enabled = config.enabled();
                builder.queryOnly = config.config().profile().queryOnly(); // read only == query-only
                builder.allowShelved = dbConfig.storeShelvedEvents();
                builder.allowEnabledChanges = dbConfig.storeFromEnabledChange();
                builder.minimumPriority = dbConfig.minPriority().getIntValue();
                builder.pruningPeriod = dbConfig.getPrunePeriodMS();
            }
        ).withStoredEventProperties(props ->
            props.addAll(dbConfig.getEventTypesToStore())
        ).sourceFilters(
            dbConfig.getSourceFilterName()
        ).displayPathFilters(
            dbConfig.getPathFilterName()
        ).displayPathOrSourceFilters(
            dbConfig.getPathOrSourceFilterName()
        ).build();
    }

    private Datasource getDatasource() {
        // Looked up by name on every call, so each query uses whatever the manager returns for
        // that name at that moment.
        return context.getDatasourceManager().getDatasource(journalSettings.databaseName());
    }

    /**
     * Indicates that the journal should start up and activate itself to start consuming
     * events.
     */
    @Override
    public void startup() {
        // A disabled journal returns with no sink and without being marked errored.
        if (!journalSettings.enabled()) {
            log.debug("Alarm journal system won't be started - it is currently disabled.");
            return;
        }

        if (StringUtils.isBlank(journalSettings.databaseName())) {
            log.error("Unable to start alarm journal system - datasource not specified.");
            // A blank datasource name marks the journal errored and also leaves it without a sink,
            // so later stores are dropped.
            errored = true;
            return;
        }

        // Register a store and forward sink unless the journal is query-only.
        if (!journalSettings.queryOnly()) {
            // A query-only journal gets no sink, so it can still be queried, but storeJournalEvent
            // drops every event.
            journalSink = new DatabaseAlarmJournalSink(context, journalSettings);
            context.getStoreAndForwardManager().registerSink(journalSink, false);
        }

        log.infof("Database alarm journal '%s' started.", journalSettings.journalName());
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (journalSink != null) {
            context.getStoreAndForwardManager().unregisterSink(journalSink);
        }
        log.infof("Database alarm journal '%s' stopped.", journalSettings.journalName());
    }

    @Override
    public boolean handleNameChange(String newName) {
        // Renames and deletions are forwarded to the store-and-forward manager only when a sink
        // exists; this method returns false in every case.
        if (journalSink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(
                SinkLifecycleEvent.sinkRenamed(journalSink, newName));
        }
        return false;
    }

    @Override
    public void handleResourceDeleted() {
        if (journalSink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(
                SinkLifecycleEvent.sinkDeleted(journalSink));
        }
    }

    @Override
    public AlarmQueryResult query(@NonNull AlarmFilter filter) throws Exception {
        // A new query is built per call against the settings' event and event-data tables, and its
        // exceptions propagate to the caller.
        return new JournalQuery(filter, getDatasource(), journalSettings.eventTableName(),
            journalSettings.eventDataTableName()).execute();
    }

    @Override
    public void storeJournalEvent(AlarmJournalEvent journalEvent) {
        int priority = journalEvent.getPriority();
        int eventFlags = journalEvent.getEventFlags();
        String eventId = journalEvent.getUuid();

        // Events are dropped when there is no sink, when the priority and flags fail
        // shouldSkipEvent, or when the journal is query-only. The logged reason text depends only
        // on enabled().
        if (journalSink == null || AlarmJournalUtils.shouldSkipEvent(journalSettings, priority, eventFlags)
            || journalSettings.queryOnly()) {
            log.tracef("Will not store event: %s. (%s, %s, %s, %d, %d, [%s])",
                journalSettings.enabled() ? "journal settings prevent storage" : "journal not enabled",
                journalEvent.getSource(), journalEvent.getDisplayPath(), eventId,
                journalEvent.getEventType(), eventFlags, journalEvent.getEventData());
            return;
        }

        // Guarantee that we have a DefaultJournalEvent - as opposed to an instance of the interface that might not do
        // the right thing here.
        if (!(journalEvent instanceof DefaultJournalEvent)) {
            // The direct path below casts to DefaultJournalEvent, so without this copy other
            // implementations would fail there with a ClassCastException.
            journalEvent = DefaultJournalEvent.newBuilder(journalEvent).build();
        }

        if (journalSettings.useSf()) {
            try {
                log.tracef("Sending log event for UUID '%s' to store and forward system.", eventId);
                // Errors on the store-and-forward path are rate-limited through
                // LogUtil.logOncePerMinute instead of being logged every time.
                context.getStoreAndForwardManager().storeData(journalSink.getStorageKey(), journalEvent);
            } catch (Exception e) {
                LogUtil.logOncePerMinute(log, Level.ERROR, Level.TRACE,
                    "Error logging alarm event to the database.", e);
            }
        } else {
            try {
                // The direct path writes through the sink immediately, and each failure is logged
                // at error level with the journal name and the event.
                journalSink.storeData((DefaultJournalEvent) journalEvent);
            } catch (Exception e) {
                log.errorf("Error storing alarm event to alarm journal '%s'. {JournalEvent: %s}",
                    journalSettings.journalName(), journalEvent, e);
            }
        }

    }

    /**
     * Registers the DATASOURCE journal type and builds each DatabaseAlarmJournal through the
     * resource constructor.
     */
    public static class DatabaseAlarmJournalExtensionPoint
        extends AbstractJournalExtensionPoint<DatabaseAlarmJournalConfig> {
        public static final String TYPE_ID = "DATASOURCE";

        protected DatabaseAlarmJournalExtensionPoint() {
            super(
                TYPE_ID,
                "AlarmJournalTypes.DATASOURCE.Display",
                "AlarmJournalTypes.DATASOURCE.Description",
                DatabaseAlarmJournalConfig.class
            );

            // Ties the config's datasource name, matched case-sensitively, to database connection
            // resources; an update is applied through DatabaseAlarmJournalConfig.withNewDatabase.
            addReferenceProperty(
                "database-connection",
                ref -> ref.targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                    .value(DatabaseAlarmJournalConfig::datasource)
                    .caseSensitive(true)
                    .onUpdate(DatabaseAlarmJournalConfig::withNewDatabase)
            );
        }

        public Optional<DatabaseAlarmJournalConfig> defaultSettings() {
            return Optional.of(DatabaseAlarmJournalConfig.DEFAULT);
        }

        @Override
        protected AlarmJournal createJournal(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
            DatabaseAlarmJournalConfig journalInfo
        ) {
            return new DatabaseAlarmJournal(context, alarmJournalConfig, journalInfo);
        }

        @Override
        protected void validate(
            @Nullable DatabaseAlarmJournalConfig settings,
            ValidationErrors.Builder errors
        ) {
            // Null settings get one message and validation stops; otherwise only a non-empty
            // datasource name is required.
            if (settings == null) {
                errors.addMessage("Settings cannot be null");
                return;
            }

            errors.requireNotEmpty(
                settings.datasource(),
                "Datasource name cannot be empty"
            );
        }

        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form's type literal matches TYPE_ID, and the form is driven by schemas of both
            // the profile class and the database config class.
            return Optional.of(new ExtensionPointResourceForm(
                AlarmJournalConfig.RESOURCE_TYPE,
                "Alarm Journal Profile",
                "DATASOURCE",
                SchemaUtil.fromType(AlarmJournalConfig.class),
                SchemaUtil.fromType(DatabaseAlarmJournalConfig.class),
                Set.of("ADVANCED")
            ));
        }
    }
}
