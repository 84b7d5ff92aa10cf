/*
 * Carries one subscription's batch of secure value changes as a serializable message;
 * TagValueQueue's secured generator builds it from pending changes kept one per path and security
 * hash.
 */
package com.garvozo.ignition.gateway.tags.distributed.common;

import java.io.Serializable;

public class SecureSubscriptionUpdate implements Serializable {
    private final long subscriptionId;
    private final SecureValueChange[] updates;

    public SecureSubscriptionUpdate(long subscriptionId, SecureValueChange[] updates) {
        this.subscriptionId = subscriptionId;
        this.updates = updates;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public SecureValueChange[] getUpdates() {
        return updates;
    }
}
