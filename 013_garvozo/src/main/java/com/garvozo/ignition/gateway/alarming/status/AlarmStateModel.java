package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.alarming.AlarmShelf;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettingsConfig;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.util.AlarmSerializationUtil;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;

/**
 * The alarm state manager is responsible for holding alarm events in memory, organized by state for efficient querying.
 * <p>
 * The StateModel holds the list of currently registered alarms, so that for incoming {@link #query(AlarmFilter)} calls
 * it can accurately return the correct results. The state model also performs persistence of the current alarm states
 * across startups.
 * <p>
 * On startup, the State Model is loaded with a reference to the file holding the data to load. Once an alarm is
 * added to the system, if it is present in this file, the alarm will be initialized with this initial state. Thus, as time
 * goes on only alarms which are registered in the system will be loaded with initial state. If an alarm gets removed,
 * then its initial state would have to be loaded again after restart.
 * <p>
 * During operations, the State Model will track events on all Alarms. When running, each AlarmEvent will be in one of two
 * lists inside the State Model: either 'ClearUnacked' or 'ActiveUnacked'. When an alarm is acked, the active/clear lists
 * will flip and the event will be in the 'ClearAcked' or 'ActiveAcked' lists.
 */
public class AlarmStateModel implements AlarmQueryProvider, AlarmProvider {

    private static final String FILE_NAME_PREFIX = ".alarms_";

    protected LoggerEx log;
    protected LoggerEx redundancyLog;
    protected LoggerEx digestLogger;
    protected GatewayContext context;
    private final List<AlarmStateListener> listeners = new CopyOnWriteArrayList<AlarmStateListener>();
    // Index by event id -> state node holding that event
    protected final Map<UUID, StateNode> nodes;
    protected final EnumMap<AlarmState, StateList> states;
    protected final AlarmTree alarmTree;
    protected TemporaryState tempState;
    protected AlarmStatusTagManager alarmStatusTags;
    protected AlarmShelf shelf;
    protected AlarmManagerImpl.RuntimeAlarmUpdate runtimeUpdater;
    protected GeneralAlarmSettingsConfig config;
    protected final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    public AlarmStateModel() {
        this(new AlarmShelf());
    }

    public AlarmStateModel(AlarmShelf shelf) {
        this.shelf = shelf;
        log = LoggerEx.newBuilder().build("alarm.Manager.StateManager");
        redundancyLog =
            LoggerEx.newBuilder().mdcContext("redundant-provider", "alarm-system").build(log.getName() + ".Redundancy");
        digestLogger = redundancyLog.createSubLogger("DigestBuilder");
        states = new EnumMap<>(AlarmState.class);
        for (AlarmState s : AlarmState.standardStates()) states.put(s, new PrioritySortedStateList());
        nodes = new HashMap<>();
        alarmTree = new AlarmTree();
        alarmStatusTags = new AlarmStatusTagManager();
    }

    public Optional<AlarmNotificationProvider> getNotificationProvider() {
        return Optional.empty();
    }

    @Override
    public Optional<AlarmQueryProvider> getQueryProvider() {
        return Optional.of(this);
    }

    public void removeStateListener(AlarmStateListener listener) {
        this.listeners.remove(listener);
    }

    public void addStateListener(AlarmStateListener listener) {
        this.listeners.add(listener);
    }

    public Set<Alarm> getNestedAlarms(QualifiedPath qualifiedPath) {
        return new HashSet<>(this.alarmTree.getAllNestedChildren(qualifiedPath));
    }

    @Override
    public String getName() {
        return "local";
    }

    protected long getPersistedEventLifetimeMS() {
        return TimeUnits.toMillis(config.getPersistedEventLifetimeMinutes(), TimeUnits.MIN);
    }

    public void updateSettings(GeneralAlarmSettingsConfig config) {
        this.config = config;

        // also try to read the persisted state if we have some
        long lifetime = getPersistedEventLifetimeMS();
        synchronized (alarmTree) {

            // State is loaded from disk only once, while no temporary state exists, and never when
            // the lifetime is 0. Later settings updates do not reload it.
            if (this.tempState == null && (lifetime > 0)) {

                try {
                    this.tempState = this.loadPersistedState(this.context.getSystemManager().getDataDir(), lifetime);
                } catch (Exception e) {
                    log.error("Error loading persistent alarm information from disk.", e);
                }

            }
        }
    }

    public void setup(GatewayContext context, AlarmManagerImpl.RuntimeAlarmUpdate runtime) {
        this.context = context;
        this.runtimeUpdater = runtime;
    }

    public void startup() {
        GatewaySystemTags systemTags = context.getTagManager().getSystemTags();
        systemTags.whenRunning(() -> this.alarmStatusTags.start(systemTags));

        // Re-apply shelving for events that still carry an unexpired shelf expiration
        long now = System.currentTimeMillis();

        Map<QualifiedPath, Map<Long, List<Path>>> groupByUser = new HashMap<>();
        synchronized (nodes) {
            nodes.values().stream()
                .filter(node -> {
                    Boolean isShelved = node.getEvent().get(CommonAlarmProperties.IsShelved);
                    return isShelved != null && !isShelved;
                })
                .forEach(node -> {
                    AlarmEvent e = node.getEvent();
                    QualifiedPath user = e.get(CommonAlarmProperties.ShelfUser);
                    Date shelfExpiration = e.get(CommonAlarmProperties.ShelfExpiration);
                    Path pathToAdd = e.get(CommonAlarmProperties.Source);

                    Map<Long, List<Path>> userEntry = groupByUser.get(user);

                    // Only expirations that are still in the future are re-shelved, so the
                    // remaining seconds passed below are always positive.
                    if (shelfExpiration != null && pathToAdd != null && shelfExpiration.getTime() > now) {
                        if (userEntry == null) {
                            Map<Long, List<Path>> pathsByExpiration = new HashMap<>();
                            pathsByExpiration.put(shelfExpiration.getTime(), List.of(pathToAdd));
                            groupByUser.put(user, pathsByExpiration);
                        } else {
                            List<Path> existingPaths = userEntry.get(shelfExpiration.getTime());

                            // The lists created with List.of are immutable, so they are copied
                            // before a path is appended.
                            List<Path> newPaths = existingPaths != null ? new ArrayList<>(existingPaths) : new ArrayList<>();
                            newPaths.add(pathToAdd);

                            userEntry.put(shelfExpiration.getTime(), newPaths);
                        }
                    }
                });
        }

        groupByUser.forEach((user, expirationMap) -> {
            expirationMap.forEach((time, paths) -> {
                // Paths are grouped by user and exact expiration so that one shelve call covers
                // each group. The remaining time is truncated to whole seconds, so 2.9 s becomes 2
                // s. toIntExact throws if the remaining time exceeds the int range.
                context.getAlarmManager().shelve(paths, Math.toIntExact((time - now) / 1000L), user);
            });
        });
    }

    public void shutdown() {
        // Nothing
    }

    public void addListener(QualifiedPath path, AlarmListener listener) {
        synchronized (alarmTree) {
            alarmTree.addListener(path, listener);
        }
    }

    public void removeListener(QualifiedPath path, AlarmListener listener) {
        synchronized (alarmTree) {
            alarmTree.removeListener(path, listener);
        }
    }

    public List<AlarmListener> getAllListenersFor(QualifiedPath path) {
        synchronized (alarmTree) {
            return alarmTree.getAllListenersFor(path);
        }
    }

    public List<AlarmEvent> getEvents(Collection<UUID> ids) {
        List<AlarmEvent> ret = new ArrayList<>();
        synchronized (alarmTree) {
            synchronized (nodes) {
                for (UUID id : ids) {
                    StateNode n = nodes.get(id);
                    if (n == null || n.getEvent() == null) {
                        // not in the state model, try the temp state, maybe applied from redundant sync
                        if (tempState != null) {
                            AlarmEvent e = tempState.getEvent(id);
                            if (e != null) ret.add(e);
                        }
                    } else {
                        ret.add(n.getEvent());
                    }
                }
            }
        }
        return ret;
    }

    public void register(Alarm alarm) {
        // Map the path of the alarm to the given alarm object. Also if there is temp state, load that into the alarm,
        // and update the StateModel data too.
        listeners.forEach(listener -> listener.onAlarmAdded(alarm));

        StateList persistedData = null;
        if (alarm.getCurrentEvent() != null) MDC.put("alarm-name", alarm.getCurrentEvent().getName());
        MDC.put("alarm-source", alarm.getPath());
        log.debugf("Registering alarm: %s", alarm.getPath());
        String src = "";
        synchronized (alarmTree) {
            Alarm existing = alarmTree.get(alarm.getPath());
            alarmTree.put(alarm.getPath(), alarm);
            // A registration under a path that already holds an alarm is treated as a replacement.
            // The old alarm's events are carried over and the old alarm is released.
            if (existing != null) {
                // If existing is not null, then the tag probably changed, so let's grab the existing alarm state
                persistedData = existing.getEventsForTransfer();

                // When there are no events to carry over, a manually disabled alarm must still
                // keep its disabled flag and its last event, otherwise the new alarm would start
                // enabled.
                if (persistedData.size() == 0) {
                    // There are no events anymore. Check if the disabled property has been set, and if so, write last event
                    // from manually disabled
                    AlarmEvent disabledEvent = existing.getLastEventWhenDisabled();
                    // The disabled state checked here is from the previous version of the alarm
                    if (!existing.isExecEnabled() && disabledEvent != null) {
                        alarm.setExecEnabled(false);
                        alarm.setLastEventWhenDisabled(disabledEvent);
                    }
                }
                src = "existing tag";
                existing.release();
            } else if (tempState != null && !tempState.isExpired()) {
                // When this node is the active master, the events are taken out of the temporary
                // state so they are applied only once. Otherwise they are left in place so they
                // can be applied again.
                persistedData = tempState.getEventsFor(alarm.getPath(), context.getRedundancyManager().isMaster() && context.getRedundancyManager().isActive());
                src = "temp state model";
            } else {
                tempState = null;
            }
        }

        if (persistedData != null) {
            log.tracef("Updating alarm '%s' with initial state from '%s'. Initial events: %s", alarm.getPath(), src, persistedData.toStringShort());
            alarm.replaceState(persistedData);

            // Also add the events in the persisted state to the StateModel manually
            for (AlarmEvent pe : persistedData) {
                // This is flagged as coming from an update, so the carried-over events are put
                // into the state lists without being posted again to the redundant peer.
                update(pe, true);
                if (shelf != null) shelf.evaluate(pe);
            }
        } else {
            log.tracef("Alarm '%s' registered with no modifications.", alarm.getPath());
            // With no carried-over state, only the alarm's current event is indexed, and it is
            // posted as a normal update. A null current event is ignored by update.
            update(alarm.getCurrentEvent());
        }

        // Finally, update the status counts
        this.alarmStatusTags.refresh();
        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
    }

    public void unregisterRemovedAlarms(QualifiedPath sourcePath, List<Alarm> currentAlarms) {
        synchronized (alarmTree) {
            final List<QualifiedPath> validPaths = currentAlarms.stream()
                    .map(Alarm::getPath)
                    .toList();

            // Remove and return all the alarms that no longer match this path
            new ArrayList<>(alarmTree.<Alarm>getChildren(sourcePath)).stream()
                    .filter(a -> !validPaths.contains(a.getPath()))
                    .forEach(removedAlarm -> {
                        unregister(removedAlarm);
                        removedAlarm.release();
                    });
        }
    }

    public void unregister(Alarm alarm) {
        listeners.forEach(listener -> listener.onAlarmRemoved(alarm));

        if (alarm.getCurrentEvent() != null) MDC.put("alarm-name", alarm.getCurrentEvent().getName());
        MDC.put("alarm-source", alarm.getPath());
        synchronized (alarmTree) {
            Alarm existing = alarmTree.get(alarm.getPath());
            // The alarm is removed only if the registered alarm is this same object. A late
            // unregister of a replaced alarm must not evict its newer successor.
            if (existing != null && existing == alarm) {

                alarmTree.remove(alarm.getPath());
                // Only a temporary state with an expiration, such as one loaded from disk, is
                // pruned here. State received from the peer has no expiration and is kept.
                if (tempState != null && tempState.hasExpiration()) {
                    // If the temp state has an expiration, then it is intended to only last for a short period
                    // of time, and thus any unregistered alarm should be removed
                    tempState.unregister(alarm.getPath());
                }

                // This call to register on AlarmShelf will cancel all shelving on the alarm
                shelf.register(Collections.singletonList(alarm.getPath()), null, 0);

                log.debugf("Unregistered alarm: %s", alarm.getPath());

            } else {
                log.debugf("Alarm %s unregistered, but a newer version is already present.", alarm.getPath());
            }
        }
        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
    }

    public void update(AlarmEvent event) {
        update(event, false);
    }

    protected void update(AlarmEvent event, boolean fromUpdate) {
        log.debugf("Updating alarm event. From update: %s, event: %s", fromUpdate, event);
        if (event == null) return;

        StateNode n;

        // To keep the resource management and locking hierarchy simple, lock first on the current nodes, then on the
        //  states and the individual node locks
        synchronized (nodes) {
            n = nodes.get(event.getId());
            if (n == null) {
                // Shouldn't be any contention on creating a new AlarmEvent
                n = new StateNode(event);
                nodes.put(event.getId(), n);
            }
        }

        try {
            n.lock();
            // The node is detached from its current state list before it is re-added, so an event
            // is never in two lists at once.
            n.detach();
            n.setEvent(event);

            // Active, unacked == "active alarms"
            // Clear, unacked == "historical alarms"
            // Clear, acked == "historical alarms"
            // Active, acked == "active alarms"

            AlarmState newState = n.getEvent().isCleared() ? AlarmState.ClearUnacked : AlarmState.ActiveUnacked;
            if (n.getEvent().isAcked()) newState = newState.acknowledge();

            states.get(newState).add(n);

            alarmStatusTags.refresh();
        } catch (Exception e) {
            AlarmLoggers.StateModel.error(
                String.format("Error updating event in state model. The event will not be available to status queries. Event: %s", event), e);
        } finally {
            // The unlock in finally also runs when lock() itself failed and was caught above.
            n.unlock();
        }

        if (!fromUpdate) {
            // Updates applied from elsewhere are not posted again
            postRuntimeUpdate(event, false);
        }
    }

    public void remove(AlarmEvent event) {
        synchronized (alarmTree) {
            // If we are not active and the alarm still exists, the alarm has been updated rather than removed,
            // so ignore this request
            if (context != null && !context.getRedundancyManager().isActive() && alarmTree.get(event.getSource()) != null) {
                log.debugf("Ignoring removed for '%s', we are not active and the alarm still exists, meaning the alarm has been updated, not removed.", event.getId());
                return;
            }
        }
        remove(event, false);
        alarmStatusTags.refresh();
    }

    protected void remove(AlarmEvent event, boolean fromUpdate) {
        log.tracef("Remove event '%s'", event.getId());
        StateNode n;
        synchronized (nodes) {
            // The node is taken out of the index first, so concurrent updates for this id create a
            // fresh node instead of reusing this one.
            n = nodes.remove(event.getId());
        }

        if (n == null) {
            log.debugf("Tried to remove non-registered event '%s'. This is not an issue for initial-state events.", event.getId());
            return;
        }
        try {
            //Lock to make sure there are no updates in progress
            n.lock();
            n.detach();
        } catch (InterruptedException e) {
        } finally {
            n.unlock();
        }
        if (!fromUpdate) {
            postRuntimeUpdate(event, true);
        }
    }

    public Alarm getAlarm(QualifiedPath path) {
        synchronized (alarmTree) {
            return alarmTree.get(path);
        }
    }

    public AlarmEvent getEvent(UUID evtId) {
        synchronized (nodes) {
            StateNode n = nodes.get(evtId);
            return n == null ? null : n.getEvent();
        }
    }

    public Alarm getAlarmForEvent(UUID eventId) {
        AlarmEvent evt = getEvent(eventId);
        return evt == null ? null : getAlarm(evt.getSource());
    }

    public boolean acknowledge(UUID eventId, EventData ackData) {
        Alarm alm = getAlarmForEvent(eventId);
        AlarmEvent evt = getEvent(eventId);
        // Returns false when the alarm or the event is unknown, or when the event is already
        // acked. Only an unacked event is forwarded to its alarm.
        if( alm != null && evt != null && !evt.isAcked() ) {
            alm.acknowledge(eventId, ackData);
            return true;
        } else return false;
    }


    @Override
    public AlarmQueryResult query(AlarmFilter filter) {
        long start = System.currentTimeMillis();
        AlarmQueryResult ret = new AlarmQueryResultImpl(false);

        // Our data structures are setup with an efficient way to query, so use this to perform the initial query
        QueryStrategy strategy = calculateQueryStrategy(filter);

        if (strategy == QueryStrategy.Tree) {
            queryTreeStrategy(ret, filter);
        } else {
            queryStateStrategy(ret, filter);
        }

        AlarmLoggers.StateModelQuery.debugf("Status query '%s' took %s and produced %d results.",
                                            (filter == null ? "null" : filter), FormatUtil.formatDurationSince(start), ret.size());
        return ret;
    }

    /**
     * Executes the query against the internal state list data structures.
     */
    protected void queryStateStrategy(AlarmQueryResult results, AlarmFilter filter) {
        AlarmLoggers.StateModelQuery.debug("Querying states using alarm state list.");

        EnumCondition<AlarmState> stateCondition =
            (filter == null ? null : filter.getConditionFor(AlarmFilter.STATE));

        for (Map.Entry<AlarmState, StateList> e : states.entrySet()) {

            // If we have an explicit state filter, use it to scope down the search
            if (stateCondition != null && !stateCondition.passes(e.getKey())) continue;

            e.getValue().query(results, filter);
        }
    }


    /**
     * Executes the query using the alarm tree data structures.
     */
    protected void queryTreeStrategy(AlarmQueryResult results, AlarmFilter filter) {
        AlarmLoggers.StateModelQuery.debug("Querying states using alarm tree.");
        // Note tree should always be scoped by a source condition
        alarmTree.query(results, filter);
    }


    protected int estimateAlarmsFor(EnumCondition<AlarmState> condition) {
        // When there is no condition, all standard states are counted.
        List<AlarmState> filter = (condition == null ? null : Arrays.asList(condition.getValues()));
        int count = 0;
        if (filter == null) filter = AlarmState.standardStates();
        for (AlarmState s : filter) count += states.get(s).size();
        return count;
    }

    /**
     * Removes previously persisted state files and writes the current alarm states to disk.
     */
    public void persistStates() {
        // we don't even have a binding, so we cant have state now...
        if (context == null) {
            return;
        }


        File folder = context.getSystemManager().getDataDir();

        // First, remove any previously persisted alarm state files
        cleanupPersistedFiles(folder);

        // A lifetime of zero turns persistence off. This call reads config, so updateSettings must
        // have run first.
        if (this.getPersistedEventLifetimeMS() == 0) {
            log.debug("Won't store persisted alarm events to disk, settings prevent it.");
            return;
        }


        List<AlarmState> toStore = AlarmState.standardStates();

        long start = System.currentTimeMillis();
        log.debug("Checking for alarm states to persist to disk...");
        try {
            PersistedAlarmInfo data = getPersistentState(toStore);

            if (!data.hasData()) {
                log.debug("No alarm data found to persist to disk.");

            } else {
                // The write time in millis is the file-name suffix, and loadPersistedState reads
                // it back to judge the file's age.
                String newName = FILE_NAME_PREFIX + System.currentTimeMillis();
                File target = GatewayUtils.getSubFile(folder, newName);
                try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(target))) {

                    SerializationUtils.serialize(data, stream);
                    stream.flush();
                }
                log.debugf("Alarm states saved to disk in %s: %s", FormatUtil.formatDurationSince(start), data);
            }
        } catch (Exception e) {
            log.error("Error writing persistent alarm information.", e);
        }
    }


    protected void cleanupPersistedFiles(File folder) {
        for (File f : FileUtils.listFiles(folder, FileFilterUtils.prefixFileFilter(FILE_NAME_PREFIX), null)) {
            FileUtils.deleteQuietly(f);
        }
    }

    protected TemporaryState loadPersistedState(File folder, long maxAge) throws Exception {
        // Read and load the first persisted file that is new enough

        long start = System.currentTimeMillis();

        Collection<File> files = FileUtils.listFiles(folder, FileFilterUtils.prefixFileFilter(FILE_NAME_PREFIX), null);
        File toLoad = null;

        PersistedAlarmInfo ret = null;
        long timestamp = 0;
        if (files == null) {
            return null;
        }

        for (File f : files) {
            // Check for a timestamp in the name and convert it to time

            int ndx = f.getName().lastIndexOf("_");
            String timeStr = (ndx < 0 ? null : f.getName().substring(ndx + 1));
            // Files whose names have nothing after the last underscore are skipped rather than
            // parsed.
            if( StringUtils.isBlank(timeStr) ) continue;

            timestamp = Long.parseLong(timeStr);
            // Files are taken in whatever order the listing returns, and the first one younger
            // than maxAge is loaded, not necessarily the newest. A name suffix that is not a
            // number makes parseLong throw, which aborts the whole load.
            if (System.currentTimeMillis() - timestamp < maxAge) {
                toLoad = f;
                break;
            }

        }

        if (toLoad != null) {
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(toLoad))) {
                ret = SerializationUtils.deserialize(stream);
                // The expiration is measured from the time the file was written, not from load
                // time. For example, a file written at T with a 30-minute lifetime expires at T +
                // 30 min. The field is transient, so it is always set here after reading.
                if (ret != null) ret.expiration = timestamp + maxAge;
            } catch (SerializationException se) {
                log.info("Unable to deserialize persistent alarm information - alarms will initialize from scratch");
            }

        }

        log.debugf("Loaded persisted state in %s: %s", FormatUtil.formatDurationSince(start), ret);

        return ret == null ? null : TemporaryState.createFrom(ret);

    }

    protected PersistedAlarmInfo getPersistentState(List<AlarmState> validStates) {
        // If null, store all standard states
        if (validStates == null) {
            validStates = AlarmState.standardStates();
        }

        PersistedAlarmInfo data = new PersistedAlarmInfo();
        for (AlarmState state : validStates) {
            AlarmEvent[] evts = states.get(state).toEventArray();
            if (evts != null && evts.length > 0) {

                // Add copy
                AlarmEvent[] copiedEvents = new AlarmEvent[evts.length];
                for(int i = 0; i < evts.length; i++){
                    AlarmEvent evt = evts[i];
                    copiedEvents[i] = copyAlarmEvent(evt);
                }
                data.addData(state, copiedEvents);
            }
        }

        return data;
    }

    private AlarmEvent copyAlarmEvent(AlarmEvent original) {
        AlarmEvent copy;
        if (original instanceof BasicAlarmEvent) {
            copy = new BasicAlarmEvent(original);
        } else if (original instanceof AlarmEventInstance aei) {
            copy = new AlarmEventInstance(new BasicAlarmEvent(aei.getInternal()), new BasicPropertySet(aei.getLocals()));
        } else {
            copy = original;
            log.warnf("postRuntimeUpdate: Alarm event '%s' was neither a BasicAlarmEvent nor a AlarmEventInstance. There may be redundancy sync issues with this alarm", original.getSource());
        }

        return copy;
    }

    /**
     * Rebuilds the temporary state from the current state when running as a cold standby (non-master) node.
     */
    public void saveTempState() {
        PersistedAlarmInfo state = getPersistentState(null);
        // The temporary state is replaced only on a cold standby that is not master, because only
        // there is it left unread until activation.
        if (!context.getRedundancyManager().isMaster() && context.getRedundancyManager().getSettings().getStandbyActivityLevel() == ActivityLevel.Cold) {
            // We can modify tempState since we know it's not going to be read until we are activated
            log.debug("Rebuilt temporary state from current state due to full state request from master.");
            synchronized (alarmTree) {
                tempState = TemporaryState.createFrom(state);
            }
        }
    }

    public record TempAlarmSnapshot(BasicRedundancySnapshot snapshot, Map<UUID, AlarmEvent> copiedEvents) {}

    public TempAlarmSnapshot generateLocalSnapshot() {
        long start = System.currentTimeMillis();
        PersistedAlarmInfo state = getPersistentState(null);

        // Keep track of the copied alarm events, to be used later to prevent concurrent changes on the alarm event
        final Map<UUID, AlarmEvent> copiedEvents = new HashMap<>();

        BasicRedundancySnapshot snapshot = new BasicRedundancySnapshot(false);

        for (AlarmEvent[] alarmEventArr : state.data.values()) {
            // Events with the same id in different states overwrite one another in this map.
            for (AlarmEvent evt : alarmEventArr) copiedEvents.put(evt.getId(), evt);

            List<RedundancySignature> signatures = generateSnapshotSignatures(alarmEventArr);
            signatures.forEach(snapshot::addSignature);
        }

        redundancyLog.debugf("Generated local alarm snapshot with %d signatures in '%s'",
                snapshot.getSignatures().size(), FormatUtil.formatDurationSince(start));
        return new TempAlarmSnapshot(snapshot, copiedEvents);
    }

    public List<RedundancySignature> generateSnapshotSignatures(AlarmEvent[] alarmEventArr) {
        List<RedundancySignature> signatures = new ArrayList<>();
        for (AlarmEvent event : alarmEventArr) {
            signatures.add(
                    new RedundancySignature(event.getId(),
                            ImmutableBytes.copyOf(AlarmSerializationUtil.generateAlarmDigest(event, digestLogger))
                    ));
            redundancyLog.tracef("Generating alarm event snapshot: added snapshot id '%s' and value %s",
                    event.getId(), event);
        }
        return signatures;
    }

    /**
     * Applies the full alarm state received from the other node to the existing alarms, and keeps it as the
     * temporary state.
     */
    public void setState(PersistedAlarmInfo data) {

        if (data == null) {
            log.error("Incorrect data received by alarm state model from the redundancy system.");
            return;
        }

        if (context == null) {
            log.error("System has not been initialized.");
            return;
        }

        TemporaryState info = TemporaryState.createFrom(data);

        synchronized (alarmTree) {

            log.debug("Received full state from the other node, applying state to existing alarms.");
            for (Map.Entry<QualifiedPath, StateList> e : info.getAlarmData().entrySet()) {
                Alarm a = alarmTree.get(e.getKey());
                if (a != null) {
                    // Replace the state on the alarm, and remove/cancel all the old values
                    StateList newEvents = e.getValue();
                    // Each event that replaceState returns is dropped from the index and marked
                    // canceled, then the received events are indexed in its place. Paths with no
                    // registered alarm are kept only in the temporary state.
                    for (AlarmEvent oldE : a.replaceState(e.getValue())) {
                        // This is one of the pre-existing events, probably not an initial state event. If it
                        // is still valid, then it will be added in its new form anyway using the 'update' call below
                        remove(oldE, true);
                        oldE.set(CommonAlarmProperties.EventCanceled, true);
                    }
                    // Update the state nodes with the new info
                    for (AlarmEvent newE : newEvents) {
                        MDC.put("alarm-name", newE.getName());
                        MDC.put("alarm-source", newE.getSource().toStringSimple());
                        update(newE, true);
                        MDC.remove("alarm-name");
                        MDC.remove("alarm-source");
                    }

                }
            }
            log.debugf("Full alarm status from remote node has been applied to the temporary state model.");
            // The received data becomes the temporary state after it has been applied, so alarms
            // registered later pick it up.
            this.tempState = info;
        }
        this.alarmStatusTags.refresh();
    }

    public void forceUpdateEvent(@NonNull AlarmEvent event, boolean removed) {
        MDC.put("alarm-name", event.getName());
        MDC.put("alarm-source", event.getSource().toStringSimple());
        log.debugf("Executing forced event update. Removed? %s Event: %s/%s", removed, event.getId(), event.getState());
        synchronized (alarmTree) {
            // The temporary state is updated first, so a peer update is kept even when its alarm
            // is not registered here.
            updateTempState(event, removed);

            Alarm alm = alarmTree.get(event.getSource());
            if (alm != null) {
                // Events that the alarm reports as superseded are removed from the index without
                // being posted back to the peer.
                AlarmEvent[] toRemove = alm.forceUpdateEvent(event, removed);
                if (toRemove != null) {
                    for (AlarmEvent e : toRemove) {
                        remove(e, true);
                    }
                }
            }

            if (removed) {
                remove(event, true);
            } else {
                update(event, true);
            }

            if (log.isTraceEnabled()) {
                log.tracef("After forced update, state nodes has %d elements, and states=%s", nodes.size(), states.toString());
            }
        }
        this.alarmStatusTags.refresh();
        MDC.remove("alarm-name");
        MDC.remove("alarm-source");
    }

    protected void updateTempState(AlarmEvent event, boolean removed) {
        // An update that arrives before any full state creates an empty, non-expiring temporary
        // state.
        if (tempState == null) {
            log.warn("The redundant state has received an update, but has not yet been initialized.");
            tempState = new TemporaryState();
        }
        tempState.update(event, removed);
    }

    protected void postRuntimeUpdate(AlarmEvent event, boolean removed) {
        // Updates are posted only when redundancy is enabled and this node is active, which stops
        // a standby from echoing updates back.
        if (context != null && context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isActive()) {
            AlarmEvent copy = copyAlarmEvent(event);
            AlarmManagerImpl.RedundantAlarmUpdate update = new AlarmManagerImpl.RedundantAlarmUpdate(copy, removed);
            redundancyLog.tracef("Posting alarm runtime update: %s", update);
            runtimeUpdater.onAlarmRuntimeUpdate(update);
        }
    }

    /**
     * The idea behind this estimate is we're going to count how many alarms we iterate over as we do our search, and
     * at some point we're going to decide that we're iterating over too many alarms to be faster doing a search across
     * the tree. It's hard or maybe impossible to actually measure this, so we're going to develop a cost approximation
     * instead. The less alarms we iterate through to do the query, the better this approach is - so our estimates around
     * the cost should generally never exceed maxCost or the machines-worth of alarms in the system.
     */
    protected QueryStrategy calculateQueryStrategy(AlarmFilter filter) {
        PathCondition<QualifiedPath> sourceFilter =
                (filter == null ? null : filter.getConditionFor(AlarmFilter.SOURCE));
        // A source condition can only be evaluated by walking the tree, so its presence alone
        // selects the tree unless a flag or the cost estimate below overrides it.
        boolean useTree = (sourceFilter != null);  // If we have this condition at all, only tree
                                                   // can actually possibly actually do anything with it

        // We need to check flags first before doing the algorithm to check for filters
        // 2048 forces the tree strategy, 4096 forces the state strategy
        if (filter != null && filter.getFlags().hasFlag(2048)) {
            AlarmLoggers.StateModelQuery.debugf("Forcing tree strategy", new Object[0]);
            useTree = true;
        } else if (filter != null && filter.getFlags().hasFlag(4096)) {
            AlarmLoggers.StateModelQuery.debugf("Forcing state strategy", new Object[0]);
            useTree = false;
        } else if (filter != null && sourceFilter != null) {

            EnumCondition<AlarmState> stateFilter =
                    filter.getConditionFor(AlarmFilter.STATE);
            if (stateFilter != null) {

                // If we have a state filter, then we're going to estimate the cost of querying across both the
                // tree and state lists. If the tree won't exceed the cost of the state filter at some value, use it.

                long estimateStart = System.currentTimeMillis();

                int stateEstimate = estimateAlarmsFor(stateFilter);
                // The tree estimate is capped at one more than the state estimate, so the tree
                // walk can stop early once it is already known to lose.
                int treeEstimate = alarmTree.estimateCost(sourceFilter, stateEstimate + 1);

                // Create selectivity factors which discount the higher level of filtering by priority if needed
                double priorityBonus = 1;
                // On a tie the state lists are chosen; the tree is used only when its estimate is
                // strictly lower.
                if (stateEstimate <= treeEstimate) {
                    useTree = false;
                } else {

                    useTree = true;

                    // We'll decrease this quite aggressively because the "total alarm" count is heavily skewed
                    //  by the low-priority, cleared states, so this will privilege states as long as we're not picking
                    //  up an egregiously large percentage of the lower priority alarms....
                    EnumCondition<AlarmPriority> prioFilter =
                            filter.getConditionFor(AlarmFilter.PRIORITY);
                    if (prioFilter != null && prioFilter.getValues() != null) {
                        int prios = prioFilter.getValues().length;
                        int diff = AlarmPriority.values().length - prios;
                        // Only a filter that excludes some priorities can narrow the state lists,
                        // so an empty filter or one naming every priority leaves the bonus at 1.
                        if (prios > 0 && diff > 0) {
                            // Worked example, assuming 4 priority levels and a filter naming 1 of
                            // them: bonus = 1 - 0.5 * ((4 - 1 + 1) / 4) = 0.5, so the state
                            // estimate is halved before being compared with the tree estimate.
                            // Naming 3 of 4 gives 1 - 0.5 * (2 / 4) = 0.75, a smaller discount.
                            // The bonus is applied only when at least one priority is given and
                            // not all of them are.
                            priorityBonus = 1 - 0.5 * ((double) (AlarmPriority.values().length - prios + 1) / AlarmPriority.values().length);

                            // Update our choice if needed
                            if (stateEstimate * priorityBonus <= treeEstimate) {
                                useTree = false;
                            }

                        }
                    }

                }

                AlarmLoggers.StateModelQuery.debugf("Query cost estimate took %s, returned: state=%d, tree=%d, priority filter bonus (lower benefits state)=%s. Strategy selected: %s",
                        FormatUtil.formatDurationSince(estimateStart), stateEstimate, treeEstimate, priorityBonus, (useTree ? QueryStrategy.Tree : QueryStrategy.State));
            }
        }

        return useTree ? QueryStrategy.Tree : QueryStrategy.State;
    }


    protected class AlarmTree extends PathTree<QualifiedPath, Alarm> {

        @Override
        protected PathTree.TreeNode instantiateNode(TreeNode parent, QualifiedPath pathPart, int qualifier) {
            return new AlarmTreeNode(parent);
        }

        public int getChildCountEstimate(){
            return ((AlarmTreeNode) getRoot()).getChildCountEstimate();
        }

        /**
         * NOTE: this remove only removes the alarm portion of the tree. If the node contains listeners, the node is still kept.
         */
        public Alarm remove(QualifiedPath path) {
            TreeNode node = findNode(path, false);
            Alarm ret = null;
            if (node != null) {
                ret = node.getLeafValue();
                node.setLeafValue(null);

                // A node that still has listeners is kept when its alarm is cleared, so listener
                // registrations outlive the alarm.
                if (!(node instanceof AlarmTreeNode) || ((AlarmTreeNode) node).isEmpty()) {
                    super.remove(path);
                }
            }
            return ret;
        }

        public void addListener(QualifiedPath path, AlarmListener listener) {
            TreeNode node = findNode(path, true);
            if (node instanceof AlarmTreeNode) {
                ((AlarmTreeNode) node).addListener(listener);
            }

        }

        public void removeListener(QualifiedPath path, AlarmListener listener) {
            TreeNode node = findNode(path, false);
            if (node instanceof AlarmTreeNode) {
                ((AlarmTreeNode) node).removeListener(listener);
                if (((AlarmTreeNode) node).isEmpty()) {
                    super.remove(path);
                }
            }
        }

        public List<AlarmListener> getAllListenersFor(QualifiedPath path) {
            // Gets the node for this path
            TreeNode n = null;
            // Walks up to the nearest existing node, then gathers listeners from that node up to
            // the root, nearest first.
            while (n == null && path != null && path.getPathLength() > 0) {
                n = findNode(path, false);
                if (n == null) {
                    path = path.getParentPath();
                }
            }

            List<AlarmListener> ret = new ArrayList<>();
            while (n instanceof AlarmTreeNode) {

                if (((AlarmTreeNode) n).getListeners() != null && !((AlarmTreeNode) n).getListeners().isEmpty()) {
                    ret.addAll(((AlarmTreeNode) n).getListeners());
                }

                n = n.getParent();
            }

            return ret;
        }

        public int estimateCost(PathCondition<QualifiedPath> pathCond, int maxCost) {
            List<PathCondition.SubPathCondition<QualifiedPath>> subPaths = pathCond.getPaths();
            int cnt = 0;
            for (PathCondition.SubPathCondition<QualifiedPath> spc : subPaths) {
                cnt += estimateCost(spc.getPath(), 0, getRoot(), false, 0, maxCost);

                // Stops adding sub-paths once the cap is passed; the caller only needs to know
                // that the cost exceeds it.
                if (cnt > maxCost) {
                    break;
                }

            }
            return cnt;
        }

        public void query(AlarmQueryResult results, AlarmFilter filter) {
            PathCondition<QualifiedPath> pathCond =
                    filter.getConditionFor(AlarmFilter.SOURCE);

            List<PathCondition.SubPathCondition<QualifiedPath>> subPaths = pathCond.getPaths();

            List<AlarmEvent> res = new ArrayList<>();
            for (PathCondition.SubPathCondition<QualifiedPath> spc : subPaths) {
                filter(res, filter, spc.getPath(), 0, false, getRoot());
            }

            // Ensure we don't return duplicates if the result set was built from redundant wildcard scopes
            results.addAll(new HashSet<>(res));
        }

        protected void filterAlarm(List<AlarmEvent> results, AlarmFilter filter, Alarm alarm) {
            if (alarm == null) {
                return;
            }

            alarm.getEvents().query(results, filter);
        }

        protected void filterUnbounded(List<AlarmEvent> results, AlarmFilter filter, TreeNode node) {
            if (node == null) {
                return;
            }

            filterAlarm(results, filter, node.getLeafValue());

            for (TreeNode n : node.getChildNodes().values()) {
                filterUnbounded(results, filter, n);
            }

        }

        protected void filter(
            List<AlarmEvent> results,
            AlarmFilter filter,
            QualifiedPath path,
            int pathPos,
            boolean allowUnbounded,
            TreeNode node) {
            if (node == null) {
                return;
            }
            if (pathPos >= path.getPathLength()) {
                filterAlarm(results, filter, node.getLeafValue());
                return;
            }

            String pathPart = path.getPathComponent(pathPos);
            // Once a component with id "tag" has been seen, it and every later component allow
            // unbounded matching, so "*" there matches whole subtrees.
            boolean isTagComp = allowUnbounded || "tag".equals(path.getPart(pathPos).getId());
            allowUnbounded = allowUnbounded || isTagComp;

            // Any node with a * in it should be at an end location
            if (pathPart.startsWith("*")) {
                // Match any, always a terminal location to scan
                filterUnbounded(results, filter, node);
                return;

            }

            boolean isLastPart = (path.getPathLength() == pathPos + 1);

            // Simply call the next node filter with the same node if not a * since there is definitely only one child
            boolean pureWild = allowUnbounded && pathPart.equals("*");
            boolean isWild = pathPart.contains("*");
            if (!isWild) {
                filter(results, filter, path, pathPos + 1, allowUnbounded, node.getChild(pathPart));
            } else {

                // Check each child (wildcard matching - so more than one could match)
                for (Map.Entry<String, TreeNode> e : node.getChildNodes().entrySet()) {
                    if (wildcardMatches(pathPart, e.getKey())) {

                        // A bare "*" after a tag component, or a trailing wildcard on the last
                        // component, collects the whole subtree of each matching child.
                        if (pureWild || (isLastPart && pathPart.endsWith("*"))) {
                            // We're at a wildcard location, and we should not descend any further.
                            if (e.getValue() != null) {
                                filterUnbounded(results, filter, e.getValue());
                            }
                        } else {
                            filter(results, filter, path, pathPos + 1, allowUnbounded, e.getValue());
                        }

                    }
                }
            }

        }

        protected boolean wildcardMatches(String pattern, String value) {
            // "*" alone matches any name directly, without going through the pattern searcher.
            if ("*".equals(pattern)) {
                return true; // Special case - pattern searcher stops matching after the matching characters end
            }

            return SimplePatternSearcher.matches(pattern, value);
        }

        protected int estimateCost(QualifiedPath path, int pathPos, TreeNode node, boolean allowUnbounded, int curCount, int maxCost) {
            int ret = curCount;

            // This method attempts to follow the query flow as closely as possible - look at the valid filter(...) method
            if (node == null || ret > maxCost) {
                return ret;
            }

            if (pathPos >= path.getPathLength()) {
                // Reaching the end of the path costs one unit, for the single alarm at that node.
                return curCount + 1;
            }

            String pathPart = path.getPathComponent(pathPos);
            boolean isTagComp = allowUnbounded || "tag".equals(path.getPart(pathPos).getId());
            allowUnbounded = allowUnbounded || isTagComp;

            // Any node with a * in it should be at an end location, same as the query branch above
            if (pathPart.startsWith("*")) {
                if (node instanceof AlarmTreeNode) {
                    // A subtree scan is costed at its alarm count, which AlarmTreeNode keeps up to
                    // date.
                    ret += ((AlarmTreeNode) node).getChildCountEstimate();
                }
                return ret;
            }

            boolean isLastPart = (path.getPathLength() == pathPos + 1);

            boolean pureWild = allowUnbounded && pathPart.equals("*");
            boolean isWild = pathPart.contains("*");
            if (!isWild) {
                // The count is passed down and its result is added again, so nested levels count
                // curCount more than once. The result is an upper-leaning estimate rather than an
                // exact count.
                ret += estimateCost(path, pathPos + 1, node.getChild(pathPart), allowUnbounded, curCount, maxCost);
            } else {

                // Check each child (wildcard matching - so more than one could match)
                for (Map.Entry<String, TreeNode> e : node.getChildNodes().entrySet()) {
                    if (wildcardMatches(pathPart, e.getKey())) {

                        if (pureWild || (isLastPart && pathPart.endsWith("*"))) {
                            // We're at a wildcard location, and we should not descend any further.
                            // If we have a alarmtreenode, we can bound the cost by the child count ...
                            if (e.getValue() instanceof AlarmTreeNode) {
                                ret += ((AlarmTreeNode) e.getValue()).getChildCountEstimate();
                            }
                        } else {
                            ret += estimateCost(path, pathPos + 1, e.getValue(), allowUnbounded, curCount, maxCost);
                        }

                    }

                    if (ret > maxCost) return ret;
                }
            }

            return ret;
        }


        protected class AlarmTreeNode extends TreeNode {

            private List<AlarmListener> listeners;
            int childAlarmCount = 0;

            public AlarmTreeNode(TreeNode parent) {
                super(parent);
            }

            public List<AlarmListener> getListeners() {
                return listeners;
            }

            public void addListener(AlarmListener listener) {
                if (listeners == null) {
                    listeners = new ArrayList<AlarmListener>();
                }
                listeners.add(listener);
            }

            public void removeListener(AlarmListener listener) {
                if (listeners != null && listener != null) {
                    listeners.remove(listener);
                }
            }

            public boolean isEmpty() {
                return getLeafValue() == null && (listeners == null || listeners.isEmpty());
            }

            public void decrementChildren() {
                childAlarmCount--;
                // The count is floored at 0 so an unbalanced decrement cannot make it negative.
                if (childAlarmCount < 0) {
                    childAlarmCount = 0;
                }

                if (parent instanceof AlarmTreeNode) {
                    ((AlarmTreeNode) parent).decrementChildren();
                }

            }

            public void incrementChildren() {
                childAlarmCount++;
                if (parent instanceof AlarmTreeNode) {
                    ((AlarmTreeNode) parent).incrementChildren();
                }
            }

            public int getChildCountEstimate() {
                return childAlarmCount;
            }

            public void setLeafValue(Alarm leaf) {
                Alarm prev = getLeafValue();
                super.setLeafValue(leaf);

                // Update the counts in the parents if needed, based on the value getting set
                if ((prev == null) != (leaf == null) && parent != null) {
                    if (parent instanceof AlarmTreeNode) {
                        if (leaf == null) {
                            ((AlarmTreeNode) parent).decrementChildren();
                        } else {
                            ((AlarmTreeNode) parent).incrementChildren();
                        }
                    }
                }
            }
        }
    }



    protected enum QueryStrategy {
        State,
        Tree
    }


    public static class PersistedAlarmInfo implements Serializable {
        Map<AlarmState, AlarmEvent[]> data = new EnumMap<>(AlarmState.class);
        /**
         * The expiration is transient and is not written to disk; loadPersistedState recomputes it
         * from the file name.
         */
        transient long expiration;


        public boolean hasData(){
            return !data.isEmpty();
        }

        public void addData(AlarmState state, AlarmEvent[] events){
            if(events != null) {
                data.put(state, events);
            }
        }

        public String toString(){
            StringBuilder b = new StringBuilder();
            b.append("AlarmState[");
            for(Map.Entry<AlarmState, AlarmEvent[]> entry : data.entrySet()){
                b.append(entry.getKey()).append(":").append(entry.getValue().length);
                b.append(",");
            }
            if(!data.isEmpty()) {
                b.setLength(b.length() - 1);
            }
            b.append("]");
            return b.toString();
        }

        private static final long serialVersionUID = -7560255562233237831L;
    }

    public static class TemporaryState {
        Map<QualifiedPath, StateList> alarmData = new HashMap<>();
        Map<UUID, AlarmEvent> alarmsByUuid = new HashMap<>();
        long expiration = 0;


        public static TemporaryState createFrom(PersistedAlarmInfo info){
            TemporaryState ret = new TemporaryState();

            for(Map.Entry<AlarmState, AlarmEvent[]> e : info.data.entrySet()){
                for(AlarmEvent evt : e.getValue()) {

                    // When reading persisted state, evt can come back null, so just skip it.
                    if(evt != null) {
                        QualifiedPath src = evt.getSource();
                        StateList evts = ret.alarmData.get(src);
                        if (evts == null) {
                            evts = new TimeSortedStateList();
                            ret.alarmData.put(src, evts);
                        }
                        evts.add(evt);
                        ret.alarmsByUuid.put(evt.getId(), evt);
                    }

                }
            }

            ret.expiration = info.expiration;

            return ret;
        }

        public boolean isExpired(){
            // An empty state counts as expired, and so does one whose positive expiration is in
            // the past. An expiration of 0 never expires by time.
            return alarmData.isEmpty() || (expiration > 0 && System.currentTimeMillis() > expiration);
        }

        public boolean hasExpiration(){
            return expiration > 0;
        }

        public void unregister(QualifiedPath path) {
            this.alarmData.remove(path);
        }

        public StateList getEventsFor(QualifiedPath source, boolean remove){
            return remove ? alarmData.remove(source) : alarmData.get(source);
        }

        public AlarmEvent getEvent(UUID id){
            return alarmsByUuid.get(id);
        }

        public Map<QualifiedPath, StateList> getAlarmData(){
            return alarmData;
        }

        public void update(AlarmEvent evt, boolean removed) {
            StateList lst = alarmData.get(evt.getSource());
            // Removing from an unknown path creates no list. The id is still dropped from the id
            // map.
            if (lst == null && !removed) {
                lst = new TimeSortedStateList();
                alarmData.put(evt.getSource(), lst);
            }

            if (removed) {
                if (lst != null) {
                    lst.remove(evt);
                    if (lst.size() == 0) {
                        alarmData.remove(evt.getSource());
                    }
                }
                alarmsByUuid.remove(evt.getId());
            } else {
                lst.add(evt);
                alarmsByUuid.put(evt.getId(), evt);
            }
        }
    }

    protected class AlarmStatusTagManager extends AbstractGWSubStatusTagManager {

        private static final String ACTIVE_ACK = "Alarming/Active and Acked";
        private static final String ACTIVE_UNACK = "Alarming/Active and Unacked";
        private static final String CLEAR_ACK = "Alarming/Clear and Acked";
        private static final String CLEAR_UNACK = "Alarming/Clear and Unacked";
        private boolean started = false;


        @Override
        protected void setupTags() {
            // Tags are configured once, only after the system tag manager is running. Before that,
            // refresh does nothing.
            if (started || mgr() == null || !mgr().isRunning()) {
                return;
            }

            cfg(ACTIVE_ACK, DataType.Int4);
            cfg(ACTIVE_UNACK, DataType.Int4);
            cfg(CLEAR_ACK, DataType.Int4);
            cfg(CLEAR_UNACK, DataType.Int4);
            started = true;
        }

        public void refresh() {
            setupTags();
            if (!started) {
                return;
            }
            // Simply loop through all the current counts and set the status tags according to the value of the
            // internal state list

            for (AlarmState s : AlarmState.standardStates()) {
                StateList stateList = states.get(s);
                int alarmCount;
                // Each standard state maps to one status tag according to its active and acked
                // flags, and a missing list counts as 0.
                if (stateList != null)
                    alarmCount = states.get(s).size;
                else
                    alarmCount = 0;

                String alarmType;
                if (s.isActive()) {
                    if (s.isAcked()) {
                        alarmType = ACTIVE_ACK;
                    } else {
                        alarmType = ACTIVE_UNACK;
                    }
                } else {
                    if (s.isAcked()) {
                        alarmType = CLEAR_ACK;
                    } else {
                        alarmType = CLEAR_UNACK;
                    }
                }
                val(alarmType, alarmCount);
            }
        }
    }

}
