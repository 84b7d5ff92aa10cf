package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

/**
 * Models a secrets provider that is managed via the Gateway Config resource collection.
 */
public interface ManagedSecretProvider extends SecretProvider {

    /**
     * Returns the {@link DecodedResource} containing the extension point configuration used to load this provider.
     *
     * @return the resource
     */
    DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> getResource();
}
