package com.garvozo.ignition.gateway.storeforward.exceptions;

/**
 * Thrown when data could not be stored by a sink or an engine, for example when the target is
 * missing or does not accept data at the moment.
 */
public class DataStorageException extends Exception {

    /**
     * Checked, so a caller of a sink or engine must handle a failed store.
     */
    public DataStorageException(String message) {
        super(message);
    }

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStorageException(Throwable cause) {
        super(cause);
    }
}
