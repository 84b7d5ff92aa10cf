/*
 * Hooks through which a resource type reports references to other resources. Every method has a
 * default, so none() yields a delegate that reports no references and no reference properties.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collection;
import java.util.Collections;

public interface ResourceReferenceDelegate<R> {

    @Deprecated(since = "8.3.2", forRemoval = true)
    default Collection<Reference> getReferences(ConfigurationManager cfgManager, ResourcePath targetResource) {
        return Collections.emptyList();
    }

    /**
     * Returns false to match getResourceReferences, which throws by default; a delegate returning
     * true is expected to override that method too.
     */
    default boolean resourceReferencesSupported() {
        return false;
    }

    default Collection<ResourceReferences<R>> getResourceReferences(
        ConfigurationManager cfgManager,
        ResourcePath targetResource
    ) {
        throw new UnsupportedOperationException("ResourceReferences are not supported by this delegate");
    }

    /**
     * The delegate may provide a list of properties that may reference a resource of the same or alternate resource type.
     */
    default Collection<ReferenceProperty<R>> getReferenceProperties() {
        return Collections.emptyList();
    }

    static <X> ResourceReferenceDelegate<X> none() {
        return new ResourceReferenceDelegate<X>() {};
    }

}
