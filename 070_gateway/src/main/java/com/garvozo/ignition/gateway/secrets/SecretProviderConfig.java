package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

import java.util.Objects;

/**
 * Encapsulates configuration for secret provider extension points.
 *
 * @param type
 *     the secrets provider type
 */
public record SecretProviderConfig(String type) implements ExtensionPointProfileConfig {

    /**
     * Shared resource type; SecretProviderManager, SecretProviderType and SecretReferenceProperty
     * all return this same instance.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "secret-provider");

    public SecretProviderConfig {
        // Null type is rejected at construction, so every record instance has a non-null type.
        type = Objects.requireNonNull(type, "type cannot be null");
    }
}
