/*
 * Talks to an OIDC provider over HTTP: it exchanges an authorization code for tokens, fetches
 * UserInfo with a bearer access token, and supplies the ID token verifier used by parseIdToken.
 * The constructor builds everything once from the config. It creates an HTTP context that sends
 * the client ID and secret as pre-emptive Basic credentials to the token endpoint's host, and a
 * JwtConsumer bound to the issuer, client ID, signing keys and permitted algorithms. Each request
 * runs under a new child of that shared context. Both calls read the body in its declared charset
 * and parse the expected type, then fall back to an error object.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserAddress;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;
import com.garvozo.ignition.gateway.http.HttpClientManager;
import com.garvozo.ignition.gateway.http.HttpClientUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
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
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

public class HttpOIDCClientService extends AbstractOIDCClientService {

    private static final LoggerEx LOG = LoggerEx.newBuilder()
            .build("gateway.HttpOIDCClientService");

    private static final int DEFAULT_HTTP_TIMEOUT = 30000;

    /**
     * Shared by all instances; holds adapters for the response types parsed below and for
     * OIDCUserAddress.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(OIDCToken.class, new OIDCToken.GsonAdapter())
            .registerTypeAdapter(OIDCError.class, new OIDCError.GsonAdapter())
            .registerTypeAdapter(OIDCUserInfo.class, new OIDCUserInfo.GsonAdapter())
            .registerTypeAdapter(OIDCUserAddress.class, new OIDCUserAddress.GsonAdapter())
            .create();

    private final URI tokenEndpoint;

    private final URI userInfoEndpoint;

    private final HttpClientManager httpClientManager;

    /**
     * Never passed to a request directly; each call wraps it in a new child context, so state from
     * one execution stays out of this shared one.
     */
    private final HttpClientContext httpClientContext;

    /**
     * Built once by createJwtConsumer; its key resolver and constraints never change for this
     * instance.
     */
    private final JwtConsumer jwtConsumer;

    public HttpOIDCClientService(
            @Nonnull HttpOIDCClientServiceConfig config, 
            @Nonnull HttpClientManager httpClientManager) throws UnsupportedEncodingException {
        super(
                config.clientId, 
                config.authorizationEndpoint,
                config.endSessionEndpoint,
                config.scope);

        this.tokenEndpoint = config.tokenEndpoint;
        this.userInfoEndpoint = config.userInfoEndpoint;
        this.httpClientManager = httpClientManager;
        // The auth cache and the credentials provider both target the token endpoint host, which
        // together let the Basic header go out on the first request.
        this.httpClientContext = HttpClientUtils.createHttpClientContext(
                true,
                DEFAULT_HTTP_TIMEOUT,
                DEFAULT_HTTP_TIMEOUT,
                createAuthCache(config),
                createCredentialsProvider(config));
        this.jwtConsumer = createJwtConsumer(config);
    }

    @Nonnull
    private static AuthCache createAuthCache(@Nonnull HttpOIDCClientServiceConfig config) {
        // Registering BasicScheme for the token host lets the client send Basic credentials
        // pre-emptively instead of waiting for a 401 challenge; getPort gives -1 when the endpoint
        // URL names no port.
        AuthCache authCache = new BasicAuthCache();
        authCache.put(
                new HttpHost(
                        config.tokenEndpoint.getHost(),
                        config.tokenEndpoint.getPort(),
                        config.tokenEndpoint.getScheme()),
                new BasicScheme());
        return authCache;
    }

    @Nonnull
    private static CredentialsProvider createCredentialsProvider(
            @Nonnull HttpOIDCClientServiceConfig config) throws UnsupportedEncodingException {
        // ID and secret are form-URL-encoded before Basic encoding, e.g. a secret of "a b&c"
        // becomes "a+b%26c".
        Credentials credentials = new UsernamePasswordCredentials(
                URLEncoder.encode(config.clientId, StandardCharsets.UTF_8.toString()),
                URLEncoder.encode(config.clientSecret, StandardCharsets.UTF_8.toString()));
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Scoped to the token endpoint's host and port, so no other host gets the client secret.
        credentialsProvider.setCredentials(
                new AuthScope(config.tokenEndpoint.getHost(), config.tokenEndpoint.getPort()),
                credentials);
        return credentialsProvider;
    }

    @Nonnull
    private static JwtConsumer createJwtConsumer(@Nonnull HttpOIDCClientServiceConfig config) {
        VerificationKeyResolver keyResolver;

        // The remote key set is used only when the flag is set and the URL is present; otherwise
        // the static keys from the config are used, even when the flag was set.
        if (config.useJwksUri && config.jsonWebKeysEndpoint != null) {
            keyResolver = new HttpsJwksVerificationKeyResolver(new HttpsJwks(config.jsonWebKeysEndpoint.toString()));
        } else {
            keyResolver = new JwksVerificationKeyResolver(config.jsonWebKeys);
        }

        // Accepted tokens must carry exp and sub, an issuer equal to config.issuer and an audience
        // containing the client ID, and must be signed with a listed algorithm; time checks allow
        // ALLOWED_CLOCK_SKEW_IN_SECONDS of skew.
        return new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(ALLOWED_CLOCK_SKEW_IN_SECONDS)
                .setRequireSubject()
                .setExpectedIssuer(config.issuer)
                .setExpectedAudience(config.clientId)
                .setVerificationKeyResolver(keyResolver)
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(
                                AlgorithmConstraints.ConstraintType.PERMIT,
                                config.supportedIdTokenSigningAlgValues.toArray(new String[0])))
                .build();
    }

    @Nonnull
    private static ContentType getContentTypeSafe(@Nonnull HttpEntity httpEntity) {
        try {
            return Objects.requireNonNullElse(
                    ContentType.get(httpEntity),
                    ContentType.APPLICATION_JSON);
        } catch (Exception ignored) {
            return ContentType.APPLICATION_JSON;
        }
    }

    @Nonnull
    @Override
    public OIDCToken getToken(@Nonnull String authCode, @Nonnull URI redirectUri) throws OIDCClientServiceException {
        // The client credentials are not in this form; they travel in the Basic header set up by
        // the shared context.
        UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(
                Arrays.asList(
                        new BasicNameValuePair("grant_type", "authorization_code"),
                        new BasicNameValuePair("code", authCode),
                        new BasicNameValuePair("redirect_uri", redirectUri.toString())),
                StandardCharsets.UTF_8);

        HttpUriRequest httpUriRequest = RequestBuilder.create("POST")
                .setUri(tokenEndpoint)
                .setEntity(requestEntity)
                .build();


        HttpResponse httpResponse;
        try {
            // A BasicHttpContext with the shared context as parent reads its settings, while
            // attributes set during this execution stay on the child.
            httpResponse = httpClientManager.getHttpClient().execute(httpUriRequest, HttpClientContext.adapt(new BasicHttpContext(httpClientContext)));
        } catch (IOException e) {
            throw new OIDCClientServiceException("Unable to execute HTTP request", e);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        ContentType contentType = getContentTypeSafe(responseEntity);
        // A Content-Type without a charset, e.g. plain application/json, reads as UTF-8;
        // "text/plain; charset=ISO-8859-1" reads as ISO-8859-1.
        Charset charset = Objects.requireNonNullElse(contentType.getCharset(), StandardCharsets.UTF_8);

        String responseEntityAsString;

        // The whole body is read into a string, and closing the reader then closes the entity's
        // content stream.
        try (Reader reader = new InputStreamReader(responseEntity.getContent(), charset)) {
            responseEntityAsString = IOUtils.toString(reader);
        } catch (IOException e) {
            throw new OIDCClientServiceException("There was a problem reading the response entity", e);
        }

        // The HTTP status is not checked; the body alone decides success. A parse exception is
        // logged at debug and treated like a null result.
        try {
            OIDCToken oidcToken = GSON.fromJson(responseEntityAsString, OIDCToken.class);
            if (oidcToken != null) {
                return oidcToken;
            }
        } catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the OIDC token from response entity", e);
        }

        OIDCError oidcError;
        try {
            // Tried only after the token parse failed; its toString, or "null" when this parse
            // also fails, goes into the exception message.
            oidcError = GSON.fromJson(responseEntityAsString, OIDCError.class);
        } catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the OIDC error from response entity", e);
            oidcError = null;
        }

        throw new OIDCClientServiceException(String.format("Unable to get the OIDC token from the auth code: %s", oidcError));
    }

    @Nonnull
    @Override
    public OIDCUserInfo getUserInfo(@Nonnull String accessToken) throws OIDCClientServiceException {
        // Unchecked, unlike the other failures here, so callers should check isUserInfoSupported
        // first.
        if (!isUserInfoSupported()) {
            throw new UnsupportedOperationException("The UserInfo endpoint is not supported by this Identity Provider");
        }

        HttpUriRequest httpUriRequest = RequestBuilder.create("POST")
                // Authorization Servers MUST support requests without a request body, and requests with a
                // request body SHOULD be ignored to improve compatibility with OAuth 2.0 [RFC6750].  Normally, such
                // POST requests would be expected to have the Content-Type header field set to
                // application/x-www-form-urlencoded; however, because the bodies will be ignored, this does not matter.
                .setHeader("Content-length", "0")
                .setHeader("Authorization", String.format("Bearer %s", accessToken))
                .setUri(userInfoEndpoint)
                .build();

        HttpResponse httpResponse;
        try {
            httpResponse = httpClientManager.getHttpClient().execute(httpUriRequest, HttpClientContext.adapt(new BasicHttpContext(httpClientContext)));
        } catch (IOException e) {
            throw new OIDCClientServiceException("Unable to execute HTTP request", e);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        ContentType contentType = getContentTypeSafe(responseEntity);
        Charset charset = Objects.requireNonNullElse(contentType.getCharset(), StandardCharsets.UTF_8);

        String responseEntityAsString;

        try (Reader reader = new InputStreamReader(responseEntity.getContent(), charset)) {
            responseEntityAsString = IOUtils.toString(reader);
        } catch (IOException e) {
            throw new OIDCClientServiceException("There was a problem reading the response entity", e);
        }

        // Same parse-then-error fallback as getToken, with UserInfo as the expected type.
        try {
            OIDCUserInfo oidcUserInfo = GSON.fromJson(responseEntityAsString, OIDCUserInfo.class);
            if (oidcUserInfo != null) {
                return oidcUserInfo;
            }
        } catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the UserInfo from response entity", e);
        }

        OIDCError oidcError;
        try {
            oidcError = GSON.fromJson(responseEntityAsString, OIDCError.class);
        } catch (RuntimeException e) {
            LOG.debugf("Unable to deserialize the OIDC error from response entity", e);
            oidcError = null;
        }

        throw new OIDCClientServiceException(String.format("Unable to get UserInfo: %s", oidcError));
    }

    @Override
    public boolean isUserInfoSupported() {
        // An endpoint configured as an empty URI counts as unsupported, the same as null.
        return userInfoEndpoint != null 
                && !userInfoEndpoint.toString().isEmpty();
    }

    @Nonnull
    @Override
    public JwtConsumer getJwtConsumer() {
        // Returns the same instance on every call, and drops the checked exception the abstract
        // method declares.
        return jwtConsumer;
    }
}
