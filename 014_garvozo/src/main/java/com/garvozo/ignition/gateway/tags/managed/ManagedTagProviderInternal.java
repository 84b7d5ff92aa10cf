package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

/**
 * Adds lifecycle hooks. setup receives the subscription model and startup may throw. Both are
 * checked through isRunning.
 */
public interface ManagedTagProviderInternal extends ManagedTagProvider {

    boolean isRunning();

    /**
     * @param isNew whether the provider is being created, rather than loaded from existing configuration
     */
    void setup(TagSubscriptionModel subModel, boolean isNew) throws Exception;

    void startup() throws Exception;

    String getName();

    ManagedTagProviderConfiguration getConfiguration();

    /**
     * The tag provider backing this managed provider.
     *
     * @throws IllegalStateException if the provider is not set up
     */
    GatewayTagProvider getProvider();

}
