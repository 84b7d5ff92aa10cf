/*
 * Listener handed a TagSubscriptionChangeEvent listing added and removed subscriptions.
 */
package com.garvozo.ignition.gateway.tags.model;

import java.util.EventListener;

public interface TagSubscriptionChangeListener extends EventListener {

    public void subscriptionChanged(TagSubscriptionChangeEvent evt);
}
