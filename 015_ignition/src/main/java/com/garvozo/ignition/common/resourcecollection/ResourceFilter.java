package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.GlobalProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A data object that can be used to filter resources, applying to both the application scope and resource type.
 */
public class ResourceFilter {

    /**
     * The type list is empty, so every type passes; only the scope mask narrows this filter.
     */
    public static final ResourceFilter ALL_RESOURCES = new ResourceFilter(7, Collections.emptyList());

    /**
     * With a mask of 0, apply(Resource) is always false. apply(ResourceId) still passes every id,
     * because the type list is empty.
     */
    public static final ResourceFilter NO_RESOURCES = new ResourceFilter(0, Collections.emptyList());

    public static final ResourceFilter GLOBAL_PROPS = new ResourceFilter(
        7,
        Collections.singletonList(GlobalProps.RESOURCE_TYPE)
    );

    private final int applicationScope;
    private final List<ResourceType> resourceTypes;
    private final boolean excludeMode;

    public ResourceFilter(int applicationScope, List<ResourceType> resourceTypes) {
        this(applicationScope, resourceTypes, false);
    }

    public ResourceFilter(int applicationScope, List<ResourceType> resourceTypes, boolean excludeMode) {
        this.applicationScope = applicationScope;
        this.resourceTypes = resourceTypes;
        this.excludeMode = excludeMode;
    }

    /**
     * Gets the application scope for this filter. This is the mask for the resource's actual scope. A resource whose
     * actual scope has at least one of the flags that match this filter will pass.
     *
     * @return the application scopes.
     */
    public int getApplicationScope() {
        return applicationScope;
    }

    /**
     * Gets the list of resource types for this filter.
     *
     * @return the resource types.
     */
    public List<ResourceType> getResourceTypes() {
        return resourceTypes;
    }

    /**
     * Gets the exclusive mode boolean flag. In exclusive mode, any resource types provided in the filter
     * are considered excluded from the inclusion list.
     *
     * @return the exclusive mode boolean flag.
     */
    public boolean isExcludeMode() {
        return excludeMode;
    }

    /**
     * Checks a resource against this filter.
     *
     * @param resource the resource to check against the filter.
     * @return true if the resource passes the filter, false otherwise.
     */
    public boolean apply(Resource resource) {
        // Bitwise overlap of the two masks. Mask 5 against a resource scope of 4 gives 4 and
        // passes; against 2 it gives 0 and fails.
        boolean resourceInScope = (applicationScope & resource.getApplicationScope()) > 0;

        // Scope is tested first. Calling apply(ResourceId) directly checks only the type and
        // ignores scope.
        return resourceInScope && apply(resource.getResourceId());
    }

    /**
     * Checks a resource against this filter.
     *
     * @param resourceId the resource to check against the filter.
     * @return true if the resource passes the filter, false otherwise.
     */
    public boolean apply(ResourceId resourceId) {
        // An empty list passes every type in either mode, so exclude mode with no types excludes
        // nothing.
        if (resourceTypes.isEmpty()) {
            return true;
        } else if (excludeMode) {
            // Exclude mode inverts membership: listed types fail and every other type passes.
            return !resourceTypes.contains(resourceId.getResourceType());
        } else {
            return resourceTypes.contains(resourceId.getResourceType());
        }
    }

    public static ResourceFilter forScope(int applicationScope) {
        return new ResourceFilter(applicationScope, Collections.emptyList());
    }

    public static ResourceFilter.Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * A new builder starts with the same mask as ALL_RESOURCES and no types. Built unchanged,
         * it passes everything ALL_RESOURCES passes.
         */
        private int applicationScope = 7;
        private final List<ResourceType> resourceTypes = new ArrayList<>();
        private boolean excludeMode = false;

        private Builder() {
        }

        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        public Builder setApplicationScope(String applicationScope) {
            this.applicationScope = ApplicationScope.parseScope(applicationScope);
            return this;
        }

        public Builder addResourceType(ResourceType resourceType) {
            resourceTypes.add(resourceType);
            return this;
        }

        public Builder addResourceTypes(Collection<ResourceType> resourceTypes) {
            this.resourceTypes.addAll(resourceTypes);
            return this;
        }

        public Builder setExcludeMode(boolean excludeMode) {
            this.excludeMode = excludeMode;
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(applicationScope, resourceTypes, excludeMode);
        }
    }

}
