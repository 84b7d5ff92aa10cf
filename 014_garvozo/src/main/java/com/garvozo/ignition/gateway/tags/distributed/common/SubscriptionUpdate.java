/*
 * Serializable batch of plain value changes for one subscription id; TagValueQueue builds it when
 * secure values are off, keeping one change per tag path.
 */
package com.garvozo.ignition.gateway.tags.distributed.common;

import java.io.Serializable;

public class SubscriptionUpdate implements Serializable {
    /**
     * Fixed so that streams written by one build stay readable by another.
     */
    private static final long serialVersionUID = -8371948977214389282L;

    private final long subscriptionId;
    private final ValueChange[] updates;

    public SubscriptionUpdate(long subscriptionId, ValueChange[] updates) {
        this.subscriptionId = subscriptionId;
        this.updates = updates;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public ValueChange[] getUpdates() {
        return updates;
    }
}
