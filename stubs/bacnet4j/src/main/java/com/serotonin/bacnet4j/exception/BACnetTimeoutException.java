// Stand-in for com.serotonin.bacnet4j.exception.BACnetTimeoutException of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.exception;

/** No answer came before the request's timeout. */
public class BACnetTimeoutException extends BACnetException {
    public BACnetTimeoutException(String message) {
        super(message);
    }
}
