// Stand-in for com.serotonin.bacnet4j.exception.BACnetException of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.exception;

/** A BACnet request failed. */
public class BACnetException extends Exception {
    public BACnetException(String message) {
        super(message);
    }

    public BACnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
