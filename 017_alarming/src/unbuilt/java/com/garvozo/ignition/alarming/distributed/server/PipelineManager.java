/*
 * Tracks, per remote source server, the alarm events that server has pushed into this gateway's
 * pipelines, so that later updates reach the same objects the pipelines received. publish creates
 * or reuses an AlarmEventWrapper for each event id and passes it to the local manager's evaluate.
 * update swaps the event inside an existing wrapper without re-evaluating. getCurrentEvents
 * reports the ids still held together with the highest operation id seen. Server names are
 * lower-cased for lookup, so "GW1" and "gw1" share state. Wrappers are held weakly, so an entry
 * disappears once nothing else strongly references its wrapper.
 */
package com.garvozo.ignition.alarming.distributed.server;

import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class PipelineManager {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Alarms.PipelineManager");

    /**
     * The primary pipeline manager.
     */
    private AlarmPipelineManager manager;

    /**
     * Synchronized collection of per-server event tracking, keyed by lower-cased source server name.
     */
    private Map<String, ServerPipelineEvents> serverEvents = Collections.synchronizedMap(new HashMap<String, ServerPipelineEvents>());

    /**
     * Creates a new instance of the wrapper.
     *
     * @param manager alarm pipeline manager or null.
     */
    public PipelineManager(AlarmPipelineManager manager) {
        // A null manager is accepted; isAvailable then returns false and publishing is skipped.
        this.manager = manager;
    }


    public boolean isAvailable() {
        return manager != null;
    }

    public AlarmPipelineManager getGatewayPipelineManager() {
        return manager;
    }

    /**
     * Publishes the event to the configured pipeline.
     *
     * @param sourceServer server name.
     * @param event        event to process.
     * @param pipeline     pipeline name.
     * @param opId         current operation (or sequence) id.
     */
    public void publishEventToPipeline(String sourceServer, AlarmEvent event, String pipeline, long opId) {

        if (isAvailable()) {
            // computeIfAbsent on the synchronized map runs under its lock, so concurrent first
            // publishes from one server create a single entry; the entry keeps the original-case
            // name.
            serverEvents.computeIfAbsent(sourceServer.toLowerCase(), k -> new ServerPipelineEvents(sourceServer)).publish(event, pipeline, opId);
        } else {
            logger.debugf("Alarm event '%s' from server '%s' will not be processed: notification is not currently available.", event.getId(), sourceServer);
        }
    }

    public void updateEvent(String sourceServer, AlarmEvent event, long opId) {

        // An update from a server that has never published is silently ignored and creates no
        // entry.
        ServerPipelineEvents spe = serverEvents.get(sourceServer.toLowerCase());

        if (spe != null) {
            spe.update(event, opId);
        }
    }

    public AlarmEventManifest getCurrentEvents(String sourceServer) {

        ServerPipelineEvents spe = serverEvents.get(sourceServer.toLowerCase());

        // An unknown server gets an empty manifest with null ids and op id -1.
        return spe == null ? new AlarmEventManifest(null, -1L) : spe.getCurrentEvents();
    }


    /**
     * Per-server state: event ids mapped to weakly held wrappers, plus the highest operation id
     * received from that server.
     */
    protected class ServerPipelineEvents {

        /**
         * Only ever raised. For example, with lastOpId at 5, an opId of 3 leaves it at 5, while 8
         * sets it to 8.
         */
        volatile long lastOpId = 0L;

        /**
         * Weak references mean this map does not keep wrappers alive; the garbage collector may
         * clear an entry's referent, leaving a stale key until it is purged or overwritten.
         */
        final Map<UUID, WeakReference<AlarmEventWrapper>> events = Collections.synchronizedMap(new HashMap<UUID, WeakReference<AlarmEventWrapper>>());

        String server;

        public ServerPipelineEvents(String sourceServer) {
            this.server = sourceServer;
        }

        public void publish(AlarmEvent event, String pipeline, long opId) {

            // Locking on the map itself shares the synchronized map's own mutex, so these compound
            // steps cannot interleave with other map operations.
            synchronized (events) {
                if (opId > lastOpId) {
                    lastOpId = opId;
                }

                WeakReference<AlarmEventWrapper> wr = events.get(event.getId());
                AlarmEventWrapper aew = wr == null ? null : wr.get();

                // A new wrapper is made both for an unseen id and for one whose wrapper was
                // already collected; otherwise the existing wrapper's delegate is replaced, so
                // holders of that wrapper see the newer event.
                if (aew == null) {
                    aew = new AlarmEventWrapper(event);
                    events.put(event.getId(), new WeakReference<AlarmEventWrapper>(aew));
                } else {
                    aew.update(event);
                }

                if (manager != null) {
                    QualifiedPath pipelinePath = QualifiedPath.parseSafe(pipeline);

                    // Evaluation happens inside the lock, so publishes from one server are
                    // evaluated one at a time in the order they take the lock.
                    manager.evaluate(pipelinePath, new AlarmEventInstance(aew));

                    logger.debugf("Published alarm event '%s' to pipeline '%s'", event.getId(), pipeline);
                }
            }
        }

        public void update(AlarmEvent event, long opId) {
            synchronized (events) {
                if (opId > lastOpId) {
                    lastOpId = opId;
                }

                WeakReference<AlarmEventWrapper> wr = events.get(event.getId());
                AlarmEventWrapper aew = wr == null ? null : wr.get();

                // A collected wrapper leaves a dead key behind, which is dropped here.
                if (aew == null) {
                    events.remove(event.getId());
                }

                if (aew != null) {
                    // Only the wrapper's contents change; the pipelines are not evaluated again,
                    // and an unknown id is not added.
                    aew.update(event);
                    logger.debugf("Alarm event '%s' updated to '%s'", event.getId(), event);
                } else {
                    logger.debugf("Alarm event '%s' not found for update.", event.getId());
                }
            }
        }

        public AlarmEventManifest getCurrentEvents() {
            // Purging first keeps ids whose wrappers were collected out of the manifest.
            purgeEventsLight();

            synchronized (events) {
                return new AlarmEventManifest(events.keySet().toArray(new UUID[0]), lastOpId);
            }
        }

        protected void purgeEventsLight() {
            synchronized (events) {
                // Iterating a synchronized map's entry set requires holding its lock explicitly,
                // which is why removeIf runs inside this block.
                events.entrySet().removeIf(uuidWeakReferenceEntry -> uuidWeakReferenceEntry.getValue().get() == null);
            }
        }

    }

    /**
     * Wrapper that defers to the event instance for all AlarmEvent methods.
     */
    public static class AlarmEventWrapper implements AlarmEvent {
        /**
         * Volatile, so a thread reading through the wrapper sees the most recent replacement made
         * by update on another thread.
         */
        volatile AlarmEvent delegate;

        /**
         * Leaves the delegate null, so any AlarmEvent method called before update throws
         * NullPointerException.
         */
        public AlarmEventWrapper() {
        }

        public AlarmEventWrapper(AlarmEvent event) {
            update(event);
        }

        public void update(AlarmEvent event) {
            // Replaces the whole delegate; anything set on the previous event through set or merge
            // is not carried over.
            delegate = event;
        }

        @Override
        public UUID getId() {
            return delegate.getId();
        }

        @Override
        public QualifiedPath getSource() {
            return delegate.getSource();
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public AlarmPriority getPriority() {
            return delegate.getPriority();
        }

        @Override
        public StringPath getDisplayPath() {
            return delegate.getDisplayPath();
        }

        @Override
        public String getDisplayPathOrSource() {
            return delegate.getDisplayPathOrSource();
        }

        @Override
        public String getLabel() {
            return delegate.getLabel();
        }

        @Override
        public void active(EventData activeData) {
            delegate.active(activeData);
        }

        @Override
        public void acknowledge(EventData ackData) {
            delegate.acknowledge(ackData);
        }

        @Override
        public void clear(EventData clearData) {
            delegate.clear(clearData);
        }

        @Override
        public boolean isCleared() {
            return delegate.isCleared();
        }

        @Override
        public boolean isAcked() {
            return delegate.isAcked();
        }

        @Override
        public boolean isShelved() {
            return delegate.isShelved();
        }

        @Override
        public AlarmState getState() {
            return delegate.getState();
        }

        @Override
        public AlarmStateTransition getLastEventState() {
            return delegate.getLastEventState();
        }

        @Override
        public EventData getActiveData() {
            return delegate.getActiveData();
        }

        @Override
        public EventData getClearedData() {
            return delegate.getClearedData();
        }

        @Override
        public EventData getAckData() {
            return delegate.getAckData();
        }

        @Override
        public String getNotes() {
            return delegate.getNotes();
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return delegate.getProperties();
        }

        @Override
        public List<PropertyValue> getValues() {
            return delegate.getValues();
        }

        @NotNull
        @Override
        public Iterator<PropertyValue> iterator() {
            // The iterator belongs to whichever delegate was current when it was requested; a
            // later update does not redirect it.
            return delegate.iterator();
        }

        @Override
        public void forEach(Consumer<? super PropertyValue> action) {
            delegate.forEach(action);
        }

        @Override
        public Spliterator<PropertyValue> spliterator() {
            return delegate.spliterator();
        }

        @Override
        public <T> void set(Property<T> prop, T value) {
            // Writes go to the current delegate only, and are lost from view as soon as the next
            // update swaps in a different event.
            delegate.set(prop, value);
        }

        @Override
        public void set(PropertyValue propValue) {
            delegate.set(propValue);
        }

        @Override
        public void remove(Property<?> prop) {
            delegate.remove(prop);
        }

        @Override
        public void merge(PropertySet other) {
            delegate.merge(other);
        }

        @Override
        public <T> T get(Property<T> prop) {
            return delegate.get(prop);
        }

        @Override
        public boolean contains(Property<?> prop) {
            return delegate.contains(prop);
        }

        @Override
        public <T> T getOrDefault(Property<T> prop) {
            return delegate.getOrDefault(prop);
        }

        @Override
        public <T> T getOrElse(Property<T> prop, T value) {
            return delegate.getOrElse(prop, value);
        }

        @Override
        public boolean isExtended(Property<?> prop) {
            return delegate.isExtended(prop);
        }

        @Override
        public boolean isInherited(Property<?> prop) {
            return delegate.isInherited(prop);
        }
    }
}
