/*
 * Builds OpenID Connect authorization-code and end-session requests from client settings fixed at
 * construction, and checks ID tokens returned by the provider. Subclasses supply the JwtConsumer
 * that verifies a token; parseIdToken runs it and then compares the token's nonce claim with one
 * the caller passes in, such as the nonce placed in an earlier auth code request. The allowed
 * clock skew is read from system properties once, when the class loads, and is offered to
 * subclasses in whole seconds.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.gateway.auth.oidc.claims.IdTokenClaims;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Objects;
import java.util.Optional;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtContext;

public abstract class AbstractOIDCClientService implements OIDCClientService {

    private static final long ALLOWED_CLOCK_SKEW_SCALE = SystemProps.OIDC_ALLOWED_CLOCK_SKEW.getValue();
    /**
     * ChronoUnit.valueOf needs an exact constant name such as SECONDS; any other text throws and
     * stops the class from loading.
     */
    private static final TemporalUnit ALLOWED_CLOCK_SKEW_UNIT =
        ChronoUnit.valueOf(SystemProps.OIDC_ALLOWED_CLOCK_SKEW_UNIT.getValue());

    /**
     * Duration.of rejects units without an exact length, such as MONTHS, and toIntExact throws if
     * the seconds overflow an int; for example, 5 MINUTES gives 300.
     */
    protected static final int ALLOWED_CLOCK_SKEW_IN_SECONDS =
        Math.toIntExact(Duration.of(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT).getSeconds());

    private static final int NONCE_ENTROPY = 32;

    final String clientId;
    final URI authorizationEndpoint;
    final URI endSessionEndpoint;
    private final ImmutableList<String> scope;
    private final String authorizationResponseMode;
    private final boolean httpPostLogoutEnabled;

    AbstractOIDCClientService(String clientId, URI authorizationEndpoint,
                              URI endSessionEndpoint, ImmutableList<String> scope, String authorizationResponseMode,
                              boolean httpPostLogoutEnabled) {
        this.clientId = Objects.requireNonNull(clientId, "clientId cannot be null");
        this.authorizationEndpoint =
            Objects.requireNonNull(authorizationEndpoint, "authorizationEndpoint cannot be null");
        // May be null, which isEndSessionSupported reports as no end-session support.
        this.endSessionEndpoint = endSessionEndpoint;
        this.scope = Objects.requireNonNull(scope, "scope cannot be null");
        // May be null; getAuthorizationResponseMode then returns an empty Optional.
        this.authorizationResponseMode = authorizationResponseMode;
        this.httpPostLogoutEnabled = httpPostLogoutEnabled;
    }

    protected abstract JwtConsumer getJwtConsumer()
        throws OIDCClientServiceException;

    @Override
    public OIDCAuthCodeRequest createAuthCodeRequest(URI redirectUri, String state,
                                                     ImmutableList<String> scope,
                                                     ImmutableList<String> prompt, Long maxAge,
                                                     Boolean isNativeApp, ImmutableMultimap<String, String> params) {
        // For native apps a configured form_post mode is dropped by passing null; every other
        // mode, including null, passes through unchanged.
        String responseMode = Boolean.TRUE.equals(isNativeApp) && "form_post".equals(authorizationResponseMode)
            ? null
            : authorizationResponseMode;

        ImmutableList<String> effectiveScope;
        // The scope argument must not be null. Request scopes come first, then configured ones,
        // and duplicates are kept: request [profile] with configured [openid, email] gives
        // [profile, openid, email].
        if (scope.isEmpty()) {
            effectiveScope = this.scope;
        }
        else if (this.scope.isEmpty()) {
            effectiveScope = scope;
        }
        else {
            effectiveScope = ImmutableList.<String>builderWithExpectedSize(scope.size() + this.scope.size())
                .addAll(scope)
                .addAll(this.scope)
                .build();
        }

        // Each call makes a fresh nonce, so the caller must keep the one in the returned request
        // to check the ID token later.
        return OIDCAuthCodeRequest.builder()
            .authorizationEndpoint(authorizationEndpoint)
            .clientId(clientId)
            .redirectUri(redirectUri)
            .state(state)
            .nonce(AuthUtil.generateRandomBase64String(NONCE_ENTROPY))
            .scope(effectiveScope)
            .prompt(prompt)
            .maxAge(maxAge)
            .params(params == null ? ImmutableMultimap.of() : params)
            .responseMode(responseMode)
            .build();
    }

    @Override
    public boolean isEndSessionSupported() {
        return endSessionEndpoint != null;
    }

    @Override
    public OIDCEndSessionRequest createEndSessionRequest(URI redirectUri, String state, String idToken,
                                                         ImmutableMultimap<String, String> params) {
        // Throws rather than returning null; callers can ask isEndSessionSupported first.
        if (endSessionEndpoint == null) {
            throw new UnsupportedOperationException("The OP is not configured with an end_session_endpoint");
        }

        // State is sent only with a redirect URI, since without one there is nothing to return it
        // to.
        return new OIDCEndSessionRequest(endSessionEndpoint, idToken, redirectUri,
            redirectUri == null ? null : state, params == null ? ImmutableMultimap.of() : params);
    }

    /**
     * A missing nonce claim yields null and fails the equality check; a claim that is not a string
     * throws MalformedClaimException, wrapped here.
     */
    private static void validateNonce(String expected, JwtClaims jwtClaims) throws OIDCClientServiceException {
        String nonceClaim;
        try {
            nonceClaim = jwtClaims.getStringClaimValue(IdTokenClaims.nonce.toString());
        }
        catch (MalformedClaimException e) {
            throw new OIDCClientServiceException("Unable to validate the nonce claim", e);
        }

        if (!Objects.equals(expected, nonceClaim)) {
            throw new OIDCClientServiceException("Invalid nonce claim");
        }
    }

    @Override
    public JwtClaims parseIdToken(String idToken, String nonce) throws OIDCClientServiceException {
        // Each call asks the subclass for a consumer, so its failures surface here before the
        // token is read.
        JwtConsumer jwtConsumer = getJwtConsumer();

        JwtContext jwtContext;
        try {
            jwtContext = jwtConsumer.process(idToken);
        }
        catch (InvalidJwtException e) {
            throw new OIDCClientServiceException("Unable to process the ID token", e);
        }

        JwtClaims jwtClaims = jwtContext.getJwtClaims();

        // A null nonce skips the nonce check entirely; the signature and claim checks of the
        // consumer still apply.
        if (nonce != null) {
            validateNonce(nonce, jwtClaims);
        }

        return jwtClaims;
    }

    @Override
    public Optional<String> getAuthorizationResponseMode() {
        return Optional.ofNullable(authorizationResponseMode);
    }

    @Override
    public boolean isHttpPostLogoutEnabled() {
        return httpPostLogoutEnabled;
    }
}
