package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

/**
 * The subscription slot of one property of a property manager (or of its default subscription),
 * handed to the node that serves the property: the node sets its subscription here and asks
 * whether anyone is subscribed before it starts work.
 */
public interface SubscriptionMonitor {

    /**
     * Subscribes the given subscription to the property, replacing any earlier one; null
     * unsubscribes.
     */
    void setSubscription(NodeSubscription subscription);

    /**
     * @return true while a subscription is set for the property
     */
    boolean subscribed();
}
