/*
 * Acts as an OIDC client for an identity provider that the gateway itself hosts, with its auth and
 * logout endpoints given as relative paths built from the context name. The provider object is
 * looked up by name from the gateway's provider manager on first need and then cached. A JWT
 * consumer is built once from that provider's key set and signing algorithms and cached the same
 * way. Redirect URIs in auth and end-session requests are cut down to path, query and fragment
 * before reaching the superclass. Token requests go directly to the provider object, and the
 * userinfo endpoint is not offered.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderException;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

public class IgnitionOIDCClientService extends AbstractOIDCClientService {

    private final IdentityProviderContext context;
    /**
     * Stays null until the first successful lookup and is never cleared afterwards in this class.
     */
    private final AtomicReference<OIDCProvider> oidcProviderRef;
    /**
     * Stays null until the first successful build, so later calls reuse the same consumer.
     */
    private final AtomicReference<JwtConsumer> jwtConsumerRef;

    public IgnitionOIDCClientService(IdentityProviderContext context) {
        // The context name is escaped as a path segment, so a name such as "my idp" gives
        // "/idp/my%20idp/oidc/auth" and "/idp/my%20idp/oidc/logout".
        super(
                "ignition",
                URI.create(String.format(
                        "/idp/%s/oidc%s",
                        UrlEscapers.urlPathSegmentEscaper().escape(context.getName()),
                        "/auth")),
                URI.create(String.format(
                        "/idp/%s/oidc%s",
                        UrlEscapers.urlPathSegmentEscaper().escape(context.getName()),
                        "/logout")),
                ImmutableList.of(),
                null,
                true);

        this.context = context;
        this.oidcProviderRef = new AtomicReference<>();
        this.jwtConsumerRef = new AtomicReference<>();
    }

    private OIDCProvider getOidcProvider() throws OIDCClientServiceException {
        // lazy instantiation
        OIDCProvider oidcProvider = oidcProviderRef.get();
        if (oidcProvider == null) {
            // The value is read again under the lock so that threads racing on first use do only
            // one lookup and all return the same provider.
            synchronized (oidcProviderRef) {
                oidcProvider = oidcProviderRef.get();
                if (oidcProvider == null) {
                    String name = context.getName();
                    Optional<OIDCProvider> optOidcProvider = IgnitionGateway.get()
                            .getOidcProviderManager()
                            .get(name);
                    // Nothing is cached when the provider is missing, so a later call looks it up
                    // again.
                    if (optOidcProvider.isEmpty()) {
                        throw new OIDCClientServiceException(String.format(
                                "Unable to get JWT consumer: OIDC Provider with name '%s' does not exist", name));
                    }
                    oidcProvider = optOidcProvider.get();
                    oidcProviderRef.set(oidcProvider);
                }
            }
        }
        return oidcProvider;
    }

    private JwtConsumer createJwtConsumer() throws OIDCClientServiceException {
        String name = context.getName();
        OIDCProvider oidcProvider = getOidcProvider();
        // The key set is read only once, because the consumer built here is cached by
        // getJwtConsumer.
        JsonWebKeySet jwks = oidcProvider.getJsonWebKeys();
        VerificationKeyResolver verificationKeyResolver = new JwksVerificationKeyResolver(jwks.getJsonWebKeys());
        ImmutableList<String> supportedSigningAlgorithms = oidcProvider.getSupportedSigningAlgorithms();
        // A token is accepted only if it has an expiry and a subject, its issuer equals the
        // context name, its audience is clientId, and it is signed with one of the provider's
        // listed algorithms using a key from its set.
        return new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(ALLOWED_CLOCK_SKEW_IN_SECONDS)
                .setRequireSubject()
                .setExpectedIssuer(name)
                .setExpectedAudience(clientId)
                .setVerificationKeyResolver(verificationKeyResolver)
                .setJwsAlgorithmConstraints(new AlgorithmConstraints(
                        AlgorithmConstraints.ConstraintType.PERMIT,
                        supportedSigningAlgorithms.toArray(new String[0])))
                .build();
    }

    @Override
    protected JwtConsumer getJwtConsumer() throws OIDCClientServiceException {
        // lazy instantiation
        JwtConsumer jwtConsumer = jwtConsumerRef.get();
        if (jwtConsumer == null) {
            synchronized (jwtConsumerRef) {
                jwtConsumer = jwtConsumerRef.get();
                if (jwtConsumer == null) {
                    // If creation throws, the reference stays null and the next call tries again.
                    jwtConsumer = createJwtConsumer();
                    jwtConsumerRef.set(jwtConsumer);
                }
            }
        }

        return jwtConsumer;
    }

    @Override
    public OIDCAuthCodeRequest createAuthCodeRequest(
            URI redirectUri,
            String state,
            ImmutableList<String> scope,
            ImmutableList<String> prompt,
            Long maxAge,
            Boolean isNativeApp,
            ImmutableMultimap<String, String> params) {
        // Intercept redirect_uri; strip scheme/host
        try {
            return super.createAuthCodeRequest(
                    new URI(null, null, null, -1, redirectUri.getPath(), redirectUri.getQuery(),
                            redirectUri.getFragment()),
                    state, scope, prompt, maxAge, isNativeApp, params
            );
        } catch (URISyntaxException ignored) {
            // if the stripped URI can't be built; send redirectUri as is to the OP
            return super.createAuthCodeRequest(redirectUri, state,
                    scope, prompt, maxAge, isNativeApp, params);
        }
    }

    @Override
    public OIDCEndSessionRequest createEndSessionRequest(
            URI redirectUri,
            String state,
            String idToken,
            ImmutableMultimap<String, String> params) {
        // Intercept post_logout_redirect_uri; strip scheme/host
        try {
            // A null redirect is passed on as null, because redirectUri is optional for
            // end-session requests.
            return super.createEndSessionRequest(
                    redirectUri == null ?
                            null :
                            new URI(null, null, null, -1, redirectUri.getPath(), redirectUri.getQuery(),
                                    redirectUri.getFragment()),
                    state, idToken, params
            );
        } catch (URISyntaxException ignored) {
            // if the stripped URI can't be built; send redirectUri as is to the OP
            return super.createEndSessionRequest(redirectUri, state, idToken, params);
        }
    }

    @Override
    public OIDCToken getToken(String authCode, URI redirectUri) throws OIDCClientServiceException {
        OIDCProvider oidcProvider = getOidcProvider();
        try {
            // Any provider failure is rethrown as OIDCClientServiceException, with the original
            // exception kept as the cause.
            return oidcProvider.getToken(authCode, clientId, redirectUri);
        } catch (OIDCProviderException e) {
            throw new OIDCClientServiceException("Problem getting the token", e);
        }
    }

    @Override
    public OIDCUserInfo getUserInfo(String accessToken) {
        // This always throws, which matches isUserInfoSupported returning false.
        throw new UnsupportedOperationException(
                "The UserInfo endpoint is not supported by this Identity Provider");
    }

    @Override
    public boolean isUserInfoSupported() {
        return false;
    }

}
