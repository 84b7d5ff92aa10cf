/*
 * Base for tag provider extension point types. Subclasses implement createNewProvider to build a
 * GatewayTagProvider from a decoded resource. This class fixes the resource type and supplies a
 * default profile.
 */
package com.garvozo.ignition.gateway.tags.api;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;

import java.util.Optional;

public abstract class TagProviderExtensionPoint<S> extends AbstractExtensionPoint<S> {
    protected TagProviderExtensionPoint(String typeId) {
        // For a typeId "x", the keys become "TagProviderTypes.x.Display" and
        // "TagProviderTypes.x.Description".
        super(typeId, "TagProviderTypes." + typeId + ".Display", "TagProviderTypes." + typeId + ".Description");
    }

    @Override
    public ResourceType resourceType() {
        return TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE;
    }

    public abstract GatewayTagProvider createNewProvider(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource
    );

    @Override
    public Optional<TagProviderProfileConfig> defaultProfile() {
        // Uses the same flag values as DEFAULT_CONFIG (backfill off, reference store on), but
        // fills in this type's id instead of null.
        return Optional.of(new TagProviderProfileConfig(typeId, false, true));
    }
}
