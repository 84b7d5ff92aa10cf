/*
 * Keeps a tag group's OPC actors on server-side subscriptions, one OpcSubscription per server
 * name, and tracks every actor in an identity set whether or not it is currently subscribed on a
 * server. subscribe and unsubscribe edit the tracked set. They forward to subscribeInternal or
 * unsubscribeInternal only when enabled, and subscribe also requires a rate above zero. Those
 * helpers group nodes by server and create, fill, empty or delete the server subscriptions.
 * setEnabled and modify replay the tracked set through the same helpers, so disabling the group or
 * setting the rate to zero drops the server subscriptions while the nodes are remembered. startup
 * must run first, because subscribe, modify and setEnabled read properties.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.opc.OpcSubscription;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The subscription is the group of operations done on a single opc subscription.
 * Updating the properties changes the scan rate on the server, unsubscribing removes the
 * nodes from getting data but may or may not cancel and delete the subscription inside the opc server.
 */
class SubscribedModeSubscription implements TagGroupSubscription {

    private final LoggerEx logger;

    /**
     * Maps a server name to its OpcSubscription. An entry exists only after createSubscription
     * succeeds for that server, and it is removed when unsubscribeInternal runs with delete.
     */
    private final ConcurrentMap<String, OpcSubscription> subscriptions = Maps.newConcurrentMap();
    /**
     * Identity set, so actors that are equal but distinct objects are tracked separately. The set
     * is not thread-safe; the synchronized methods guard it.
     */
    private final Set<OpcActor> nodes = Sets.newIdentityHashSet();
    private volatile PropertySet properties;
    private final OpcConnectionManager opcManager;
    private final GatewayContext context;
    private final String subscriptionName;
    private final TagGroupMode mode;
    /**
     * Starts from whether the redundancy activity level is warm. A gateway that starts non-warm
     * tracks nodes without subscribing them on a server until setEnabled(true) is called.
     */
    private boolean enabled = false;

    SubscribedModeSubscription(GatewayContext context, String subscriptionName, TagGroupMode mode) {
        this.logger = LoggerEx.newBuilder().mdcContext("subscriptionName", subscriptionName)
            .build("tags.execution.actors.opc.subscription");
        this.context = context;
        this.subscriptionName = subscriptionName;
        this.mode = mode;
        this.enabled = context.getRedundancyManager()
            .getCurrentState()
            .getActivityLevel()
            .isWarm();
        this.opcManager = context.getOpcManager();
    }

    @Override
    public OpcDataMode getDataMode() {
        return OpcDataMode.Subscribed;
    }

    @Override
    public synchronized void startup(PropertySet properties) {
        this.properties = properties;
    }

    @Override
    public synchronized void shutdown() {
        // Each delete runs in its own try, so one failing server does not stop the others, and
        // both collections are cleared afterwards regardless.
        for (OpcSubscription s : subscriptions.values()) {
            if (s != null) {
                try {
                    opcManager.deleteSubscription(s);
                } catch (Exception e) {
                    logger.error("Error shutting down OPC subscription.", e);
                }
            }
        }
        subscriptions.clear();
        nodes.clear();
        logger.debugf("Subscription '%s' shut down", subscriptionName);
    }


    // subscriptions don't do anything on the polled read.
    @Override
    public void polledExecute() {
    }

    @Override
    public void setEnabled(boolean value) {
        synchronized (this) {
            // Propagate the enabled flag to all the nodes (even if they haven't been subscribed yet)
            this.getNodes().forEach(actor -> actor.setEnabled(value));

            if (enabled != value) {
                logger.debugf("Setting enabled to '%s'", value);
                enabled = value;

                // restart or kill the subscription.
                int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
                // Enabling with a rate of zero takes the else branch. That keeps the server side
                // empty, and because delete is true the subscriptions are removed rather than just
                // emptied.
                if (rate > 0 && enabled) {
                    subscribeInternal(getNodes());
                } else {
                    unsubscribeInternal(getNodes(), true);
                }
            }
        }
    }

    @Override
    public synchronized void modify(PropertySet properties) {
        this.properties = properties;
        int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
        // Example: a rate change from 1000 to 500 modifies each existing subscription in place.
        // From 1000 to 0 it unsubscribes and deletes everything. From 0 to 500 it finds the map
        // empty and subscribes the tracked nodes again.
        if (rate > 0) {
            subscriptions.values()
                .forEach(subscription -> subscription.modify(properties));
            // After a rate of zero the server subscriptions are gone; subscribe the tracked nodes again.
            if (enabled && subscriptions.isEmpty()) {
                subscribeInternal(getNodes());
            }
        } else {
            // Only the server side is cleared; the tracked nodes stay, so a later nonzero rate can
            // restore them.
            unsubscribeInternal(new ArrayList<>(nodes), true);
        }
    }

    @Override
    public synchronized boolean contains(OpcActor node) {
        return nodes.contains(node);
    }

    @Override
    public synchronized void subscribe(List<OpcActor> nodes) {
        // Only nodes that are not already tracked go on, so subscribing the same actor twice
        // creates no second server node.
        List<OpcActor> newNodes = nodes.stream()
            .filter(n -> !this.nodes.contains(n))
            .collect(Collectors.toList());

        if (!newNodes.isEmpty()) {
            this.nodes.addAll(newNodes);
            int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
            // only subscribe to server if rate > 0 and enabled
            if (rate > 0 && enabled) {
                subscribeInternal(newNodes);
            }
        }
    }

    protected void subscribeInternal(List<OpcActor> nodes) {
        Map<String, List<OpcSubscriptionNode>> grouped =
            nodes.stream().collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName, nodesByServer) -> {
            OpcSubscription subscription = subscriptions.get(serverName);
            logger.debugf("[%s/%s] Subscribing %d nodes", serverName, subscriptionName, nodesByServer.size());
            // A failed creation leaves no map entry, so the next subscribeInternal for that server
            // tries again. Until then, its nodes carry a configuration-error quality.
            if (subscription == null) {
                try {
                    subscription = context.getOpcManager()
                        .createSubscription(serverName, subscriptionName, properties);
                    subscriptions.put(serverName, subscription);
                    logger.debugf("Created subscription '%s' on server '%s'", subscriptionName, serverName);
                } catch (Exception e) {
                    logger.warnf("Unable to create subscription '%s' on connection '%s'", subscriptionName, serverName);
                    nodesByServer.forEach(a -> a.setQuality(QualityCode.Error_Configuration));
                }
            }

            if (subscription != null) {
                subscription.createNodes(nodesByServer);
                logger.tracef("[%s/%s] Created subscription nodes: %s", serverName, subscriptionName, nodesByServer);
            }

            // Checked whether or not creation succeeded, so a missing connection is reported on
            // each node with the server's name in the quality.
            if (opcManager.getConnection(serverName) == null) {
                String message = String.format("Server \"%s\" does not exist.", serverName);
                QualityCode configError = QualityCode.Error_Configuration.derive(message);
                nodesByServer.forEach(a -> a.setQuality(configError));
            }
        });
    }

    @Override
    public synchronized void unsubscribe(List<OpcActor> nodes) {
        // Nodes leave the tracked set even while disabled, so a later enable does not subscribe
        // them again.
        nodes.forEach(this.nodes::remove);
        // only do this if enabled, otherwise we're already unsubscribed.
        if (enabled) {
            // delete is true only when this removal empties the tracked set. Example: with a and b
            // on one server, unsubscribing a only deletes a's node; unsubscribing b afterwards
            // removes and deletes the server subscription.
            unsubscribeInternal(nodes, this.nodes.isEmpty());
        }
    }

    protected void unsubscribeInternal(List<OpcActor> nodes, boolean delete) {
        Map<String, List<OpcSubscriptionNode>> grouped =
            nodes.stream().collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName, ns) -> {
            // With delete, the map entry is removed before the subscription is deleted, so a later
            // subscribeInternal for that server creates a new one.
            OpcSubscription subscription = delete
                                           ? subscriptions.remove(serverName)
                                           : subscriptions.get(serverName);

            logger.debugf("[%s/%s] Unsubscribing %d nodes. Removed: %s",
                serverName,
                subscriptionName,
                ns.size(),
                delete);

            if (subscription != null) {
                subscription.deleteNodes(ns);
                logger.tracef("[%s/%s] Deleted subscription nodes: %s", serverName, subscriptionName, ns);
                if (delete) {
                    context.getOpcManager().deleteSubscription(subscription);
                }
            } else {
                logger.debugf("[%s/%s] Could not find subscription for nodes: %s", serverName, subscriptionName, ns);
            }
        });
    }

    @Override
    public synchronized @Nullable TagGroupMode getMode() {
        return mode;
    }

    @Override
    public synchronized List<OpcActor> getNodes() {
        // Returns a copy, so callers iterate a snapshot rather than the monitor-guarded set.
        return new ArrayList<>(nodes);
    }

}
