package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.alarming.AlarmShelf;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettings;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

/**
 * This class maintains a flat list (the state map)
 * and a tree (the alarm tree) of alarms to enable faster querying based on different query
 * types. This class also maintains the state nodes, which represent the finite state machine
 * of each active or cleared-but-unacked alarm. Once alarms are cleared and acked, we no longer
 * need the state nodes for those alarms.
 */
@SuppressWarnings("deprecation")
public class AlarmStateModel implements AlarmQueryProvider, AlarmProvider {
    private static final String FILE_NAME_PREFIX = ".alarms_";

    protected LoggerEx log;
    protected GatewayContext context;

    protected Map<UUID, StateNode> nodes;
    protected EnumMap<AlarmState, StateList> states;
    protected final AlarmTree alarmTree;

    protected TemporaryState tempState;
    protected AlarmStatusTagManager alarmStatusTags;
    protected AlarmShelf shelf;

    public AlarmStateModel() {
        this(new AlarmShelf());
    }

    public AlarmStateModel(AlarmShelf shelf) {
        this.shelf = shelf;

        log = LoggerEx.newBuilder().build("alarm.Manager.StateManager");
        // Every state gets a list up front, so states.get never returns null for any AlarmState.
        states = new EnumMap<>(AlarmState.class);
        for (AlarmState s : AlarmState.values()) {
            states.put(s, new PrioritySortedStateList());
        }
        nodes = new HashMap<>();
        alarmTree = new AlarmTree();
        alarmStatusTags = new AlarmStatusTagManager();
    }

    public boolean supportsNotification() {
        return false;
    }

    public boolean supportsQuerying() {
        return true;
    }

    public AlarmNotificationProvider getNotificationProvider() {
        return null;
    }

    public AlarmQueryProvider getQueryProvider() {
        return this;
    }

    @Override
    public String getName() {
        return "local";
    }

    /**
     * Retrieves the duration to which alarms should be persisted.
     *
     * @return the amount of time alarms should be persisted, in milliseconds
     */
    protected long getPersistedEventLifetimeMS() {
        GeneralAlarmSettings settings = (GeneralAlarmSettings) context.getPersistenceInterface().find(GeneralAlarmSettings.META, 0L);
        // Settings in minutes, convert to millis.
        return TimeUnits.toMillis(settings.getPersistedEventLifetimeMinutes().doubleValue(), TimeUnits.MIN);
    }

    public void setup(GatewayContext context) {
        this.context = context;

        try {
            long lifetime = getPersistedEventLifetimeMS();
            // With no positive lifetime there is no temporary state, so registered alarms start
            // with only their current event.
            tempState = lifetime > 0 ? loadPersistedState(context.getSystemManager().getDataDir(), lifetime) : null;
        } catch (Exception e) {
            log.error("Error loading persistent alarm information from disk.", e);
        }
    }

    public void startup() {
        alarmStatusTags.start(context.getTagManager().getSystemTags());

        synchronized (alarmTree) {
            // Use the temp state to shelve again any alarms that carry a shelf expiration still in the future,
            // grouped by shelving user and expiration time.
            // TODO - The current behavior will only shelve those alarms that are currently active. Shelved alarms that are currently
            //  cleared will be lost
            if (tempState != null) {
                // Shelving time is computed from a single "now", so every group gets a duration
                // measured from the same instant.
                long now = System.currentTimeMillis();
                Map<QualifiedPath, Map<Long, List<Path>>> groupByUser = new HashMap<>();
                tempState.alarmsByUuid.values().stream()
                    .filter(e -> {
                        Boolean isShelved = e.get(CommonAlarmProperties.IsShelved);
                        return isShelved != null && !isShelved;
                    })
                    .forEach(e -> {
                        QualifiedPath user = e.get(CommonAlarmProperties.ShelfUser);
                        Date shelfExpiration = e.get(CommonAlarmProperties.ShelfExpiration);
                        Path pathToAdd = e.get(CommonAlarmProperties.Source);
                        Map<Long, List<Path>> userEntry = groupByUser.get(user);
                        // Only entries that have a source and an expiration still in the future
                        // are shelved again. Entries with a past expiration are dropped.
                        if (shelfExpiration != null && pathToAdd != null && shelfExpiration.getTime() > now) {
                            if (userEntry == null) {
                                Map<Long, List<Path>> pathsByExpiration = new HashMap<>();
                                pathsByExpiration.put(shelfExpiration.getTime(), List.of(pathToAdd));
                                groupByUser.put(user, pathsByExpiration);
                            } else {
                                List<Path> existingPaths = userEntry.get(shelfExpiration.getTime());
                                // The list is copied first because the first list stored for a
                                // time comes from List.of, which cannot be modified.
                                List<Path> newPaths = existingPaths != null ? new ArrayList<>(existingPaths) : new ArrayList<>();
                                newPaths.add(pathToAdd);
                                userEntry.put(shelfExpiration.getTime(), newPaths);
                            }
                        }
                    });
                groupByUser.forEach((user, expirationMap) ->
                    expirationMap.forEach((time, paths) ->
                        context.getAlarmManager().shelve(paths, Math.toIntExact((time - now) / 1000), user)));
            }
        }
    }

    public void shutdown() {
        // Nothing to do here...
    }

    /**
     * Adds a listener to the specified alarm tree path
     *
     * @param path     the location in the alarm tree to register the listener on. Wildcards are not allowed here.
     * @param listener the listener to add
     */
    public void addListener(QualifiedPath path, AlarmListener listener) {
        synchronized (alarmTree) {
            alarmTree.addListener(path, listener);
        }
    }

    /**
     * Removes the listener from the alarm tree at the given path
     *
     * @param path     the location in the alarm tree to find the listener
     * @param listener the listener to remove
     */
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
                    // If the live node has no event, the temporary state is used as a fallback for
                    // ids no longer held in the live model.
                    if (n != null && n.getEvent() != null) {
                        ret.add(n.getEvent());
                    } else if (tempState != null) {
                        AlarmEvent e = tempState.getEvent(id);
                        if (e != null)
                            ret.add(e);
                    }
                }
            }
        }

        return ret;
    }

    public void register(Alarm alarm) {
        StateList persistedData = null;
        String src = "";

        if (alarm.getCurrentEvent() != null) {
            MDC.put("alarm-name", alarm.getCurrentEvent().getName());
        }
        MDC.put("alarm-source", alarm.getPath());


        log.debugf("Registering alarm: %s", alarm.getPath());

        /*
           Scenarios:
            1) This alarm is already registered. We will want to transfer the state from the old alarm
               to the new alarm.
            2) This is a new alarm that is not in the temporary state. Just integrate it into
               the tree.
            3) This is a new alarm, so it is not listed as existing.
               In this case, we may need to integrate it from the temporary state.
        */

        synchronized (alarmTree) {
            // The lookup and the put happen under the same lock, so the replaced alarm is the one
            // whose events are transferred.
            Alarm existing = alarmTree.get(alarm.getPath());
            alarmTree.put(alarm.getPath(), alarm);

            if (existing != null) {
                //##1 - Alarm already exists
                persistedData = existing.getEventsForTransfer();
                src = "existing tag";
                // The old instance is released only after its events have been taken for transfer.
                existing.release();
            } else if (tempState == null || tempState.isExpired()) {
                //##2 - Alarm is completely new from the gateway's perspective
                //There's no usable temp data, so drop it.
                tempState = null;
            } else {
                //##3 - Alarm is new but may have state in the temporary model.
                //  We need to transfer the matching events, but only use them for this tag.
                persistedData = tempState.getEventsFor(alarm.getPath(), context.getRedundancyManager().isMaster() && context.getRedundancyManager().isActive());
                src = "temp state model";
            }
        }

        //Integrate the data
        if (persistedData != null) {
            log.tracef("Updating alarm '%s' with initial state from '%s'. Initial events: %s", alarm.getPath(), src, persistedData.toStringShort());

            //Update the state on the alarm with the new state
            alarm.replaceState(persistedData);
            //Update the tree with the events. Note that replaceState "forgets" the old state.
            for (AlarmEvent pe : persistedData) {
                //Enter into the tree
                update(pe, true);

                // If the event is shelved, we need to handle it being shelved in the shelf
                if (shelf != null) {
                    shelf.evaluate(pe);
                }
            }
        } else {
            log.tracef("Alarm '%s' registered with no modifications.", alarm.getPath());
            // A null current event is ignored by update.
            update(alarm.getCurrentEvent());
        }
        alarmStatusTags.refresh();

        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
    }

    /**
     * Unregisters and releases every alarm below the source path that is not in the given list of current alarms,
     * so that removed alarms don't keep their state nodes.
     */
    public void unregisterRemovedAlarms(QualifiedPath sourcePath, List<Alarm> currentAlarms) {
        synchronized (alarmTree) {
            List<QualifiedPath> validPaths = currentAlarms.stream().map(Alarm::getPath).collect(Collectors.toList());

            // The children are copied first because unregister removes nodes from the tree during
            // this iteration.
            new ArrayList<>(alarmTree.getChildren(sourcePath)).stream()
                .filter((a) -> !validPaths.contains(a.getPath()))
                .forEach(removedAlarm -> {
                    unregister(removedAlarm);

                    //Last thing - a potential leak is that we are only releasing the alarm it we unregister it, if it wasn't
                    //registered in the first place we'll leak.
                    removedAlarm.release();
                });
        }
    }

    public void unregister(Alarm alarm) {
        if (alarm.getCurrentEvent() != null) {
            MDC.put("alarm-name", alarm.getCurrentEvent().getName());
        }
        MDC.put("alarm-source", alarm.getPath());

        synchronized (alarmTree) {
            Alarm existing = alarmTree.get(alarm.getPath());
            // The alarm is removed only if the tree holds this exact instance. A stale unregister
            // after a re-registration must not remove the newer alarm.
            if (existing == null || existing != alarm) {
                log.debugf("Alarm %s unregistered, but a newer version is already present.", alarm.getPath());
                //TODO - If the instances differ, then it's possible that the existing alarm is not what it would be
                //       if we simply re-added the expected alarm.
            } else {
                alarmTree.remove(alarm.getPath());

                //Remove the temp state data as well.
                if (tempState != null && tempState.hasExpiration()) {
                    tempState.unregister(alarm.getPath());
                }

                //Release the shelf's track of it
                shelf.register(Collections.singletonList(alarm.getPath()), null, 0);
                log.debugf("Unregistered alarm: %s", alarm.getPath());
            }
        }
        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
    }

    /**
     * Updates the state model with the passed alarm event.
     *
     * @param event the alarm event to add to the state model.
     */
    public void update(AlarmEvent event) {
        update(event, false);
    }

    /**
     * Updates the state model with the passed alarm event.
     *
     * @param event      the alarm event to add to the state model
     * @param fromUpdate if true, the update is not posted to the redundancy system
     */
    protected void update(AlarmEvent event, boolean fromUpdate) {
        log.debugf("Updating alarm event. From update: %s, event: %s", fromUpdate, event);

        //Sanity checks
        if (event == null) {
            return;
        }

        StateNode n;
        // The node is looked up or created under the nodes lock. The state change itself runs
        // under the node's own lock, so updates to other events do not block on it.
        synchronized (nodes) {
            n = nodes.get(event.getId());
            if (n == null) {
                n = new StateNode(event);
                nodes.put(event.getId(), n);
            }
        }

        try {
            n.lock();
            //Update state map
            //If it's already in a list, pull it out.
            n.detach();
            n.setEvent(event);
            // Set the default state for the alarm - cleared/active first
            AlarmState newState = n.getEvent().isCleared() ? AlarmState.ClearUnacked : AlarmState.ActiveUnacked;
            // update the state for the event with its acked status
            if (n.getEvent().isAcked())
                newState = newState.acknowledge();
            states.get(newState).add(n);

            alarmStatusTags.refresh();
        } catch (Exception e) {
            AlarmLoggers.StateModel.error(String.format("Error updating event in state model. The event will not be available to status queries. Event: %s", event), e);
        } finally {
            n.unlock();
        }
        // Changes that arrived from the redundancy system or from restoration pass true, so they
        // are not echoed back.
        if (!fromUpdate) {
            postRuntimeUpdate(event, false);
        }
    }

    /**
     * Removes the alarm event from the state model.
     *
     * @param event the alarm event to remove from the state model.
     */
    public void remove(AlarmEvent event) {
        // If this node is not active and the alarm still exists, the alarm has been updated
        // rather than removed, so the remove is ignored.
        synchronized (alarmTree) {
            // On a node that is not active, a removal for a source that still exists in the tree
            // is treated as part of an update, not a real removal.
            if (context != null && !context.getRedundancyManager().isActive() && alarmTree.get(event.getSource()) != null) {
                log.debugf("Ignoring removed for '%s', we are not active and the alarm still exists, meaning the alarm has been updated, not removed.", event.getId());
                return;
            }
        }

        remove(event, false);
        alarmStatusTags.refresh();
    }

    /**
     * Used for removing events when they are no longer needed.
     *
     * @param event      the alarm event to remove
     * @param fromUpdate if true, the removal is not posted to the redundancy system
     */
    protected void remove(AlarmEvent event, boolean fromUpdate) {
        log.tracef("Remove event '%s'", event.getId());

        StateNode n;
        synchronized (nodes) {
            // The node is removed from the map before it is detached. A concurrent update for the
            // same id creates a fresh node instead of reusing this one.
            n = nodes.remove(event.getId());
        }
        if (n == null) {
            log.debugf("Tried to remove non-registered event '%s'. This is not an issue for initial-state events.", event.getId());
            return;
        }
        try {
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

    /**
     * Returns the alarm instance specified by path, if it's present in the list
     *
     * @param path the path of the alarm
     * @return the alarm at the path, or null if there is none
     */
    public Alarm getAlarm(QualifiedPath path) {
        synchronized (alarmTree) {
            return alarmTree.get(path);
        }
    }

    /**
     * Returns the alarm event specified by eventId. Note that the event being returned is the
     * same instance as the one contained in the Alarm instance.
     *
     * @param evtId the id of the event to retrieve
     * @return an alarm event whose UUID matches the evtId, or null if not found in the state model
     */
    public AlarmEvent getEvent(UUID evtId) {
        synchronized (nodes) {
            StateNode n = nodes.get(evtId);
            return n == null ? null : n.getEvent();
        }
    }

    public Alarm getAlarmForEvent(UUID eventId) {
        // Events from the temporary state are not found here, so acknowledge returns false for
        // them.
        AlarmEvent evt = getEvent(eventId);
        return evt == null ? null : getAlarm(evt.getSource());
    }

    /**
     * Acknowledges the alarm associated with the given alarm event.
     *
     * @param eventId the id of the event to acknowledge
     * @param ackData the data associated with the acknowledgement
     */
    @Override
    public boolean acknowledge(UUID eventId, EventData ackData) {
        Alarm alm = getAlarmForEvent(eventId);
        if (alm != null) {
            alm.acknowledge(eventId, ackData);
            return true;
        }
        return false;
    }

    @Override
    public AlarmQueryResult query(AlarmFilter filter) {
        long start = System.currentTimeMillis();
        AlarmQueryResult ret = new AlarmQueryResultImpl(false);

        QueryStrategy strategy = calculateQueryStrategy(filter);
        if (strategy == QueryStrategy.Tree) {
            queryTreeStrategy(ret, filter);
        } else {
            queryStateStrategy(ret, filter);
        }

        AlarmLoggers.StateModelQuery.debugf("Status query '%s' took %s and produced %d results.",
            filter == null ? "null" : filter, FormatUtil.formatDurationSince(start), ret.size());

        return ret;
    }

    protected void queryStateStrategy(AlarmQueryResult results, AlarmFilter filter) {
        AlarmLoggers.StateModelQuery.debug("Querying states using alarm state list.");
        // A null filter, or one without a state condition, scans every state list.
        EnumCondition<AlarmState> stateCondition = filter == null ? null : (EnumCondition<AlarmState>) filter.getConditionFor(AlarmFilter.STATE);

        // Determine which states we are interested in filtering based on the filter's state conditions
        for (Map.Entry<AlarmState, StateList> e : states.entrySet()) {
            if (stateCondition != null && !stateCondition.passes(e.getKey())) {
                continue;
            }
            e.getValue().query(results, filter);
        }
    }

    protected void queryTreeStrategy(AlarmQueryResult results, AlarmFilter filter) {
        AlarmLoggers.StateModelQuery.debug("Querying states using alarm tree.");
        alarmTree.query(results, filter);
    }

    protected int estimateAlarmsFor(EnumCondition<AlarmState> condition) {
        // A null condition or a null value array counts every state.
        AlarmState[] filter = condition == null ? null : condition.getValues();
        int count = 0;
        if (filter == null) {
            filter = AlarmState.values();
        }
        for (AlarmState s : filter) {
            count += states.get(s).size();
        }
        return count;
    }

    /**
     * Persists the current list of alarm states to disk.
     */
    public void persistStates() {
        if (context == null) return;
        File folder = context.getSystemManager().getDataDir();

        // We always want to clean up state files that already exist, so do that before we check for persistence
        // We clean up persisted files as part of saving the states, so if we have switched to no longer persisting,
        // this will delete the old files if persistence was disabled.
        cleanupPersistedFiles(folder);

        // A lifetime of zero disables saving. setup likewise skips loading unless the lifetime is
        // greater than zero.
        if (getPersistedEventLifetimeMS() == 0) {
            log.debug("Won't store persisted alarm events to disk, settings prevent it.");
            return;
        }

        AlarmState[] toStore = AlarmState.values();

        long start = System.currentTimeMillis();
        log.debug("Checking for alarm states to persist to disk...");
        try {
            PersistedAlarmInfo data = getPersistentState(toStore);

            if (data.hasData()) {
                // Persisted file now contains the time when it was written
                String newName = FILE_NAME_PREFIX + Long.valueOf(System.currentTimeMillis()).toString();
                File target = GatewayUtils.getSubFile(folder, newName);
                OutputStream strm = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    SerializationUtils.serialize(data, strm);
                    strm.flush();
                } finally {
                    IOUtils.closeQuietly(strm);
                }
                log.debugf("Alarm states saved to disk in %s: %s", FormatUtil.formatDurationSince(start), data);
            } else {
                log.debug("No alarm data found to persist to disk.");
            }
        } catch (Exception e) {
            log.error("Error writing persistent alarm information.", e);
        }
    }

    /**
     * Deletes all files that are persisted alarm event files.
     *
     * @param folder the folder to clean up
     */
    protected void cleanupPersistedFiles(File folder) {
        for (File f : FileUtils.listFiles(folder, FileFilterUtils.prefixFileFilter(FILE_NAME_PREFIX), null)) {
            FileUtils.deleteQuietly(f);
        }
    }

    protected TemporaryState loadPersistedState(File folder, long maxAge) throws Exception {
        long start = System.currentTimeMillis();
        Collection<File> files = FileUtils.listFiles(folder, FileFilterUtils.prefixFileFilter(FILE_NAME_PREFIX), null);
        File toLoad = null;
        PersistedAlarmInfo ret = null;
        long timestamp = 0L;

        // No files, so return null.
        if (files == null) return null;

        // Find a file on disk that has not expired
        for (File f : files) {
            // The timestamp is the text after the last underscore in the name written by
            // persistStates. Names with nothing after it are skipped.
            int ndx = f.getName().lastIndexOf("_");
            String timeStr = ndx < 0 ? null : f.getName().substring(ndx + 1);
            if (StringUtils.isBlank(timeStr)) continue;

            // A suffix that is not a number makes parseLong throw. setup catches the exception and
            // logs it, and no temporary state is loaded.
            timestamp = Long.parseLong(timeStr);
            // The first file that is still younger than maxAge is used. The listing order decides
            // which file that is when several qualify.
            if (System.currentTimeMillis() - timestamp < maxAge) {
                toLoad = f;
                break;
            }
        }

        // If we found a temp state file that hasn't expired, deserialize it.
        if (toLoad != null) {
            InputStream strm = new BufferedInputStream(new FileInputStream(toLoad));
            try {
                ret = (PersistedAlarmInfo) SerializationUtils.deserialize(strm);
                if (ret != null) {
                    // The expiration is transient and is not stored in the file. It is rebuilt
                    // here from the file's write time plus the lifetime.
                    ret.expiration = timestamp + maxAge;
                }
            } catch (SerializationException se) {
                log.info("Unable to deserialize persistent alarm information - alarms will initialize from scratch");
            } finally {
                IOUtils.closeQuietly(strm);
            }
        }
        log.debugf("Loaded persisted state in %s: %s", FormatUtil.formatDurationSince(start), ret);
        return ret == null ? null : TemporaryState.createFrom(ret);
    }

    protected PersistedAlarmInfo getPersistentState(AlarmState[] validStates) {
        if (validStates == null) {
            validStates = AlarmState.values();
        }
        PersistedAlarmInfo data = new PersistedAlarmInfo();
        for (AlarmState state : validStates) {
            AlarmEvent[] evts = states.get(state).toEventArray();
            if (evts != null && evts.length > 0) {
                data.addData(state, evts);
            }
        }
        return data;
    }

    public Serializable getState() {
        PersistedAlarmInfo state = getPersistentState(null);
        // A cold standby that is not master resets its temporary state to the snapshot it has just
        // produced.
        if (!context.getRedundancyManager().isMaster() && context.getRedundancyManager().getSettings().getStandbyActivityLevel() == ActivityLevel.Cold) {
            // On a non-master node with a cold standby activity level, the temporary state is
            // rebuilt from the current state.
            log.debug("Rebuilt temporary state from current state due to full state request from master.");
            tempState = TemporaryState.createFrom(state);

        }
        return state;
    }

    public void setState(Serializable data) {
        if (data == null || !(data instanceof PersistedAlarmInfo)) {
            log.error("Incorrect data received by alarm state model from the redundancy system.");
            return;
        }
        if (context == null) {
            log.error("System has not been initialized.");
            return;
        }
        TemporaryState info = TemporaryState.createFrom((PersistedAlarmInfo) data);
        synchronized (alarmTree) {
            // If there's an Alarm instance and a StateList for an Alarm, we replace the
            // contents of both with the matching events provided by the master.
            ActivityLevel level = context.getRedundancyManager().getCurrentState().getActivityLevel();
            // Received events are applied to live alarms only on a warm node, or on a master whose
            // activity level is still undecided. Otherwise they only replace the temporary state.
            if (level.isWarm() || (context.getRedundancyManager().isMaster() && ActivityLevel.Undecided == level)) {
                log.debug("Due to warm redundancy state or master startup, applying received state to existing alarms.");
                // Only update existing event data if there is an alarm event present in the event tree already.
                for (Map.Entry<QualifiedPath, StateList> e : info.getAlarmData().entrySet()) {
                    Alarm a = alarmTree.get(e.getKey());
                    if (a != null) {
                        StateList newEvents = e.getValue();
                        // 1. Replace set the events on the Alarm to the new events
                        // 2. Remove all old events from the state model
                        // 3. Add all new events to the state model.
                        AlarmEvent[] oldEvents = a.replaceState(e.getValue());
                        for (AlarmEvent oldE : oldEvents) {
                            // Old events are removed with true, and new ones added with true, so
                            // applying the master's state is not posted back to it.
                            remove(oldE, true);
                            // Mark the old event as canceled
                            oldE.set(CommonAlarmProperties.EventCanceled, true);
                        }
                        for (AlarmEvent newE : newEvents) {
                            MDC.put("alarm-name", newE.getName());
                            MDC.put("alarm-source", newE.getSource().toStringSimple());
                            update(newE, true);
                            MDC.remove("alarm-name");
                            MDC.remove("alarm-source");
                        }
                    }
                }
            }
            log.debugf("Received full alarm status from remote node. Has been applied to the temporary state model.");
            tempState = info;
        }
        alarmStatusTags.refresh();
    }

    public void forceUpdateEvent(@Nonnull AlarmEvent event, boolean removed) {
        MDC.put("alarm-name", event.getName());
        MDC.put("alarm-source", event.getSource().toStringSimple());
        log.debugf("Executing forced event update. Removed? %s Event: %s/%s", removed, event.getId(), event.getState());

        synchronized (alarmTree) {
            // The temporary state is updated as well as the live model, so a later registration
            // sees this event.
            updateTempState(event, removed);

            Alarm alm = alarmTree.get(event.getSource());
            if (alm != null) {
                // The alarm may return further events that its forced update displaced; those
                // leave the state model too.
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
        alarmStatusTags.refresh();
        MDC.remove("alarm-name");
        MDC.remove("alarm-source");
    }

    protected void updateTempState(AlarmEvent event, boolean removed) {
        if (tempState == null) {
            log.warn("The redundant state has received an update, but has not yet been initialized.");
            // An update that arrives before any full state creates an empty temporary state with
            // no expiration, so isExpired is true until it holds data.
            tempState = new TemporaryState();
        }
        tempState.update(event, removed);
    }

    /**
     * Disseminates runtime modifications to alarm events through the redundancy system, when redundancy is
     * enabled and this node is active.
     *
     * @param event   the event that has been modified on the runtime
     * @param removed whether the event should be removed from the alarm system
     */
    protected void postRuntimeUpdate(AlarmEvent event, boolean removed) {
        // Updates are posted only while redundancy is enabled and this node is active. A backup
        // never forwards changes.
        if (context != null && context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isActive()) {
            AlarmManagerImpl.RedundantAlarmUpdate update = new AlarmManagerImpl.RedundantAlarmUpdate(event, removed);
            AlarmLoggers.Redundancy.tracef("Posting alarm runtime update: %s", update);
            context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate("_alarm_system_", update);
        }
    }

    protected enum QueryStrategy {
        State, // Strategy is filter by the state map
        Tree    // Strategy is filter by the alarm tree
    }

    /**
     * Calculates the query strategy to use. This is the method that determines if filtering
     * should be done over the state nodes or the alarm tree.
     * <ul>
     *     <li>If there are no filters at all, the state filter is used, as there will still (roughly) be the same amount of events
     *     not much lower for path filters</li>
     *     <li>If there are state filters, the count of the state filters are added, and used in general if such filters are more exclusive.
     *     Priority filters also apply a decreasing scaling factor, reducing the estimated alarm counts for lower priorities. For example,
     *     If the only filter is high priority, we can multiply the estimate by .5 making the filter strategy fall back to tree if the estimate
     *     is equal to or lower than the tree scan.</li>
     *     <li>If there ares no path filters, the state filter is used.</li>
     * </ul>
     *
     * @param filter the filter to query against
     * @return the strategy to execute
     */
    protected QueryStrategy calculateQueryStrategy(AlarmFilter filter) {
        PathCondition<QualifiedPath> sourceFilter = filter == null ? null : (PathCondition<QualifiedPath>) filter.getConditionFor(AlarmFilter.SOURCE);
        // Without a source condition the tree has nothing to walk, so the default is the state
        // lists.
        boolean useTree = sourceFilter != null;

        // Let the user or caller determine the strategy.
        // In most cases this would be the Tree, and it does require path conditions to be set on the filter,
        // but it is allowed as a testing/minor usability customization
        if (filter != null && filter.getFlags().hasFlag(2048)) {
            AlarmLoggers.StateModelQuery.debugf("Forcing tree strategy");
            useTree = true;
        } else if (filter != null && filter.getFlags().hasFlag(4096)) {
            AlarmLoggers.StateModelQuery.debugf("Forcing state strategy");
            useTree = false;
        } else if (filter != null && sourceFilter != null) {
            EnumCondition<AlarmState> stateFilter = (EnumCondition<AlarmState>) filter.getConditionFor(AlarmFilter.STATE);

            if (stateFilter != null) {
                long estimateStart = System.currentTimeMillis();
                int stateEstimate = estimateAlarmsFor(stateFilter);
                // The ceiling is one above the state estimate, so the tree walk can stop as soon
                // as it is already known to cost more than the state lists.
                int treeEstimate = alarmTree.estimateCost(sourceFilter, stateEstimate + 1);
                // If the branches and nodes are more costly than our state filter, use the state list
                double priorityBonus = 1.0d;

                // The state lists win ties: when the estimates are equal, the state strategy is
                // chosen.
                if (stateEstimate <= treeEstimate) {
                    useTree = false;
                } else {
                    useTree = true;
                    // Same basic logic here - since priority filtering occurs after filtering by state....
                    EnumCondition<AlarmPriority> prioFilter = (EnumCondition<AlarmPriority>) filter.getConditionFor(AlarmFilter.PRIORITY);
                    if (prioFilter != null && prioFilter.getValues() != null) {
                        int prios = prioFilter.getValues().length;
                        int diff = AlarmPriority.values().length - prios;
                        // The bonus applies only when some priorities are selected but not all. An
                        // empty or complete priority selection leaves the factor at 1.0.
                        if (prios > 0 && diff > 0) {
                            // We use a sliding scale to determine what to multiply the state estimate against, with the range being
                            // 1.0 to 0.5, the fewer priorities the lower the factor
                            priorityBonus = 1.0d - 0.5d * ((double) (AlarmPriority.values().length - prios + 1) / AlarmPriority.values().length);
                            if (stateEstimate * priorityBonus <= treeEstimate) {
                                useTree = false;
                            }
                        }
                    }
                }
                AlarmLoggers.StateModelQuery.debugf("Query cost estimate took %s, returned: state=%d, tree=%d, priority filter bonus (lower benefits state)=%s. Strategy selected: %s",
                    FormatUtil.formatDurationSince(estimateStart), stateEstimate, treeEstimate, priorityBonus, useTree ? QueryStrategy.Tree : QueryStrategy.State);
            }
        }
        return useTree ? QueryStrategy.Tree : QueryStrategy.State;
    }

    /**
     * This class is responsible mostly for wildcard support
     */
    protected class AlarmTree extends PathTree<QualifiedPath, Alarm> {

        @Override
        protected TreeNode instantiateNode(TreeNode parent, QualifiedPath path, int pos) {
            return new AlarmTreeNode(parent);
        }

        public int getChildCountEstimate() {
            return ((AlarmTreeNode) getRoot()).getChildCountEstimate();
        }

        @Override
        public Alarm remove(QualifiedPath path) {
            TreeNode node = findNode(path, false);
            Alarm ret = null;
            if (node != null) {
                ret = node.getLeafValue();
                node.setLeafValue(null);
                // The node itself is only removed if it isn't an alarm tree node or if it's empty.
                if (!(node instanceof AlarmTreeNode) || ((AlarmTreeNode) node).isEmpty()) {
                    super.remove(path);
                }
            }
            return ret;
        }

        public void addListener(QualifiedPath path, AlarmListener listener) {
            // The node is created if it is missing, so listeners can be registered on paths that
            // have no alarm yet.
            TreeNode node = findNode(path, true);
            if (node == null || !(node instanceof AlarmTreeNode)) {
                return;
            }
            ((AlarmTreeNode) node).addListener(listener);
        }

        public void removeListener(QualifiedPath path, AlarmListener listener) {
            TreeNode node = findNode(path, false);
            if (node == null || !(node instanceof AlarmTreeNode)) {
                return;
            }
            AlarmTreeNode n = ((AlarmTreeNode) node);
            n.removeListener(listener);
            // When the last listener is removed and no alarm remains, the node is pruned from the
            // tree.
            if (n.isEmpty()) {
                super.remove(path);
            }
        }

        public List<AlarmListener> getAllListenersFor(QualifiedPath path) {
            TreeNode n = null;
            // This walks up from the path until an existing node is found, then collects listeners
            // from that node and all of its ancestors. Listeners on parent paths therefore receive
            // events for alarms below them.
            while (n == null && path != null && path.getPathLength() > 0) {
                n = findNode(path, false);
                if (n == null) {
                    path = path.getParentPath();
                }
            }

            List<AlarmListener> ret = new ArrayList<>();
            while (n != null && n instanceof AlarmTreeNode) {
                AlarmTreeNode an = (AlarmTreeNode) n;
                if (an.getListeners() != null && an.getListeners().size() > 0) {
                    ret.addAll(an.getListeners());
                }
                n = n.getParent();
            }
            return ret;
        }

        /**
         * Estimates the total count of state nodes that will be traversed to filter the tree.
         *
         * @param pathCond the path condition to filter
         * @param maxCost  the ceiling to go up to.
         * @return the overall count of candidate alarms after traversing the tree for the condition.
         */
        public int estimateCost(PathCondition<QualifiedPath> pathCond, int maxCost) {
            List<PathCondition.SubPathCondition<QualifiedPath>> subPaths = pathCond.getPaths();
            int cnt = 0;

            for (PathCondition.SubPathCondition<QualifiedPath> spc : subPaths) {
                cnt += estimateCost(spc.getPath(), 0, getRoot(), false, 0, maxCost);
                if (cnt > maxCost) {
                    break;
                }
            }
            return cnt;
        }

        /**
         * Query method over the tree with a simple filter
         *
         * @param results the result to add the matching events to
         * @param filter  the filter, which must have a source condition
         */
        public void query(AlarmQueryResult results, AlarmFilter filter) {
            // This assumes the filter has a source condition. Only the tree strategy calls it, and
            // calculateQueryStrategy picks that strategy when a source condition is present unless
            // the forcing flag is set.
            PathCondition<QualifiedPath> pathCond = (PathCondition<QualifiedPath>) filter.getConditionFor(AlarmFilter.SOURCE);
            List<PathCondition.SubPathCondition<QualifiedPath>> subPaths = pathCond.getPaths();
            List<AlarmEvent> res = new ArrayList<>();
            for (PathCondition.SubPathCondition<QualifiedPath> spc : subPaths) {
                filter(res, filter, spc.getPath(), 0, false, getRoot());
            }
            // Several sub-paths can reach the same alarm, so the results are deduplicated through
            // a set before being added.
            results.addAll(new HashSet(res));
        }

        protected void filterAlarm(List<AlarmEvent> results, AlarmFilter filter, Alarm alarm) {
            if (alarm == null) {
                return;
            }
            alarm.getEvents().query(results, filter);
        }

        protected void filterUnbounded(List<AlarmEvent> results, AlarmFilter filter, TreeNode node) {
            if (node == null) return;
            filterAlarm(results, filter, node.getLeafValue());

            for (TreeNode n : node.getChildNodes().values()) {
                filterUnbounded(results, filter, n);
            }
        }

        /**
         * Filters the tree, enforcing the tag path requirements.
         * <p/>
         * Tag path requirements:
         * 1) If we are in the "tag" part of the path, but not after a wildcard, then
         * wildcards must be bounded.
         * 2) If a wildcard is in the middle of the path, it is bounded, and further
         * filtering occurs on the remaining parts.
         *
         * @param results        the results to add matching alarms to.
         * @param filter         the filter to apply to results
         * @param path           the path to filter
         * @param pathPos        the position in the path
         * @param allowUnbounded whether we can allow tag enforcement
         * @param node           the tree node to filter
         */
        protected void filter(List<AlarmEvent> results, AlarmFilter filter, QualifiedPath path, int pathPos, boolean allowUnbounded, TreeNode node) {
            if (node == null) return;
            if (pathPos >= path.getPathLength()) {
                filterAlarm(results, filter, node == null ? null : node.getLeafValue());
                return;
            }
            String pathPart = path.getPathComponent(pathPos);

            /*
             * Wildcards must be bounded (overridden by wildcard use deeper in the path) in the tag section of the
             * path. If a path section contains a wildcard, we bound it and evaluate the rest of the path within the
             * path section.
             */
            boolean isTagComp = allowUnbounded || "tag".equals(path.getPart(pathPos).getId());
            allowUnbounded = allowUnbounded || isTagComp;

            // A path must start with wildcard - then we can just enumerate the alarms and all the children
            if (pathPart.startsWith("*")) {
                filterUnbounded(results, filter, node);
                return;
            }

            boolean isLastPart = path.getPathLength() == pathPos + 1;
            // A bare "*" counts as a pure wildcard only in the tag section. Elsewhere it matches
            // exactly one level, and filtering continues on the next path part.
            boolean pureWild = allowUnbounded && pathPart.equals("*");
            boolean isWild = pathPart.contains("*");

            // For each bounded wildcard and the first non-wildcard path part within the wildcard, enumerate
            // the sub-tree alarms as matches. If the wildcard occurs in the middle of the path, we must filter
            // the bounded tree nodes against it.
            if (!isWild) {
                // Simple path part, just keep going. In any strategy, these are significantly cheaper than the nodes
                // and alarms in sub-trees, so we don't bother to optimize them
                filter(results, filter, path, pathPos + 1, allowUnbounded, node.getChild(pathPart));
            } else {
                // Note that with our tree setup, '*' is really just 'child' for all non-wildcard nodes.
                for (Map.Entry<String, TreeNode> e : node.getChildNodes().entrySet()) {
                    if (wildcardMatches(pathPart, e.getKey())) {
                        // We can halt the filtering if we have a pure wildcard, or the filter has a wildcard at the end (prevents needlessly calling additional wildcard fns)
                        if (pureWild || (isLastPart && pathPart.endsWith("*"))) {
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
            if ("*".equals(pattern)) {
                return true;
            }
            return SimplePatternSearcher.matches(pattern, value);
        }

        /**
         * Recursive walk of the alarm tree to calculate a cost estimate
         *
         * @param path           the path to walk
         * @param pathPos        the position on the path
         * @param node           the node on the tree
         * @param allowUnbounded if a wildcard has already been encountered
         * @param curCount       the current count
         * @param maxCost        the ceiling to stop calculating, defer to another method
         * @return the cumulative cost up to this point.
         */
        protected int estimateCost(QualifiedPath path, int pathPos, TreeNode node, boolean allowUnbounded, int curCount, int maxCost) {
            int ret = curCount;

            // The walk stops once the running count passes the ceiling. The caller only needs to
            // know that the tree is the more costly option, not its exact cost.
            if (node == null || ret > maxCost) {
                return ret;
            }

            if (pathPos >= path.getPathLength()) {
                // A node reached at the end of the path counts as one candidate alarm.
                return node == null ? curCount : curCount + 1; // Leaf node represents a potential alarm entry
            }
            String pathPart = path.getPathComponent(pathPos);

            /*
             * Wildcards must be bounded (overridden by wildcard use deeper in the path) in the tag section of the
             * path. If a path section contains a wildcard, we bound it and evaluate the rest of the path within the
             * path section.
             */
            boolean isTagComp = allowUnbounded || "tag".equals(path.getPart(pathPos).getId());
            allowUnbounded = allowUnbounded || isTagComp;

            // A path must start with wildcard - then we can just enumerate the alarms and all the children
            if (pathPart.startsWith("*")) {
                if (node != null && node instanceof AlarmTreeNode) {
                    ret = ret + ((AlarmTreeNode) node).getChildCountEstimate();
                }
                return ret;
            }

            boolean isLastPart = path.getPathLength() == pathPos + 1;
            boolean pureWild = allowUnbounded && pathPart.equals("*");
            boolean isWild = pathPart.contains("*");

            // For each bounded wildcard and the first non-wildcard path part within the wildcard, enumerate
            // the sub-tree alarms as matches. If the wildcard occurs in the middle of the path, we must filter
            // the bounded tree nodes against it.
            if (!isWild) {
                // Simple path part, just keep going. In any strategy, these are significantly cheaper than the nodes
                // and alarms in sub-trees, so we don't bother to optimize them
                ret += estimateCost(path, pathPos + 1, node.getChild(pathPart), allowUnbounded, curCount, maxCost);
            } else {
                // Note that with our tree setup, '*' is really just 'child' for all non-wildcard nodes.
                for (Map.Entry<String, TreeNode> e : node.getChildNodes().entrySet()) {
                    if (wildcardMatches(pathPart, e.getKey())) {
                        // We can halt the filtering if we have a pure wildcard, or the filter has a wildcard at the end (prevents needlessly calling additional wildcard fns)
                        if (pureWild || (isLastPart && pathPart.endsWith("*"))) {
                            if (e.getValue() != null && e.getValue() instanceof AlarmTreeNode) {
                                ret += ((AlarmTreeNode) e.getValue()).getChildCountEstimate();
                            }
                        } else {
                            ret += estimateCost(path, pathPos + 1, e.getValue(), allowUnbounded, curCount, maxCost);
                        }
                    }
                    // The loop breaks early once the ceiling is exceeded, so the remaining
                    // siblings are never estimated.
                    if (ret > maxCost) {
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Tree node that keeps listeners and a count of the alarms below it.
         * <p/>
         * The count is updated when the leaf alarm is set or cleared.
         */
        @SuppressWarnings("unused")
        protected class AlarmTreeNode extends TreeNode {

            private List<AlarmListener> listeners;
            /**
             * The count covers alarms in this node's subtree below it; the node's own leaf is
             * counted by its parent. It is an estimate used only for query costing.
             */
            int childAlarmCount = 0; //For queries

            public AlarmTreeNode(TreeNode parent) {
                super(AlarmTree.this, parent);
            }

            public List<AlarmListener> getListeners() {
                return listeners;
            }

            public void addListener(AlarmListener listener) {
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                listeners.add(listener);
            }

            public void removeListener(AlarmListener listener) {
                if (listeners == null || listener == null) return;
                listeners.remove(listener);
            }

            public boolean isEmpty() {
                return getLeafValue() == null && (listeners == null || listeners.size() == 0);
            }

            public void decrementChildren() {
                // The count is clamped at zero and the decrement is propagated to every ancestor.
                // An unmatched decrement therefore cannot drive an ancestor's count negative.
                this.childAlarmCount--;
                if (childAlarmCount < 0) {
                    childAlarmCount = 0;
                }
                if (parent != null && parent instanceof AlarmTreeNode) {
                    ((AlarmTreeNode) parent).decrementChildren();
                }
            }

            public void incrementChildren() {
                this.childAlarmCount++;
                if (parent != null && parent instanceof AlarmTreeNode) {
                    ((AlarmTreeNode) parent).incrementChildren();
                }
            }

            public int getChildCountEstimate() {
                return this.childAlarmCount;
            }

            @Override
            public void setLeafValue(Alarm leaf) {
                Alarm prev = getLeafValue();
                super.setLeafValue(leaf);
                // The parent counts change only when the leaf goes from empty to set or from set
                // to empty. Replacing one alarm with another leaves the counts unchanged.
                if (prev == null ^ leaf == null) {
                    if (parent != null && parent instanceof AlarmTreeNode) {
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

    /**
     * Object that is used to persist the alarm state model
     */
    public static class PersistedAlarmInfo implements Serializable {
        Map<AlarmState, AlarmEvent[]> data = new HashMap<>();
        /**
         * This is not serialized; loadPersistedState sets it after reading the file.
         */
        transient long expiration;

        public boolean hasData() {
            return data.size() > 0;
        }

        public void addData(AlarmState state, AlarmEvent[] events) {
            if (events != null) {
                data.put(state, events);
            }
        }

        private static final long serialVersionUID = -7560255562233237831L;

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("AlarmState[");
            for (AlarmState s : data.keySet()) {
                b.append(s.toString()).append(":").append(data.get(s).length);
                b.append(",");
            }
            if (data.size() > 0) {
                // This trims the trailing comma and only runs when at least one entry was
                // appended.
                b.setLength(b.length() - 1);
            }
            b.append("]");
            return b.toString();
        }
    }

    /**
     * Class that holds persisted state alarm events for any alarms that were not found on startup
     */
    protected static class TemporaryState {
        Map<QualifiedPath, StateList> alarmData = new HashMap<>();
        Map<UUID, AlarmEvent> alarmsByUuid = new HashMap<>();
        long expiration = 0;

        public static TemporaryState createFrom(PersistedAlarmInfo info) {
            TemporaryState ret = new TemporaryState();
            for (Map.Entry<AlarmState, AlarmEvent[]> e : info.data.entrySet()) {
                for (AlarmEvent evt : e.getValue()) {
                    if (evt != null) {
                        QualifiedPath src = evt.getSource();
                        StateList evts = ret.alarmData.get(src);
                        if (evts == null) {
                            // Per-source lists in the temporary state are time sorted, while the
                            // live state lists are priority sorted.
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

        public boolean isExpired() {
            // Zero means no expiration. A state with no alarm data always counts as expired.
            return this.alarmData.size() == 0 || (expiration > 0 && System.currentTimeMillis() > expiration);
        }

        public boolean hasExpiration() {
            return expiration > 0;
        }

        public void unregister(QualifiedPath path) {
            alarmData.remove(path);
        }

        /**
         * When remove is true the events are handed over and taken out of the temporary state, so
         * no other alarm can pick them up again.
         */
        public StateList getEventsFor(QualifiedPath source, boolean remove) {
            return remove ? alarmData.remove(source) : alarmData.get(source);
        }

        public AlarmEvent getEvent(UUID id) {
            return this.alarmsByUuid.get(id);
        }

        public Map<QualifiedPath, StateList> getAlarmData() {
            return alarmData;
        }

        public void update(AlarmEvent evt, boolean removed) {
            StateList lst = alarmData.get(evt.getSource());
            // Removing an event for an unknown source does not create a list; it only clears the
            // id index.
            if (lst == null && !removed) {
                lst = new TimeSortedStateList();
                alarmData.put(evt.getSource(), lst);
            }

            if (removed) {
                if (lst != null) {
                    lst.remove(evt);
                    // Empty per-source lists are dropped, so isExpired can detect an empty state
                    // by the map size.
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

        @Override
        protected void setupTags() {
            cfg(ACTIVE_ACK, DataType.Int4);
            cfg(ACTIVE_UNACK, DataType.Int4);
            cfg(CLEAR_ACK, DataType.Int4);
            cfg(CLEAR_UNACK, DataType.Int4);
        }

        @Override
        public void refresh() {
            for (AlarmState s : AlarmState.values()) {
                String alarmType;

                int alarmCount;
                StateList stateList = states.get(s);
                // A missing list counts as zero.
                if (stateList != null)
                    alarmCount = states.get(s).size;
                else
                    alarmCount = 0;

                // The four states map one-to-one onto the four status tags by their active and
                // acked flags.
                if (s.isActive()) {
                    if (s.isAcked())
                        alarmType = ACTIVE_ACK;
                    else
                        alarmType = ACTIVE_UNACK;
                } else {
                    if (s.isAcked())
                        alarmType = CLEAR_ACK;
                    else
                        alarmType = CLEAR_UNACK;
                }
                val(alarmType, alarmCount);
            }
        }
    }
}
