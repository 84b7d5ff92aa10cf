/*
 * Sends leased-activation request bodies to a server as HTTP POSTs and returns the raw response
 * bytes. Both public operations resolve a service name against the configured server URI and share
 * one private send path. That path sets a fixed content type and a two-minute timeout, and turns a
 * transport failure or any non-200 status into a LeasedActivationException.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http;

import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivationException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class LeasedActivationHttpClient implements LeasedActivation {

    private static final String MIME_TYPE = "application/jose+json";

    private final HttpClient httpClient;
    private final URI serverUri;

    public LeasedActivationHttpClient(HttpClient httpClient, URI serverUri) {
        this.httpClient = httpClient;
        this.serverUri = serverUri;
    }

    private byte[] sendHttpPostRequest(String service, byte[] requestBody) throws LeasedActivationException {
        // URI.resolve follows relative-reference rules: a base path ending in /api/ turns "nonce"
        // into /api/nonce, while /api without the trailing slash turns it into /nonce.
        URI requestUri = serverUri.resolve(service);

        HttpRequest httpRequest =
            HttpRequest.newBuilder(requestUri)
                .header("Content-Type", MIME_TYPE)
                .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
                .timeout(Duration.ofMinutes(2))
                .build();

        HttpResponse<byte[]> httpResponse;

        try {
            // send blocks until a response or the timeout. A timeout raises HttpTimeoutException,
            // a subclass of IOException, so it is wrapped by the catch below.
            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        }
        catch (IOException | InterruptedException e) {
            throw new LeasedActivationException("Unable to send HTTP POST request", e);
        }

        int statusCode = httpResponse.statusCode();

        // Only exactly 200 counts as success; other 2xx codes such as 204 take the error path.
        if (statusCode == 200) {
            return httpResponse.body();
        }
        else {
            byte[] body = httpResponse.body();
            if (body == null) {
                // Using status code as error message
                throw new LeasedActivationException("Server returned status code of " + statusCode);
            }

            // The body is decoded as UTF-8 whatever charset the response declares, and the whole
            // text becomes the exception message.
            String message = new String(body, StandardCharsets.UTF_8);

            // Using entity as error message
            throw new LeasedActivationException(message);
        }
    }

    @Override
    public byte[] createNonce(byte[] requestBody) throws LeasedActivationException {
        return sendHttpPostRequest("nonce", requestBody);
    }

    @Override
    public byte[] activate(byte[] requestBody) throws LeasedActivationException {
        return sendHttpPostRequest("activate", requestBody);
    }
}
