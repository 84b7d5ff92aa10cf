package com.garvozo.ignition.gateway.clientcomm;

/**
 * The mutability mode of a client, determines if and how changes can be made to a client application.
 */
public enum MutabilityMode {

    OFF /* Clients with this mutability mode can neither read nor write */,

    READ_ONLY /* Clients with this mutability mode are able to read but cannot write */,

    READ_WRITE /* Clients with this mutability mode are able to read and write */;

    /**
     * READ_ONLY and READ_WRITE can both read, while only READ_WRITE can write.
     */
    public boolean canRead() {
        return this != OFF;
    }

    public boolean canWrite() {
        return this == READ_WRITE;
    }

}
