package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.auth.authn.methods.ManagedAuthenticationMethod;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import org.jose4j.jwk.JsonWebKeySet;
import org.jspecify.annotations.Nullable;

/**
 * This is an interface for an OIDC provider, which allows an Ignition gateway to act as an OIDC authorization
 * server (AS).
 * <p>
 * Each instance of this interface is stateful. In addition to having its configuration, such as name, user source,
 * authentication methods, an instance manages active sessions and the authorization codes it issued.
 */
public interface OIDCProvider {
    /**
     * Get the unique identifier for the provider. The value is also used in the Issuer Identifier (iss) when producing
     * OpenID Connect tokens.
     *
     * @return this provider's name
     */
    String getName();

    /**
     * This method retrieves the JSON Web Keys from this Provider. This allows you to learn more information about the
     * keys and their requirements, such as the {@code use}age and {@code alg}orithm.
     *
     * @return the JSON Web Keys from this Provider
     */
    JsonWebKeySet getJsonWebKeys();

    /**
     * Get the supported signing algorithms used by this provider
     *
     * @return the signing algorithms
     */
    ImmutableList<String> getSupportedSigningAlgorithms();

    /**
     * Creates an authorization code for an authentication request from an OpenID Connect client
     *
     * @param clientId            the client Id
     * @param redirectUri         the redirect URI from the authorization request that will be used when retrieving the
     *                            token
     * @param scope               the scope from the authorization request
     * @param authenticatedUser   the authenticated user, belonging to the user source
     * @param nonce               the nonce from authorization request or {@code null} if not present
     * @param authMethods         a list of strings that represent the authentication methods used to authenticate the
     *                            user, or {@code null}
     * @param authenticationTime  the time (in epoch seconds) when authentication occurred
     * @param challenged          indicates that authentication was performed during the authentication challenge
     *                            request
     * @return an authorization code
     */
    String createAuthCode (
        String clientId,
        URI redirectUri,
        ImmutableList<String> scope,
        User authenticatedUser,
        @Nullable String nonce,
        @Nullable ImmutableList<String> authMethods,
        long authenticationTime,
        boolean challenged);

    /**
     * Retrieves the tokens for a given authorization code
     *
     * @param authCode    the authorization code
     * @param clientId    the client Id
     * @param redirectUri the redirect URI
     * @return the tokens
     * @throws OIDCProviderException if the authorization code was not previously generated or has expired
     */
    OIDCToken getToken(String authCode, String clientId, URI redirectUri) throws OIDCProviderException;

    /**
     * Get the user source profile for this authenticator
     *
     * @return the user source profile, or empty if not available
     */
    Optional<UserSourceProfile> getUserSource();

    /**
     * Returns the managed authentication methods for this provider
     *
     * @return the authentication methods
     */
    Collection<ManagedAuthenticationMethod> getAuthMethods();

    /**
     * Get the authentication method of a given type.
     *
     * @param type the type of authentication method
     * @return the authentication method matching, if present
     */
    Optional<ManagedAuthenticationMethod> getAuthMethod(String type);

    /**
     * Returns this Provider's session manager.
     *
     * @return the session manager
     */
    OIDCProviderSessionManager getProviderSessionManager();

    /**
     * Returns this Provider's remembered subject session manager, if it has one.
     *
     * @return the session manager
     */
    Optional<RememberedSubjectSessionManager> getRememberedSubjectSessionManager();
}
