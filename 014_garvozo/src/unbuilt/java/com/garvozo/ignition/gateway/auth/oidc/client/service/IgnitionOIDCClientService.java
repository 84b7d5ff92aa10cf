/*
 * Acts as an OpenID Connect client of an identity provider found by resource name through
 * OIDCProviderManager, calling that provider directly for tokens. The constructor derives relative
 * authorization and logout paths from the name. The provider and the ID-token JwtConsumer are each
 * resolved lazily on first use and cached in an AtomicReference with double-checked locking, so
 * the provider must exist by the first call that needs it. Redirect URIs are cut down to path,
 * query and fragment before the superclass builds auth-code and end-session requests. UserInfo is
 * not offered.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderException;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * An implementation of {@link AbstractOIDCClientService} that is backed by a {@link OIDCProvider}.
 */
public class IgnitionOIDCClientService extends AbstractOIDCClientService {
    /**
     * Used for the endpoint paths, for the provider lookup and as the expected ID-token issuer.
     */
    private final String name;
    private final OIDCProviderManager oidcProviderManager;
    /**
     * Empty until a lookup succeeds; once set, it is never replaced for the life of this service.
     */
    private final AtomicReference<OIDCProvider> oidcProviderRef;
    /**
     * Built once on first use and kept afterwards, so keys and algorithms fetched then are the
     * ones used from then on.
     */
    private final AtomicReference<JwtConsumer> jwtConsumerRef;

    /**
     * Constructs a new {@link IgnitionOIDCClientService}.
     *
     * @param clientId            client ID given to the client by the Identity Provider
     * @param name                resource name of the {@link OIDCProvider}
     * @param oidcProviderManager {@link OIDCProviderManager} containing the {@link OIDCProvider}
     *
     * @throws URISyntaxException if there is a problem creating the authorization or end session endpoints with
     *                            {@code name}
     */
    public IgnitionOIDCClientService(
            @Nonnull final String clientId,
            @Nonnull final String name,
            @Nonnull final OIDCProviderManager oidcProviderManager
    ) throws URISyntaxException {
        // A name of "corp" gives "/idp/corp/oidc/auth" and "/idp/corp/oidc/logout". A name
        // containing a character not allowed in a URI path, such as a space, makes new URI throw
        // URISyntaxException. An empty set is passed as the last argument.
        super(
                clientId,
                new URI(String.format("/idp/%s/oidc%s", name, "/auth")),
                new URI(String.format("/idp/%s/oidc%s", name, "/logout")),
                ImmutableSet.of());
        this.name = name;
        this.oidcProviderManager = oidcProviderManager;
        this.oidcProviderRef = new AtomicReference<>();
        this.jwtConsumerRef = new AtomicReference<>();
    }

    private OIDCProvider getOidcProvider() throws OIDCClientServiceException {
        OIDCProvider oidcProvider = this.oidcProviderRef.get();
        if (oidcProvider == null) {
            // The lock-free read handles the common case. The second read inside the lock makes
            // only the first caller do the lookup. When the provider is missing, the exception
            // leaves the reference empty, so a later call retries.
            synchronized (this.oidcProviderRef) {
                oidcProvider = this.oidcProviderRef.get();
                if (oidcProvider == null) {
                    final Optional<OIDCProvider> optOidcProvider = this.oidcProviderManager.get(this.name);
                    if (optOidcProvider.isEmpty()) {
                        throw new OIDCClientServiceException(
                                String.format("Unable to get JWT consumer: OIDC Provider with name '%s' does not exist",
                                        this.name));
                    }
                    oidcProvider = optOidcProvider.get();
                    this.oidcProviderRef.set(oidcProvider);
                }
            }
        }
        return oidcProvider;
    }

    @Nonnull
    private JwtConsumer createJwtConsumer() throws OIDCClientServiceException {
        final OIDCProvider oidcProvider = getOidcProvider();
        final ImmutableList<JsonWebKey> jwks = oidcProvider.getJsonWebKeys();
        final VerificationKeyResolver verificationKeyResolver = new JwksVerificationKeyResolver(jwks);
        final ImmutableSet<String> supportedIdTokenSigningAlgValues = oidcProvider.getSupportedSigningAlgs();

        // Requires exp and sub and allows the superclass clock skew. The issuer must equal the
        // provider name and the audience must equal this client ID. Signatures are checked against
        // the provider's keys, and only its supported signing algorithms are permitted.
        return new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(AbstractOIDCClientService.ALLOWED_CLOCK_SKEW_IN_SECONDS)
                .setRequireSubject()
                .setExpectedIssuer(this.name)
                .setExpectedAudience(this.clientId)
                .setVerificationKeyResolver(verificationKeyResolver)
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                                supportedIdTokenSigningAlgValues.toArray(new String[0])))
                .build();
    }

    @Nonnull
    @Override
    protected JwtConsumer getJwtConsumer() throws OIDCClientServiceException {
        JwtConsumer jwtConsumer = this.jwtConsumerRef.get();
        if (jwtConsumer == null) {
            // Same double-checked pattern as getOidcProvider. If createJwtConsumer throws, nothing
            // is cached and the next call tries again.
            synchronized (this.jwtConsumerRef) {
                jwtConsumer = this.jwtConsumerRef.get();
                if (jwtConsumer == null) {
                    jwtConsumer = createJwtConsumer();
                    this.jwtConsumerRef.set(jwtConsumer);
                }
            }
        }
        return jwtConsumer;
    }

    @Nonnull
    @Override
    public OIDCAuthCodeRequest createAuthCodeRequest(
            @Nonnull final URI redirectUri,
            @Nonnull final String state,
            @Nonnull final ImmutableSet<String> scope,
            @Nullable final ImmutableSet<String> prompt,
            @Nullable final Long maxAge,
            @Nullable final ImmutableMultimap<String, String> params
    ) {
        try {
            return super.createAuthCodeRequest(new URI(null, null, null, -1, redirectUri.getPath(), redirectUri.getQuery(), redirectUri.getFragment()), state, scope, prompt, maxAge, params);
        } catch (final URISyntaxException ignored) {}
        // Reached only when rebuilding the relative URI failed; the request then uses the redirect
        // URI unchanged.
        return super.createAuthCodeRequest(redirectUri, state, scope, prompt, maxAge, params);
    }

    @Nonnull
    @Override
    public OIDCEndSessionRequest createEndSessionRequest(
            @Nullable final URI redirectUri,
            @Nullable final String state,
            @Nullable final String idToken,
            @Nullable final ImmutableMultimap<String, String> params
    ) {
        try {
            // A null redirect URI stays null; otherwise it is reduced to path, query and fragment
            // as in createAuthCodeRequest.
            return super.createEndSessionRequest(
                    redirectUri == null ? null : new URI(null, null, null, -1, redirectUri.getPath(), redirectUri.getQuery(), redirectUri.getFragment()),
                    state, idToken, params);
        } catch (final URISyntaxException ignored) {}
        return super.createEndSessionRequest(redirectUri, state, idToken, params);
    }

    @Nonnull
    @Override
    public OIDCToken getToken(
            @Nonnull final String authCode,
            @Nonnull final URI redirectUri
    ) throws OIDCClientServiceException {
        // Fails with OIDCClientServiceException when no provider has this name. The redirect URI
        // is passed on as given, without the reduction applied when building requests.
        final OIDCProvider oidcProvider = getOidcProvider();
        try {
            return oidcProvider.getToken(authCode, this.clientId, redirectUri);
        } catch (final OIDCProviderException e) {
            throw new OIDCClientServiceException("Problem getting the token", e);
        }
    }

    /**
     * Always throws, whatever the token. Callers are expected to consult isUserInfoSupported,
     * which returns false, before calling.
     */
    @Nonnull
    @Override
    public OIDCUserInfo getUserInfo(@Nonnull final String accessToken) {
        throw new UnsupportedOperationException("The UserInfo endpoint is not supported by this Identity Provider");
    }

    @Override
    public boolean isUserInfoSupported() {
        return false;
    }
}
