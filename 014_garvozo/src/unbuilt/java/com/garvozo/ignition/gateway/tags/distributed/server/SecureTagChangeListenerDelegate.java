/*
 * Tag change listener shared by one security context: ProviderListenerCollection creates it per
 * context and counts the paths using it, and each event it gets goes to the owning subscription
 * with that context.
 */
package com.garvozo.ignition.gateway.tags.distributed.server;

import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

class SecureTagChangeListenerDelegate implements TagChangeListener {
    private final TagProviderServiceImpl2.SubscriptionManager.Subscription subscription;
    @Nullable
    private final SecurityContext securityContext;
    /**
     * Rises once per path added under this context and falls once per path removed; at zero the
     * collection drops the listener from its map.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);

    public SecureTagChangeListenerDelegate(TagProviderServiceImpl2.SubscriptionManager.Subscription subscription, @Nullable SecurityContext securityContext) {
        this.subscription = subscription;
        this.securityContext = securityContext;
    }

    @Override
    public void tagChanged(TagChangeEvent e) {
        subscription.tagChanged(e, securityContext);
    }

    @Override
    public SecurityContext getSecurityContext() {
        // Lets the subscription resolve the context, which may be null.
        return subscription.getSecurityContext(securityContext);
    }

    public int getRefCount() {
        return refCount.get();
    }

    public void incrementRefCount() {
        refCount.incrementAndGet();
    }

    public void decrementRefCount() {
        refCount.decrementAndGet();
    }
}
