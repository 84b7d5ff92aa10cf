package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwt.JwtClaims;

/**
 * A service which can be used by the OIDC module to perform certain
 * operations with the OIDC Client's OIDC provider.
 */
public interface OIDCClientService {

    /**
     * Creates a new authorization code request object which the module
     * can use to redirect the user to the OIDC provider. Note that the
     * OIDC client is responsible for saving information about the request
     * so that it can be retrieved later for validation purposes.
     * @param redirectUri the redirect URI for the request
     * @param state a value used by the client to prevent CSRF attacks
     * @param scopes the profile scopes that should be supplied by the OIDC
     *               provider so that they can be collected via the userinfo
     *               endpoint
     * @param authMethodReferences the list of auth method references that
     *                             should be provided with the request to
     *                             inform the OIDC provider of the list of
     *                             authentication types that can be used to
     *                             authenticate the user
     * @param maxAge the maximum amount of time since the last authentication
     *               time that the OIDC provider should wait before requiring
     *               the user to reauthenticate with the OIDC provider
     * @param extraParameters any additional parameters that should be sent
     *                        with the authentication code request
     * @return a new authorization code request object containing any
     *         parameters needed for the request
     */
    @Nonnull
    OIDCAuthCodeRequest createAuthCodeRequest(@Nonnull URI redirectUri,
                                              @Nonnull String state,
                                              @Nonnull ImmutableSet<String> scopes,
                                              @Nullable ImmutableSet<String> authMethodReferences,
                                              @Nullable Long maxAge,
                                              @Nullable ImmutableMultimap<String, String> extraParameters);

    /**
     * Gets whether the OIDC provider supports the end session endpoint.
     * This endpoint is used by the client to end the user's session with
     * the OIDC provider.
     * @return true if the OIDC provider supports the end session endpoint,
     *         otherwise false
     */
    boolean isEndSessionSupported();

    /**
     * Creates a new end session request object for logging the user out
     * of the OIDC provider. Note that the OIDC client is responsible for
     * saving information about the request so that it can be retrieved
     * later for validation purposes.
     * @param postLogoutRedirectUri the post logout URI for redirecting the
     *                              user after logout
     * @param idTokenHint the id token hint
     * @param state the state of the request
     * @param extraParameters any additional parameters that should be sent
     *                        with the request
     * @return the new end session request object
     */
    @Nonnull
    OIDCEndSessionRequest createEndSessionRequest(@Nullable URI postLogoutRedirectUri,
                                                  @Nullable String idTokenHint,
                                                  @Nullable String state,
                                                  @Nullable ImmutableMultimap<String, String> extraParameters);

    /**
     * Gets an OIDC token from the token endpoint using the given authorization
     * code and redirect URI.
     * @param authCode the authorization code returned by the OIDC provider
     * @param redirectUri the redirect URI that the user was passed off to
     *                    in order to complete the authorization code request
     * @return an OIDC token from the OIDC provider
     * @throws OIDCClientServiceException if an error occurred while retrieving
     *                                    the token information
     */
    @Nonnull
    OIDCToken getToken(@Nonnull String authCode, @Nonnull URI redirectUri) throws OIDCClientServiceException;

    /**
     * Parses the claims from an ID token.
     * @param idToken the ID token as a string
     * @param nonce the id token nonce that should be used to validate the
     *              token (optional)
     * @return the parsed JWT claims
     * @throws OIDCClientServiceException if an error occurred validating or
     *                                    parsing the ID token
     */
    @Nonnull
    JwtClaims parseIdToken(@Nonnull String idToken, @Nullable String nonce) throws OIDCClientServiceException;

    /**
     * Gets the user info for a user from the OIDC provider assuming
     * authorization using the given access token.
     * @param accessToken the OIDC access token to use to retrieve the user
     *                    info information
     * @return the OIDC user info claims
     * @throws OIDCClientServiceException if an error occurred while
     *                                    retrieving or parsing the
     *                                    user info information
     */
    @Nonnull
    OIDCUserInfo getUserInfo(String accessToken) throws OIDCClientServiceException;

    /**
     * Returns whether getting user info from the OIDC provider's userinfo
     * endpoint is supported.
     * @return true if the userinfo endpoint can be used to retrieve user
     *         info claims, otherwise false
     */
    boolean isUserInfoSupported();
}
