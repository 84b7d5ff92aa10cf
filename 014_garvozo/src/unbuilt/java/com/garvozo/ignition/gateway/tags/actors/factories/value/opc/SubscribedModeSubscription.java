/*
 * Keeps a tag group's OPC actors on server-side OPC subscriptions: nodes is every actor the group
 * tracks, and subscriptions holds one OpcSubscription per server name, created when first needed.
 * subscribe and unsubscribe update nodes and, when the group is enabled with a positive rate, pass
 * the change on through subscribeInternal and unsubscribeInternal. Disabling, or a rate of zero or
 * less, deletes the server subscriptions but keeps nodes, so a later enable or positive rate
 * subscribes them again. startup must run first because these paths read properties.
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
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.opc.OpcSubscription;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

class SubscribedModeSubscription implements TagGroupSubscription {

    private final LoggerEx logger;

    private final ConcurrentMap<String, OpcSubscription> subscriptions = Maps.newConcurrentMap();
    /**
     * Identity set, so actors match by reference; guarded by the monitor.
     */
    private final Set<OpcActor> nodes = Sets.newIdentityHashSet();

    private volatile PropertySet properties;
    private final OpcConnectionManager opcManager;
    private final ProviderContext context;
    private final String subscriptionName;
    private final TagGroupMode mode;

    /**
     * Starts as whether the redundancy state is warm.
     */
    private boolean enabled = false;

    SubscribedModeSubscription(ProviderContext context, String subscriptionName, TagGroupMode mode) {
        this.logger = LoggerEx.newBuilder()
                .mdcContext("subscriptionName", subscriptionName)
                .build("tags.execution.actors.opc.subscription");

        this.context = context;
        this.subscriptionName = subscriptionName;
        this.mode = mode;

        enabled = context.getGatewayContext().getRedundancyManager().getCurrentState().getActivityLevel().isWarm();
        opcManager = context.getGatewayContext().getOpcManager();
    }

    @Override
    public OpcDataMode getDataMode() {
        return OpcDataMode.Subscribed;
    }

    @Override
    public synchronized void startup(PropertySet properties) {
        this.properties = properties;
    }

    /**
     * Shutdown this subscription list.  This deletes any active OPC subscriptions.
     */
    @Override
    public synchronized void shutdown() {
        for (OpcSubscription s : subscriptions.values()) {
            if (s != null) {
                // A failure deleting one server's subscription is logged, and the remaining ones
                // are still deleted.
                try {
                    opcManager.deleteSubscription(s);
                } catch (Exception e) {
                    logger.error("Error shutting down OPC subscription.", e);
                }
            }
        }
        subscriptions.clear();
        // Unlike disabling, shutdown also forgets the tracked nodes.
        nodes.clear();
        logger.debugf("Subscription '%s' shut down", subscriptionName);
    }

    /**
     * Does nothing here; this mode has no poll to trigger.
     */
    @Override
    public void polledExecute() {
    }

    @Override
    public void setEnabled(boolean value) {
        synchronized (this) {
            if (enabled != value) {
                logger.debugf("Setting enabled to '%s'", value);
                enabled = value;

                int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
                // Enabling while OpcRateMS is 0 takes the else branch: going from false to true
                // deletes server subscriptions rather than creating any.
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
        if (rate > 0) {
            // Existing server subscriptions take the new properties in place and keep their nodes.
            subscriptions.values().forEach(subscription ->
                    subscription.modify(properties));
            // After a rate of zero the server subscriptions are gone; subscribe the tracked nodes again.
            if (enabled && subscriptions.isEmpty()) {
                subscribeInternal(getNodes());
            }
        } else {
            // Deletes every server subscription that holds tracked nodes; a copy is passed because
            // the tracked set itself is kept.
            unsubscribeInternal(new ArrayList<>(nodes), true);
        }
    }

    @Override
    public synchronized boolean contains(OpcActor node) {
        return nodes.contains(node);
    }

    @Override
    public synchronized void subscribe(List<OpcActor> nodes) {

        // Already tracked actors are dropped, so repeating a subscribe sends nothing new to the
        // servers.
        List<OpcActor> newNodes = nodes.stream().filter(n -> !this.nodes.contains(n)).collect(Collectors.toList());
        if (!newNodes.isEmpty()) {
            this.nodes.addAll(newNodes);

            int rate = properties.get(OpcTagGroupProperties.OpcRateMS);

            // When disabled or the rate is zero or less, the nodes are only tracked; setEnabled or
            // modify subscribes them later.
            if ((rate > 0) && enabled) {
                subscribeInternal(newNodes);
            }
        }
    }

    /**
     * Called only from synchronized methods, so the maps and properties are read under the
     * monitor.
     */
    protected void subscribeInternal(List<OpcActor> nodes) {
        Map<String, List<OpcSubscriptionNode>> grouped = nodes.stream()
                .collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName, nodesByServer) -> {
            OpcSubscription subscription = subscriptions.get(serverName);
            logger.debugf("[%s/%s] Subscribing %d nodes", serverName, subscriptionName, nodesByServer.size());

            // Created lazily; if creation throws, nothing is stored, the nodes get a configuration
            // error quality, and the next call tries to create it again.
            if (subscription == null) {
                try {
                    subscription = context.getGatewayContext().getOpcManager().createSubscription(serverName, subscriptionName, properties);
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

            // Checked after the subscribe attempt and separately from it, so nodes for an unknown
            // connection end with a quality that names the server.
            if (opcManager.getConnection(serverName) == null) {
                String message = String.format("Server \"%s\" does not exist.", serverName);
                QualityCode configError = QualityCode.Error_Configuration.derive(message);
                nodesByServer.forEach(a -> a.setQuality(configError));
            }
        });
    }

    @Override
    public synchronized void unsubscribe(List<OpcActor> nodes) {
        // Tracking is dropped even while disabled; only when enabled are the nodes also removed
        // from the server subscriptions.
        this.nodes.removeAll(nodes);

        if (enabled) {
            unsubscribeInternal(nodes, false);
        }
    }

    protected void unsubscribeInternal(List<OpcActor> nodes, boolean delete) {
        Map<String, List<OpcSubscriptionNode>> grouped = nodes.stream()
                .collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName,ns) -> {
            OpcSubscription subscription;
            // With delete the subscription leaves the map and is deleted on the OPC manager after
            // its nodes; without it the subscription stays for the server's other nodes.
            if (delete) {
                subscription = subscriptions.remove(serverName);
            } else {
                subscription = subscriptions.get(serverName);
            }

            logger.debugf("[%s/%s] Unsubscribing %d nodes. Removed: %s", serverName, subscriptionName, ns.size(), delete);
            if (subscription != null) {
                subscription.deleteNodes(ns);
                logger.tracef("[%s/%s] Deleted subscription nodes: %s", serverName, subscriptionName, ns);
                if (delete) {
                    context.getGatewayContext().getOpcManager().deleteSubscription(subscription);
                }
            } else {
                logger.debugf("[%s/%s] Could not find subscription for nodes: %s",serverName, subscriptionName, ns);
            }
        });
    }

    @Nullable
    @Override
    public synchronized TagGroupMode getMode() {
        return mode;
    }

    @Override
    public synchronized List<OpcActor> getNodes() {
        // Returns a copy, so setEnabled and modify can pass it to the internal methods without
        // iterating the live set.
        return new ArrayList<>(nodes);
    }

}
