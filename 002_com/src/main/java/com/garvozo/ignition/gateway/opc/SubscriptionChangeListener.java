package com.garvozo.ignition.gateway.opc;

import java.util.EventListener;

/**
 * An event listener which gets events about subscription changes.
 */
public interface SubscriptionChangeListener extends EventListener {
    /**
     * Called synchronously on the thread that changed the model, sometimes while the subscriptions
     * map lock is held.
     */
    void subscriptionChanged(SubscriptionChangeEvent event);
}
