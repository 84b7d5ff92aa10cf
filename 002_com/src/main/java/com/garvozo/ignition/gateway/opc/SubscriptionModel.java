package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Tracks named subscriptions and, per OPC server name, the listeners that must hear about nodes
 * and rates changing in them.
 */
public class SubscriptionModel {

    /**
     * Quality given to newly added nodes when no listener is registered for their server.
     */
    private static final Quality SERVER_NOT_FOUND =
        QualityUtils.derive(DataQuality.CONFIG_ERROR,"OPC.Errors.ServerNotFound");

    /**
     * Keyed by exact subscription name; every compound check-then-act on it synchronizes on the
     * map itself.
     */
    protected Map<String, SubscriptionInfo> subscriptions;
    /**
     * Keyed by lower-cased server name, so server lookups here are case-insensitive.
     */
    protected Map<String, EventListenerList> listenerLists;
    Logger log;

    public SubscriptionModel() {
        log = Logger.getLogger(getClass());
        subscriptions = Collections.synchronizedMap(new HashMap<String, SubscriptionInfo>());
        listenerLists = Collections.synchronizedMap(new HashMap<String, EventListenerList>());
    }

    /**
     * Returns copies of node lists, so callers can iterate without holding locks; subscriptions
     * with no entry for the server are left out.
     */
    public List<Subscription> getSubscriptions(String serverName) {
        List<Subscription> list = new ArrayList<Subscription>();

        synchronized(subscriptions) {
            for (SubscriptionInfo info : subscriptions.values()) {
                List<SubscribableNode> nodes = info.getNodes(serverName, false);
                if (nodes != null)
                    list.add(new Subscription(info.getName(), info.getRate(), new ArrayList<SubscribableNode>(nodes)));
            }
        }

        return list;
    }

    /**
     * Get all subscriptions that the model is currently operating on.
     * This differs from getSubscriptions() since this does not require a server name.
     * @return A snapshot of all subscriptions.
     */
    List<SubscriptionInfo> getAllSubscriptions() {
                ArrayList list;
        synchronized (subscriptions) {
            list = new ArrayList(subscriptions.values());
        }
        return list;
    }

    /**
     * Creates and stores an empty listener list on first request, so a server name never seen
     * before still gets a list.
     */
    protected EventListenerList getListenerList(String serverName) {
        synchronized(listenerLists) {
            serverName = serverName.toLowerCase();
            EventListenerList list = listenerLists.get(serverName);
            if (list == null) {
                list = new EventListenerList();
                listenerLists.put(serverName, list);
            }
            return list;
        }
    }

    /**
     * Get the information about an existing subscription. If the subscription doesn't
     * yet exist, create an empty one and return that. The caller should add the
     * appropriate subscribable node information to fill the subscription out.
     */
    public SubscriptionInfo getSubscriptionInfo(final String subscriptionName) {
        // A missing name is created with rate -1, so simply looking up a subscription registers it
        // in the model.
        synchronized(subscriptions) {
            SubscriptionInfo info = subscriptions.get(subscriptionName);

            if (info == null) {
                info = new SubscriptionInfo(subscriptionName, -1);
                subscriptions.put(subscriptionName, info);
            }

            return info;
        }
    }

    public void addListener(String serverName, SubscriptionChangeListener listener) {
        EventListenerList list = getListenerList(serverName);

        // Holding the subscriptions lock while replaying keeps the new listener from seeing a
        // concurrent modification between registration and the replay of current state.
        synchronized(subscriptions) {
            list.add(SubscriptionChangeListener.class, listener);

            List<Subscription> existing = getSubscriptions(serverName);
            for (Subscription s : existing) {
                // Old and new rate are equal, so the replayed event only reports existing nodes as
                // additions.
                SubscriptionChangeEvent evt = new SubscriptionChangeEvent(this, s.getName(),s.getRate(),s.getRate());
                evt.getAddedNodes().addAll(s.getNodes());

                listener.subscriptionChanged(evt);
            }
        }
    }

    public void removeListener(String serverName, SubscriptionChangeListener listener) {
        EventListenerList list = getListenerList(serverName);
        list.remove(SubscriptionChangeListener.class, listener);
    }

    public void setSubscriptionRate(final String subscriptionName, final int newRate) {
        log.debug("Setting subscription " + subscriptionName + " rate to " + newRate + " ms");

        // May create the subscription as a side effect if the name is unknown.
        SubscriptionInfo subscription = getSubscriptionInfo(subscriptionName);
        if (subscription.getRate() == newRate)
            return; // shortcut if no change.

        // Built before setRate so the event carries the previous rate.
        SubscriptionChangeEvent event = new SubscriptionChangeEvent(this, subscriptionName, subscription.getRate(),newRate);

        subscription.setRate(newRate);

        // Only servers that have ever held nodes in this subscription are notified; iterates a key
        // snapshot.
        for(String serverName : subscription.getInterestedServers()) {
            EventListenerList listenerList = getListenerList(serverName);

            Object[] listeners = listenerList.getListenerList();
            // Listener arrays hold class and listener pairs, so the step is 2 and the listener
            // sits at i+1; walking backwards notifies the most recently added first.
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i] == SubscriptionChangeListener.class) {
                    ((SubscriptionChangeListener)listeners[i+1]).subscriptionChanged(event);
                }
            }
        }
    }

    public void cancelSubscription(final String subscriptionName) {
        log.debug("Cancelling subscription " + subscriptionName);

        synchronized(subscriptions) {
            // Nodes are removed first so listeners see removals before the rate drops to -1.
            SubscriptionInfo subscription = getSubscriptionInfo(subscriptionName);
            unsubscribe(subscription.getAllNodes());
            // Rate -1 marks the subscription as inactive for listeners.
            setSubscriptionRate(subscriptionName,-1);
            // Shouldn't really be necessary; but just in case this subscription hierarchy is
            // still sitting around somewhere we'll make sure it won't get used again.
            subscriptions.remove(subscriptionName);
        }
    }


    /**
     * Enables auto-cancel of the named subscription. When auto cancel
     * is enabled, if the subscription's last node is unsubscribed, the
     * subscription will be cancelled. Subsequently enabling auto-cancel
     * will not cause a subscription without members to be removed until
     * the next removal event; so make sure to call enableAutoCancel() before
     * unsubscribing nodes.
     * @param subscriptionName The subscription to enable auto-cancel for.
     */
    public void enableAutoCancel(final String subscriptionName) {
        log.debug("Enabling auto cancel for subscription " + subscriptionName);
        synchronized(subscriptions) {
            SubscriptionInfo subscription = getSubscriptionInfo(subscriptionName);
            subscription.setAutoCancel(true);
        }
    }

    /**
     * Add the nodes given to the subscriptions they request. The subscriptions
     * will be automatically created if they don't exist.
     *
     * @param nodes The nodes to add to subscriptions.
     */
    public void subscribe(List<? extends SubscribableNode> nodes) {
        // A null list is logged as 0 nodes and then ignored.
        log.debug("Subscribing to " + (nodes == null ? 0 : nodes.size()) + " nodes.");
        modifySubscriptions(nodes, true);
    }

    /**
     * Remove nodes from any subscription they happen to be a member of. This effectively
     * means that those tag groups will no longer have updates propagated to them, though
     * the tag groups will not explicitly be notified of this event. The caller should not
     * make assumptions that this will immediately take effect - that depends on the handler
     * of that object.
     *
     * @param nodes The nodes to remove from subscriptions.
     */
    public void unsubscribe(List<? extends SubscribableNode> nodes) {
        log.debug("Unsubscribing from " + (nodes == null ? 0 : nodes.size()) + " nodes.");
        modifySubscriptions(nodes, false);
    }

    private void modifySubscriptions(final List<? extends SubscribableNode> nodes,
                                     final boolean add)
    {
        // Nodes are batched per server and subscription so each listener gets one event per pair
        // rather than one per node.
        if (nodes == null)
            return;

        // Map of server name to (map of subscription name to event containing changes for that subscription for that server)
        Map<String, Map<String,SubscriptionChangeEvent>> byServerBySub = new HashMap<String,Map<String,SubscriptionChangeEvent>>();
        Set <String> modifiedSubscriptions = new HashSet<String>();

        for(SubscribableNode node : nodes) {
            // Nodes missing any part of their definition are skipped and flagged CONFIG_ERROR
            // rather than failing the whole batch.
            if (node == null || node.getNodeSubscriptionDefinition() == null || node.getNodeSubscriptionDefinition().getServerNodeId() == null
                    || node.getNodeSubscriptionDefinition().getServerNodeId().getNodeId() == null) {
                log.warn("Ignoring ill-specified node: " + node, new Exception()); // give a stack trace
                if (node != null) node.setQuality(CommonQualities.CONFIG_ERROR);
                continue;
            }

            // Grouping here uses the server name as given; getListenerList and getNodes lower-case
            // it, so names differing only in case form separate groups that hit the same
            // listeners.
            String serverName = node.getNodeSubscriptionDefinition().getServerNodeId().getServerName();
            String subscriptionName = node.getNodeSubscriptionDefinition().getSubscriptionName();

            Map<String,SubscriptionChangeEvent> svrSub = byServerBySub.get(serverName);
            if (svrSub == null) {
                svrSub = new HashMap<String,SubscriptionChangeEvent>();
                byServerBySub.put(serverName, svrSub);
            }

            SubscriptionChangeEvent event = svrSub.get(subscriptionName);
            if (event == null) {
                event = new SubscriptionChangeEvent(this, subscriptionName);
                svrSub.put(subscriptionName, event);
            }

            if (add)
                event.getAddedNodes().add(node);
            else
                event.getRemovedNodes().add(node);
        }


        for(Map.Entry<String,Map<String,SubscriptionChangeEvent>> serverEntry : byServerBySub.entrySet()) {
            String serverName = serverEntry.getKey();
            EventListenerList listenerList = getListenerList(serverName);

            for(Map.Entry<String,SubscriptionChangeEvent> subscriptionEntry : serverEntry.getValue().entrySet()) {
                String subscriptionName = subscriptionEntry.getKey();
                SubscriptionChangeEvent event = subscriptionEntry.getValue();

                // A subscription can go from nonexistent to existing to having members.
                // In this case, a change from nonexistent to existing changes the rate, which
                // is not represented normally using the event system.

                boolean isNewSub = false;
                // Looking up an unknown subscription creates it with rate -1.
                SubscriptionInfo subscription = getSubscriptionInfo(subscriptionName);
                modifiedSubscriptions.add(subscriptionName); // note that we've touched this subscription - used for auto-cancel later. Start out pessimistic.

                if (add) {
                    // True when this server had no nodes in the subscription before; the event
                    // then shows the old rate as -1.
                    isNewSub = subscription.addSubscribableNodes(event.getAddedNodes());
                } else {
                    subscription.removeSubscribableNodes(event.getRemovedNodes());
                }

                // Example: first add to a subscription at 1000 ms gives old -1 and new 1000; later
                // adds give 1000 and 1000.
                event.setOldRate(isNewSub ? -1 : subscription.getRate());
                event.setNewRate(subscription.getRate());

                // Listeners receive read-only views of the node lists so one listener cannot
                // change what the next one sees.
                event.setAddedNodes(Collections.unmodifiableList(event.getAddedNodes()));
                event.setRemovedNodes(Collections.unmodifiableList(event.getRemovedNodes()));

                Object[] listeners = listenerList.getListenerList();
                // With no listener for the server, nobody will service the added nodes, so they
                // are marked server-not-found immediately.
                if (listeners.length==0) for(SubscribableNode n : event.getAddedNodes()) n.setQuality(SERVER_NOT_FOUND);
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i] == SubscriptionChangeListener.class) {
                        ((SubscriptionChangeListener)listeners[i+1]).subscriptionChanged(event);
                    }
                }
            }


        }

        // Auto-cancel runs only after every listener has seen its removal events.
        if (!add) {
            // unsubscribes have been successful. Now do auto-cancels if enabled.
            synchronized(subscriptions) {
                for (String sub : modifiedSubscriptions) {
                    SubscriptionInfo info = getSubscriptionInfo(sub);
                    // Only subscriptions touched in this batch are checked, so enabling
                    // auto-cancel on an already empty one has no effect until the next removal.
                    if (info.getAllNodes().size() == 0 && info.getAutoCancel()) {
                        cancelSubscription(sub);
                    }
                }
            }
        }
    }

    /**
     * A SubscriptionInfo is an object that describes the absolute state of a subscription.
     * It contains a list of the members of this subscription, and the rate this subscription
     * is set to.
     */
    public static class SubscriptionInfo {

        /**
         * Keyed by lower-cased server name; each value is a synchronized list.
         */
        protected Map<String, List<SubscribableNode>> serverNodes;
        protected String name;
        /**
         * -1 until a rate is set.
         */
        protected int rate;
        protected boolean autoCancel = false;

        SubscriptionInfo(String name, int rate) {
            serverNodes = Collections.synchronizedMap(new HashMap<String, List<SubscribableNode>>());

            this.name = name;
            this.rate = rate;
        }

        public int getRate()        { return rate;      }
        public String getName()     { return name;      }
        public boolean getAutoCancel() { return autoCancel; }

        public void setRate(int rate)   { this.rate = rate;                             }
        public void setAutoCancel(boolean value)    { this.autoCancel = value;          }


        /**
         * Returns a copy so callers may iterate while nodes are added or removed.
         */
        Iterable<String> getInterestedServers() {
            return new ArrayList<String>(serverNodes.keySet());
        }

        List<SubscribableNode> getNodes(String serverName)  { return getNodes(serverName, true); }

        /**
         * With create false a server with no entry yields null instead of an empty list being
         * stored.
         */
        List<SubscribableNode> getNodes(String serverName, boolean create) {
            synchronized(serverNodes) {
                List<SubscribableNode> list = serverNodes.get(serverName.toLowerCase());
                if (list == null && create) {
                    list = Collections.synchronizedList(new ArrayList<SubscribableNode>());
                    serverNodes.put(serverName.toLowerCase(), list);
                }
                return list;
            }
        }

        /**
         * Returns a new list built under the map lock.
         */
        public List<SubscribableNode> getAllNodes() {
            synchronized(serverNodes) {
                int count = 0;
                for (List<SubscribableNode> list : serverNodes.values()) {
                    count += list.size();
                }

                List<SubscribableNode> all = new ArrayList<SubscribableNode>(count);
                for (List<SubscribableNode> list : serverNodes.values()) {
                    all.addAll(list);
                }

                return all;
            }
        }

        public List<NodeSubscriptionDefinition> getAllNodeDefinitions() {
            synchronized(serverNodes) {
                int count = 0;
                for (List<SubscribableNode> list : serverNodes.values()) {
                    count += list.size();
                }

                List<NodeSubscriptionDefinition> all = new ArrayList<NodeSubscriptionDefinition>(count);
                for (List<SubscribableNode> list : serverNodes.values()) {
                    synchronized(list) {
                        for(SubscribableNode node : list) {
                            all.add(node.getNodeSubscriptionDefinition());
                        }
                    }
                }

                return all;
            }
        }

        /**
         * Add the given list of nodes to the subscription. The nodes are assumed to be
         * all from the same server.
         * @param nodes List of SubscribableNodes to belong to this subscription.
         * @return True if the subscription had no nodes for that server before.
         */
        boolean addSubscribableNodes(List<SubscribableNode> nodes) {
            boolean retVal = false;

            // Null or empty input adds nothing and reports false.
            if (nodes == null || nodes.size()<1) return false;
            // Only the first node's server is read; all nodes go to that server's list.
            String serverName = nodes.get(0).getNodeSubscriptionDefinition().getServerNodeId().getServerName();

            List<SubscribableNode> internalList = getNodes(serverName);
            // An entry emptied by earlier removals also counts as new here.
            if (internalList.size() == 0)
                retVal = true;

            internalList.addAll(nodes);

            return retVal;
        }

        /**
         * Given a list of nodes, remove them from this subscription. The nodes are assumed to be
         * all from the same server.
         */
        void removeSubscribableNodes(List<SubscribableNode> nodes) {
            if (nodes == null || nodes.size()<1) return;
            String serverName = nodes.get(0).getNodeSubscriptionDefinition().getServerNodeId().getServerName();

            List<SubscribableNode> internalList = getNodes(serverName);
            // Uses equals; removes every matching occurrence.
            internalList.removeAll(nodes);
        }
    }
}
