/*
 * Binds one property of an AbstractNodePropertyManager to a single subscription setter; a null
 * property means the manager's default subscription.
 */
package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import javax.annotation.Nullable;

public class SubscriptionMonitor {
    private final AbstractNodePropertyManager propertyManager;
    @Nullable
    private final Property<?> property;

    /**
     * Package-private, so instances come from AbstractNodePropertyManager.getSubscriptionMonitor.
     */
    SubscriptionMonitor(AbstractNodePropertyManager propertyManager, @Nullable Property<?> property) {
        this.propertyManager = propertyManager;
        this.property = property;
    }

    /**
     * Null unsubscribes without disconnecting the old subscriber. Any other subscription replaces
     * the current one and receives the current value at once.
     */
    public final void setSubscription(NodeSubscription subscription) {
        if (subscription == null) {
            this.propertyManager.unsubscribe(this.property);
        }

        if (subscription != null) {
            this.propertyManager.subscribe(this.property, subscription);
        }

    }
}
