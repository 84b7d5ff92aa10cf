package com.garvozo.ignition.gateway.localdb;

/**
 * Thrown when a record cannot be deleted or replaced because other records still refer to it. Besides
 * the message, it carries a description for the user of what refers to the record (as HTML markup
 * built by the thrower).
 */
public class ForeignKeyException extends Exception {

    private final String userMessage;

    /**
     * message becomes the Exception message. userMessage is stored apart and returned unchanged by
     * getUserMessage.
     */
    public ForeignKeyException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
    }

    /**
     * What still refers to the record, for showing to the user.
     */
    public String getUserMessage() {
        return userMessage;
    }
}
