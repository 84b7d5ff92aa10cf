/*
 * Base class for IdpAdapterConfigService implementations that also take part in AbstractLifecycle;
 * it keeps the EventBus given at construction and returns it from getEventBus.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;

import javax.annotation.Nonnull;

public abstract class AbstractIdpAdapterConfigService extends AbstractLifecycle implements IdpAdapterConfigService {
    private final EventBus eventBus;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    AbstractIdpAdapterConfigService(@Nonnull EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    @Nonnull
    public EventBus getEventBus() {
        return eventBus;
    }
}
