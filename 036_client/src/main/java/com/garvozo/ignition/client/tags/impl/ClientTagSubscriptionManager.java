/*
 * Keeps the client's tag subscriptions in step with the gateway and passes value changes on to
 * listeners. subscribe and unsubscribe change the tagListeners map under its own lock and bump
 * listenerVersion. A registered task runs syncSubscriptions, which diffs the map's keys against
 * lastSyncedSet, sends the added and removed paths by RPC, and resends the full set when the CRC
 * the gateway returns differs from the local one. Pushed values come in through
 * ValueUpdateListener to deliverSubscriptionUpdates, and each TagSubscription publishes them
 * through ListenerDeliveryManager, which keeps only the latest event per listener until its
 * scheduled delivery runs. Changes in connection health re-publish every subscription's value with
 * a matching quality.
 */
package com.garvozo.ignition.client.tags.impl;

import com.google.common.collect.Sets;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.client.PropertyChangePushNotification;
import com.garvozo.ignition.common.tags.client.TagChangeNotificationSerializer;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

public class ClientTagSubscriptionManager {
    /**
     * Period argument given when the validate task is registered.
     */
    private static final int SUBSCRIPTION_VALIDATION_TIME = 250;
    /**
     * With no other trigger, the 41st quiet cycle in a row pushes sinceLastFull past 40 and forces
     * a sync anyway.
     */
    private static final int CYCLES_BETWEEN_VALIDATE = 40;

    private static final String TASK_OWNER = "client-tag-subscription";
    private static final String VALIDATE_TASK = "validate";

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.subscriptions");

    /**
     * Value -1 with Uncertain_InitialValue quality; each subscription starts with it, and it also
     * replaces null or initial-quality values from the gateway.
     */
    private final static QualifiedValue CLIENT_INITIAL_VALUE = new BasicQualifiedValue(-1,
        QualityCode.Uncertain_InitialValue);

    PushNotificationListener listener = new ValueUpdateListener();

    /**
     * Live map from path to subscription; it is also the lock for every change to, read of, or
     * delivery into the subscription set.
     */
    private final Map<TagPath, TagSubscription> tagListeners = new HashMap<>();
    /**
     * Subscriptions dropped since the last sync. subscribe reuses one if its path returns before
     * syncSubscriptions clears this map, so a new listener gets the last known value at once.
     */
    private final Map<TagPath, TagSubscription> removedListeners = new HashMap<>();
    /**
     * Bumped by each subscribe, each unsubscribe, and each change of connection quality to good;
     * syncSubscriptions compares it with lastVersion.
     */
    private AtomicLong listenerVersion = new AtomicLong();

    ClientContext context;
    private final ListenerDeliveryManager deliveryManager = new ListenerDeliveryManager();

    /**
     * Starts at -1 while listenerVersion starts at 0, so the first sync always runs.
     */
    long lastVersion = -1;
    /**
     * Paths the gateway last confirmed. Null after a failed sync, which makes the next run skip
     * the diff and use a local CRC of -1.
     */
    Set<TagPath> lastSyncedSet = new HashSet<>();
    /**
     * CRC from the last successful sync; set to 0 on failure.
     */
    long lastCrc = -1;

    int sinceLastFull = 0;

    StatMetric valueChangedMetric = new StatMetric();

    private PropertyChangeListener connectionHealthListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refreshConnectedState();
        }
    };

    /**
     * Starts as Bad_Stale, so the first refresh that finds a good connection counts as a change
     * and bumps the version.
     */
    private volatile QualityCode lastConnectionState = QualityCode.Bad_Stale;

    public ClientTagSubscriptionManager(ClientContext context) {
        this.context = context;

        GatewayConnectionManager.getInstance().addPushNotificationListener(listener, TagChangeNotificationSerializer.INSTANCE);
        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionUp", connectionHealthListener);
        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionMode", connectionHealthListener);

        // syncSubscriptions runs from this task until shutdown unregisters it.
        context.getExecutionManager().register(TASK_OWNER, VALIDATE_TASK, this::syncSubscriptions, SUBSCRIPTION_VALIDATION_TIME);
    }

    /**
     * Works out the expected quality: Bad_Stale when the connection is down, Bad_GatewayCommOff
     * when it is up in mode 1, and Good otherwise. Only a change from the stored state
     * re-publishes every subscription.
     */
    protected void refreshConnectedState() {
        QualityCode expected = QualityCode.Good;
        if (!GatewayConnectionManager.getInstance().isConnectionUp()) {
            expected = QualityCode.Bad_Stale;
        } else if (GatewayConnectionManager.getInstance().getConnectionMode() == 1) {
            // connection mode 1: gateway communication is disconnected
            expected = QualityCode.Bad_GatewayCommOff;
        }

        if (lastConnectionState != expected) {
            lastConnectionState = expected;
            logger.infof("Changing connected quality to '%s'", lastConnectionState);
            synchronized (tagListeners) {
                tagListeners.values().forEach(s -> s.update(lastConnectionState));
            }

            // The version bump makes the next sync cycle run after a reconnect even if no listener
            // changed.
            if (lastConnectionState.isGood())
                listenerVersion.incrementAndGet();
        }

        logger.tracef("Refresh complete, connection quality is still '%s'", expected);
    }

    /**
     * Returns true if the gateway is currently up, false otherwise. As a side effect this method
     * will update the internal connection state, which will fire subscription updates on a state
     * change.
     *
     * @return True if the gateway is considered up and running, false if not.
     */
    public boolean isGatewayUp() {
        // Because of this side effect, each sync cycle also re-checks connection health.
        refreshConnectedState(); // Will automatically trigger resubscription
        return lastConnectionState.isGood();
    }

    public void shutdown() {
        GatewayConnectionManager.getInstance().removePushNotificationListener(listener);
        GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionUp", connectionHealthListener);
        GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionMode", connectionHealthListener);
        context.getExecutionManager().unRegister(TASK_OWNER, VALIDATE_TASK);
    }

    /**
     * Returns false, so the caller does nothing, for null or empty paths or null listeners. Paths
     * and listeners pair by index, so a non-empty path list with an empty listener list throws.
     */
    protected boolean checkPathArgs(List<TagPath> tagPaths, List<TagChangeListener> listeners)
        throws IllegalArgumentException {
        if (tagPaths == null || tagPaths.isEmpty() || listeners == null)
            return false;

        if (tagPaths.size() != listeners.size())
            throw new IllegalArgumentException("Length mismatch between paths and listeners");

        return true;
    }

    public void subscribe(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        logger.debugf("Subscribing, paths=%s, listeners=%s", tagPaths, listeners);
        if (!checkPathArgs(tagPaths, listeners))
            return;

        List<TagPath> newPaths = new ArrayList<>();
        synchronized (tagListeners) {
            for (int i = 0; i < tagPaths.size(); i++) {
                TagPath p = tagPaths.get(i);

                TagSubscription sub = tagListeners.get(p);
                if (sub == null) {
                    // getOrDefault builds a new TagSubscription even when a removed one is found.
                    // A reused subscription keeps its last value.
                    sub = removedListeners.getOrDefault(p, new TagSubscription(p));
                    tagListeners.put(p, sub);
                    newPaths.add(p);
                }

                TagChangeListener l = listeners.get(i);
                // addListener queues the subscription's current lastValue for this listener at
                // once; for a brand-new path that is CLIENT_INITIAL_VALUE.
                sub.addListener(l);
            }

            if (logger.isTraceEnabled()) {
                logger.tracef("Subscribed to %d paths. Subscription set modified: %s, Current path count: %s, current listener count: %s",
                    tagPaths.size(),
                    !newPaths.isEmpty(),
                    tagListeners.size(),
                    tagListeners.values().stream().collect(Collectors.summingInt(TagSubscription::size)));
            }
            // Bumped even when no new path appeared, so the next sync still runs and may send an
            // empty diff.
            listenerVersion.incrementAndGet();
        }
    }

    /**
     * A path leaves the map only when its subscription has no listeners left.
     */
    public void unsubscribe(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        logger.debugf("Unsubscribing, paths=%s, listeners=%s", tagPaths, listeners);
        if (!checkPathArgs(tagPaths, listeners))
            return;

        List<TagPath> removed = new ArrayList<>();
        synchronized (tagListeners) {
            for (int i = 0; i < tagPaths.size(); i++) {
                TagPath p = tagPaths.get(i);

                TagSubscription l = tagListeners.get(p);
                // removeListener returns true whenever the map is empty afterwards, even if the
                // given listener was never in it.
                if (l != null && l.removeListener(listeners.get(i))) {
                    removedListeners.put(p, l);
                    tagListeners.remove(p);
                    removed.add(p);
                }
            }

            if (logger.isTraceEnabled()) {
                logger.tracef("Unsubscribed from %d paths. Subscription set modified: %s, Current path count: %s, current listener count: %s",
                    tagPaths.size(),
                    !removed.isEmpty(),
                    tagListeners.size(),
                    tagListeners.values().stream().collect(Collectors.summingInt(TagSubscription::size)));
            }
            listenerVersion.incrementAndGet();
        }
    }

    /**
     * Runs on the validate task. It does nothing while the gateway is down, and otherwise syncs
     * only when the version changed, the quiet-cycle limit passed, or the map size differs from
     * the last synced set.
     */
    protected void syncSubscriptions() {
        if (!isGatewayUp()) {
            // Don't try to sync if the gateway is down.
            logger.tracef("Won't synchronize paths: gateway is not up");
            return;
        }

        // Because of short-circuiting, sinceLastFull only increments on cycles where the version
        // has not changed.
        if (lastVersion != listenerVersion.get() || ++sinceLastFull > CYCLES_BETWEEN_VALIDATE ||
            tagListeners.size() != (lastSyncedSet == null ? 0 : lastSyncedSet.size())) {

            sinceLastFull = 0;
            logger.tracef("Running tag subscription sync, lastVersion=%s, currentVersion=%s", lastVersion, listenerVersion.get());
            long start = System.currentTimeMillis();

            List<TagPath> added = null, removed = null;
            Set<TagPath> newLastSynced = null;
            long currentCrc = 0, gwCrc, thisVersion;

            // pull the difference between our current subscription set and what we last synchronized with the gateway.
            boolean success = false;
            synchronized (tagListeners) {
                // Clearing here limits revival of removed subscriptions to the window between two
                // sync runs.
                removedListeners.clear();
                if (lastSyncedSet != null) {
                    // Guava's Sets.difference returns live views of the key set, so they are
                    // copied into lists while the lock is still held.
                    Set<TagPath> addedSet = Sets.difference(tagListeners.keySet(), lastSyncedSet);
                    Set<TagPath> removedSet = Sets.difference(lastSyncedSet, tagListeners.keySet());

                    if (!addedSet.isEmpty())
                        added = new ArrayList<>(addedSet);

                    if (!removedSet.isEmpty())
                        removed = new ArrayList<>(removedSet);

                    // The snapshot and the CRC are taken together, so both describe the same set
                    // of paths.
                    newLastSynced = new HashSet<>(tagListeners.keySet());
                    currentCrc = CRCUtil.crc(newLastSynced);
                } else {
                    currentCrc = -1;
                }

                // The version is read inside the lock. Any change made during the RPCs leaves
                // lastVersion behind, which triggers another run.
                thisVersion = listenerVersion.get();
            }

            // Each RPC overwrites gwCrc, so only the last call's return is compared. The first
            // flag is set only for the removed list and the second only for the full resend.
            gwCrc = lastCrc;
            try {
                if (added != null) {
                    logger.debugf("Send %d added paths to gateway", added.size());
                    gwCrc = (Long) GatewayConnectionManager.getInstance().getGatewayInterface()
                        .invoke("TagProviderRpc.manageSubscriptions", (Serializable) added, false, false);
                }

                if (removed != null) {
                    logger.debugf("Send %d removed paths to gateway", removed.size());
                    gwCrc = (Long) GatewayConnectionManager.getInstance().getGatewayInterface()
                        .invoke("TagProviderRpc.manageSubscriptions", (Serializable) removed, true, false);
                }

                // When the diff is empty, a null path list is sent only to get the gateway's
                // current CRC.
                if (added == null && removed == null) {
                    gwCrc = (Long) GatewayConnectionManager.getInstance().getGatewayInterface()
                        .invoke("TagProviderRpc.manageSubscriptions", null, false, false);
                }
            } catch (Exception e) {
                logger.error("Error updating tag subscriptions on gateway.", e);
                // -1 marks a failed call.
                gwCrc = -1;
            }

            // On a mismatch, this run's snapshot is thrown away and the whole current key set is
            // sent again.
            if (gwCrc != currentCrc) {
                logger.warnf("Subscription crc mismatch, will resubscribe.");
                synchronized (tagListeners) {
                    newLastSynced = new HashSet<>(tagListeners.keySet());
                    added = new ArrayList<>(tagListeners.keySet());
                    thisVersion = listenerVersion.get();
                }

                try {
                    logger.debugf("Send %d total paths to gateway", added.size());
                    gwCrc = (Long) GatewayConnectionManager.getInstance().getGatewayInterface()
                        .invoke("TagProviderRpc.manageSubscriptions", (Serializable) added, false, true);
                    // Success here rests only on the call returning; the CRC it returns is stored
                    // without another comparison.
                    success = true;
                } catch (Exception e) {
                    logger.error("Error sending complete subscription set to gateway.", e);
                    success = false;
                }
            } else {
                success = true;
            }

            if (success) {
                lastVersion = thisVersion;
                lastCrc = gwCrc;
                lastSyncedSet = newLastSynced;
            } else {
                // Make sure we perform the subscription again on the next iteration.
                lastCrc = 0;
                // Together with lastCrc 0, a null set sends the next cycle down the full-resend
                // path.
                lastSyncedSet = null;
            }

            logger.debugf("Finished subscription sync in %s. Success=%s, gwCrc=%s",
                FormatUtil.formatDurationSince(start),
                success,
                lastCrc);
        }
    }

    /**
     * Cancels the entire subscription against the gateway. This should only be used in cases where the gateway
     * is currently in DISCONNECTED mode, or in other cases where we do not expect the gateway to be
     * there when requesting.
     */
    protected void cancelSubscription() {
        // The RPC is skipped while the connection is down because it could not reach the gateway.
        if (!GatewayConnectionManager.getInstance().isConnectionUp()) {
            logger.trace("Will not cancel subscription, gateway is not currently connected.");
            return;
        }

        try {
            GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("TagProviderRpc.cancelSubscription");
            logger.debugf("Subscription cancelled against gateway.");
        } catch (Exception e) {
            logger.error("Error cancelling tag subscriptions against the gateway.", e);
        }
    }

    /**
     * Called from ValueUpdateListener.receive with pushed value changes.
     */
    protected void deliverSubscriptionUpdates(PropertyChangePushNotification data) {
        long start = System.currentTimeMillis();
        logger.debugf("Delivering data change: %s", data);

        if (data == null || data.getValues() == null)
            return;

        // connection mode 1: gateway communication is disconnected
        if (GatewayConnectionManager.getInstance().getConnectionMode() == 1) {
            logger.debugf("Won't deliver updates: gateway connection mode is disconnected.");
            cancelSubscription();
            return;
        }

        synchronized (tagListeners) {
            for (TagChangeEvent e : data.getValues()) {
                TagPath path = e.getTagPath();

                TagSubscription subscription = tagListeners.get(path);

                // Events for paths no longer in the map, for example ones unsubscribed before the
                // next sync, are skipped.
                if (subscription == null) {
                    if (logger.isDebugEnabled())
                        logger.warnf("Could not locate subscription for tag path '%s'", path);
                    continue;
                }

                try {
                    subscription.update(e);
                    // The metric is updated once per delivered event, using the start time of the
                    // batch.
                    valueChangedMetric.update(start);
                } catch (Exception ex) {
                    // A failure in one event is logged, and the rest of the batch is still
                    // delivered.
                    logger.errorf("Error delivering value change to subscription. Data=%s", e, ex);
                }
            }
        }

        logger.debugf("Finished delivery of %d value changes in %s",
            data.getValues().size(),
            FormatUtil.formatDurationSince(start));
    }

    public StatMetric getValueChangeMetric() {
        return valueChangedMetric;
    }

    /**
     * Receives push notifications matched by the two filter strings in its constructor and passes
     * PropertyChangePushNotification payloads on.
     */
    public class ValueUpdateListener extends FilteredPushNotificationListener {

        public ValueUpdateListener() {
            super("", "prop_sub_vals");
        }

        @Override
        protected boolean dispatchOnEDT() {
            return false;
        }

        @Override
        protected void receive(PushNotification notification) {
            Object data = notification.getMessage();

            // instanceof already rules out null.
            if (data != null && data instanceof PropertyChangePushNotification) {
                deliverSubscriptionUpdates((PropertyChangePushNotification) data);
            } else {
                logger.warnf("Incorrect data received for tag subscription. Data: %s", data);
            }
        }
    }

    /**
     * One path's listeners, its raw gateway value (sourceValue), and the value last published
     * (lastValue), which may carry connection quality. The listeners map serves as its lock.
     */
    protected class TagSubscription {
        TagPath path;
        QualifiedValue lastValue = CLIENT_INITIAL_VALUE;
        /**
         * The last value received from the gateway, without any connection quality applied.
         */
        QualifiedValue sourceValue = CLIENT_INITIAL_VALUE;
        /**
         * An identity map used as a set: the same listener object is held once, while equal but
         * distinct objects are held separately.
         */
        IdentityHashMap<TagChangeListener, Object> listeners = new IdentityHashMap<>();

        public TagSubscription(TagPath path) {
            this.path = path;
        }

        public void addListener(TagChangeListener listener) {
            synchronized (listeners) {
                listeners.put(listener, null);
                deliveryManager.notify(listener, new TagChangeEvent(path, lastValue, true));
            }
        }

        /**
         * Called under the tagListeners lock. The return value tells unsubscribe whether the path
         * can be dropped.
         */
        public boolean removeListener(TagChangeListener listener) {
            listeners.remove(listener);
            return listeners.isEmpty();
        }

        public TagPath getPath() {
            return path;
        }

        /**
         * Update this subscription to a new value
         *
         * @param e the tag change event containing the new value.
         */
        public void update(TagChangeEvent e) {
            // Null or initial-quality values become the shared sentinel in a new event, so
            // listeners always see CLIENT_INITIAL_VALUE for that state.
            synchronized (listeners) {
                QualifiedValue newValue = e.getValue();

                // If the internal value needs to be forced to the client initial, well do that.
                if (newValue == null || newValue.getQuality().is(QualityCode.Uncertain_InitialValue)) {
                    newValue = CLIENT_INITIAL_VALUE;
                    e = new TagChangeEvent(path, newValue);
                }

                sourceValue = newValue;
                publish(e);
            }
        }

        /**
         * Sets the current value to the one provided by the internal lastValue, but with a new quality code.
         *
         * @param quality the new quality code to represent the subscriptions health.
         */
        public void update(QualityCode quality) {
            // Good quality brings back sourceValue with its own quality. Bad quality keeps the
            // value and timestamp but swaps the quality: 42/Good becomes 42/Bad_Stale on
            // disconnect and 42/Good again on reconnect.
            synchronized (listeners) {
                QualifiedValue v;
                if (quality.isGood()) {
                    v = new BasicQualifiedValue(sourceValue.getValue(), sourceValue.getQuality(), sourceValue.getTimestamp());                } else {
                    v = new BasicQualifiedValue(sourceValue.getValue(), quality, sourceValue.getTimestamp());
                }
                TagChangeEvent e =  new TagChangeEvent(path, v);
                publish(e);
            }
        }

        /**
         * Callers must hold the listeners lock, so lastValue and the queued notifications stay
         * consistent.
         */
        @GuardedBy("listeners")
        private void publish(TagChangeEvent e) {
            lastValue = e.getValue();
            deliveryManager.notify(listeners.keySet(), e);
        }

        /**
         * Locks the subscription object itself, not the listeners map that the other methods use.
         */
        public synchronized int size() {
            return listeners.size();
        }
    }

    /**
     * Collects pending events per listener, where a later event replaces an earlier one not yet
     * delivered, and keeps at most one delivery scheduled through the scheduled flag.
     */
    protected class ListenerDeliveryManager {

        transient boolean scheduled = false;
        /**
         * Replaced with an empty map at the start of each delivery.
         */
        IdentityHashMap<TagChangeListener, TagChangeEvent> listenersToNotify = new IdentityHashMap<>();

        /**
         * An entry is added for each listener that throws InvalidListenerException.
         */
        List<InvalidListener> invalidListeners = new LinkedList<>();

        public void notify(Collection<TagChangeListener> listeners, TagChangeEvent event) {
            synchronized (this) {
                listeners.forEach(l -> listenersToNotify.put(l, event));
            }

            maybeSchedule();
        }

        public void notify(TagChangeListener listener, TagChangeEvent event) {
            synchronized (this) {
                listenersToNotify.put(listener, event);
            }

            maybeSchedule();
        }

        /**
         * Schedules edtDeliver, with delay argument 50, only when no delivery is pending and there
         * is work queued.
         */
        protected void maybeSchedule() {
            synchronized (this) {
                if (!scheduled && !listenersToNotify.isEmpty()) {
                    scheduled = true;
                    EDTUtil.invokeLater(this::edtDeliver, 50);
                }
            }
        }

        protected void edtDeliver() {
            try {
                IdentityHashMap<TagChangeListener, TagChangeEvent> ln;
                synchronized (this) {
                    // The map is swapped under the lock, so events queued during delivery go into
                    // the new map and are picked up by the reschedule in finally.
                    ln = listenersToNotify;
                    listenersToNotify = new IdentityHashMap<>();
                }

                for (Map.Entry<TagChangeListener, TagChangeEvent> e : ln.entrySet()) {
                    TagChangeListener l = e.getKey();
                    TagChangeEvent evt = e.getValue();
                    try {
                        l.tagChanged(evt);
                        logger.tracef("Notified listener [%s] of tag event [%s]", l, evt);
                    } catch (InvalidListenerException e1) {
                        // This listener is no longer associated with anything we know about.
                        logger.warnf("Invalid listener notification received for tag path '%s'", evt.getTagPath());
                        // Invalid listeners are recorded and unsubscribed. Nothing in this class
                        // reads the list.
                        invalidListeners.add(new InvalidListener(evt.getTagPath(), l));
                        // Runs outside this manager's lock; it removes the listener from its path
                        // and can drop the path from the gateway set at the next sync.
                        unsubscribe(Collections.singletonList(evt.getTagPath()), Collections.singletonList(l));
                    } catch (Exception ex) {
                        logger.error("Unexpected error delivering value change to listener.", ex);
                    }
                }

                logger.debugf("Delivered %d tag change events", ln.size());
            } catch (Throwable t) {
                logger.error("Unhandled exception delivering subscription updates.", t);
            } finally {
                // The flag is cleared before maybeSchedule, so events that arrived during delivery
                // get another run even after a failure.
                synchronized (this) {
                    scheduled = false;
                    maybeSchedule();
                }
            }
        }

        protected class InvalidListener {
            TagPath path;
            TagChangeListener listener;

            public InvalidListener(TagPath path, TagChangeListener listener) {
                this.path = path;
                this.listener = listener;
            }
        }
    }
}
