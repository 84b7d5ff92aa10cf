/*
 * Carries the leased activation exchange over HTTP. Each operation POSTs its request bytes as
 * application/jose+json to a path resolved against the server URI and returns the body on HTTP
 * 200. Any other status throws LeasedActivationException carrying the server's body text. Nonce
 * and activation allow two minutes, while session termination uses a shorter configurable timeout.
 * A separate HttpURLConnection request to the health path reports reachability and response time.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http;

import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class LeasedActivationHttpClient implements LeasedActivation {

    private static final String MIME_TYPE = "application/jose+json";

    /**
     * Read once, when the class loads, from the system property
     * ignition.license.leased-activation-session-termination-timeout-ms, defaulting to 7500 ms, so
     * later changes to the property have no effect.
     */
    public static final Duration SESSION_TERMINATION_REQUEST_TIMEOUT =
        Duration.ofMillis(Long.getLong("ignition.license.leased-activation-session-termination-timeout-ms", 7_500L));

    private final HttpClient httpClient;

    private final URI serverUri;
    private final URI healthUri;

    public LeasedActivationHttpClient(HttpClient httpClient, URI serverUri) {
        this.httpClient = httpClient;
        this.serverUri = serverUri;
        this.healthUri = this.serverUri.resolve("/health");
    }

    private byte[] sendHttpPostRequest(String service, byte[] requestBody) throws LeasedActivationException {
        return sendHttpPostRequest(service, requestBody, Duration.ofMinutes(2));
    }

    private byte[] sendHttpPostRequest(String service, byte[] requestBody, Duration timeout)
        throws LeasedActivationException {
        var requestUri =
            this.serverUri.resolve(service);

        var httpRequest = HttpRequest.newBuilder(requestUri)
            .header("Content-Type", MIME_TYPE)
            .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
            .timeout(timeout)
            .build();

        HttpResponse<byte[]> httpResponse;

        try {
            httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        }
        catch (IOException | InterruptedException e) {
            // Connection failures and interruption both reach the caller as
            // LeasedActivationException, with the original exception attached as cause.
            throw new LeasedActivationException("Unable to send HTTP POST request", e);
        }

        var statusCode = httpResponse.statusCode();

        if (statusCode == HttpURLConnection.HTTP_OK) {
            return httpResponse.body();
        }

        // Any other status, including other 2xx codes, is treated as an error. The body, decoded
        // as UTF-8, becomes the exception message, so server-side error text reaches the caller.
        var body = httpResponse.body();

        if (body == null) {
            throw new LeasedActivationException("Server returned status code of " + statusCode);
        }

        var message =
            new String(body, StandardCharsets.UTF_8);

        throw new LeasedActivationException(message);
    }

    @Override
    public byte[] createNonce(byte[] requestBody) throws LeasedActivationException {
        return this.sendHttpPostRequest("nonce", requestBody);
    }

    @Override
    public byte[] activate(byte[] requestBody) throws LeasedActivationException {
        return this.sendHttpPostRequest("activate", requestBody);
    }

    @Override
    public byte[] terminateSession(byte[] requestBody) throws LeasedActivationException {
        return this.sendHttpPostRequest(
            "terminate-session",
            requestBody,
            SESSION_TERMINATION_REQUEST_TIMEOUT
        );
    }
    
    @Override
    public String testLicenseServerConnectivity() throws IOException {
        Instant start = Instant.now();
        var connection = (HttpURLConnection) this.healthUri.toURL().openConnection();
        // Connect and read each get 60 seconds; toIntExact converts 60000 ms, well inside int
        // range.
        connection.setConnectTimeout(Math.toIntExact(Duration.ofSeconds(60).toMillis()));
        connection.setReadTimeout(Math.toIntExact(Duration.ofSeconds(60).toMillis()));
        
        var response = connection.getResponseCode();
        var responseMsg = connection.getResponseMessage();
        var elapsedMillis = start.until(Instant.now(), ChronoUnit.MILLIS);
        
        // A 403 from the health path still counts as reaching the server. The word Success is
        // followed by "!" for 200 and "." for 403, as in "Success. Response time: 42 ms".
        if (response == HttpURLConnection.HTTP_FORBIDDEN || response == HttpURLConnection.HTTP_OK ) {
            return String.format("Success%s Response time: %d ms", response == HttpURLConnection.HTTP_OK ? "!" : ".", elapsedMillis);
        }
        
        return String.format("Fail. License server returned HTTP response %d (%s). Response time: %d ms", response, responseMsg, elapsedMillis);
    }
}
