package com.garvozo.ignition.gateway.sqltags.model;

import java.util.EventListener;

/**
 * A listener interested in changes to a node subscription model.
 */
public interface TagSubscriptionChangeListener extends EventListener {
    /**
     * Fired when a change to the nodes this listener is subscribed to occurs. 
     */
    void subscriptionChanged(TagSubscriptionChangeEvent evt);
}
