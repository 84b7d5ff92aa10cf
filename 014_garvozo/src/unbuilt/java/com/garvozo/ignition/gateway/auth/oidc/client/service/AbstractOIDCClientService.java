/*
 * Holds the shared OIDC client logic: it builds authorization-code and end-session requests from
 * the configured endpoints and scope, and validates ID tokens. parseIdToken hands signature and
 * claim checks to the JwtConsumer a subclass supplies. It then compares the nonce claim with the
 * one the caller kept from createAuthCodeRequest. End-session support depends only on whether an
 * end-session endpoint was configured, and createEndSessionRequest throws when it was not.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.gateway.auth.oidc.claims.IdTokenClaims;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtContext;

public abstract class AbstractOIDCClientService implements OIDCClientService {

    /**
     * Read once at class load from system properties; the defaults give 30 SECONDS.
     */
    private static final long ALLOWED_CLOCK_SKEW_SCALE =
            Long.parseLong(System.getProperty("ignition.oidc.client.allowed_clock_skew_scale", Long.toString(30)));
    /**
     * Must name a ChronoUnit constant such as MINUTES, or valueOf throws during class
     * initialization. Together with the scale it becomes whole seconds below, e.g. scale 2 with
     * MINUTES gives 120; a total too large for an int makes toIntExact throw.
     */
    private static final TemporalUnit ALLOWED_CLOCK_SKEW_UNIT =
            ChronoUnit.valueOf(System.getProperty("ignition.oidc.client.allowed_clock_skew_unit", ChronoUnit.SECONDS.name()));

    /**
     * The amount to allow a machine's internal clock to be behind the Identity Provider authentication server issuer's
     * clock.  This is to avoid failures where {@link IdTokenClaims#iat} or {@link IdTokenClaims#exp} are in the future
     * as reported by a given machine, but in the past relative to the authentication server's clock.
     */
    protected static final int ALLOWED_CLOCK_SKEW_IN_SECONDS =
            Math.toIntExact(Duration.of(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT).getSeconds());

    /**
     * Entropy used when generating the nonce for an authentication code request.
     */
    private static final int NONCE_ENTROPY = 32;

    /**
     * Sent as the client ID in every authorization request built here.
     */
    final String clientId;

    private final URI authorizationEndpoint;

    /**
     * Null when the provider has no end-session endpoint; this alone decides
     * isEndSessionSupported.
     */
    private final URI endSessionEndpoint;

    /**
     * Scope values requested on every authorization request, merged with each caller's scope.
     */
    private final ImmutableSet<String> scope;

    AbstractOIDCClientService(
            @Nonnull String clientId, 
            @Nonnull URI authorizationEndpoint, 
            @Nullable URI endSessionEndpoint, 
            @Nonnull ImmutableSet<String> scope) {
        this.clientId = clientId;
        this.authorizationEndpoint = authorizationEndpoint;
        this.endSessionEndpoint = endSessionEndpoint;
        this.scope = scope;
    }

    /**
     * Called on every parseIdToken; the consumer it returns decides which signatures, issuers,
     * audiences and expiry times are accepted.
     */
    @Nonnull
    protected abstract JwtConsumer getJwtConsumer() throws OIDCClientServiceException;

    @Nonnull
    @Override
    public OIDCAuthCodeRequest createAuthCodeRequest(
            @Nonnull URI redirectUri, 
            @Nonnull String state, 
            @Nonnull ImmutableSet<String> scope, 
            @Nullable ImmutableSet<String> prompt, 
            @Nullable Long maxAge, 
            @Nullable ImmutableMultimap<String, String> params) {
        // Each call generates a new nonce, which the caller must pass back to parseIdToken to tie
        // the ID token to this request. Scope is the caller's set followed by the configured one
        // with duplicates dropped, e.g. {openid, profile} plus {openid, email} gives {openid,
        // profile, email}; null params become an empty multimap.
        return OIDCAuthCodeRequest.builder()
                .authorizationEndpoint(authorizationEndpoint)
                .clientId(clientId)
                .redirectUri(redirectUri)
                .state(state)
                .nonce(AuthUtil.generateRandomBase64String(NONCE_ENTROPY))
                .scope(ImmutableSet.<String>builder().addAll(scope).addAll(this.scope).build())
                .prompt(prompt)
                .maxAge(maxAge)
                .params(params == null ? ImmutableMultimap.of() : params)
                .build();
    }

    @Override
    public boolean isEndSessionSupported() {
        return endSessionEndpoint != null;
    }

    @Nonnull
    @Override
    public OIDCEndSessionRequest createEndSessionRequest(
            @Nullable URI redirectUri, 
            @Nullable String state, 
            @Nullable String idToken, 
            @Nullable ImmutableMultimap<String, String> params) {
        if (endSessionEndpoint == null) {
            throw new UnsupportedOperationException("The OP is not configured with an end_session_endpoint");
        }

        // State is sent only alongside a redirect URI, so a state given without one is dropped.
        return new OIDCEndSessionRequest(
                endSessionEndpoint,
                idToken,
                redirectUri,
                redirectUri == null ? null : state,
                params == null ? ImmutableMultimap.of() : params);
    }

    /**
     * A missing nonce claim reads as null and fails the null-safe equals against the non-null
     * expected value; a nonce claim that is not a string raises MalformedClaimException instead.
     */
    private static void validateNonce(@Nonnull String expected, @Nonnull JwtClaims jwtClaims) throws OIDCClientServiceException {
        String nonceClaim;

        try {
            nonceClaim = jwtClaims.getStringClaimValue(IdTokenClaims.nonce.toString());
        } catch (MalformedClaimException e) {
            throw new OIDCClientServiceException("Unable to validate the nonce claim", e);
        }

        if (!StringUtils.equals(expected, nonceClaim)) {
            throw new OIDCClientServiceException("Invalid nonce claim");
        }
    }

    @Nonnull
    @Override
    public JwtClaims parseIdToken(@Nonnull String idToken, @Nullable String nonce) throws OIDCClientServiceException {
        JwtConsumer jwtConsumer = getJwtConsumer();
        JwtContext jwtContext;

        try {
            // All token checks come from the subclass's consumer; any failure is rethrown as
            // OIDCClientServiceException.
            jwtContext = jwtConsumer.process(idToken);
        } catch (InvalidJwtException e) {
            throw new OIDCClientServiceException("Unable to process the ID token", e);
        }

        JwtClaims jwtClaims = jwtContext.getJwtClaims();

        // A null nonce skips this check, so the token is then not tied to any particular request.
        if (nonce != null) {
            validateNonce(nonce, jwtClaims);
        }

        return jwtClaims;
    }
}
