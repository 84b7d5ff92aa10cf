/*
 * Forwards tag change events for one security context to the owning subscription and keeps a
 * reference count of the tag paths using it; the listener collection raises the count on add and
 * drops the delegate when removals bring it to zero.
 */
package com.garvozo.ignition.gateway.tags.distributed.server;

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;

import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

class SecureTagChangeListenerDelegate implements TagChangeListener {
    private final TagProviderServiceImpl2.SubscriptionManager.Subscription subscription;
    private final @Nullable SecurityContext securityContext;
    /**
     * Starts at zero; incremented once per newly added security tag path.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);
    private final TagReferenceLocation referenceLocation;

    public SecureTagChangeListenerDelegate(TagProviderServiceImpl2.SubscriptionManager.Subscription subscription,
            @Nullable SecurityContext securityContext) {
        this.subscription = subscription;
        this.securityContext = securityContext;
        // Computed once, so every reported context gets the same remote reference location.
        this.referenceLocation = TagSystemTagReferenceLocation.remote(subscription.ssi);
    }

    @Override
    public void tagChanged(TagChangeEvent e) {
        subscription.tagChanged(e, securityContext);
    }

    @Override
    public SecurityContext getSecurityContext() {
        // Resolved through the subscription on each call, not cached.
        return subscription.getSecurityContext(securityContext).addTagReferencePath(referenceLocation);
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
