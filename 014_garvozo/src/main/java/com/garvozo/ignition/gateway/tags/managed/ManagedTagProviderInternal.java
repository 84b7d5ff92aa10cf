package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

/**
 * Adds lifecycle hooks. setup receives the subscription model and startup may throw. Both are
 * checked through isRunning.
 */
public interface ManagedTagProviderInternal extends ManagedTagProvider {

    boolean isRunning();

    void setup(TagSubscriptionModel subModel) throws Exception;

    void startup() throws Exception;

    ProviderConfiguration getConfiguration();

}
