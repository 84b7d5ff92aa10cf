/*
 * Receives alarm events sent by other servers and runs them through this gateway's alarm
 * pipelines, tracking, per source server, which events are still live. publishEventToPipeline
 * finds or creates the ServerPipelineEvents for the lowercased server name. That object wraps the
 * event, counts live pipelines and hands a tagged AlarmEventInstance to the pipeline manager.
 * updateEvent later swaps the wrapped event's state, and getCurrentEvents reports the live event
 * ids together with the highest operation id seen. Events are held only through weak references
 * and leave the map on pipeline dropout, on update after collection, or through a periodic purge.
 */
package com.garvozo.ignition.alarming.distributed.server;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.AlarmPipelineMonitor;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public class PipelineManager {
    /**
     * Set to true on every instance this class sends to a pipeline, marking the event as coming
     * from another server.
     */
    public static final Property<Boolean> IsRemoteAlarm = new BasicProperty<>("isRemoteAlarm", Boolean.class);
    /**
     * Carries the server name exactly as given when that server's entry was created, not
     * lowercased.
     */
    public static final Property<String> SourceServer = new BasicProperty<>("sourceServer", String.class);
    /**
     * The operation id that came with this particular publish.
     */
    public static final Property<Long> OpId = new BasicProperty<>("opId", Long.class);

    private static final LoggerEx logger = LoggerEx.newBuilder().build( "GatewayNetwork.Local.Alarms.PipelineManager");

    /**
     * May be null; then isAvailable is false and published events are dropped.
     */
    private final AlarmPipelineManager manager;
    /**
     * Keyed by lowercased server name, so "GW1" and "gw1" share one entry. This class never
     * removes entries from this map once they are created.
     */
    private final Map<String, ServerPipelineEvents> serverEvents = Collections.synchronizedMap(new HashMap<>());
    private final GatewayContext context;

    public PipelineManager(AlarmPipelineManager manager, GatewayContext context) {
        this.manager = manager;
        this.context = context;
    }

    public boolean isAvailable() {
        return manager != null;
    }

    public AlarmPipelineManager getGatewayPipelineManager() {
        return manager;
    }

    public void publishEventToPipeline(String sourceServer, AlarmEvent event, String pipeline, long opId) {
        if (isAvailable()) {
            // The synchronized map's computeIfAbsent holds its lock while creating the value, so
            // the purge task is registered only once per new server key, even under concurrent
            // publishes.
            serverEvents.computeIfAbsent(sourceServer.toLowerCase(), k -> {
                ServerPipelineEvents serverPipelineEvents = new ServerPipelineEvents(sourceServer);
                serverPipelineEvents.registerPurgeTask();
                return serverPipelineEvents;
            }).publish(event, pipeline, opId);
        }
        else {
            // Alarms are not queued; events arriving before notification is available are dropped.
            logger.debugf("Alarm event '%s' from server '%s' will not be processed: notification is not currently available.",
                          event.getId(),
                          sourceServer);
        }
    }

    public void updateEvent(String sourceServer, AlarmEvent event, long opId) {
        // Updates for a server that has never published are ignored without logging.
        ServerPipelineEvents spe = serverEvents.get(sourceServer.toLowerCase());
        if (spe != null) {
            spe.update(event, opId);
        }
    }

    public AlarmEventManifest getCurrentEvents(String sourceServer) {
        ServerPipelineEvents spe = serverEvents.get(sourceServer.toLowerCase());
        // A server with no entry gets a manifest with null ids and opId -1, which differs from a
        // known server with no live events.
        return spe == null ? new AlarmEventManifest(null, -1) : spe.getCurrentEvents();
    }

    protected class ServerPipelineEvents {
        /**
         * Highest operation id seen from this server across publish and update, reported in the
         * manifest.
         */
        volatile long lastOpId = 0;
        /**
         * Weak values, so this map never keeps a wrapper alive by itself. Once no other strong
         * reference remains, the referent reads null and the entry is cleared later. Compound
         * access synchronizes on this map.
         */
        final Map<UUID, WeakReference<AlarmEventWrapper>> events = Collections.synchronizedMap(new HashMap<>());
        /**
         * Original-case name given when the entry was created, tagged onto each pipeline instance.
         */
        String server;

        public ServerPipelineEvents(String sourceServer) {
            this.server = sourceServer;
        }

        public void publish(AlarmEvent event, String pipeline, long opId) {
            synchronized (events) {
                // Out-of-order publishes never lower lastOpId: seeing 7 and then 5 leaves 7.
                if (opId > lastOpId) {
                    this.lastOpId = opId;
                }
                WeakReference<AlarmEventWrapper> wr = events.get(event.getId());
                AlarmEventWrapper aew = wr == null ? null : wr.get();
                // A missing entry and a collected referent are treated alike, so a collected event
                // starts again with a new wrapper and a count of 1.
                if (aew == null) {
                    // First instance of this event coming through.
                    event.set(CommonAlarmProperties.LivePipelineCount, 1);
                    aew = new AlarmEventWrapper(event, this::onPipelineDropout);
                    events.put(event.getId(), new WeakReference<>(aew));
                }
                else {
                    // Aggregate the pipeline count
                    int count = aew.getNonNull(CommonAlarmProperties.LivePipelineCount, 0);
                    event.set(CommonAlarmProperties.LivePipelineCount, count + 1);

                    // Capture the new state without going through an update routine.
                    aew.update(event);
                }

                if (manager != null) {
                    QualifiedPath pipelinePath = QualifiedPath.parseSafe(pipeline);
                    // Each publish builds a new instance around the shared wrapper and tags it
                    // with this server and this publish's opId.
                    AlarmEventInstance aei = new AlarmEventInstance(aew);
                    aei.set(IsRemoteAlarm, true);
                    aei.set(SourceServer, server);
                    aei.set(OpId, opId);

                    // evaluate runs while the events lock is held. A dropout callback on another
                    // thread waits until this publish finishes, while one on this thread re-enters
                    // the lock.
                    manager.evaluate(pipelinePath, aei);

                    logger.debugf("Published alarm event '%s' to pipeline '%s'", event.getId(), pipeline);
                }
            }
        }

        public void update(AlarmEvent event, long opId) {
            synchronized (events) {
                if (opId > lastOpId) {
                    this.lastOpId = opId;
                }
                WeakReference<AlarmEventWrapper> wr = events.get(event.getId());
                AlarmEventWrapper aew = wr == null ? null : wr.get();
                // Drops an entry whose referent has been collected; when there is no entry at all,
                // the removal changes nothing.
                if (aew == null) {
                    events.remove(event.getId());
                }
                if (aew != null) {
                    // Swaps the delegate only; the event is not passed to any pipeline again.
                    aew.update(event);

                    logger.debugf("Alarm event '%s' updated to '%s'", event.getId(), event);
                }
                else {
                    logger.debugf("Alarm event '%s' not found for update.", event.getId());
                }
            }
        }

        protected void onPipelineDropout(AlarmEvent event) {
            synchronized (events) {
                logger.debugf("Alarm event dropped out of pipeline: %s", event.getId());
                // An event flagged as moving between pipelines keeps its entry; otherwise the
                // entry is removed at once.
                if (!event.getNonNull(CommonAlarmProperties.IsTransitioningPipelines, false)) {
                    events.remove(event.getId());
                }
            }
        }

        public AlarmEventManifest getCurrentEvents() {
            AlarmEventManifest manifest;

            // Purging first keeps the ids of already-collected events out of the manifest.
            purgeEventsLight();

            synchronized (events) {
                // The keys and lastOpId are read together under the lock that publish and update
                // also hold, so the id set and opId come from the same moment.
                manifest =  new AlarmEventManifest(events.keySet().toArray(new UUID[0]), lastOpId);
            }

            return manifest;
        }

        protected void purgeEventsLight() {
            synchronized (events) {
                // Removes only entries whose weak referent is already null and leaves live
                // wrappers untouched.
                events.entrySet().removeIf(uuidWeakReferenceEntry -> uuidWeakReferenceEntry.getValue().get() == null);
            }
        }

        protected void registerPurgeTask() {
            // Runs purgeEventsLight every 30 minutes, so collected events are cleared even when no
            // one requests the manifest.
            context.getExecutionManager().register("RemotePipelineManager",
                                                                "RemotePipelineCleanup",
                                                                this::purgeEventsLight,
                                                                30,
                                                                TimeUnit.MINUTES);
        }
    }

    public static class AlarmEventWrapper implements AlarmEvent, AlarmPipelineMonitor {
        /**
         * Volatile, so a delegate swapped by update is visible to other threads calling the
         * forwarding methods without a lock.
         */
        volatile AlarmEvent delegate;

        /**
         * Transient, so it is absent after Java serialization and onPipelineDropout then does
         * nothing.
         */
        transient Consumer<AlarmEventWrapper> dropoutMonitor;

        /**
         * Leaves delegate null. update must be called before any forwarding method, or that method
         * throws NullPointerException.
         */
        public AlarmEventWrapper() {
        }

        public AlarmEventWrapper(AlarmEvent event, Consumer<AlarmEventWrapper> dropoutMonitor) {
            Preconditions.checkNotNull(event);
            Preconditions.checkNotNull(dropoutMonitor);

            this.dropoutMonitor = dropoutMonitor;

            update(event);
        }

        /**
         * Replaces the whole event. The methods below read the delegate again on each call, so
         * holders of this wrapper see the new event on their next call.
         */
        public void update(AlarmEvent event) {
            this.delegate = event;
        }

        @Override
        public void onPipelineDropout() {
            if (dropoutMonitor != null) {
                // Passes the wrapper itself, which is also an AlarmEvent, so the monitor can look
                // up its id.
                dropoutMonitor.accept(this);
            }
        }

        /**
         * Every AlarmEvent and PropertySet method from here on forwards to the current delegate,
         * including mutators such as set and remove. A write made after update therefore lands on
         * the new event, not the old one.
         */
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

        @Override
        public @NonNull Iterator<PropertyValue> iterator() {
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
