/*
 * Runs the gateway alarm system: it builds alarms from tag alarm configurations, routes each state
 * transition to the state model, journal, alert notifications and listeners, and sends shelving,
 * acknowledgement and status queries across all registered alarm providers. The local state model
 * is the first provider and shares the local shelf. Calls run in the order setup, startup, then
 * shutdown. Shelving with an expiration stores paths in groups keyed by expiry millis, and a
 * scheduled cleaner clears the shelf properties of each group once it is due, then schedules
 * itself for the next group. For redundancy, the manager serves and applies full state while
 * holding the pause lock, which stalls alarm execution.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.AlarmSystemEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.CommonProperties;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettings;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmController;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmObserver;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.evaluation.BasicAlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalManager;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalManagerImpl;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalServiceImpl;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.status.AlarmStateModel;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.MDC;

/**
 * Acts at once as alarm manager, controller for the alarms it creates, redundancy state provider,
 * resolver of alarm property ids, listener on the settings record, and contributor of allowed
 * values to the tag editor model.
 */
public class AlarmManagerImpl implements AlarmManager, AlarmController, RuntimeStateProvider, PropertyResolver, IRecordListener<GeneralAlarmSettings>, PropertyModelContributor {

    /**
     * Assigned in setup; methods that reach the gateway (redundancy, executors, journal) need
     * setup to have run first.
     */
    private GatewayContext context;

    /**
     * The local shelf, also passed to the state model in the constructor, so both work on the same
     * shelf entries.
     */
    private final AlarmShelf shelf;

    /**
     * Expiry millis of the group the pending cleaner targets, or 0 when no groups remain;
     * ShelfCleaner uses it as the inclusive upper bound of the groups it clears.
     */
    private final AtomicLong nextExpirationClean = new AtomicLong();

    /**
     * Future of the scheduled hand-off to ShelfCleaner, cancelled when a nearer expiration
     * replaces it.
     */
    private Future<?> shelfChecker;

    private final AlarmStateModel stateModel;

    private final AlarmJournalManagerImpl journal;

    private final LoggerEx log;

    /**
     * Volatile because the shutdown hook thread sets it while other threads read it in
     * registerDeadbandCheck.
     */
    private volatile boolean shutdown = false;

    /**
     * Created lazily on the first deadband check and shut down in shutdown; guarded by this
     * object's monitor.
     */
    private ExecutionManager deadbandChecker = null;

    private final Object pauseLock = new Object();

    /**
     * Guarded by pauseLock; while true, checkExecution callers wait.
     */
    private boolean isPaused = false;

    /**
     * Keyed by lower-cased owner id; every access synchronizes on the map itself.
     */
    private final Map<String, List<AlarmProperty<?>>> extendedProps = new HashMap<>();

    /**
     * Default used until the settings record is loaded in setup.
     */
    private int maxLiveEvents = 5;

    /**
     * When true, initial events reach every listener, not only the AlarmListenerEx listeners that
     * ask for them.
     */
    private boolean notifyInitial = false;

    /**
     * The constructor adds the state model first, so every loop over providers reaches the local
     * model before any later provider.
     */
    private final List<AlarmProvider> alarmProviders = Collections.synchronizedList(new ArrayList<>()); // all alarm providers

    /**
     * Maps expiry millis to the paths shelved until then; the sorted keys let the nearest
     * expiration be found first and let a range up to a time be cut off as expired.
     */
    private final ConcurrentNavigableMap<Long, List<Path>> managerShelfGroups =
        new ConcurrentSkipListMap<>();


    /**
     * The shelf is built before the state model because the model takes it as a constructor
     * argument.
     */
    public AlarmManagerImpl() {
        this.log = AlarmLoggers.Manager;
        this.shelf = new AlarmShelf();
        this.stateModel = new AlarmStateModel(shelf);
        journal = new AlarmJournalManagerImpl();

        // Add the local state model register as a provider. Other modules may register additional providers.
        alarmProviders.add(stateModel);
    }

    /**
     * This manager holds its alarms locally.
     */
    public boolean isRemote() {
        return false;
    }

    /**
     * Registers as tag property contributor, makes sure the settings table and its row exist,
     * applies the stored settings, and only then listens for changes to them.
     */
    public void setup(GatewayContext context) throws Exception {
        this.context = context;

        context.getTagManager().getConfigManager().registerTagPropertyContributor(this);
        context.getSchemaUpdater().updatePersistentRecords(GeneralAlarmSettings.META);
        GeneralAlarmSettings settings = (GeneralAlarmSettings) context.getPersistenceInterface().createNew(
            GeneralAlarmSettings.META);
        // The single settings row uses id 0, the same key the find below reads back.
        settings.setLong(GeneralAlarmSettings.Id, 0L);
        context.getSchemaUpdater().ensureRecordExists(settings);
        // updateSettings ignores a null record, so a missing row leaves the defaults in place.
        updateSettings((GeneralAlarmSettings) context.getLocalPersistenceInterface()
            .find(GeneralAlarmSettings.META, 0L));
        GeneralAlarmSettings.META.addRecordListener(this);

        journal.setup(context);
        stateModel.setup(context);

    }

    /**
     * Clears the shutdown flag so deadband checks can be scheduled again, then starts the shelf,
     * model and journal before any events are stored.
     */
    public void startup() throws Exception {
        shutdown = false;
        IgnitionGateway.get().addShutdownHook(new ShutdownHook());
        shelf.startup(context);
        stateModel.startup();
        journal.startup();
        // The journal has started on the line above, so the startup system event can be stored.
        journal.storeSystemEvent(AlarmSystemEvent.System_Startup.getId(), null);
        // From here on the redundancy system may call getFullState, setFullState and updateState.
        context.getRedundancyManager().getRuntimeStateManager().registerRuntimeProvider(this);

        context.getGatewayAreaNetworkManager().registerIntent(new JournalStorageIntent(context));
        JournalServiceImpl journalService = new JournalServiceImpl(context);
        context.getGatewayAreaNetworkManager().getServiceManager().registerService(JournalService.class, journalService);
    }

    public void shutdown() {
        // Set first so registerDeadbandCheck stops creating an executor while the rest of teardown
        // runs.
        shutdown = true;
        GeneralAlarmSettings.META.removeRecordListener(this);
        // The shutdown system event is stored while the journal is still running, before
        // journal.shutdown.
        journal.storeSystemEvent(AlarmSystemEvent.System_Shutdown.getId(), null);
        journal.shutdown();
        stateModel.shutdown();
        context.getRedundancyManager().getRuntimeStateManager().unregisterRuntimeProvider(this);
        shelf.shutdown();
        // Same monitor as registerDeadbandCheck, so the executor is not shut down while it is
        // being created.
        synchronized (this) {
            if (deadbandChecker != null) {
                deadbandChecker.shutdown();
                deadbandChecker = null;
            }
        }

        context.getGatewayAreaNetworkManager().unregisterIntent("JOURNAL_STORAGE");
        context.getGatewayAreaNetworkManager()
            .getServiceManager()
            .unregisterService(JournalService.class);
    }

    @Override
    public void registerAlarmProvider(AlarmProvider provider) {
        // Appended after the state model; the list has no duplicate check, so registering one
        // provider twice makes it reached twice.
        alarmProviders.add(provider);
        log.infof("Registered alarm provider '%s'", new Object[]{provider.getName()});
    }

    @Override
    public void unregisterAlarmProvider(AlarmProvider provider) {
        // Removes the first matching entry only.
        alarmProviders.remove(provider);
        log.infof("Unregistered alarm provider '%s'", new Object[]{provider.getName()});
    }

    public AlarmQueryProvider getLocalProvider() {
        return stateModel;
    }

    /**
     * Copies the live event limit and the initial-event flag from a settings record; null leaves
     * both as they were.
     */
    protected void updateSettings(GeneralAlarmSettings settings) {
        if (settings == null) {
            return;
        }
        maxLiveEvents = settings.getLiveEventLimit();
        notifyInitial = settings.sendInitialEvents();
    }

    @Override
    public int getLiveEventLimit() {
        return maxLiveEvents;
    }

    protected boolean isActive() {
        return context.getRedundancyManager().isActive();
    }

    @Override
    public GatewayContext getContext() {
        return context;
    }

    /**
     * Returns false at once on a non-active redundancy node. Otherwise it blocks while the system
     * is paused, waking every 10 seconds to check again, and returns true once unpaused; an
     * interrupt while waiting returns false.
     */
    @Override
    public boolean checkExecution() {
        if (!context.getRedundancyManager().isActive()) {
            return false;
        }

        synchronized (pauseLock) {
            while (isPaused) {
                try {
                    // Periodically wake up and check to see if the alarm system is still paused,
                    // in case something went wrong and it was never unpaused.
                    pauseLock.wait(10000L);
                } catch (InterruptedException ignored) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Does nothing when the value is unchanged. Only unpausing calls notifyAll, because waiters in
     * checkExecution only need waking when the pause ends.
     */
    protected void setPaused(boolean value) {
        synchronized (pauseLock) {
            if (isPaused == value) {
                return;
            }
            log.debugf("Setting alarm system paused: %s", new Object[]{value});
            isPaused = value;
            if (!value) {
                pauseLock.notifyAll();
            }
        }
    }

    @Override
    @Nonnull
    public List<String> getAvailableJournalProfiles() {
        return journal.getAvailableJournalProfiles();
    }

    /**
     * Creates and registers one Alarm per definition, then has the model drop alarms of this
     * source that are no longer in the new list. A configuration with two definitions yields two
     * alarms behind one evaluator, which owns them from then on.
     */
    @Override
    public AlarmEvaluator registerAlarm(QualifiedPath sourcePath,
                                        PropertyValueSource parentProperties,
                                        AlarmConfiguration configuration,
                                        ExpressionParseContext expressionContext) {
        List<Alarm> alarms = new ArrayList<>();
        for (AlarmDefinition def : configuration.getDefinitions()) {
            Alarm alm = Alarm.create(sourcePath, this, def, expressionContext, parentProperties);
            alarms.add(alm);
            stateModel.register(alm);
        }
        stateModel.unregisterRemovedAlarms(sourcePath, alarms);
        return new AlarmEvaluatorImpl(alarms);
    }

    /**
     * Groups the qualified paths by their "prov" component, and paths that are not QualifiedPath
     * are left out. Each group goes to the first AlarmShelfManager provider that accepts it;
     * otherwise it is shelved locally, its matching events are updated and journaled, and the
     * expiry groups are adjusted. Returns true if any group was handled remotely or changed at
     * least one current event.
     */
    @Override
    public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
        long start = System.currentTimeMillis();

        // Let remote providers handle forwarding their own Shelve requests
        final var qpByProv = paths.stream()
            .filter(p -> p instanceof QualifiedPath)
            .map(p -> (QualifiedPath) p)
            .collect(Collectors.groupingBy(qp -> qp.getPathComponent("prov")));

        boolean shelvedPaths = false;
        for (final var entry : qpByProv.values()) {

            final var pathGroup = new ArrayList<Path>(entry);
            boolean handledByRemote = false;
            for (final var provider : alarmProviders) {

                if (!(provider instanceof AlarmShelfManager)) {
                    continue;
                }

                // The assignment keeps the last provider's answer, so the group counts as handled
                // only if some provider returned true.
                if (handledByRemote = ((AlarmShelfManager) provider).shelve(pathGroup, timeoutSeconds, userId)) {
                    log.debugf("Remote shelving operation finished in %s. %d current events affected.",
                        FormatUtil.formatDurationSince(start),
                        pathGroup.size());
                    shelvedPaths = true;
                    break;
                }
            }
            if (handledByRemote) {
                continue;
            }

            // A null expiry from the shelf marks this call as an unshelve; the branches below
            // depend on that.
            final Date expire = shelf.register(pathGroup, userId, timeoutSeconds);
            int affectedEvents = 0;

            // This filter is built from the current provider group only.
            final var filter = new AlarmFilterBuilder().sourceOrDisplayPath(pathGroup)
                .allowShelved()
                .build();
            // Used as an identity set, so an alarm matched by several events gets
            // shelvedStateChanged only once.
            final Map<Alarm, Void> affectedAlarms = new IdentityHashMap<>();

            // queryStatus asks every query provider, so events held by other providers are updated
            // too.
            for (AlarmEvent evt : queryStatus(filter)) {
                evt.set(CommonAlarmProperties.IsShelved, (expire != null));
                evt.set(CommonAlarmProperties.ShelfExpiration, expire);
                evt.set(CommonAlarmProperties.ShelfUser, userId);

                Collection<AlarmListener> targets = stateModel.getAllListenersFor(evt.getSource());
                if (targets != null) {
                    for (AlarmListener alarmListener : targets) {
                        if (alarmListener instanceof AlarmListenerEx) {
                            ((AlarmListenerEx) alarmListener).onShelved(evt);
                        }
                    }
                }

                Alarm a = stateModel.getAlarm(evt.getSource());
                if (a != null) {
                    affectedAlarms.put(a, null);
                }

                affectedEvents++;
            }


            if (expire != null) {
                // Groups are keyed by expiration millis. A second shelve that expires at the same
                // millisecond adds its paths to the earlier group.
                synchronized (this) {
                    // Synchronized like maybeScheduleShelfCleanup, so a group is not changed while
                    // the next cleanup is chosen.
                    managerShelfGroups.computeIfAbsent(expire.getTime(), t -> new ArrayList<>()).addAll(pathGroup);
                }
            } else { // clear matching paths from our groups
                synchronized (this) {
                    // Removing from a ConcurrentSkipListMap inside its own forEach is allowed,
                    // since its iteration is weakly consistent.
                    managerShelfGroups.forEach((t, l) -> {
                        // for each group, clear the ones that match
                        pathGroup.forEach(clearPath -> l.removeIf(clearPath::equals));
                        // lastly, remove the group if it's empty
                        if (l.isEmpty()) {
                            managerShelfGroups.remove(t);
                        }
                    });
                }
            }

            // Runs after the event properties are set, so each alarm sees its new shelf state.
            affectedAlarms.keySet().forEach(Alarm::shelvedStateChanged);

            journal.storeSystemEvent(
                (expire == null ? AlarmSystemEvent.ShelveRemoved : AlarmSystemEvent.ShelveApplied).getId(),
                new EventData((PropertySet) BasicPropertySet.of(new PropertyValue<>(CommonProperties.UserPath, userId),
                    new PropertyValue<>(CommonAlarmProperties.Filter, filter.toString())))
            );

            log.debugf("Registered shelving filter ['%s', %s sec] in %s. %d current events affected.",
                filter.toString(),
                timeoutSeconds,
                FormatUtil.formatDurationSince(start),
                affectedEvents);

            // A local group that matched no current events adds nothing to the result, although it
            // is still registered on the shelf.
            shelvedPaths |= (affectedEvents > 0);
        }

        // Runs once after all groups, so the cleaner is rescheduled for the nearest expiry among
        // the new groups.
        maybeScheduleShelfCleanup();

        return shelvedPaths;
    }

    @Override
    public List<ShelvedPath> getShelvedPaths() {
        return getShelvedPaths(true);
    }

    /**
     * Collects shelves from each AlarmShelfManager provider, skipping remote ones when asked, then
     * adds the local shelf's entries.
     */
    public List<ShelvedPath> getShelvedPaths(boolean includeRemote) {
        List<ShelvedPath> allShelves = new ArrayList<>();

        for (AlarmProvider provider : alarmProviders) {
            if (provider instanceof AlarmShelfManager) {
                AlarmShelfManager shelfManager = (AlarmShelfManager) provider;
                if (!includeRemote && shelfManager.isRemote()) {
                    continue;
                }
                allShelves.addAll(shelfManager.getShelvedPaths());
            }
        }

        // And the local
        allShelves.addAll(shelf.getShelvedPaths());
        return allShelves;
    }

    @Override
    public boolean acknowledge(Collection<UUID> eventIds, EventData ackData) {
        // True only when no id is left unacknowledged.
        return acknowledgeBulk(eventIds, ackData).isEmpty();
    }

    /**
     * Passes the ids through the query providers in order, each getting only the ids the previous
     * one left. If the state model acknowledges A and B out of {A, B, C}, the next provider gets
     * only {C}. Leftover ids are logged one by one and returned as a new set.
     */
    @Override
    public Set<UUID> acknowledgeBulk(Collection<UUID> eventIds, EventData ackData) {
        for (AlarmProvider p : alarmProviders) {
            if (p instanceof AlarmQueryProvider) {
                eventIds = ((AlarmQueryProvider) p).acknowledge(eventIds, ackData);
            }
        }

        if (!eventIds.isEmpty()) {
            eventIds.forEach(id -> log.warnf(
                "An alarm could not be acknowledged. It may no longer be registered. Event details: %s / {%s}",
                id,
                ackData));
        }

        return new HashSet<>(eventIds);
    }

    @Override
    public void addListener(QualifiedPath path, AlarmListener listener) {
        stateModel.addListener(path, listener);
    }

    @Override
    public void removeListener(QualifiedPath path, AlarmListener listener) {
        stateModel.removeListener(path, listener);
    }

    @Nonnull
    @Override
    public List<AlarmEvent> getEvents(Collection<UUID> ids) {
        return stateModel.getEvents(ids);
    }

    // Returns true if the event is not covered by the shelf
    protected boolean processShelf(AlarmEvent evt) {
        Date shelfVal = shelf == null ? null : shelf.evaluate(evt);
        return shelfVal == null;
    }

    /**
     * This is called by an Alarm's state machine engine when it detects a state transition.
     * Note that `evt` is never null
     *
     * @param evt        can never be null
     * @param transition the transition that has occurred
     */
    @Override
    public void transitionAlarm(@Nonnull AlarmEvent evt, AlarmStateTransition transition) {
        MDC.put("alarm-name", evt.getName());
        MDC.put("alarm-source", evt.getSource().toStringSimple());

        if (log.isDebugEnabled()) {
            log.debug(String.format("Processing alarm transition: %s->%s, id: %s",
                evt.getSource(),
                transition,
                evt.getId()));
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format("Event Data:%n Active: %s%n Cleared: %s%n Acked: %s",
                evt.getActiveData(),
                evt.getClearedData(),
                evt.getAckData()));
        }

        // A finished event is removed from the model and marked canceled on every node, before the
        // redundancy check below.
        if (transition == AlarmStateTransition.Finished) {
            stateModel.remove(evt);
            evt.set(CommonAlarmProperties.EventCanceled, true);
        }
        // A standby node stops here: it does no shelf check, journaling, notification or listener
        // dispatch.
        if (!isActive()) {
            log.debugf("Ignoring transition for '%s', not the active redundancy node.", evt.getId());
            MDC.remove("alarm-name");
            MDC.remove("alarm-source");
            return;
        }

        boolean notShelved = true;
        // Finished transitions skip the shelf check, so notShelved stays true and listeners still
        // get onFinished for a shelved alarm.
        if (transition != AlarmStateTransition.Finished) {
            notShelved = processShelf(evt);

            stateModel.update(evt);

            // Record the transition, unless the event has already been journaled.
            try {
                // An event with no IsJournaled value is treated as not yet journaled.
                if (!evt.getNonNull(CommonAlarmProperties.IsJournaled, false)) {
                    journal.storeEvent(evt, transition);
                }
            } catch (Exception e) {
                log.errorf("Unable to store alarm '%s/%s' to journal", evt.getSource(), evt.getId(), e);
            }

            // Alert notification runs whether or not the alarm is shelved; only the listeners
            // below are skipped for shelved events.
            IgnitionGateway.get().getAlertNotificationManager().publishAlarm(evt, transition);
        }

        if (notShelved) {
            // Dispatch to QualifiedPath-based alarm listeners
            maybeFireEvent(evt, transition);
        } else {
            log.debugf("Will not fire event for alarm '%s/%s': the alarm has been shelved.",
                evt.getSource(),
                evt.getId());
        }

        MDC.remove("alarm-name");
        MDC.remove("alarm-source");
    }

    @Nonnull
    @Override
    public AlarmQueryResult queryStatus(AlarmFilter filter) {
        // Sends the same filter to every AlarmQueryProvider and merges their results into one.
        final var resultSet = alarmProviders.stream()
            .filter(ap -> ap instanceof AlarmQueryProvider)
            .map(ap -> ((AlarmQueryProvider) ap).query(filter))
            .collect(Collectors.toList());
        return AlarmQueryResultImpl.buildFrom(resultSet);
    }

    @Nonnull
    @Override
    public AlarmQueryResult queryJournal(String profile, AlarmFilter filter) {
        try {
            return journal.query(profile, filter);
        } catch (Exception e) {
            // Checked exceptions from the journal are wrapped, since the method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public AlarmJournalManager getJournalManager() {
        return journal;
    }

    /**
     * Ignored after shutdown. The first call creates a single-thread execution manager under this
     * object's lock; each check then runs once after the delay.
     */
    @Override
    public void registerDeadbandCheck(final Runnable check, long delayMS) {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            if (deadbandChecker == null) {
                deadbandChecker = context.createExecutionManager("Alarm Manager", 1);
                AlarmLoggers.AlarmExecDeadbands.debug("Time deadband exec manager initialized.");
            }
        }
        deadbandChecker.executeOnce(check, delayMS);
    }

    /**
     * initialPasses is true when initial events are enabled in the settings or the event is not
     * initial. When false, only AlarmListenerEx listeners whose includeInitialEvents returns true
     * get the event. With sendInitialEvents off and IsInitialEvent true, a plain AlarmListener is
     * skipped.
     */
    protected void maybeFireEvent(AlarmEvent evt, AlarmStateTransition state) {
        Collection<AlarmListener> targets = stateModel.getAllListenersFor(evt.getSource());
        final boolean initialPasses = notifyInitial || !evt.getNonNull(CommonAlarmProperties.IsInitialEvent, false);

        if (targets != null) {
            for (AlarmListener alarmListener : targets) {
                if (!initialPasses && (!(alarmListener instanceof final AlarmListenerEx listenerEx)
                    || !listenerEx.includeInitialEvents())) {
                    continue;
                }
                switch (state) {
                    case Active -> alarmListener.onActive(evt);
                    case Clear -> alarmListener.onClear(evt);
                    case Ack -> alarmListener.onAcknowledge(evt);
                    // Plain AlarmListener has no finished callback, so only AlarmListenerEx
                    // listeners hear of finished events.
                    case Finished -> {
                        if (alarmListener instanceof AlarmListenerEx) {
                            ((AlarmListenerEx) alarmListener).onFinished(evt);
                        }
                    }
                }
            }
        }
    }

    @Override
    @Nonnull
    public Collection<AlarmProperty<?>> getExtendedConfigProperties() {
        Set<AlarmProperty<?>> ret;
        synchronized (extendedProps) {
            ret = new HashSet<>();
            for (List<AlarmProperty<?>> alarmPropertyList : extendedProps.values()) {
                ret.addAll(alarmPropertyList);
            }
        }
        return ret;
    }

    /**
     * Owner ids are lower-cased, so one owner registered in different cases shares a list; each
     * call appends to that list.
     */
    public void registerExtendedConfigProperties(String ownerId, AlarmProperty<?> ... props) {
        // Do nothing if no ownerId is provided or if no props are provided
        if (ownerId == null  || props == null || props.length <= 0) {
            return;
        }
        // Synchronized add props

        synchronized (extendedProps) {
            String key = ownerId.toLowerCase();
            List<AlarmProperty<?>> alarmPropertyList = extendedProps.computeIfAbsent(key, (k) -> new ArrayList<>());
            alarmPropertyList.addAll(Arrays.asList(props));
        }
    }

    /**
     * Removes every property that owner registered, under any case of its id.
     */
    public void unregisterExtendedConfigProperties(String ownerId) {
        // Do nothing if no ownerId is provided
        if (ownerId == null) {
            return;
        }

        // Synchronized remove props
        synchronized (extendedProps) {
            extendedProps.remove(ownerId.toLowerCase());
        }
    }


    /**
     * Union of pipeline names from all notification providers, without duplicates and in no set
     * order.
     */
    protected List<String> getRemotePipelines() {
        Set<String> ret = new HashSet<>();
        for (AlarmProvider p : alarmProviders) {
            if (p instanceof AlarmNotificationProvider) {
                ret.addAll(((AlarmNotificationProvider) p).getAvailablePipelines());
            }
        }
        return new ArrayList<>(ret);
    }

    public PropertyResolver getPropertyResolver() {
        return this;
    }

    /**
     * Tries the well-known property directory first, then the extended properties, matching names
     * without regard to case. The break leaves only the inner loop, so the outer loop keeps
     * scanning the remaining owners' lists. Returns null when nothing matches.
     */
    public Property<?> resolve(String id) {

        // First, check well known properties
        Object o = WellKnownAlarmPropertyDirectory.get(id);
        if (o == null) {
            // Then, search through custom props
            synchronized (extendedProps) {
                for (List<AlarmProperty<?>> alarmPropertyList : extendedProps.values()) {
                    for (AlarmProperty<?> p : alarmPropertyList) {
                        if (p.getName().equalsIgnoreCase(id)) {
                            o = p;
                            break;
                        }
                    }
                }
            }
        }
        return (Property<?>) o;
    }

    /**
     * Wraps the alarms from one registerAlarm call, passing each call to all of them, and serves
     * as the browse node named "Alarms" with those alarms as children.
     */
    protected class AlarmEvaluatorImpl implements AlarmEvaluator {

        private final Alarm[] alarms;

        public AlarmEvaluatorImpl(List<Alarm> alarms) {
            // Copies the list into an array, so later changes to the list do not reach the
            // evaluator.
            this.alarms = alarms.toArray(new Alarm[0]);
        }

        @Override
        public void evaluate(QualifiedValue value) {
            for (Alarm a : alarms) {
                a.evaluate(value);
            }
        }

        @Override
        public void release() {
            // Each alarm is removed from the state model before it is released.
            for (Alarm a : alarms) {
                stateModel.unregister(a);
                a.release();
            }
        }

        @Override
        public void reattach() {
            // Evaluation is turned off during reattach and re-registration, and turned back on
            // only for alarms that had it on.
            for (Alarm a : alarms) {
                boolean isEvalEnabled = a.isEvaluationEnabled();
                if (isEvalEnabled) {
                    a.setEvaluationEnabled(false);
                }
                a.reattach();
                stateModel.register(a);
                if (isEvalEnabled) {
                    a.setEvaluationEnabled(true);
                }
            }
        }

        @Override
        public void setAlarmObserver(AlarmObserver value) {
            for (Alarm a : alarms) {
                a.setAlarmObserver(value);
            }
        }

        @Override
        public AlarmStateSummary getState() {
            List<AlarmStateSummary> states = new ArrayList<>();
            for (Alarm a : alarms) {
                states.add(a.getState());
            }
            return BasicAlarmStateSummary.fromStates(states);
        }

        @Override
        public void setEvaluationEnabled(boolean value) {
            for (Alarm a : alarms) {
                a.setEvaluationEnabled(value);
            }
        }

        /**
         * setEvaluationEnabled gives every alarm the same value, so after it the first alarm's
         * flag stands for all.
         */
        public boolean isEvaluationEnabled() {
            return alarms[0].isEvaluationEnabled();
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            for (Alarm a : alarms) {
                // Each alarm writes to a subsample named by the last component of its path.
                a.sampleDiagnostics(sample.getSubSample(a.getPath().getLastPathComponent()));
            }
        }

        // ----  Below is the implementation of the Node interface, returning all alarms as children.

        @Override
        public boolean hasChildren() {
            // Reports children even when the configuration had no definitions.
            return true;
        }

        @Override
        public Node getChildNode(String name) {
            // Finds an alarm by name without regard to case; returns null when none matches.
            for (Alarm a : alarms) {
                if (TypeUtilities.equalsIgnoreCase(a.getName(), name)) {
                    return a;
                }
            }
            return null;
        }

        @Override
        public Node getPropertyNode(Property<?> property) {
            return null;
        }

        @Override
        public NodeDescription getBrowseInfo() {
            return NodeDescription.newBuilder().objectType(TagObjectType.Node).name("Alarms").hasChildren(true).build();
        }

        /**
         * Adds every alarm's browse info; the filter, offsets and security context are not
         * consulted, and the result is always Good.
         */
        @Override
        public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {
            for (Alarm a : alarms) {
                results.add(a.getBrowseInfo());
            }
            return QualityCode.Good;
        }

        @Override
        public void setSubscription(NodeSubscription subscription) {
            // A null subscription is ignored.
            if (subscription != null) {
                // Send up some "state" value whenever subscribed, but it's meaningless.
                subscription.valueChanged(QualifiedValue.UNSUPPORTED.derive());
            }
        }

        @Override
        public void setLeased(boolean value) {
        }
    }

    // ##################################
    // #         Runtime Provider       #
    // ##################################

    @Override
    public String getId() {
        // Fixed id under which the redundancy system keeps this provider's state.
        return "_alarm_system_";
    }

    /**
     * This is called by redundancy code, typically from another thread. This method *must* be
     * thread safe.
     * Freeze the pipeline processing thread while we get our info
     */
    @Override
    public Serializable getFullState() {
        // Pauses alarm execution while the state is read, and the finally block unpauses it even
        // when the read or cast throws.
        setPaused(true);
        try {
            Serializable ret = (Serializable) stateModel.getState();
            AlarmLoggers.Redundancy.debugf("Providing full alarm model state for redundancy: %s", ret);
            return ret;
        } finally {
            setPaused(false);
        }
    }

    /**
     * This method receives full-state and applies it to the state model.
     * Freeze the pipeline processing thread while we set our info
     */
    @Override
    public void setFullState(Serializable state) {
        // A null state is ignored and leaves the model unchanged.
        if (state != null) {
            setPaused(true);
            try {
                AlarmLoggers.Redundancy.debugf("Received full alarm model state from redundancy: %s", state);
                stateModel.setState(state);
            } finally {
                setPaused(false);
            }
        }
    }

    /**
     * This is called by redundancy code, in the pipeline thread context. This method must NOT
     * block.
     */
    @Override
    public void updateState(Serializable update) {
        // A RedundantAlarmUpdate payload forces a single event update or removal into the model,
        // while PersistedAlarmInfo is applied as full state. Other update types are ignored. The
        // MDC keys are set only around the trace log.
        if (update instanceof RuntimeStatePayload) {
            Serializable payload = ((RuntimeStatePayload) update).getPayload();
            if (payload instanceof RedundantAlarmUpdate) {
                RedundantAlarmUpdate rau = (RedundantAlarmUpdate) payload;
                MDC.put("alarm-source", rau.getEvent().getSource().toStringSimple());
                MDC.put("alarm-name", rau.getEvent().getName());

                AlarmLoggers.Redundancy.tracef("Received alarm runtime update: %s", rau);
                MDC.remove("alarm-name");
                MDC.remove("alarm-source");
                stateModel.forceUpdateEvent(rau.getEvent(), rau.isRemove());
            }
        } else if (update instanceof AlarmStateModel.PersistedAlarmInfo) {
            setFullState(update);
        }
    }

    /**
     * A serializable wrapper for a cloned AlarmEvent.
     */
    public static class RedundantAlarmUpdate implements Serializable {

        /**
         * Package-private fields read through the getters below.
         */
        AlarmEvent event;
        boolean isRemove;

        public RedundantAlarmUpdate(AlarmEvent event, boolean isRemove) {
            this.event = event;
            this.isRemove = isRemove;
        }

        public AlarmEvent getEvent() {
            return event;
        }

        public boolean isRemove() {
            return isRemove;
        }

        @Override
        public String toString() {
            // Prints only the event id and state, not the whole event.
            return String.format("[isRemoved=%s, event=%s/%s]", isRemove, event.getId(), event.getState());
        }
    }

    /**
     * Registered with the gateway in startup. It raises the shutdown flag so no new deadband
     * executor is made, then persists alarm states.
     */
    protected class ShutdownHook extends Thread {

        ShutdownHook() {
            super("gateway-alarm-manager-shutdown-hook");
        }

        @Override
        public void run() {
            // Persist the alarm states, if possible.
            shutdown = true;
            stateModel.persistStates();
        }
    }

    @Override
    public void recordUpdated(GeneralAlarmSettings record) {
        // Settings edits are applied at once through updateSettings.
        updateSettings(record);
    }

    @Override
    public void recordAdded(GeneralAlarmSettings record) {
        // Noop
    }

    @Override
    public void recordDeleted(KeyValue key) {
        // Noop
    }

    /**
     * Offers pipeline choices only when some notification provider lists pipelines; the extended
     * property choices are always set, even as an empty list.
     */
    @Override
    public void configure(MutableConfigurationPropertyModel model) {
        // set choices for remote pipe
        final List<String> pipelines = getRemotePipelines();
        if (!pipelines.isEmpty()) {
            model.registerAllowedValues(TagEditResources.ALARM_PIPELINE_RESOURCE, pipelines);
            model.markImmutable(TagEditResources.ALARM_PIPELINE_RESOURCE);
        }
        // set choices for ext properties
        model.setAllowedValues(TagEditResources.ALARM_EXT_PROP_RESOURCE, new ArrayList(getExtendedConfigProperties()));
        model.markImmutable(TagEditResources.ALARM_EXT_PROP_RESOURCE);
    }

    /**
     * Synchronized on this, the same monitor shelve uses for group edits. Finds the nearest future
     * expiry key and, when it differs from the one already targeted, cancels the old cleaner and
     * schedules a new one. With now at 1000 and keys {500, 4000, 9000}, 4000 is chosen with a 3000
     * ms delay; the due key 500 is cleared when that cleaner takes keys up to 4000.
     */
    private synchronized void maybeScheduleShelfCleanup() {
        if (log.isDebugEnabled()) {
            managerShelfGroups.forEach((k, v) ->
                log.debugf("`maybeScheduleShelfCleanup` called with expiration group size: %s", v.size()));
        }

        if (!managerShelfGroups.isEmpty()) {

            final long now = System.currentTimeMillis();

            // Keys are in ascending order, so the first one after now is the nearest future
            // expiry.
            Optional<Long> newExpDate = managerShelfGroups.keySet().stream()
                .filter(t -> t - now > 0)
                .findFirst();

            if (newExpDate.isPresent()) {

                long nearestTime = newExpDate.get();

                if (nearestTime != nextExpirationClean.get()) {
                    final long delay = nearestTime - now;

                    log.tracef("Incoming delay: %s millis", delay);

                    // A previously scheduled cleaner is cancelled whenever the nearest time changes,
                    // and a new cleaner is scheduled for the new time.
                    if (shelfChecker != null) {
                        shelfChecker.cancel(true);
                        log.debugf(
                            "Newer expiration date incoming. Cancelled previously scheduled cleaner. New cleaner scheduled to run in %s millis",
                            delay);
                    }

                    if (nearestTime > now) {
                        schedule(delay);
                        nextExpirationClean.set(nearestTime);
                    }
                } else {
                    log.tracef("Nearest time is still the same as nextExpirationClean. No-Op");
                }
            }
        } else {
            log.tracef("Nothing to schedule");
            // Reset to 0 so the next group added always schedules a cleaner.
            nextExpirationClean.set(0);
        }
    }

    /**
     * The scheduled task only submits ShelfCleaner to the general executor, so the cleanup itself
     * runs off the scheduler thread.
     */
    private void schedule(long delay) {
        shelfChecker = context.getScheduledExecutorService().schedule(
            () -> context.getExecutorService().submit(new ShelfCleaner()),
            delay,
            TimeUnit.MILLISECONDS);

        if (log.isDebugEnabled()) {
            log.debugf("Scheduling alarm shelf property cleaner in %s millis", delay);
        }
    }

    // Acts as a shelving job that shelves nothing, clearing the shelf properties of expired shelves
    private void evaluateAndUpdateShelf(final AlarmQueryResult alarms) {
        // Clears the shelf properties of each event, tells AlarmListenerEx listeners, then
        // notifies the matching alarms of each event, skipping events whose alarm the state model
        // no longer holds.
        final List<Alarm> affectedAlarms = new ArrayList<>();
        for (AlarmEvent evt : alarms) {
            if (log.isDebugEnabled()) {
                log.debugf("Setting shelf expiration properties for: " + evt);
            }
            evt.set(CommonAlarmProperties.IsShelved, false);
            evt.set(CommonAlarmProperties.ShelfExpiration, null);

            Collection<AlarmListener> targets = stateModel.getAllListenersFor(evt.getSource());
            if (targets != null) {
                for (AlarmListener alarmListener : targets) {
                    if (alarmListener instanceof AlarmListenerEx) {
                        ((AlarmListenerEx) alarmListener).onShelved(evt);
                    }
                }
            }

            affectedAlarms.add(stateModel.getAlarm(evt.getSource()));
        }

        affectedAlarms.stream()
            .filter(Objects::nonNull)
            .forEach(Alarm::shelvedStateChanged);
    }

    /**
     * Takes every group whose expiry is at or before nextExpirationClean, clears the shelf
     * properties of its matching events, removes those groups and schedules the next cleanup.
     */
    private class ShelfCleaner implements Runnable {
        @Override
        public void run() {
            if (log.isTraceEnabled()) {
                log.tracef("Running shelf cleaner for expiration date: %s", nextExpirationClean.get());
            }

            // grab the range of groups starting from 0, and ending at [or equal to] the "nextExpirationClean" time
            final var expired = managerShelfGroups.subMap(0L, true, nextExpirationClean.get(), true);

            expired.values().forEach(e -> {

                final var fltr = new AlarmFilterBuilder().sourceOrDisplayPath(e).allowShelved().build();

                // Queries through the gateway context's alarm manager, so events from every query
                // provider are included.
                evaluateAndUpdateShelf(context.getAlarmManager().queryStatus(fltr));
            });

            // clear out any processed groups and try again to schedule cleanup
            expired.keySet().forEach(managerShelfGroups::remove);
            // nextExpirationClean still holds the old time, so any remaining future group differs
            // from it and gets a new cleaner.
            maybeScheduleShelfCleanup();
        }
    }

}
