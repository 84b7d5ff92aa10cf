package com.garvozo.ignition.common.resourcecollection;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Only the three resource callbacks are abstract. The before, after and manifest hooks default to
 * doing nothing.
 */
public interface ResourceListener {

    /**
     * Called immediately prior to any set of changes being processed.
     */
    default void onBeforeChanges(ResourceChangeContext ctx) { }

    /**
     * Called after a collection of changes is processed.
     */
    default void onAfterChanges() { }

    /**
     * Called when the manifest of a collection has changed.
     */
    default void manifestChanged(String collectionName, List<ChangeOperation.ManifestChangeOperation> operation) { }

    /**
     * Called when one or more {@link Resource} objects have been created.
     */
    void resourcesCreated(String collectionName, List<ChangeOperation.CreateResourceOperation> operations);

    /**
     * Called when one or more {@link Resource} objects have been modified.
     */
    void resourcesModified(String collectionName, List<ChangeOperation.ModifyResourceOperation> operations);

    /**
     * Called when one or more {@link Resource} objects have been deleted.
     */
    void resourcesDeleted(String collectionName, List<ChangeOperation.DeleteResourceOperation> operations);

    /**
     * Get the resource filter for this resource listener, used to select which resource changes this listener
     * is interested in.
     */
    default @NonNull ResourceFilter getResourceFilter() {
        // ALL_RESOURCES has an empty type list, so by default every resource type passes this
        // filter.
        return ResourceFilter.ALL_RESOURCES;
    }

}
