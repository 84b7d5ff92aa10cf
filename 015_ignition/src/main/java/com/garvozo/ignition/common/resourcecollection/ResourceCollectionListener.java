package com.garvozo.ignition.common.resourcecollection;

/**
 * All three callbacks are abstract, so every implementation must handle added, deleted and updated
 * events.
 */
public interface ResourceCollectionListener {

    /**
     * Called when a new resource collection is registered with the system.
     */
    void collectionAdded(ResourceCollectionChangeEvent evt);

    /**
     * Called when a resource collection is deleted from the system.
     */
    void collectionDeleted(ResourceCollectionChangeEvent evt);

    /**
     * Called when a resource collection has been modified in some way.
     */
    void collectionUpdated(ResourceCollectionChangeEvent evt);


}
