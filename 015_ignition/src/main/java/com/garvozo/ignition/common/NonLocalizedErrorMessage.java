package com.garvozo.ignition.common;

/**
 * An error whose message is already the text to show, not a bundle key, and is shown without a
 * stack trace.
 */
public class NonLocalizedErrorMessage extends Exception implements IMessageOnlyException {

    private static final long serialVersionUID = 1L;

    public NonLocalizedErrorMessage(String message) {
        // Stored as given; unlike LocalizedMessageException, nothing looks this text up in a
        // bundle.
        super(message);
    }
}
