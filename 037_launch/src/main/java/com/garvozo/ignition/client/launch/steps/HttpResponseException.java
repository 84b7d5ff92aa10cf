package com.garvozo.ignition.client.launch.steps;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Thrown by a launch step when the gateway answers a request with a status other than 200 OK.
 * Carries the status code so that a step can wait and retry on 503 (gateway starting up).
 */
public class HttpResponseException extends IOException {

    private static final long serialVersionUID = 1L;

    final int responseCode;
    private final String responseMessage;

    public HttpResponseException(HttpURLConnection con) throws IOException {
        this(con.getResponseCode(), con.getResponseMessage(), String.valueOf(con.getURL()));
    }

    public HttpResponseException(int responseCode, String responseMessage) {
        super(String.format("HTTP %d %s", responseCode, responseMessage));
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    private HttpResponseException(int responseCode, String responseMessage, String url) {
        super(String.format("HTTP %d %s (%s)", responseCode, responseMessage, url));
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
