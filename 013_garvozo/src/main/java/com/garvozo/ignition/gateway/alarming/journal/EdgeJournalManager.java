/*
 * Keeps exactly one alarm journal, named "EdgeJournal", on an edge gateway. During setup it
 * creates the stored journal resource if it is missing, starts the inherited journal handler, and
 * builds a handler for edge remote sync settings. Whenever those sync settings change, the journal
 * is rebuilt from them. The base-class create and remove callbacks and the settings callback all
 * swap the live journal through one atomic reference, and each swap shuts down the journal it
 * replaced. The nested extension point pins pruning to fixed defaults: it strips pruning from the
 * schema and the encoded JSON, overwrites it on decode and rejects other values in validation.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.gson.ExclusionStrategy;
import com.garvozo.ignition.common.gson.FieldAttributes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse;
import com.garvozo.ignition.gateway.config.actions.StructuralModificationResponse;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Every journal name other than EDGE_JOURNAL_NAME is refused or ignored. The configuration actions
 * for create, delete, move, copy and rename all answer with a failure, so only the existing
 * resource can be edited.
 */
public class EdgeJournalManager extends AbstractAlarmJournalManager<EdgeJournalManager.EdgeJournalExtensionPoint> {
    public static final String EDGE_JOURNAL_NAME = "EdgeJournal";
    public static final int EDGE_PRUNE_TIME = 7;
    public static final TimeUnits EDGE_PRUNE_TIME_UNITS = TimeUnits.DAY;
    /**
     * This single shared instance is the only member of the extension point collection built
     * below.
     */
    static final EdgeJournalExtensionPoint extensionPoint = new EdgeJournalExtensionPoint();

    /**
     * Holds the live journal, or null before the first creation and after removeJournal. Each
     * replacement uses getAndSet, so every journal that is swapped out is handed back exactly once
     * to be shut down.
     */
    private final AtomicReference<AlarmJournal> edgeJournal = new AtomicReference<>(null);
    /**
     * Assigned only in onSetup. onStartup and onShutdown dereference it, so onSetup must run
     * before either of them.
     */
    private SingletonResourceHandler<EdgeRemoteSyncSettings> edgeRemoteSyncSettingsHandler = null;

    public EdgeJournalManager(GatewayContext context) {
        super(context, AlarmLoggers.Journal.createSubLogger(EdgeJournalManager.class));
    }

    /**
     * Derives the profile schema from AlarmJournalConfig and drops the queryOnly property, which
     * the Gson exclusion below also skips. It is used both for the API routes and for the web
     * form.
     */
    private static JsonObject profileSchema() {
        JsonObject schema = SchemaUtil.fromType(AlarmJournalConfig.class);
        schema.getAsJsonObject("properties").remove("queryOnly");
        return schema;
    }

    @Override
    protected ExtensionPointCollection<EdgeJournalExtensionPoint> createJournalExtensionPointCollection() {
        return ImmutableExtensionPointCollection.build(extensionPoint);
    }

    @Override
    protected ResourceTypeMeta<ExtensionPointConfig<AlarmJournalConfig, ?>> createJournalExtensionPointMeta(ExtensionPointCollection<EdgeJournalExtensionPoint> extensionPoints) {
        // Wires the single-member collection, the trimmed profile schema and a Gson that ignores
        // queryOnly. It also sets up an action set in which create returns a Failure and delete,
        // move, copy and rename return InvalidRequest, each with an explanatory message.
        return ResourceTypeMeta.newExtensionPointBuilder(AlarmJournalConfig.class)
            .resourceType(AlarmJournalConfig.RESOURCE_TYPE)
            .extensionPointCollection(extensionPoints)
            .categoryName("Alarm Journal Settings")
            .buildRouteDelegate(routes -> routes
                .openApiGroupName("Ignition Platform")
                .openApiTagName("alarm-journal-resources")
                .profileSchema(profileSchema()))
            .buildGson(gson -> gson
                    .setExclusionStrategies(new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                            // The match is by field name alone, so any field called queryOnly in
                            // any serialized class is skipped.
                            return "queryOnly".equals(fieldAttributes.getName());
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> aClass) {
                            // No whole class is excluded; only the field test above applies.
                            return false;
                        }
                    })
            )
            .buildActionSet(builder -> builder
                .create((manager, changes, contextObject) -> new StatefulModificationResponse.Failure(
                    new UnsupportedOperationException("Cannot create Alarm Journal on Edge")
                ))
                .delete((manager, deletions, force, contextObject) -> new StructuralModificationResponse.InvalidRequest("Cannot delete Alarm Journals on Edge"))
                .move((m, t, n1, n2, c1, c2, s, o) -> new StructuralModificationResponse.InvalidRequest("Cannot move Edge Alarm Journal"))
                .copy((m, t, n1, n2, c1, c2, s, o) -> new StructuralModificationResponse.InvalidRequest("Cannot copy Edge Alarm Journal"))
                .rename((m, t, n1, n2, r, c, o) -> new StructuralModificationResponse.InvalidRequest("Cannot rename Edge Alarm Journal"))
            )
            .build();
    }

    @Override
    protected void onSetup() {
        // The handler is only built here and is started in onStartup. Each settings change calls
        // createEdgeJournal(EdgeRemoteSyncSettings) with the new settings.
        this.edgeRemoteSyncSettingsHandler = SingletonResourceHandler.newBuilder(EdgeRemoteSyncSettings.META)
            .configurationManager(context.getConfigurationManager())
            .onChange(this::createEdgeJournal)
            .build();
        // The default resource is pushed before journalHandler starts, so the stored Edge Journal
        // resource already exists when the handler starts.
        ensureEdgeJournalExists();
        journalHandler.startup();
    }

    private void ensureEdgeJournalExists() {
        // Create the default Edge Journal resource if it isn't there yet
        Optional<Resource> edgeJournalResource = context.getConfigurationManager().getNamedResource(AlarmJournalConfig.RESOURCE_TYPE, EDGE_JOURNAL_NAME);
        // If the push fails, createEdgeJournalResource only logs the error and setup carries on
        // without the resource.
        if (edgeJournalResource.isEmpty()) {
            log.info("Creating default Edge Alarm Journal");
            createEdgeJournalResource();
        }
    }

    @Override
    protected void onStartup() {
        this.edgeRemoteSyncSettingsHandler.startup();
    }

    @Override
    protected void onShutdown() {
        log.debug("Shutting down edge alarm journal manager...");
        // The steps run in order: base shutdown, then the sync settings handler stops, then the
        // live journal is removed and shut down.
        super.onShutdown();
        this.edgeRemoteSyncSettingsHandler.shutdown();

        // Remove the journal and shut it down if one is present
        removeJournal(EDGE_JOURNAL_NAME);
    }

    @Override
    public @NonNull List<String> getAvailableJournalProfiles() {
        // The list always contains exactly one name, whether or not a journal currently exists.
        return List.of(EDGE_JOURNAL_NAME);
    }

    @Override
    protected @Nullable AlarmJournal getAlarmJournal(String journal) {
        // Any other name gives null, and so does the right name while no journal is held.
        return EDGE_JOURNAL_NAME.equals(journal) ? edgeJournal.get() : null;
    }

    @Override
    protected List<AlarmJournal> getAlarmJournals() {
        AlarmJournal journal = edgeJournal.get();
        // The list is empty while the reference is null and has one entry otherwise, which may be
        // a DisabledAlarmJournal.
        return journal == null ? List.of() : List.of(journal);
    }

    private void createEdgeJournalResource() {
        try {
            Resource edgeJournalResource = AlarmJournalUtils.defaultEdgeJournalResource();
            // A single create operation is pushed. A PushException is logged and not rethrown, so
            // callers cannot tell that the push failed.
            context.getConfigurationManager().push(List.of(ChangeOperation.newCreateOp(edgeJournalResource)));
        } catch (PushException e) {
            log.error("Unable to create Edge Alarm Journal Resource", e);
        }
    }

    /**
     * Called when the Edge sync settings change. Rebuilds the journal from the stored Edge Journal resource
     * together with the new settings.
     */
    private void createEdgeJournal(EdgeRemoteSyncSettings settings) {
        // If the stored resource is missing, only an error is logged and the current journal stays
        // in place.
        journalHandler.findResource(EDGE_JOURNAL_NAME)
            .ifPresentOrElse(
                edgeJournalConfig -> createEdgeJournal(edgeJournalConfig, settings),
                () -> log.error("Unable to create Edge Alarm Journal; Edge Journal Resource does not exist.")
            );
    }

    private void createEdgeJournal(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> decodedResource,
                                   EdgeRemoteSyncSettings syncSettingsConfig) {
        // Throws IllegalStateException when the settings are absent. Settings that are not a
        // LocalAlarmJournalConfig fail at the cast.
        LocalAlarmJournalConfig settings = decodedResource.config()
            .settings()
            .map(s -> (LocalAlarmJournalConfig) s)
            .orElseThrow(() -> new IllegalStateException("Missing settings"));

        // The table names are fixed. The enabled flag comes from the resource, while the filters,
        // event types, minimum priority (as its int value) and prune period come from the decoded
        // settings.
        AlarmJournalSettings alarmJournalSettings = AlarmJournalSettings.newBuilder()
            .with(builder -> {
                builder.journalName = EDGE_JOURNAL_NAME;
                builder.eventTableName = "alarm_events";
                builder.eventDataTableName = "alarm_event_data";
                builder.enabled = decodedResource.enabled();
                builder.allowShelved = settings.shouldStoreShelvedEvents();
                builder.allowEnabledChanges = settings.shouldStoreFromEnabledChange();
                builder.minimumPriority = settings.getMinimumPriority().getIntValue();
                builder.pruningPeriod = settings.getPrunePeriodMillis();
            })
            .withStoredEventProperties(props -> props.addAll(settings.getEventTypesToStore()))
            .sourceFilters(settings.getSourceFilterName())
            .displayPathFilters(settings.getPathFilterName())
            .displayPathOrSourceFilters(settings.getPathOrSourceFilterName())
            .build();

        LocalAlarmJournal newJournal = new LocalAlarmJournal(
            context,
            alarmJournalSettings,
            syncSettingsConfig
        );

        // The new journal is published before the old one is shut down and before it is started.
        // Callers of getAlarmJournal can therefore see it before startup has run.
        AlarmJournal oldJournal = edgeJournal.getAndSet(newJournal);

        // Shutdown old journal if found
        if (oldJournal != null) {
            oldJournal.shutdown();
        }

        newJournal.startup();
    }

    @Override
    protected void createJournal(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> resource) {
        // Ignore creations when the name isn't Edge Journal
        if (!EDGE_JOURNAL_NAME.equals(resource.name())) {
            // A journal with any other name is logged and dropped, and the held journal is left
            // unchanged.
            log.warnf(
                "Cannot create Journal with name '%s' on Edge; only %s is supported",
                resource.name(),
                EDGE_JOURNAL_NAME
            );
            return;
        }

        // Replace with disabled journal when needed
        if (!resource.enabled()) {
            // A disabled resource puts in a DisabledAlarmJournal rather than null, so
            // getAlarmJournals still reports one entry.
            AlarmJournal oldJournal = edgeJournal.getAndSet(new DisabledAlarmJournal(resource.name()));

            // Shutdown old journal if found
            if (oldJournal != null) {
                oldJournal.shutdown();
            }
        } else {
            // The current sync settings are read from the handler, so the journal is built with
            // the same settings a later change callback would supply.
            createEdgeJournal(resource, edgeRemoteSyncSettingsHandler.getResource());
        }
    }

    @Override
    protected @Nullable AlarmJournal removeJournal(String name) {
        if (!EDGE_JOURNAL_NAME.equals(name)) {
            // A request for any other name only logs a warning and returns null, and the held
            // journal is not touched.
            log.warnf(
                "Cannot shutdown Journal with name '%s' on Edge; only %s is supported",
                name,
                EDGE_JOURNAL_NAME
            );
            return null;
        }
        // The reference is cleared first, so a later call finds null and does not shut the same
        // journal down twice.
        AlarmJournal journal = this.edgeJournal.getAndSet(null);
        if (journal != null) {
            journal.shutdown();
        }
        // Returns the removed journal, already shut down, or null if none was held.
        return journal;
    }


    /**
     * These defaults are used when the resource is first created and are also the only pruning
     * allowed. Pruning is enabled with an age of EDGE_PRUNE_TIME in EDGE_PRUNE_TIME_UNITS, which
     * is 7 days.
     */
    public static final LocalAlarmJournalConfig DEFAULT_EDGE_JOURNAL_CONFIG = LocalAlarmJournalConfig.builder()
        .minimumPriority(AlarmPriority.Low)
        .storeShelvedEvents(false)
        .storeFromEnabledChange(false)
        .staticConfig(false)
        .dynamicConfig(true)
        .staticAssociatedData(true)
        .dynamicAssociatedData(true)
        .sourceFilterName("")
        .pathFilterName("")
        .pathOrSourceFilterName("")
        .pruningEnabled(true)
        .pruningAge(EDGE_PRUNE_TIME)
        .pruningAgeUnits(EDGE_PRUNE_TIME_UNITS)
        .build();

    /**
     * Extends the local journal extension point and differs only in how it handles pruning and in
     * the form it offers.
     */
    public static class EdgeJournalExtensionPoint extends LocalAlarmJournal.LocalAlarmJournalExtensionPoint {

        /**
         * Protected so that only the shared static instance is used in this file.
         */
        protected EdgeJournalExtensionPoint() {
        }

        @Override
        public Optional<JsonObject> settingsSchema() {
            return super.settingsSchema().map(schema -> {
                // Pruning is removed from the settings schema, so clients and the form never see
                // it.
                schema.get("properties").getAsJsonObject().remove("pruning");
                return schema;
            });
        }

        @Override
        public JsonElement encode(LocalAlarmJournalConfig settings) {
            JsonObject json = super.encode(settings).getAsJsonObject();
            // Remove pruning information since it's not configurable on edge
            json.remove("pruning");
            return json;
        }

        @Override
        public LocalAlarmJournalConfig decode(JsonElement json) throws DecodingException {
            // We sanitize it by overriding wherever the pruning information is
            LocalAlarmJournalConfig config = super.decode(json);
            // Whatever pruning the JSON carries is replaced. For example, an age of 30 days
            // decodes as 7 days with pruning enabled.
            return config.toBuilder()
                .pruning(DEFAULT_EDGE_JOURNAL_CONFIG.pruning())
                .build();
        }

        @Override
        protected void validate(LocalAlarmJournalConfig settings, ValidationErrors.Builder errors) {
            super.validate(settings, errors);

            // Pruning settings for the Edge Journal shouldn't be modifiable; they must match
            // DEFAULT_EDGE_JOURNAL_CONFIG
            LocalAlarmJournalConfig.Pruning pruning = Optional.ofNullable(settings)
                .map(LocalAlarmJournalConfig::pruning)
                .orElseGet(DEFAULT_EDGE_JOURNAL_CONFIG::pruning);

            String message = "Pruning settings cannot be changed on edge";

            // When settings are null, the defaults are checked, so all three checks pass. A config
            // with age 3 fails only on pruning.age, and a config with pruning disabled fails on
            // pruning.enabled.
            errors.checkField(
                pruning.enabled(),
                "pruning.enabled",
                message
            );

            // Don't allow the pruning age to change
            errors.checkField(
                pruning.age() == EDGE_PRUNE_TIME,
                "pruning.age",
                message
            );

            // Don't allow the pruning age units to change
            errors.checkField(
                pruning.ageUnits() == EDGE_PRUNE_TIME_UNITS,
                "pruning.ageUnits",
                message
            );
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form always exists. Building it throws IllegalStateException if the parent class
            // supplies no settings schema.
            return Optional.of(
                new ExtensionPointResourceForm(
                    AlarmJournalConfig.RESOURCE_TYPE,
                    "Edge Alarm Journal Profile",
                    "LOCAL",
                    profileSchema(),
                    // Use the modified settings schema so that we can hide pruning
                    settingsSchema().orElseThrow(() -> new IllegalStateException("Settings schema not available"))
                )
            );
        }
    }
}
