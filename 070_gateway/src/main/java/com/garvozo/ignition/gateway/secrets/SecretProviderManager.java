package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;

import java.util.Collection;
import java.util.Optional;

public interface SecretProviderManager extends ExtensionPointManager<SecretProviderType<?>> {

    /**
     * Ties the manager to the same resource type used by provider types.
     */
    @Override
    default ResourceType getExtensionPointResourceType() {
        return SecretProviderConfig.RESOURCE_TYPE;
    }

    /**
     * Returns the collection of {@link ManagedSecretProvider}s available in this gateway.
     *
     * @return all secret providers available
     */
    Collection<? extends ManagedSecretProvider> getProviders();

    /**
     * Returns the {@link ManagedSecretProvider} with the given {@code name} wrapped in an {@link Optional}.
     * This method returns an empty {@link Optional} if no such provider exists.
     *
     * @param name
     *     the name of the provider to return.
     *
     * @return an {@link Optional} containing the {@link ManagedSecretProvider} with the given name or an empty
     *     {@link Optional} if no such provider exists
     */
    Optional<? extends ManagedSecretProvider> getProvider(String name);
}
