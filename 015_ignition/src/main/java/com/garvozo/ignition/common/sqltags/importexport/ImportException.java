package com.garvozo.ignition.common.sqltags.importexport;

/**
 * Thrown when tags cannot be imported, because the import data is invalid or the import was
 * stopped.
 */
public class ImportException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImportException(String message) {
        super(message);
    }

    /**
     * The underlying failure is kept as the cause, so its stack trace stays with the import error.
     */
    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
