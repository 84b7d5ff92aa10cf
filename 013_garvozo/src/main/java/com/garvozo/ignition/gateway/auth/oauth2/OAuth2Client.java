/*
 * Builds and sends token requests for one configured client and turns the endpoint's answers into
 * results. The blocking and the asynchronous entry points share the same two steps.
 * createHttpRequest turns the request into a form POST carrying the client's credentials.
 * parseResponse maps the status and JSON body either to a response or to an IOException. The
 * client secret is resolved through the gateway context on each request that needs it. Instances
 * come only from the Builder, which must supply all four parts.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * Requests access tokens from an OAuth 2.0 authorization server's token endpoint (RFC 6749,
 * sections 4.1.3, 4.4.2 and 6). The request is form-encoded and POSTed; a client with a secret
 * authenticates with HTTP Basic (section 2.3.1, id and secret form-encoded first), a public client
 * sends its client_id in the form. A 200 answer is a {@link OAuth2AccessTokenResponse.Success}, a
 * JSON error answer (400 or 401) an {@link OAuth2AccessTokenResponse.Error}; any other answer
 * fails.
 */
public class OAuth2Client {

    /**
     * Static and shared by every client; parseResponse decodes Success and Error answers through
     * the adapters registered here.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(OAuth2AccessTokenResponse.class, new OAuth2AccessTokenResponse.GsonAdapter())
        .registerTypeAdapter(OAuth2AccessTokenResponse.Success.class, new OAuth2AccessTokenResponse.Success.GsonAdapter())
        .registerTypeAdapter(OAuth2AccessTokenResponse.Error.class, new OAuth2AccessTokenResponse.Error.GsonAdapter())
        .create();

    /**
     * Checked against the request's own parameters, so a public client does not send client_id
     * twice.
     */
    private static final String CLIENT_ID = "client_id";

    private final GatewayContext gatewayContext;
    private final OAuth2ClientConfig config;
    private final HttpClient httpClient;
    private final LoggerEx log;

    /**
     * The parts are checked here and not in Builder.build, so a missing part fails with a
     * NullPointerException naming it.
     */
    private OAuth2Client(Builder builder) {
        this.gatewayContext = Objects.requireNonNull(builder.gatewayContext, "gatewayContext cannot be null");
        this.config = Objects.requireNonNull(builder.config, "config cannot be null");
        this.httpClient = Objects.requireNonNull(builder.httpClient, "httpClient cannot be null");
        this.log = Objects.requireNonNull(builder.log, "log cannot be null");
    }

    public OAuth2ClientConfig getConfig() {
        return config;
    }

    /**
     * Sends the token request and waits for the answer.
     *
     * @throws IOException if the request cannot be sent or the answer is not a token response
     * @throws InterruptedException if interrupted while waiting
     */
    public OAuth2AccessTokenResponse requestAccessToken(OAuth2AccessTokenRequest accessTokenRequest)
        throws IOException, InterruptedException {
        // Blocks until the whole body is read as UTF-8; a send failure surfaces as IOException
        // from send, and an unusable answer as IOException from parseResponse.
        HttpResponse<String> response = httpClient.send(
            createHttpRequest(accessTokenRequest),
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );
        return parseResponse(response);
    }

    /**
     * Sends the token request without blocking. The stage completes exceptionally when the
     * request cannot be built or sent, or the answer is not a token response.
     */
    public CompletionStage<OAuth2AccessTokenResponse> requestAccessTokenAsync(OAuth2AccessTokenRequest accessTokenRequest) {
        // Building can throw, for a null request or an unreadable secret; returning a failed
        // future keeps every failure inside the stage instead of throwing from this method.
        HttpRequest httpRequest;
        try {
            httpRequest = createHttpRequest(accessTokenRequest);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(response -> {
                try {
                    return parseResponse(response);
                } catch (IOException e) {
                    // The stage then fails with this CompletionException, whose cause is the
                    // IOException from parseResponse.
                    throw new CompletionException(e);
                }
            });
    }

    private HttpRequest createHttpRequest(OAuth2AccessTokenRequest accessTokenRequest) throws IOException {
        Objects.requireNonNull(accessTokenRequest, "accessTokenRequest cannot be null");

        String body = accessTokenRequest.toUrlEncodedData().toString();

        HttpRequest.Builder builder = HttpRequest.newBuilder(config.getTokenUri())
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json");

        // With a secret, the credentials go only in the Authorization header and client_id is not
        // added to the body.
        Optional<SecretConfig> clientSecret = config.getClientSecret();
        if (clientSecret.isPresent()) {
            builder.header("Authorization", "Basic " + basicCredentials(clientSecret.get()));
        } else if (!accessTokenRequest.getParameters().containsKey(CLIENT_ID)) {
            String clientIdParam = CLIENT_ID + "=" + URLEncoder.encode(config.getClientId(), StandardCharsets.UTF_8);
            // The empty check avoids a leading "&"; for client id "my app", a body "a=1" becomes
            // "a=1&client_id=my+app", and an empty body becomes just "client_id=my+app".
            body = body.isEmpty() ? clientIdParam : body + "&" + clientIdParam;
        }

        // HttpRequest.Builder.timeout rejects a zero or negative duration, so such values skip the
        // call instead of failing the request.
        if (config.getRequestTimeoutMillis() > 0L) {
            builder.timeout(Duration.ofMillis(config.getRequestTimeoutMillis()));
        }

        // Only the grant type and URI are logged; the form body is not.
        log.debugf("Requesting access token with grant type '%s' from %s",
            accessTokenRequest.getGrantType(), config.getTokenUri());

        return builder.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
    }

    /**
     * The id and secret are form-encoded before joining, so a colon in the secret cannot split the
     * pair: id "app" and secret "a:b" give "app:a%3Ab" before Base64.
     */
    private String basicCredentials(SecretConfig clientSecret) throws IOException {
        Secret<?> secret = Secret.create(gatewayContext, clientSecret);
        // The Plaintext is closed once the header value is built, and any failure while reading or
        // encoding it becomes an IOException.
        try (Plaintext plaintext = secret.getPlaintext()) {
            String credentials = URLEncoder.encode(config.getClientId(), StandardCharsets.UTF_8)
                + ":"
                + URLEncoder.encode(plaintext.getAsString(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Unable to get the plaintext client secret", e);
        }
    }

    /**
     * The JSON body is parsed before the status is checked, so a body that does not parse fails
     * here, whatever the status.
     */
    private OAuth2AccessTokenResponse parseResponse(HttpResponse<String> response) throws IOException {
        int status = response.statusCode();
        String body = response.body();

        JsonElement json;
        try {
            // A null body is parsed as an empty string rather than passed to the parser.
            json = JsonParser.parseString(body == null ? "" : body);
        } catch (Exception e) {
            throw new IOException("Token endpoint answered HTTP %d without a JSON body".formatted(status), e);
        }

        try {
            // Only 200, 400 and 401 are mapped; a decoding failure for any of them becomes an
            // IOException that carries the status.
            if (status == 200) {
                return GSON.fromJson(json, OAuth2AccessTokenResponse.Success.class);
            } else if (status == 400 || status == 401) {
                return GSON.fromJson(json, OAuth2AccessTokenResponse.Error.class);
            }
        } catch (Exception e) {
            throw new IOException("Unable to parse the token endpoint's HTTP %d response".formatted(status), e);
        }

        // Reached for every other status, including other 2xx codes such as 201 and 5xx answers
        // with a parseable JSON body.
        throw new IOException("Unexpected HTTP %d response from the token endpoint".formatted(status));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private GatewayContext gatewayContext;
        private OAuth2ClientConfig config;
        private HttpClient httpClient;
        private LoggerEx log;

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setConfig(OAuth2ClientConfig config) {
            this.config = config;
            return this;
        }

        public Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setLog(LoggerEx log) {
            this.log = log;
            return this;
        }

        /**
         * @throws NullPointerException if any part is missing
         */
        public OAuth2Client build() {
            // Reads the builder's current fields, so one Builder can be changed and built again.
            return new OAuth2Client(this);
        }
    }
}
