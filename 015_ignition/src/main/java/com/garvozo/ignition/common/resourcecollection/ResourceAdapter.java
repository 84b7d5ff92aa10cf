/*
 * Base listener whose three change callbacks do nothing, so a subclass overrides only the events
 * it needs; it reports the filter given at construction, all resources by default.
 */
package com.garvozo.ignition.common.resourcecollection;

import java.util.List;

import org.jspecify.annotations.NonNull;

public abstract class ResourceAdapter implements ResourceListener {

    private final ResourceFilter resourceFilter;

    public ResourceAdapter(ResourceFilter resourceFilter) {
        this.resourceFilter = resourceFilter;
    }

    /**
     * Defaults to ALL_RESOURCES, so the listener is not narrowed.
     */
    public ResourceAdapter() {
        this(ResourceFilter.ALL_RESOURCES);
    }

    /**
     * Empty on purpose; subclasses override this to react to created resources.
     */
    @Override
    public void resourcesCreated(String callerId, List<ChangeOperation.CreateResourceOperation> resources){

    }

    @Override
    public void resourcesModified(String callerId, List<ChangeOperation.ModifyResourceOperation> resources){

    }

    @Override
    public void resourcesDeleted(String callerId, List<ChangeOperation.DeleteResourceOperation> signatures){

    }

    @Override
    public @NonNull ResourceFilter getResourceFilter() {
        return resourceFilter;
    }
}
