package com.garvozo.ignition.launcher.common.error;

import java.io.IOException;

/**
 * Thrown when the gateway answers a request with a status other than 200 OK (after redirects).
 * Carries the status code so that callers can tell, say, a missing endpoint (404) from other
 * failures.
 */
public class HttpResponseException extends IOException {
    private final int responseCode;

    public HttpResponseException(String url, int responseCode, String responseMessage) {
        // The message reads e.g. "HTTP 404 Not Found (url)"; the code is also kept in a field so
        // callers need not parse the message.
        super(String.format("HTTP %d %s (%s)", responseCode, responseMessage, url));
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
