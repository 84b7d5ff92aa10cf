/*
 * Acts as an OpenID Connect client for one identity provider, set up once from its config: it
 * trades authorization codes for tokens at the token endpoint, reads user claims from the optional
 * user-info endpoint, and builds the JWT consumer that validates ID tokens. The constructor fixes
 * the endpoints, a shared HttpClientContext that holds preemptive Basic credentials for the token
 * endpoint host, and a key resolver that either polls a JWKS URL or uses keys stored in the
 * config. Both HTTP calls take the same path: warn on a non-https URL, build the request, run it
 * on the gateway's shared client with a fresh context layered over the stored one, decode the body
 * with its declared charset, and parse it with Gson, falling back to parsing an OIDC error. The
 * public getToken and getUserInfo wrap private workers that put request values into the SLF4J MDC
 * while debug logging is on. Key refreshes are audited to the gateway audit profile when the key
 * id list changes or a refresh fails.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCAuthorizationResponseMode;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCUserInfoRequestMethod;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserAddress;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;
import com.garvozo.ignition.gateway.auth.util.URIUtils;
import com.garvozo.ignition.gateway.http.HttpClientUtils;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Level;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.slf4j.MDC;

/**
 * authorizationEndpoint, endSessionEndpoint and ALLOWED_CLOCK_SKEW_IN_SECONDS are not declared
 * here and come from the supertype chain, which also holds the values passed to super in the
 * constructor.
 */
public class HttpOIDCClientService extends AbstractOIDCClientService {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.HttpOIDCClientService");
    /**
     * Thirty seconds, passed as both timeout arguments when the shared client context is built.
     */
    private static final int DEFAULT_HTTP_TIMEOUT_MILLIS = 30_000;
    /**
     * Shared by every instance; a Gson instance is thread-safe once built, so concurrent token and
     * user-info calls can use it without locking.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(OIDCToken.class, new OIDCToken.GsonAdapter())
            .registerTypeAdapter(OIDCError.class, new OIDCError.GsonAdapter())
            .registerTypeAdapter(OIDCUserInfo.class, new OIDCUserInfo.GsonAdapter())
            .registerTypeAdapter(OIDCUserAddress.class, new OIDCUserAddress.GsonAdapter())
            .create();
    /**
     * MDC keys that are set only while debug logging is enabled, and removed in a finally block
     * after each call.
     */
    private static final String AUTH_CODE_MDC_KEY = "auth-code";
    private static final String REDIRECT_URI_MDC_KEY = "redirect-uri";
    private static final String ACCESS_TOKEN_MDC_KEY = "access-token";

    private final URI tokenEndpoint;
    private final URI userInfoEndpoint;
    private final String userInfoHttpRequestMethod;
    /**
     * Read before and after each HTTP call; maybeLogDuration treats the difference as nanoseconds.
     */
    private final LongSupplier ticker;
    /**
     * Template context, never passed to execute directly: each request wraps it in a new
     * BasicHttpContext, so attributes written during a request stay in the child while lookups of
     * the auth cache and credentials fall through to this parent.
     */
    private final HttpClientContext httpClientContext;
    /**
     * Built once in the constructor and handed out by getJwtConsumer for ID token validation.
     */
    private final JwtConsumer jwtConsumer;

    public HttpOIDCClientService(IdentityProviderContext context, OIDCIdentityProviderConfig config) {
        // An absent end-session endpoint or response mode becomes null, the response mode is
        // passed as its wire value, and HTTP post logout defaults to false.
        super(
                config.getClientId(),
                config.getAuthorizationEndpoint(),
                config.getEndSessionEndpoint().orElse(null),
                config.getScope(),
                config.getAuthorizationResponseMode().map(OIDCAuthorizationResponseMode::getValue).orElse(null),
                config.getHttpPostLogoutEnabled().orElse(false)
        );

        this.tokenEndpoint = config.getTokenEndpoint();
        // Left null when the provider has no user-info endpoint; isUserInfoSupported tests this.
        this.userInfoEndpoint = config.getUserInfoEndpoint().orElse(null);

        final OIDCUserInfoRequestMethod userInfoRequestMethod = config.getUserInfoRequestMethod();
        // Only an explicit GET selects "GET"; any other value, including null, falls through to
        // POST.
        if (OIDCUserInfoRequestMethod.GET.equals(userInfoRequestMethod)) {
            this.userInfoHttpRequestMethod = "GET";
        }
        else {
            this.userInfoHttpRequestMethod = "POST";
        }

        this.ticker = context.getTicker();
        // The auth cache and credentials provider built here are what make token requests carry a
        // Basic Authorization header; the user-info call uses the same context but sends its own
        // bearer header.
        this.httpClientContext = HttpClientUtils.createHttpClientContext(
                true,
                DEFAULT_HTTP_TIMEOUT_MILLIS,
                DEFAULT_HTTP_TIMEOUT_MILLIS,
                createAuthCache(config),
                createCredentialsProvider(context, config)
        );
        // Must follow the endpoint setup only by convention; it reads only the context and config,
        // not instance fields.
        this.jwtConsumer = createJwtConsumer(context, config);
    }

    @Override
    public OIDCAuthCodeRequest createAuthCodeRequest(
            URI redirectUri,
            String state,
            ImmutableList<String> scope,
            ImmutableList<String> prompt,
            Long maxAge,
            Boolean isNativeApp,
            ImmutableMultimap<String, String> params
    ) {
        // The check only warns; a non-https endpoint still produces the request.
        if (!URIUtils.isHttpsUri(this.authorizationEndpoint)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN,
                    String.format(
                            "Sending user to insecure authorization URL '%s'. " +
                                    "It is recommended to use a secure https:// URL",
                            this.authorizationEndpoint
                    )
            );
        }
        return super.createAuthCodeRequest(redirectUri, state, scope, prompt, maxAge, isNativeApp, params);
    }

    @Override
    public OIDCEndSessionRequest createEndSessionRequest(
            URI redirectUri, String state, String idToken,
            ImmutableMultimap<String, String> params
    ) {
        // isEndSessionSupported is tested first, so an absent (null) end-session endpoint is never
        // passed to the https check.
        if (isEndSessionSupported() && !URIUtils.isHttpsUri(this.endSessionEndpoint)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN,
                    String.format(
                            "Sending user to insecure logout URL '%s'. " +
                                    "It is recommended to use a secure https:// URL",
                            this.endSessionEndpoint
                    )
            );
        }
        return super.createEndSessionRequest(redirectUri, state, idToken, params);
    }


    /**
     * Registering a BasicScheme for the host makes the client send credentials on the first
     * request instead of waiting for a 401 challenge.
     */
    private static AuthCache createAuthCache(OIDCIdentityProviderConfig config) {
        final AuthCache authCache = new BasicAuthCache();
        // Preemptively use Basic auth for the token endpoint host.
        final URI tokenEndpoint = config.getTokenEndpoint();
        authCache.put(
                new HttpHost(
                        tokenEndpoint.getHost(), tokenEndpoint.getPort(), tokenEndpoint.getScheme()
                ),
                new BasicScheme()
        );

        return authCache;
    }

    /**
     * Supplies the client id and secret for HTTP Basic auth to the token endpoint, each
     * form-URL-encoded so reserved characters survive the user:password pairing.
     */
    private static class ClientCredentials implements Credentials {
        private final Principal id;
        private final Secret<?> secret;

        private ClientCredentials(IdentityProviderContext context, OIDCIdentityProviderConfig config) {
            // URLEncoder form-encodes the id, so "my client:1" becomes "my+client%3A1"; the colon
            // is escaped and cannot be read as the user/password separator.
            this.id = new BasicUserPrincipal(
                    URLEncoder.encode(config.getClientId(), StandardCharsets.UTF_8)
            );
            // The secret wrapper is created once; its plaintext is fetched anew on each
            // getPassword call.
            this.secret = Secret.create(context.getGatewayContext(), config.getClientSecret());
        }

        @Override
        public Principal getUserPrincipal() {
            return id;
        }

        @Override
        public String getPassword() {
            // The Plaintext is closed by try-with-resources as soon as the encoded copy is built;
            // any exception, including one from close, is rethrown unchecked because getPassword
            // cannot declare checked exceptions.
            try (Plaintext password = secret.getPlaintext()) {
                // The client secret is URL-encoded, like the client ID, before use in HTTP Basic auth.
                String encodedSecret = URLEncoder.encode(
                        password.getAsString(StandardCharsets.UTF_8),
                        StandardCharsets.UTF_8
                );
                return encodedSecret;
            }
            catch (Exception e) {
                throw new IllegalStateException("Unable to get the plaintext client secret", e);
            }
        }
    }

    /**
     * Pairs the client credentials with the token endpoint's scope so the shared context answers
     * only that host.
     */
    private static CredentialsProvider createCredentialsProvider(
            IdentityProviderContext context,
            OIDCIdentityProviderConfig config
    ) {
        final Credentials credentials = new ClientCredentials(context, config);
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the token endpoint's host and port, so a Basic challenge
        // from any other host the shared context contacts is not answered with them.
        final URI tokenEndpoint = config.getTokenEndpoint();
        // A token URI without an explicit port gives getPort() of -1, which AuthScope treats as
        // any port on that host.
        credentialsProvider.setCredentials(
                new AuthScope(tokenEndpoint.getHost(), tokenEndpoint.getPort()),
                credentials
        );
        return credentialsProvider;
    }

    /**
     * jose4j's HTTPS JWKS cache, extended to warn on non-https locations and to audit key reloads
     * and reload failures.
     */
    private static class InternalHttpsJwks extends HttpsJwks {
        private final IdentityProviderContext context;
        /**
         * Starts as null, so the first successful refresh always differs from it and is always
         * audited.
         */
        private final AtomicReference<List<String>> oldKIDs = new AtomicReference<>();
        /**
         * Per-thread reentrancy guard: while a refresh runs on a thread, any nested refresh on
         * that same thread, such as one reached through getJsonWebKeys during auditing, returns at
         * once without fetching or auditing.
         */
        private static final ThreadLocal<Boolean> IN_REFRESH = ThreadLocal.withInitial(() -> Boolean.FALSE);

        private InternalHttpsJwks(String location, IdentityProviderContext context) {
            super(location);
            this.context = Objects.requireNonNull(context, "context cannot be null");
        }

        @Override
        public void refresh() throws JoseException, IOException {
            // A nested call returns without touching the flag, so only the outermost call clears
            // it.
            if (Boolean.TRUE.equals(IN_REFRESH.get())) {
                return;
            }
            IN_REFRESH.set(Boolean.TRUE);
            try {
                final String location = getLocation();

                if (!URIUtils.isHttpsUri(location)) {
                    LogUtil.logOncePerMinute(LOG, Level.WARN,
                            String.format(
                                    "Fetching IdP JWKs from insecure URL '%s'. " +
                                            "It is recommended to use a secure https:// URL",
                                    location
                            )
                    );
                }

                // The failure is captured and rethrown unchanged so that the finally block can
                // audit it before it reaches the caller.
                Exception failure = null;
                try {
                    super.refresh();
                }
                catch (JoseException | IOException | RuntimeException e) {
                    failure = e;
                    throw e;
                }
                finally {
                    // Runs on both outcomes: with null after a successful fetch, or with the
                    // exception that is about to propagate.
                    maybeAuditKeyRollover(failure);
                }
            }
            finally {
                // remove() rather than set(FALSE) restores the initial value and drops the entry
                // from pooled threads.
                IN_REFRESH.remove();
            }
        }

        /**
         * Records an audit event only when a gateway audit profile exists and either the refresh
         * failed or the list of key ids differs from the last one seen.
         */
        private void maybeAuditKeyRollover(Exception failure) {
            final GatewayContext gatewayContext = context.getGatewayContext();
            final AuditManager auditManager = gatewayContext.getAuditManager();
            final AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
            if (gatewayAuditProfile == null) {
                return;
            }
            String action = null;
            String actionValue = null;
            // Placeholder values; they are used only when action has been set below.
            int statusCode = -1;

            if (failure == null) {
                final List<JsonWebKey> newKeys;
                final List<String> newKIDs;
                try {
                    // Reads the keys just fetched; because IN_REFRESH is still set on this thread,
                    // any refresh this triggers is skipped.
                    newKeys = getJsonWebKeys();
                    newKIDs = newKeys.stream().map(JsonWebKey::getKeyId).collect(Collectors.toList());
                }
                catch (JoseException | IOException e) {
                    // Returning here also leaves oldKIDs unchanged, so the next successful refresh
                    // compares against the older list.
                    LOG.trace("Unexpected problem while attempting to retrieve JSON web keys.", e);
                    // NB: This problem is only traced; nothing is audited and nothing propagates.
                    return;
                }

                // NB: If the key ids don't change, the keys probably haven't
                if (!Objects.equals(oldKIDs.get(), newKIDs)) {
                    // List equality is ordered, so ["a", "b"] followed by ["b", "a"] counts as a
                    // change and is audited, while an identical list is not.
                    oldKIDs.set(newKIDs);
                    final List<String> keys = new ArrayList<>(newKeys.size());
                    for (JsonWebKey key : newKeys) {
                        // One summary per key, e.g. "{kid: k1; type: RSA; ops: null; alg: RS256;
                        // use: sig}"; key material itself is not included.
                        final String sb = "{" + "kid: " + key.getKeyId() + "; " + "type: " + key.getKeyType() + "; " + "ops: " + key.getKeyOps() + "; " + "alg: " + key.getAlgorithm() + "; " + "use: " + key.getUse() + "}";
                        keys.add(sb);
                    }
                    action = "Reload Trusted JSON Web Keys";
                    actionValue = "Keys: " + keys;
                    statusCode = AuditStatus.GOOD.getRawValue();
                }
            }
            else {
                action = "Failure Reloading Trusted JSON Web Keys";
                // toString() yields the exception class name followed by its message, if any.
                actionValue = failure.toString();
                statusCode = AuditStatus.BAD_INTERNAL_ERROR.getRawValue();
            }

            if (action != null) {
                // orElseGet takes the supplier returned by AuditContext.unknown(0), used only when
                // no audit context is present.
                final AuditContext auditContext = auditManager
                        .getAuditContext()
                        .orElseGet(AuditContext.unknown(0));

                // The action target is the identity provider's name, so rollover events can be
                // told apart per provider.
                gatewayAuditProfile.audit(
                        auditContext.toRecordBuilder()
                                .setActor(auditContext.getActor())
                                .setActorHost(auditContext.getHost())
                                .setAction(action)
                                .setActionTarget(context.getName())
                                .setActionValue(actionValue)
                                .setStatusCode(statusCode)
                                .setOriginatingSystem(
                                        gatewayContext
                                                .getSystemPropertiesManager()
                                                .getSystemName()
                                )
                                .setOriginatingContext(1)
                                .build()
                );
            }
        }
    }

    /**
     * Three cases: JWKS enabled with an endpoint gives a resolver that fetches remote keys; JWKS
     * enabled without an endpoint, or JWKS disabled, gives a resolver over the keys stored in the
     * config.
     */
    private static VerificationKeyResolver createVerificationKeyResolver(
            IdentityProviderContext context, OIDCIdentityProviderConfig config
    ) {
        if (config.isJsonWebKeysEndpointEnabled()) {
            final Optional<URI> optJsonWebKeysEndpoint = config.getJsonWebKeysEndpoint();
            if (optJsonWebKeysEndpoint.isPresent()) {
                final URI jsonWebKeysEndpoint = optJsonWebKeysEndpoint.get();

                // A new instance per service, so the key cache and the last-seen key ids belong to
                // this provider alone.
                final HttpsJwks httpsJwks = new InternalHttpsJwks(jsonWebKeysEndpoint.toString(), context);

                return new HttpsJwksVerificationKeyResolver(httpsJwks);
            }
        }
        final List<JsonWebKey> providerKeys = config.getProviderKeys().getJsonWebKeys();
        return new JwksVerificationKeyResolver(providerKeys);
    }

    /**
     * The consumer rejects tokens without exp or sub, whose issuer is not the provider id, whose
     * audience does not include the client id, or whose signature fails under the resolved keys;
     * exp is checked with the allowed clock skew.
     */
    private static JwtConsumer createJwtConsumer(
            IdentityProviderContext context, OIDCIdentityProviderConfig config
    ) {
        final VerificationKeyResolver verificationKeyResolver = createVerificationKeyResolver(context, config);
        return new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(ALLOWED_CLOCK_SKEW_IN_SECONDS)
                .setRequireSubject()
                .setExpectedIssuer(config.getProviderId())
                .setExpectedAudience(config.getClientId())
                .setVerificationKeyResolver(verificationKeyResolver)
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(
                                AlgorithmConstraints.ConstraintType.PERMIT,
                                config
                                        .getAllowedIdTokenSigningAlgorithms()
                                        .toArray(String[]::new)
                        )
                )
                .build();
    }

    /**
     * Never throws: a missing or unparseable Content-Type is treated as application/json, which
     * then leaves the charset to default to UTF-8.
     */
    private static ContentType getContentTypeSafe(HttpEntity httpEntity) {
        try {
            return Objects.requireNonNullElse(ContentType.get(httpEntity), ContentType.APPLICATION_JSON);
        }
        catch (Exception e) {
            // NB: If we can't parse the content type, just pretend that we can.
            //     We'll try and parse the actual content as JSON, that's what we want after all.
            return ContentType.APPLICATION_JSON;
        }
    }

    /**
     * Computes nothing unless debug is on; e.g. a difference of 1,500,000,000 ticks is 1500 ms
     * before formatting.
     */
    private void maybeLogDuration(long t0) {
        if (LOG.isDebugEnabled()) {
            final long t1 = ticker.getAsLong();
            final long elapsedNanos = t1 - t0;
            final long elapsedMillis = Duration.ofNanos(elapsedNanos).toMillis();
            LOG.debugf("Received HTTP Response in %s", FormatUtil.formatDuration(elapsedMillis));
        }
    }

    /**
     * Returns the token parsed from the response body, or throws OIDCClientServiceException when
     * the request, the read, or the parse fails.
     */
    private OIDCToken doGetToken(String authCode, URI redirectUri)
            throws OIDCClientServiceException {
        if (!URIUtils.isHttpsUri(this.tokenEndpoint)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN,
                    String.format(
                            "Fetching token from insecure URL '%s'. " +
                                    "It is recommended to use a secure https:// URL",
                            this.tokenEndpoint
                    )
            );
        }

        // Only the grant fields go in the form body; the client authenticates through the Basic
        // header from the shared context.
        final UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(
                Arrays.asList(
                        new BasicNameValuePair("grant_type", "authorization_code"),
                        new BasicNameValuePair("code", authCode),
                        new BasicNameValuePair("redirect_uri", redirectUri.toString())
                ),
                StandardCharsets.UTF_8
        );

        // Accept asks for JSON, the format every parse below expects.
        final HttpUriRequest httpUriRequest = RequestBuilder.create("POST")
                .setUri(this.tokenEndpoint)
                .setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType())
                .setEntity(requestEntity)
                .build();

        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Request Line: '%s'", httpUriRequest.getRequestLine());
            LOG.tracef("HTTP Request Headers: '%s'", Arrays.deepToString(httpUriRequest.getAllHeaders()));
            // The form entity is repeatable, so writing it here for the trace log leaves it intact
            // for the real send.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                requestEntity.writeTo(baos);

                final String requestEntityAsString = baos.toString(StandardCharsets.UTF_8);
                LOG.tracef("HTTP Request Body: '%s'", requestEntityAsString);
            }
            catch (IOException e) {
                LOG.trace("Unexpected problem while attempting to log the HTTP Request Body", e);
                // NB: Don't ever fail-out the request because of this.
            }
        }

        final HttpResponse httpResponse;
        final long t0 = ticker.getAsLong();
        try {
            // The child context is discarded after the call, so nothing written during this
            // exchange leaks into the shared parent.
            httpResponse = IgnitionGateway
                    .get()
                    .getHttpClientManager()
                    .getHttpClient()
                    .execute(httpUriRequest, HttpClientContext.adapt(new BasicHttpContext(httpClientContext)));
        }
        catch (IOException e) {
            throw new OIDCClientServiceException("Unable to execute HTTP request", e);
        }
        // Timing covers only execute, not the reading of the body.
        maybeLogDuration(t0);

        // The status line is only logged; a non-2xx response is not rejected here, and its body
        // goes through the same parsing, where an error JSON lands in the OIDCError fallback.
        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Response Line: '%s'", httpResponse.getStatusLine());
            LOG.tracef(
                    "HTTP Response Headers: '%s'",
                    Arrays.deepToString(httpResponse.getAllHeaders())
            );
        }
        final HttpEntity responseEntity = httpResponse.getEntity();

        final ContentType contentType = getContentTypeSafe(responseEntity);
        // A Content-Type with no charset parameter, such as plain "application/json", is decoded
        // as UTF-8.
        final Charset charset = Objects.requireNonNullElse(contentType.getCharset(), StandardCharsets.UTF_8);

        final String responseEntityAsString;
        // Closing the reader closes the entity stream, which lets the client reuse the connection.
        try (Reader reader = new InputStreamReader(responseEntity.getContent(), charset)) {
            responseEntityAsString = IOUtils.toString(reader);
        }
        catch (IOException e) {
            throw new OIDCClientServiceException("There was a problem reading the response entity", e);
        }
        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Response Body: '%s'", responseEntityAsString);
        }

        try {
            // requireNonNull turns a body that Gson maps to null into a NullPointerException, so
            // it takes the same error path as malformed JSON.
            return Objects.requireNonNull(GSON.fromJson(responseEntityAsString, OIDCToken.class));
        }
        catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the OIDC token from response entity", e);
            final OIDCError oidcError;
            try {
                // If this returns null the message ends in "null", the same text as when this
                // parse throws.
                oidcError = GSON.fromJson(responseEntityAsString, OIDCError.class);
            }
            catch (RuntimeException e1) {
                LOG.debugf("Unable to deserialize the OIDC error from response entity", e1);
                throw new OIDCClientServiceException(
                        String.format("Unable to get the OIDC token from the auth code: %s", (OIDCError) null)
                );
            }

            // The message embeds the OIDCError's toString, so its content depends on that class.
            throw new OIDCClientServiceException(
                    String.format("Unable to get the OIDC token from the auth code: %s", oidcError)
            );
        }
    }

    /**
     * MDC values are thread-local; the finally block removes them even when doGetToken throws, so
     * later log lines on a pooled thread do not carry them.
     */
    @Override
    public OIDCToken getToken(String authCode, URI redirectUri)
            throws OIDCClientServiceException {
        if (LOG.isDebugEnabled()) {
            try {
                MDC.put(AUTH_CODE_MDC_KEY, authCode);
                MDC.put(REDIRECT_URI_MDC_KEY, redirectUri.toString());
                return doGetToken(authCode, redirectUri);
            }
            finally {
                MDC.remove(AUTH_CODE_MDC_KEY);
                MDC.remove(REDIRECT_URI_MDC_KEY);
            }
        }
        return doGetToken(authCode, redirectUri);
    }

    /**
     * Returns the parsed user claims; calling it without a user-info endpoint throws
     * UnsupportedOperationException, an unchecked exception distinct from
     * OIDCClientServiceException, so callers check isUserInfoSupported first.
     */
    private OIDCUserInfo doGetUserInfo(String accessToken)
            throws OIDCClientServiceException {
        if (!isUserInfoSupported()) {
            throw new UnsupportedOperationException("The UserInfo endpoint is not supported by this Identity Provider");
        }

        if (!URIUtils.isHttpsUri(this.userInfoEndpoint)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN,
                    String.format(
                            "Fetching user info from insecure URL '%s'. " +
                                    "It is recommended to use a secure https:// URL",
                            this.userInfoEndpoint
                    )
            );
        }

        // The HTTP method was fixed in the constructor from the config.
        final RequestBuilder httpUriRequestBuilder = RequestBuilder.create(this.userInfoHttpRequestMethod)
                .setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());

        // No entity is ever attached, so a POST declares an explicit zero-length body.
        if ("POST".equals(this.userInfoHttpRequestMethod)) {
            // POST requests carry an explicitly empty body
            httpUriRequestBuilder.setHeader("Content-Length", "0");
        }

        // The access token travels only in the Authorization header as a Bearer credential, never
        // in the URI or body.
        final HttpUriRequest httpUriRequest = httpUriRequestBuilder
                .setHeader("Authorization", String.format("Bearer %s", accessToken))
                .setUri(this.userInfoEndpoint)
                .build();


        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Request Line: '%s'", httpUriRequest.getRequestLine());
            LOG.tracef("HTTP Request Headers: '%s'", Arrays.deepToString(httpUriRequest.getAllHeaders()));
        }

        final HttpResponse httpResponse;

        final long t0 = ticker.getAsLong();
        try {
            httpResponse = IgnitionGateway
                    .get()
                    .getHttpClientManager()
                    .getHttpClient()
                    .execute(httpUriRequest, HttpClientContext.adapt(new BasicHttpContext(httpClientContext)));
        }
        catch (IOException e) {
            throw new OIDCClientServiceException("Unable to execute HTTP request", e);
        }
        maybeLogDuration(t0);

        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Response Line: '%s'", httpResponse.getStatusLine());
            LOG.tracef(
                    "HTTP Response Headers: '%s'",
                    Arrays.deepToString(httpResponse.getAllHeaders())
            );
        }
        final HttpEntity responseEntity = httpResponse.getEntity();

        final ContentType contentType = getContentTypeSafe(responseEntity);
        final Charset charset = Objects.requireNonNullElse(contentType.getCharset(), StandardCharsets.UTF_8);

        final String responseEntityAsString;
        try (Reader reader = new InputStreamReader(responseEntity.getContent(), charset)) {
            responseEntityAsString = IOUtils.toString(reader);
        }
        catch (IOException e) {
            throw new OIDCClientServiceException("There was a problem reading the response entity", e);
        }
        if (LOG.isTraceEnabled()) {
            LOG.tracef("HTTP Response Body: '%s'", responseEntityAsString);
        }

        // Same fallback as the token call: a failed or null user-info parse is retried as an
        // OIDCError and both outcomes end in OIDCClientServiceException.
        try {
            return Objects.requireNonNull(GSON.fromJson(responseEntityAsString, OIDCUserInfo.class));
        }
        catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the UserInfo from response entity", e);
            final OIDCError oidcError;
            try {
                oidcError = GSON.fromJson(responseEntityAsString, OIDCError.class);
            }
            catch (RuntimeException e1) {
                LOG.debugf("Unable to deserialize the OIDC error from response entity", e1);
                throw new OIDCClientServiceException(
                        String.format("Unable to get UserInfo: %s", (OIDCError) null)
                );
            }

            throw new OIDCClientServiceException(
                    String.format("Unable to get UserInfo: %s", oidcError)
            );
        }
    }

    /**
     * Same MDC pattern as getToken, with the access token as the only key.
     */
    @Override
    public OIDCUserInfo getUserInfo(String accessToken)
            throws OIDCClientServiceException {
        if (LOG.isDebugEnabled()) {
            try {
                MDC.put(ACCESS_TOKEN_MDC_KEY, accessToken);
                return doGetUserInfo(accessToken);
            }
            finally {
                MDC.remove(ACCESS_TOKEN_MDC_KEY);
            }
        }
        return doGetUserInfo(accessToken);
    }

    @Override
    public boolean isUserInfoSupported() {
        // False when the endpoint is null or its string form is empty.
        return userInfoEndpoint != null && !userInfoEndpoint.toString().isEmpty();
    }

    @Override
    public JwtConsumer getJwtConsumer() {
        // Returns the single consumer built in the constructor, shared by every caller.
        return jwtConsumer;
    }

}
