package com.garvozo.ignition.common.project;

import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The before and after hooks default to no-ops. Only the three resource callbacks have no default
 * and must be implemented.
 */
public interface ProjectResourceListener {
    default void onBeforeChanges() {}
    default void onAfterChanges() {}

    /**
     * Defaults to a no-op, so manifest changes are ignored unless this is overridden.
     */
    default void manifestChanged(String project, List<ChangeOperation.ManifestChangeOperation> operation) {}

    void resourcesCreated(String project, List<ChangeOperation.CreateResourceOperation> operations);

    void resourcesModified(String project, List<ChangeOperation.ModifyResourceOperation> operations);

    void resourcesDeleted(String project, List<ChangeOperation.DeleteResourceOperation> operations);

    /**
     * The filter describing which resources this listener is interested in; all resources by default.
     *
     * @return a {@link ResourceFilter} instance
     */
    @Nonnull
    default ResourceFilter getResourceFilter() {
        return ResourceFilter.ALL_RESOURCES;
    }
}
