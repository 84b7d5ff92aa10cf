package com.garvozo.ignition.common.resourcecollection;

/**
 * Thrown when the resource collection would result in something that is invalid.
 */
public class ResourceCollectionInvalidException extends Exception {

    /**
     * Carries only a message; no collection name is kept.
     */
    public ResourceCollectionInvalidException(String message) {
        super(message);
    }

}
