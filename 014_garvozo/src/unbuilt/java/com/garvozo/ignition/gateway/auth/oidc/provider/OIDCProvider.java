/*
 * Declares what an OpenID Connect provider offers callers: its public signing keys and algorithms,
 * issuing authorization codes, trading a code for an access and ID token, checking an ID token,
 * and reporting its auth methods, sessions, user source and optional remembered subjects. A login
 * flow calls createAuthCode first and then getToken with the returned code and the same client id
 * and redirect URI.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjects;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.net.URI;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.JwtClaims;

public interface OIDCProvider {
    String getName();

    ImmutableList<JsonWebKey> getJsonWebKeys();

    ImmutableSet<String> getSupportedSigningAlgs();

    String createAuthCode(
            String clientId,
            URI redirectUri,
            ImmutableSet<String> scope,
            User authenticatedUser,
            String nonce,
            ImmutableList<String> authMethods,
            long authTime,
            boolean challenged);

    Optional<UserSourceProfile> getUserSource();

    OIDCToken getToken(String authCode, String clientId, URI redirectUri) throws OIDCProviderException;

    /**
     * Reports a token that fails validation as OIDCProviderException rather than returning null.
     */
    JwtClaims parseIdToken(String idToken) throws OIDCProviderException;

    ImmutableSet<String> getAuthMethods();

    String getDefaultAuthMethod();

    boolean isBadgeSecret();

    OIDCProviderSessions getSessions();

    Optional<? extends RememberedSubjects> getRememberedSubjects();
}
