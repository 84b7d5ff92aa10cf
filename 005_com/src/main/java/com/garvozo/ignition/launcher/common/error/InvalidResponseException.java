package com.garvozo.ignition.launcher.common.error;

import java.io.IOException;

/**
 * The gateway answered, but not with what the launcher asked for (e.g. a gateway info response
 * without its required fields).
 */
public class InvalidResponseException extends IOException {
    /**
     * There is no status code here, unlike HttpResponseException.
     */
    public InvalidResponseException(String message) {
        super(message);
    }
}
