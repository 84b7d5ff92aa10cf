package com.garvozo.ignition.common.resourcecollection;

/**
 * Thrown when some operation is intended to mutate a resource collection, but that resource collection is immutable.
 */
public class ResourceCollectionImmutableException extends Exception {

    /**
     * Kept apart from the message so callers can read the name without parsing the message text.
     */
    private final String collectionName;

    public ResourceCollectionImmutableException(String collectionName) {
        super("resource collection immutable: " + collectionName);
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }
}
