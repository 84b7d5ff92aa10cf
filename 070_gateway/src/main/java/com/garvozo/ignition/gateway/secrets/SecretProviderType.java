package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPoint;

/**
 * Models a secrets provider extension point.
 *
 * @param <S>
 *     the secrets provider type
 */
public interface SecretProviderType<S> extends ExtensionPoint<S> {

    /**
     * {@inheritDoc}
     */
    @Override
    default ResourceType resourceType() {
        // Matches the manager's resource type so created providers are found under the same
        // collection.
        return SecretProviderConfig.RESOURCE_TYPE;
    }

    /**
     * Creates a new {@link SecretProvider} from the given {@link SecretProviderContext}.
     *
     * @param context
     *     the secrets provider context
     *
     * @return the secrets provider
     *
     * @throws SecretProviderTypeException
     *     if a problem occurs creating the secrets provider
     */
    SecretProvider createProvider(SecretProviderContext context) throws SecretProviderTypeException;
}
