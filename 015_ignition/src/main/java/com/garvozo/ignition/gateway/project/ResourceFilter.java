package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selects project resources by application scope and resource type. A resource passes when its
 * scope shares a flag with the filter's scope mask and its type is one of the filter's types; an
 * empty type list accepts every type.
 */
public class ResourceFilter {

    /**
     * Mask 7 shares a flag with any scope that has one of the three lowest bits set.
     */
    public static final ResourceFilter ALL_RESOURCES = new ResourceFilter(7, Collections.emptyList());

    /**
     * With a scope mask of 0 no resource passes.
     */
    public static final ResourceFilter NO_RESOURCES = new ResourceFilter(0, Collections.emptyList());

    private final int applicationScope;
    private final List<ResourceType> resourceTypes;

    public ResourceFilter(int applicationScope, List<ResourceType> resourceTypes) {
        this.applicationScope = applicationScope;
        // The type list is kept as given, not copied; the builder hands over its own copy.
        this.resourceTypes = resourceTypes;
    }

    /**
     * @return true if the resource is in scope and of an accepted type.
     */
    public boolean apply(ProjectResource resource) {
        // The scope passes when the bitwise AND is positive, e.g. mask 7 with scope 4 gives 4 and
        // passes, while mask 2 with scope 5 gives 0 and fails.
        return (applicationScope & resource.getApplicationScope()) > 0 && apply(resource.getResourceId());
    }

    /**
     * Checks the type only, since an id carries no scope.
     */
    public boolean apply(ProjectResourceId resourceId) {
        return resourceTypes.isEmpty() || resourceTypes.contains(resourceId.getResourceType());
    }

    /**
     * A filter that accepts every resource type within the given application scope.
     */
    public static ResourceFilter forScope(int applicationScope) {
        return new ResourceFilter(applicationScope, Collections.emptyList());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * A built filter always has scope mask 7; only the types can be narrowed, and adding none
         * accepts every type.
         */
        private final int applicationScope = 7;
        private final List<ResourceType> resourceTypes = new ArrayList<>();

        private Builder() {
        }

        public Builder addResourceType(ResourceType resourceType) {
            resourceTypes.add(resourceType);
            return this;
        }

        public ResourceFilter build() {
            // Copies the list so that later addResourceType calls do not change filters already
            // built.
            return new ResourceFilter(applicationScope, new ArrayList<>(resourceTypes));
        }
    }
}
