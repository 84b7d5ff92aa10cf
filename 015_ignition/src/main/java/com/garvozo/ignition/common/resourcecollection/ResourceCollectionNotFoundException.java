package com.garvozo.ignition.common.resourcecollection;

/**
 * Thrown when some operation refers to a resource collection that cannot be found.
 */
public class ResourceCollectionNotFoundException extends Exception {

    /**
     * Kept apart from the message so callers can read the name without parsing the message text.
     */
    private final String collectionName;

    public ResourceCollectionNotFoundException(String collectionName) {
        super("resource collection not found: " + collectionName);
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

}
