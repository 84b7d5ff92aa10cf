/*
 * Serializable result of a resource insertion, built through two factories: error sets a message
 * and leaves finished false, while finished sets the flag and leaves the message null. The
 * implicit constructor gives a response that is neither.
 */
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class ResourceInsertionResponse implements Serializable {

    boolean finished = false;
    String errorMessage = null;

    public static ResourceInsertionResponse error(String message) {
        ResourceInsertionResponse response = new ResourceInsertionResponse();
        response.errorMessage = message;
        return response;
    }

    public static ResourceInsertionResponse finished() {
        ResourceInsertionResponse response = new ResourceInsertionResponse();
        response.finished = true;
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isFinished() {
        return finished;
    }

}
