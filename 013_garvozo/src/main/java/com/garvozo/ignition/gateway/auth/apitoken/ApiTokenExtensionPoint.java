package com.garvozo.ignition.gateway.auth.apitoken;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

/**
 * Extension point for API tokens. Can create tokens that implement
 * {@link ApiToken}.
 *
 * @param <S> settings type
 * @see ApiTokenManager
 * @see BasicApiTokenExtensionPoint
 */
public abstract class ApiTokenExtensionPoint<S> extends AbstractExtensionPoint<S> {

    /**
     * The type id and keys are passed through unchanged to the base extension point.
     */
    protected ApiTokenExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Final so every API token extension point registers under the same resource type the manager
     * reads.
     */
    @Override
    public final ResourceType resourceType() {
        return ApiTokenManager.RESOURCE_TYPE;
    }

    /**
     * Creates a new {@link ApiToken}.
     * @param config the decoded resource
     * @return a fully functional token
     */
    public abstract ApiToken create(DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> config);
}
