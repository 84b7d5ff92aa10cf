/*
 * Manager contract for tag provider extension points. It pins their resource type to the
 * tag-provider type and exposes the running tag providers, either all of them or one looked up by
 * name.
 */
package com.garvozo.ignition.gateway.tags.api;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;

import java.util.Collection;
import java.util.Optional;

public interface TagProviderManager extends
    ExtensionPointManager<TagProviderExtensionPoint<?>> {
    @Override
    default ResourceType getExtensionPointResourceType() {
        return TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE;
    }

    Collection<? extends TagProvider> getTagProviders();

    Optional<? extends TagProvider> getTagProvider(String name);
}
