/*
 * Keeps a set of alarm journals built from configuration resources and routes alarm, system and
 * journal events to them and queries from callers. setup registers the store-and-forward data
 * flavors and the journal resource type, then calls the onSetup hook; startup and shutdown start
 * and stop a nested resource handler that creates, rebuilds and removes journals through the
 * abstract hooks as resources arrive, change or go away. Writes skip journals that are disabled or
 * query-only, and the by-name path also applies the journal's data filters. Queries need an
 * existing, enabled journal.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractAlarmJournalManager<P extends AbstractJournalExtensionPoint<?>> extends AbstractLifecycle implements AlarmJournalManager, ExtensionPointManager<P> {

    private static final List<PersistentFlavor<?>> SYSTEM_DATA_FLAVORS =
        List.of(AlarmJournalFlavors.ALARM_JOURNAL_EVENT, RemoteJournalEvent.FLAVOR);

    private final ExtensionPointCollection<P> journalExtensionPoints;
    private final ResourceTypeMeta<ExtensionPointConfig<AlarmJournalConfig, ?>> journalExtensionMeta;

    protected final GatewayContext context;
    protected final LoggerEx log;
    protected final AlarmJournalHandler journalHandler;

    /**
     * The abstract factories below run inside this constructor, before any subclass field
     * initializers, so implementations must not rely on subclass state.
     */
    protected AbstractAlarmJournalManager(GatewayContext context, LoggerEx log) {
        this.context = context;
        this.log = log;

        // Order matters: the metadata is built from the collection, and the handler is built from
        // the metadata.
        journalExtensionPoints = createJournalExtensionPointCollection();
        journalExtensionMeta = createJournalExtensionPointMeta(journalExtensionPoints);

        journalHandler = new AlarmJournalHandler(context, journalExtensionMeta);
    }

    /**
     * StringUtils.defaultString turns a null journal name into an empty string.
     */
    protected static String getNameSafe(AlarmJournal journal) {
        return StringUtils.defaultString(journal.getName());
    }

    public ResourceType getExtensionPointResourceType() {
        return AlarmJournalConfig.RESOURCE_TYPE;
    }

    public ExtensionPointCollection<P> getExtensionPointCollection() {
        return journalExtensionPoints;
    }

    /**
     * Final so the flavor and resource-type registration always happens; subclasses add their own
     * work through onSetup, which runs last.
     */
    public final void setup() {
        SYSTEM_DATA_FLAVORS.forEach(flavor -> context.getStoreAndForwardManager().registerDataFlavor(flavor));

        context.getConfigurationManager().getResourceTypeMetaRegistry().register(journalExtensionMeta);

        onSetup();
    }

    protected void onSetup() {
    }

    protected void onStartup() {
        journalHandler.startup();
    }

    protected void onShutdown() {
        journalHandler.shutdown();
    }

    /**
     * Throttles by cacheKey over a one-hour window, passing WARN and TRACE as the levels to
     * LogUtil.logOncePer.
     */
    private void logWarningWithThrottle(String cacheKey, String message) {
        LogUtil.logOncePer(log, Level.WARN, Level.TRACE, cacheKey, message, 1.0, TimeUnits.HOUR);
    }

    /**
     * Fetch the manager's internal AlarmJournal instance for the given name.
     * @param journalName the name of the requested journal.
     * @return the AlarmJournal instance or null if none exists with that name.
     */
    protected abstract @Nullable AlarmJournal getAlarmJournal(String journalName);

    /**
     * Get a list of all the AlarmJournal instances managed by this subsystem.
     * @return the complete list of AlarmJournal instances.
     */
    protected abstract List<AlarmJournal> getAlarmJournals();

    /**
     * Handles storing an alarm journal event to the journal with the given name.
     *
     * @param journal           the name of the journal to store the event to.
     * @param journalEvent      the journal event to store.
     */
    public void storeJournalEvent(String journal, AlarmJournalEvent journalEvent) {
        // Only the id and source are pulled from the event, for log messages and the data-filter
        // check.
        String eventId = journalEvent.getUuid();
        String source = journalEvent.getSource();

        log.tracef("Will attempt to store alarm journal event '%s/%s' to target journal %s.", eventId, source, journal);

        AlarmJournal alarmJournal = getAlarmJournal(journal);
        // An unknown journal name drops the event, with a warning limited to once per minute.
        if (alarmJournal == null) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                "Unable to store event '%s/%s' to target journal %s - no known journal by that name"
                    .formatted(eventId, source, journal));
            return;
        }

        // A non-null reason means the event is dropped; the throttle key includes the journal
        // name, so each journal warns separately.
        String restrictionReason = getStorageRestrictionReason(alarmJournal, source, journalEvent);
        if (restrictionReason != null) {
            logWarningWithThrottle(
                "journal-restricted:" + journal,
                "Will not store event '%s/%s' to journal '%s'. %s".formatted(eventId, source, journal, restrictionReason)
            );
            return;
        }

        alarmJournal.storeJournalEvent(journalEvent);
    }

    /**
     * Checks run in a fixed order and the first failing one wins, so a journal that is both
     * disabled and query-only reports "Journal is disabled."; null means storage is allowed.
     */
    private static @Nullable String getStorageRestrictionReason(
        AlarmJournal alarmJournal,
        String source,
        AlarmJournalEvent journalEvent
    ) {
        if (!alarmJournal.isEnabled()) {
            return "Journal is disabled.";
        }
        if (alarmJournal.isQueryOnly()) {
            return "Journal doesn't allow storage.";
        }
        if (!alarmJournal.matchesFilter(source, journalEvent.getDisplayPath())) {
            return "Journal's source / display path doesn't match journal data filters.";
        }

        return null;
    }

    /**
     * Fans the event out to every journal from getAlarmJournals that is enabled and not
     * query-only, identifying it by event id and transition in logs.
     */
    public void storeAlarmEvent(AlarmEvent event, AlarmStateTransition transition) {
        storeToEnabledJournals(
            journal -> journal.storeAlarmEvent(event, transition),
            event.getId(),
            transition
        );
    }

    /**
     * System events have no transition, so null is passed and the log text carries no transition
     * suffix.
     */
    public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
        storeToEnabledJournals(
            journal -> journal.storeSystemEvent(eventSource, data),
            eventSource,
            null
        );
    }

    private void storeToEnabledJournals(
        Consumer<AlarmJournal> storeAction,
        Object eventIdentifier,
        @Nullable AlarmStateTransition transition
    ) {
        // Appends "/" plus the transition's string form after the identifier, or nothing when
        // transition is null.
        String transitionInfo = transition != null ? "/" + transition : "";
        log.tracef(
            "Attempting to store event '%s%s' to the configured alarm journals.",
            eventIdentifier, transitionInfo
        );

        // Each journal is checked independently; a skipped journal does not stop delivery to the
        // rest. Unlike storeJournalEvent, no data-filter check is made here.
        for (AlarmJournal journal : getAlarmJournals()) {
            // Disabled and query-only skips use different cache keys, so each reason is throttled
            // on its own per journal name.
            if (!journal.isEnabled()) {
                logWarningWithThrottle(
                    "journal-disabled:" + journal.getName(),
                    "Will not store event '%s%s' to journal '%s', journal is disabled.".formatted(
                        eventIdentifier,
                        transitionInfo,
                        journal.getName()
                    )
                );
                continue;
            }

            if (journal.isQueryOnly()) {
                logWarningWithThrottle(
                    "journal-query-only:" + journal.getName(),
                    "Will not store event '%s%s' to journal '%s', journal is query only.".formatted(
                        eventIdentifier,
                        transitionInfo,
                        journal.getName()
                    )
                );
                continue;
            }

            storeAction.accept(journal);
        }
    }

    /**
     * Blank or unknown names throw IllegalArgumentException, and a disabled journal throws
     * IllegalStateException; a query-only journal can still be queried.
     */
    @Override
    public @NonNull AlarmQueryResult query(String journal, AlarmFilter filter) throws Exception {
        if (StringUtils.isBlank(journal)) {
            throw new IllegalArgumentException("No alarm journal profile specified.");
        }

        AlarmJournal alarmJournal = getAlarmJournal(journal);
        if (alarmJournal == null) {
            throw new IllegalArgumentException("The alarm journal profile '%s' does not exist.".formatted(journal));
        }

        if (!alarmJournal.isEnabled()) {
            throw new IllegalStateException("The alarm journal profile '%s' cannot be queried, it is currently disabled.".formatted(journal));
        }

        return alarmJournal.query(filter);
    }

    protected abstract void createJournal(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> journalConfig);

    protected abstract @Nullable AlarmJournal removeJournal(String journalName);

    protected abstract ExtensionPointCollection<P> createJournalExtensionPointCollection();

    protected abstract ResourceTypeMeta<ExtensionPointConfig<AlarmJournalConfig, ?>> createJournalExtensionPointMeta(
        ExtensionPointCollection<P> extensionPoints
    );

    /**
     * Bridges configuration resource events to the outer manager's createJournal and removeJournal
     * hooks.
     */
    protected class AlarmJournalHandler extends NamedResourceHandler<ExtensionPointConfig<AlarmJournalConfig, ?>> {

        private AlarmJournalHandler(GatewayContext context, ResourceTypeMeta<ExtensionPointConfig<AlarmJournalConfig, ?>> meta) {
            super(context, meta);
        }

        /**
         * Accepts every journal resource.
         */
        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> resource) {
            return true;
        }

        /**
         * Each resource present at startup becomes a journal through createJournal.
         */
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>>> resources) {
            AbstractAlarmJournalManager.this.log.debugf("Starting alarm journal manager... %d profiles found.", resources.size());
            resources.forEach(AbstractAlarmJournalManager.this::createJournal);
        }

        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> newResource) {
            createJournal(newResource);
        }

        /**
         * Any update, not only a rename, removes the journal under its old name and builds a fresh
         * one from the new resource.
         */
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> modified) {
            DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> oldJournalResource = modified.oldResource();
            DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> newJournalResource = modified.newResource();

            // let the journal know its name has changed
            AlarmJournal oldJournal = getAlarmJournal(oldJournalResource.name());
            if (oldJournal != null && modified.isRename()) {
                oldJournal.handleNameChange(newJournalResource.name());
            }

            removeJournal(oldJournalResource.name());
            createJournal(newJournalResource);
        }

        /**
         * The journal is notified of deletion before removeJournal drops it.
         */
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> removedResource) {
            // let the journal know it's been deleted
            AlarmJournal journal = getAlarmJournal(removedResource.name());
            if (journal != null) {
                journal.handleResourceDeleted();
            }

            removeJournal(removedResource.name());
        }

        /**
         * Returning true lets onResourceUpdated see renames through modified.isRename().
         */
        protected boolean isRenameAware() {
            return true;
        }

        @Override
        protected void onShutdown() {
            super.onShutdown();

            // After the base shutdown, removes the journal for each resource the handler still
            // tracks.
            getResources().forEach(
                r -> removeJournal(r.name())
            );
        }
    }
}
