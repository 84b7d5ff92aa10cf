package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;

import java.net.URI;
import java.util.Optional;

import org.jose4j.jwt.JwtClaims;

/**
 * Represents an OpenID Connect client. Functions such as generating authentication requests,
 * parsing & verifying the content of tokens, and communicating with the OpenID Connect Provider
 * are present in its implementations.
 */
public interface OIDCClientService {

    /**
     * Create an authentication code request. Typically this is only applicable to OIDC
     * protocol implementations, so implementers may choose to throw UnsupportedOperationException.
     * @param redirectUri the URI to which the user should be redirected after authentication
     * @param state the state parameter
     * @param scope the scopes to request
     * @param prompt the prompt parameter
     * @param maxAge OPTIONAL. If the elapsed time in seconds since the last time the End-User was actively
     *     authenticated by the OP is greater than this this value, the End-User MUST be re-authenticated.
     *     OR null if omitted.
     * @param isNativeApp true if the client is a native app, false if it is a web app
     * @param params additional params to pass as part of the auth code request
     * @return the auth code request
     */
    OIDCAuthCodeRequest createAuthCodeRequest(
            URI redirectUri,
            String state,
            ImmutableList<String> scope,
            ImmutableList<String> prompt,
            Long maxAge,
            Boolean isNativeApp,
            ImmutableMultimap<String, String> params);

    /**
     * @return true if end session requests are supported by this client service, else false
     */
    boolean isEndSessionSupported();

    /**
     * Creates an end session request.
     * @param redirectUri the optional URI to which the user should be redirected after logout. If
     *     displaying a page to the user after logout, {@code null} can be passed.
     * @param state the optional state parameter that will be passed along the postLogoutRedirectUri
     *     after logout. If {@code redirectUri} is {@code null}, then
     *     {@code state} parameter will never be used on the OIDC client
     * @param idToken the IdToken to pass along to the identity provider
     * @param params additional params to pass along to the identity provider
     * @return the end session request
     */
    OIDCEndSessionRequest createEndSessionRequest(
            URI redirectUri,
            String state,
            String idToken,
            ImmutableMultimap<String, String> params);

    /**
     * Typically used in the callback step of authentication attempts. Uses the given authCode
     * to request an OpenID Connect Token (the ID and access token) from the provider.
     * @param authCode the authorization code granted by the OP
     * @param redirectUri the redirect URI used in the auth code request
     * @return an OpenID Connect Token
     * @throws OIDCClientServiceException if there was an error getting the token
     */
    OIDCToken getToken(String authCode, URI redirectUri) throws OIDCClientServiceException;

    /**
     * Validates and parses the supplied ID token. Among other validations, checks the token's signature,
     * validates the expiry date, confirms the issuer and intended audience, and verifies the nonce value
     * is equal to the provided parameter.
     * @param idToken the given ID token
     * @param expectedNonce the nonce value supplied in the auth code request
     * @return the claims contained within the ID token
     * @throws OIDCClientServiceException if the token is malformed in any way or fails to meet the criteria
     *     supplied by the OpenID Connect specification.
     */
    JwtClaims parseIdToken(String idToken, String expectedNonce)
            throws OIDCClientServiceException;

    /**
     * Extracts and validates claims from the provided access token. The
     * implementation MUST use the /userinfo endpoint to obtain claims.
     * @param accessToken used to access the /userinfo endpoint.
     * @return the resulting user info object.
     * @throws OIDCClientServiceException if there's an error communicating with the /userinfo endpoint,
     * or if the access token is invalid.
     * @throws UnsupportedOperationException if the ID Provider does not support the /userinfo
     * endpoint. See {@link #isUserInfoSupported()}
     **/
    OIDCUserInfo getUserInfo(String accessToken) throws OIDCClientServiceException;

    /**
     * @return true if the {@link #getUserInfo(String)} method is supported by this Identity Provider
     */
    boolean isUserInfoSupported();

    /**
     * Get the <code>response_mode</code> to send in the authorization request to the identity
     * provider.
     *
     * @return the response mode, or {@link Optional#empty()} if none should
     *     be sent in the request
     */
    Optional<String> getAuthorizationResponseMode();

    /**
     * Are HTTP POST logout requests supported by this client service?
     *
     * @return true if HTTP POST-based logout is enabled, false otherwise
     */
    boolean isHttpPostLogoutEnabled();
}
