/*
 * Tracks OPC subscriptions by connection name and subscription name, and tells per-connection
 * listeners about changes. Subscriptions are created and deleted here under this object's lock,
 * while their settings and node lists change through the OpcSubscriptionImpl handles. Each change
 * is submitted to the notification queue, so listeners are called from queued tasks rather than on
 * the caller's thread. A newly added listener is first replayed the subscriptions and nodes that
 * already exist for its connection.
 */
package com.garvozo.ignition.gateway.opc;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Table;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.ExecutionQueue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

// A container that tracks all subscriptions
public class OpcSubscriptionModel {

    /**
     * Package-private, so only code in this package creates the model; the executor runs the
     * queued listener notifications.
     */
    OpcSubscriptionModel(ExecutorService executorService) {
        notificationQueue = new ExecutionQueue(executorService);
    }

    /**
     * Callbacks for one connection's subscriptions, invoked from notification queue tasks rather
     * than from the thread that made the change.
     */
    public interface ModelChangeListener {
        void onSubscriptionCreated(String subscriptionName, PropertySet properties);
        void onSubscriptionModified(String subscriptionName, PropertySet properties);
        void onSubscriptionDeleted(String subscriptionName);
        void onNodesCreated(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);
        void onNodesModified(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);
        void onNodesDeleted(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);
    }

    /**
     * Keyed by connection name; duplicates are kept, so a listener added twice is called twice,
     * and iterating a value list must hold the multimap's lock.
     */
    private final ListMultimap<String, ModelChangeListener> modelChangeListeners = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    // Table is row=connectionName, col=subscriptionName, value=entry
    private final Table<String, String, OpcSubscriptionImpl> subscriptionTable = HashBasedTable.create();

    private final ExecutionQueue notificationQueue;

    private class OpcSubscriptionImpl implements OpcSubscription {
        /**
         * Synchronized because nodes can be added and removed from several threads; getNodes and
         * the replay copy it to hand out a stable snapshot.
         */
        private final List<OpcSubscriptionNode> subscriptionNodes = Collections.synchronizedList(Lists.<OpcSubscriptionNode>newArrayList());
        /**
         * Volatile so the replay can read the latest settings without taking a lock; modify
         * replaces the set rather than changing it.
         */
        private volatile PropertySet properties;
        private final String connectionName;
        private final String subscriptionName;

        OpcSubscriptionImpl(String connectionName, String subscriptionName, PropertySet properties) {
            this.connectionName = connectionName;
            this.subscriptionName = subscriptionName;
            this.properties = new BasicPropertySet(properties);
        }

        public String getConnectionName() {
            return connectionName;
        }

        public String getSubscriptionName() {
            return subscriptionName;
        }

        PropertySet getProperties() { return properties; }

        @Override
        public void modify(PropertySet properties) {
            // Listeners get the same copy that is stored, so later changes to the caller's set
            // reach neither.
            BasicPropertySet copy = new BasicPropertySet(properties);
            this.properties = copy;
            notifyListenersAsync(connectionName, listener -> listener.onSubscriptionModified(subscriptionName, copy));
        }

        @Override
        public ImmutableList<? extends OpcSubscriptionNode> getNodes() {
            return ImmutableList.copyOf(subscriptionNodes);
        }

        @Override
        public void createNodes(List<? extends OpcSubscriptionNode> nodes) {
            subscriptionNodes.addAll(nodes);
            notifyListenersAsync(connectionName, listener -> listener.onNodesCreated(subscriptionName, nodes));
        }

        @Override
        public void modifyNodes(List<? extends OpcSubscriptionNode> nodes) {
            // The local node list is left unchanged; listeners are only notified.
            notifyListenersAsync(connectionName, listener -> listener.onNodesModified(subscriptionName, nodes));
        }

        @Override
        public void deleteNodes(List<? extends OpcSubscriptionNode> nodes) {
            // Removes nodes by equals, so only equal instances are dropped; nodes not present are
            // ignored.
            subscriptionNodes.removeAll(nodes);
            notifyListenersAsync(connectionName, listener -> listener.onNodesDeleted(subscriptionName, nodes));
        }

    }

    /**
     * The existence check and the put share one lock, so of two calls with the same connection and
     * subscription name only one succeeds and the other throws.
     */
    OpcSubscription createSubscription(String connectionName, String subscriptionName, PropertySet properties) throws Exception {
        synchronized (this) {
            if (subscriptionTable.contains(connectionName, subscriptionName)) {
                throw new Exception("subscription already exists: " + subscriptionName);
            }
            OpcSubscriptionImpl sub = new OpcSubscriptionImpl(connectionName, subscriptionName, properties);
            subscriptionTable.put(connectionName, subscriptionName, sub);
            notifyListenersAsync(connectionName, listener -> listener.onSubscriptionCreated(subscriptionName, properties));
            return sub;
        }
    }

    /**
     * Deleting a name that is not present sends no notification.
     */
    synchronized void deleteSubscription(String connectionName, String subscriptionName) {
        synchronized (this) {
            OpcSubscriptionImpl sub = subscriptionTable.remove(connectionName, subscriptionName);
            if (sub != null) {
                notifyListenersAsync(connectionName, listener -> listener.onSubscriptionDeleted(subscriptionName));
            }
        }
    }

    /**
     * The listener is registered before the replay, then each existing subscription on the
     * connection yields a created task followed by a nodes-created task carrying a node snapshot.
     */
    public void addModelChangeListener(String connectionName, ModelChangeListener listener) {
        modelChangeListeners.put(connectionName, listener);
        // Replay current state of the subscription model
        synchronized (this) {
            Map<String, OpcSubscriptionImpl> map = subscriptionTable.row(connectionName);
            map.forEach((name, sub) -> {
                // Read here, so the created callback reports the settings current at submission
                // rather than at execution.
                final PropertySet subProperties = sub.properties;
                // This is a snapshot of the subscription's node list, so the replay reports what the
                // list holds when the task is submitted.
                final List<OpcSubscriptionNode> subscriptionNodes = ImmutableList.copyOf(sub.subscriptionNodes);
                notificationQueue.submit(() -> {
                    // Notify with the current state
                    listener.onSubscriptionCreated(name, subProperties);
                });
                notificationQueue.submit(() -> {
                    listener.onNodesCreated(name, subscriptionNodes);
                });
            });
        }
    }

    /**
     * Removes one registration of this listener; queued notifications that have not yet run will
     * not reach it, since listeners are looked up when each task runs.
     */
    public void removeModelChangeListener(String connectionName, ModelChangeListener listener) {
        modelChangeListeners.remove(connectionName, listener);
    }

    /**
     * Looks up the connection's listeners inside the task, so it uses those registered when the
     * task runs, and holds the multimap lock while iterating, as Guava requires for its
     * synchronized views.
     */
    private void notifyListenersAsync(String connectionName, Consumer<ModelChangeListener> listenerConsumer) {
        notificationQueue.submit(() -> {
            List<ModelChangeListener> listeners = modelChangeListeners.get(connectionName);
            synchronized (modelChangeListeners) {
                listeners.forEach(listenerConsumer);
            }
        });
    }
}
