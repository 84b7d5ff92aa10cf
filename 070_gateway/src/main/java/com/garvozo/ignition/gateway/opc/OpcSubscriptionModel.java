/*
 * Keeps the OPC subscriptions of each connection and tells per-connection listeners about every
 * change to them. Subscriptions sit in a table keyed by connection name and subscription name.
 * Creating or deleting one, or changing one through its own methods, queues a listener callback on
 * one execution queue instead of calling listeners directly. A listener added later first gets a
 * replay of the current subscriptions and their nodes for its connection. It can therefore receive
 * a creation event twice, and handlers must tolerate repeats.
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

public class OpcSubscriptionModel {
    /**
     * The synchronized wrapper guards puts and removals; iteration in notifyListenersAsync locks
     * on this same object, as iterating a synchronized multimap view requires.
     */
    private final ListMultimap<String, ModelChangeListener> modelChangeListeners = Multimaps.synchronizedListMultimap(
        ArrayListMultimap.create()
    );
    /**
     * HashBasedTable is not thread-safe, so every access to it happens inside a synchronized
     * method of this class.
     */
    private final Table<String, String, OpcSubscriptionImpl> subscriptionTable = HashBasedTable.create();
    /**
     * All listener callbacks, including replays for new listeners, are submitted here and run on
     * the given executor, not on the caller's thread.
     */
    private final ExecutionQueue notificationQueue;

    OpcSubscriptionModel(ExecutorService executor) {
        notificationQueue = new ExecutionQueue(executor);
    }

    /**
     * Throws if the pair already exists, so a subscription name can be reused only on another
     * connection or after deletion. Listeners are queued only once the table holds the new
     * subscription.
     */
    synchronized OpcSubscription createSubscription(
        String connectionName,
        String subscriptionName,
        PropertySet preferences
    ) throws Exception {
        if (subscriptionTable.contains(connectionName, subscriptionName)) {
            throw new Exception("subscription already exists: " + subscriptionName);
        }

        var subscription = new OpcSubscriptionImpl(
            connectionName,
            subscriptionName,
            preferences
        );
        subscriptionTable.put(connectionName, subscriptionName, subscription);

        // notify listeners
        notifyListenersAsync(connectionName, listener -> listener.onSubscriptionCreated(subscriptionName, preferences));

        return subscription;
    }

    /**
     * Deleting an unknown pair does nothing and sends no event.
     */
    synchronized void deleteSubscription(String connectionName, String subscriptionName) {
        var subscription = subscriptionTable.remove(connectionName, subscriptionName);
        if (subscription != null) {
            notifyListenersAsync(connectionName, listener -> listener.onSubscriptionDeleted(subscriptionName));
        }
    }

    /**
     * Registration and replay both run under this model's lock, so no subscription can be created
     * or deleted between them.
     */
    public synchronized void addModelChangeListener(String connectionName, ModelChangeListener listener) {
        modelChangeListeners.put(connectionName, listener);

        // Sync supplied listener with current state of subscription model. Once we add the listener to the
        // modelChangeListeners Multimap (which uses a synchronized ArrayList for the list values), the listener will
        // receive events as soon as notifyListenersAsync() is called. These events may conflict with what we are about
        // to supply. This is fine because when clients handle these events, they should be idempotent just like the
        // events we deliver here.
        subscriptionTable
            .row(connectionName)
            .forEach((name, subscription) -> {
                // Properties and a node snapshot are captured now, not when the queued task runs,
                // so the replay reflects the state at registration time.
                var properties = subscription.properties;
                var subscriptionNodes = subscription.getNodes();
                notificationQueue.submit(() -> listener.onSubscriptionCreated(name, properties));
                notificationQueue.submit(() -> listener.onNodesCreated(name, subscriptionNodes));
            });
    }

    /**
     * Not synchronized on the model; the multimap's own lock covers the removal. Queued events
     * look up listeners only when they run, so a removed listener misses them. Replay tasks from
     * addModelChangeListener hold the listener directly and still run.
     */
    public void removeModelChangeListener(String connectionName, ModelChangeListener listener) {
        modelChangeListeners.remove(connectionName, listener);
    }

    /**
     * The listener list is fetched when the task runs, not when it is queued, so the event reaches
     * whoever is registered at that moment.
     */
    private void notifyListenersAsync(String connectionName, Consumer<ModelChangeListener> listenerConsumer) {
        notificationQueue.submit(() -> {
            // get returns a live view of the connection's list, so it is iterated under the
            // multimap's lock to avoid concurrent modification from adds and removes.
            var listeners = modelChangeListeners.get(connectionName);
            synchronized (modelChangeListeners) {
                listeners.forEach(listenerConsumer);
            }
        });
    }

    public interface ModelChangeListener {
        void onSubscriptionCreated(String subscriptionName, PropertySet properties);

        void onSubscriptionModified(String subscriptionName, PropertySet properties);

        void onSubscriptionDeleted(String subscriptionName);

        void onNodesCreated(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);

        void onNodesModified(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);

        void onNodesDeleted(String subscriptionName, List<? extends OpcSubscriptionNode> nodes);
    }

    /**
     * Inner class, so its change methods can queue events to the enclosing model's listeners;
     * instances are only created by createSubscription.
     */
    private class OpcSubscriptionImpl implements OpcSubscription {
        private final String connectionName;
        private final String subscriptionName;
        /**
         * Volatile so a modify on one thread is visible to readers such as the replay in
         * addModelChangeListener.
         */
        private volatile PropertySet properties;
        /**
         * Holds nodes in insertion order; it is wrapped because createNodes, deleteNodes and
         * getNodes may run on different threads.
         */
        private final List<OpcSubscriptionNode> subscriptionNodes = Collections.synchronizedList(Lists.newArrayList());

        OpcSubscriptionImpl(String connectionName, String subscriptionName, PropertySet properties) {
            this.connectionName = connectionName;
            this.subscriptionName = subscriptionName;
            this.properties = new BasicPropertySet(properties); // defensive copy
        }

        @Override
        public String getConnectionName() {
            return connectionName;
        }

        @Override
        public String getSubscriptionName() {
            return subscriptionName;
        }

        PropertySet getProperties() {
            return properties;
        }

        @Override
        public void modify(PropertySet preferences) {
            // The same copy is stored and sent, so listeners see exactly the stored properties,
            // and later changes to the caller's set affect neither.
            var copy = new BasicPropertySet(preferences);
            this.properties = copy;
            notifyListenersAsync(connectionName, listener -> listener.onSubscriptionModified(subscriptionName, copy));
        }

        @Override
        public ImmutableList<? extends OpcSubscriptionNode> getNodes() {
            // Copying under the list's own lock is needed because iterating a synchronized list is
            // not atomic by itself.
            synchronized (subscriptionNodes) {
                return ImmutableList.copyOf(subscriptionNodes);
            }
        }

        @Override
        public void createNodes(List<? extends OpcSubscriptionNode> nodes) {
            // Nodes are appended without a duplicate check, so creating the same node twice stores
            // it twice.
            subscriptionNodes.addAll(nodes);
            var nodesCopy = List.copyOf(nodes);
            notifyListenersAsync(connectionName, listener -> listener.onNodesCreated(subscriptionName, nodesCopy));
        }

        @Override
        public void modifyNodes(List<? extends OpcSubscriptionNode> nodes) {
            // Stored nodes are left unchanged and only listeners hear of the change; List.copyOf
            // rejects null elements with NullPointerException.
            var nodesCopy = List.copyOf(nodes);
            notifyListenersAsync(connectionName, listener -> listener.onNodesModified(subscriptionName, nodesCopy));
        }

        @Override
        public void deleteNodes(List<? extends OpcSubscriptionNode> nodes) {
            // removeAll drops every stored node equal to one given, so duplicates added by
            // createNodes are all removed.
            subscriptionNodes.removeAll(nodes);
            var nodesCopy = List.copyOf(nodes);
            notifyListenersAsync(connectionName, listener -> listener.onNodesDeleted(subscriptionName, nodesCopy));
        }
    }
}
