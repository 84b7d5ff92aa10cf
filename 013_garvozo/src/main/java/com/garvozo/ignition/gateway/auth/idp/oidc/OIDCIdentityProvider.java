/*
 * Runs the OIDC authorisation code login and end-session logout for an identity provider, leaving
 * protocol details to an OIDCClientService. Building a login or logout URI stores the created
 * request in the web auth state under auth-request, and the matching parse method reads it back,
 * so each parse must follow a create for the same state. Parsing a login callback turns it into an
 * auth code, exchanges it for tokens, checks the ID token with the stored nonce and returns the ID
 * token claims, the token endpoint response and, when available and matching, user info as
 * attribute sources. Subclasses may add request parameters through getParams and reword error
 * messages.
 */
package com.garvozo.ignition.gateway.auth.idp.oidc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.idp.AbstractIdentityProvider;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderException;
import com.garvozo.ignition.gateway.auth.oidc.client.service.OIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.client.service.OIDCClientServiceException;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeRequest;
import com.garvozo.ignition.gateway.auth.oidc.flows.authcode.OIDCAuthCodeResponse;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionRequest;
import com.garvozo.ignition.gateway.auth.oidc.session.OIDCEndSessionResponse;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCToken;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserAddress;
import com.garvozo.ignition.gateway.auth.oidc.token.OIDCUserInfo;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceCollection;
import com.garvozo.ignition.gateway.auth.web.attr.JsonAttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Level;
import org.jose4j.jwt.JwtClaims;

/**
 * An {@link AbstractIdentityProvider} implementation that supports OIDC.
 */
public class OIDCIdentityProvider extends AbstractIdentityProvider {

    /**
     * Adapters for the token, user info and address types let them be turned into JSON trees for
     * the attribute sources.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(OIDCToken.class, new OIDCToken.GsonAdapter())
        .registerTypeAdapter(OIDCUserInfo.class, new OIDCUserInfo.GsonAdapter())
        .registerTypeAdapter(OIDCUserAddress.class, new OIDCUserAddress.GsonAdapter())
        .create();

    private final OIDCClientService oidcClient;

    /**
     * @param context    {@link IdentityProviderContext} that the {@link OIDCIdentityProvider} will use for configuration
     * @param oidcClient {@link OIDCClientService} to use for communicating with an OIDC compliant IdP
     */
    protected OIDCIdentityProvider(
        IdentityProviderContext context,
        OIDCClientService oidcClient
    ) {
        super(context);

        this.oidcClient = Objects.requireNonNull(oidcClient, "oidcClient cannot be null");
    }

    /**
     * Gets additional <a href="https://openid.net/specs/openid-connect-core-1_0.html#AuthRequest">OIDC auth request
     * parameters</a> and/or <a href="https://openid.net/specs/openid-connect-session-1_0.html#RPLogout">OIDC end
     * session request parameters</a> that should be included in the appropriate request.
     *
     * @param webAuthStateBuilder {@link WebAuthState.Builder} to use for populating properties related to the
     *                            OIDC request
     * @return {@link ImmutableMultimap} of additional request parameters
     */
    protected ImmutableMultimap<String, String> getParams(WebAuthState.Builder webAuthStateBuilder) {
        // The default adds no parameters; the same hook is used for both login and logout
        // requests.
        return ImmutableMultimap.of();
    }

    //region -- Login -----------------------------------------------------------------------------

    @Override
    protected URI createLoginRequestUriInternal(
        URI authRedirectUri,
        WebAuthState.Builder webAuthStateBuilder,
        boolean useBroker,
        boolean forceAuth
    ) throws IdentityProviderException {
        // The web auth state id is passed to the client as the relay state, which is how the
        // callback's state is matched back to this state.
        String relayState = webAuthStateBuilder.getState();
        // No extra scopes are requested here.
        ImmutableList<String> scope = ImmutableList.of();
        ImmutableList<String> prompt;
        Long maxAge;
        // Forced authentication sends prompt=login and max_age=1, asking the IdP to authenticate
        // the user again even with an existing session; otherwise both values are null.
        if (forceAuth) {
            prompt = ImmutableList.of("login");
            maxAge = 1L;
        } else {
            prompt = null;
            maxAge = null;
        }
        ImmutableMultimap<String, String> params = getParams(webAuthStateBuilder);

        OIDCAuthCodeRequest oidcAuthCodeRequest =
            oidcClient.createAuthCodeRequest(authRedirectUri, relayState, scope, prompt, maxAge, useBroker, params);

        // Stored so parseLoginResponse can later recover the redirect URI for the token exchange
        // and the nonce for the ID token check.
        webAuthStateBuilder.put("auth-request", oidcAuthCodeRequest);

        try {
            return oidcAuthCodeRequest.toURI();
        } catch (URISyntaxException e) {
            throw new IdentityProviderException("Unable to generate the OIDC auth code request URI", e);
        }
    }

    /**
     * Names each attribute source; the ID token claims are passed to the base both on their own
     * and in the map. The two-source form is used when user info is unsupported, fails or is
     * rejected.
     */
    private static class OIDCAttributeSourceCollection
        extends AttributeSourceCollection<OIDCAttributeSourceCollection.AttributeSourceName> {

        private static final Gson PRETTY_PRINT_GSON = new GsonBuilder().setPrettyPrinting().create();

        private enum AttributeSourceName {
            idTokenClaims,
            tokenEndpointResponse,
            userInfo
        }

        private OIDCAttributeSourceCollection(
            AttributeSource idTokenClaims,
            AttributeSource tokenEndpointResponse
        ) {
            this(
                idTokenClaims,
                ImmutableMap.of(
                    AttributeSourceName.idTokenClaims, idTokenClaims,
                    AttributeSourceName.tokenEndpointResponse, tokenEndpointResponse
                )
            );
        }

        private OIDCAttributeSourceCollection(
            AttributeSource idTokenClaims,
            AttributeSource tokenEndpointResponse,
            AttributeSource userInfo
        ) {
            this(
                idTokenClaims,
                ImmutableMap.of(
                    AttributeSourceName.idTokenClaims, idTokenClaims,
                    AttributeSourceName.tokenEndpointResponse, tokenEndpointResponse,
                    AttributeSourceName.userInfo, userInfo
                )
            );
        }

        private OIDCAttributeSourceCollection(
            AttributeSource idTokenClaims,
            ImmutableMap<AttributeSourceName, AttributeSource> attributeSources
        ) {
            super(idTokenClaims, attributeSources, AttributeSourceName.class);
        }

        @Override
        public String toString() {
            // Renders the whole collection's JSON tree with indentation.
            JsonElement jsonElement = this.toJsonTree();
            return PRETTY_PRINT_GSON.toJson(jsonElement);
        }

    }

    /**
     * For form posts the parameters arrive in the body, so they are turned into a URI based on the
     * request URI, letting the later parsers read everything from one URI; other requests keep
     * their URI as is.
     */
    private URI getRequestUri(WebAuthResponseContext context) throws IdentityProviderException {
        HttpRequest httpRequest = context.httpRequest();
        URI httpRequestUri = httpRequest.getUri();

        String contentType = null;
        Collection<String> contentTypes = httpRequest.getHeaders().get("Content-Type");
        if (!contentTypes.isEmpty()) {
            contentType = contentTypes.iterator().next();
        }

        // A missing flag counts as not a native app.
        boolean isNativeApp = context.webAuthState()
            .get("is.native.app", Boolean.class)
            .orElse(Boolean.FALSE);

        if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
            String entity = httpRequest
                .getEntity()
                .orElseThrow(() -> new IdentityProviderException("No content found for form post."));
            try {
                httpRequestUri = URLEncodedData.parse(entity).toUri(httpRequestUri);
            } catch (URISyntaxException e) {
                throw new IdentityProviderException("Unable to create URI from form post data.", e);
            }
        } else if ("form_post".equalsIgnoreCase(oidcClient.getAuthorizationResponseMode().orElse(null)) && !isNativeApp) {
            LogUtil.logOncePerMinute(
                log,
                Level.WARN,
                "Authorization response mode was configured as form_post, but content type returned from the"
                    + " authorization server was not application/x-www-form-urlencoded."
            );
        }

        return httpRequestUri;
    }

    protected String createExceptionMessageFromOIDCError(OIDCError oidcError) {
        // Subclasses may override this to reword the message; oidcError is null when no error
        // could be parsed, which the format prints as null.
        return String.format("Unable to parse the web auth response from the HTTP request URI: %s", oidcError);
    }

    protected IdentityProviderException createExceptionFromOIDCError(OIDCError oidcError) {
        String message = createExceptionMessageFromOIDCError(oidcError);
        return new IdentityProviderException(message);
    }

    /**
     * Returns empty instead of throwing, since the URI may hold a success response or data that is
     * not a valid error.
     */
    private Optional<OIDCError> parseError(URI httpRequestUri) {
        OIDCError oidcError;
        try {
            oidcError = OIDCError.fromUri(httpRequestUri);
        } catch (Exception e) {
            // an exception here is not unexpected; still log it in case the IdP returned bad data
            log.debug("Unable to parse the auth code error from the HTTP request URI", e);
            return Optional.empty();
        }

        return Optional.of(oidcError);
    }

    /**
     * When the URI is not a valid code response it is read again as an OIDC error, so the thrown
     * exception carries the IdP's error when there is one.
     */
    private OIDCAuthCodeResponse parseAuthCodeResponse(URI httpRequestUri) throws IdentityProviderException {
        OIDCAuthCodeResponse authResponse;
        try {
            authResponse = OIDCAuthCodeResponse.fromUri(httpRequestUri);
        } catch (Exception e) {
            // an exception here is not unexpected; still log it in case the IdP returned bad data
            log.debug("Unable to parse the auth code response from the HTTP request URI", e);
            OIDCError oidcError = parseError(httpRequestUri).orElse(null);
            throw createExceptionFromOIDCError(oidcError);
        }

        return authResponse;
    }

    @Override
    public AttributeSource parseLoginResponse(WebAuthResponseContext context) throws IdentityProviderException {
        // Steps run in a fixed order: decode the callback, require a state, load the stored
        // request, exchange the code with that request's redirect URI, then check the ID token
        // against its nonce; any failure ends in IdentityProviderException.
        URI httpRequestUri = getRequestUri(context);

        OIDCAuthCodeResponse oidcAuthCodeResponse = parseAuthCodeResponse(httpRequestUri);
        if (oidcAuthCodeResponse.getState().isEmpty()) {
            throw new IdentityProviderException("Unable to get the state from the full request URL");
        }

        OIDCAuthCodeRequest oidcAuthCodeRequest;
        // A value under auth-request of another type, such as a stored end session request,
        // surfaces as ClassCastException and is reported as an IdentityProviderException.
        try {
            oidcAuthCodeRequest = context.webAuthState()
                .get("auth-request", OIDCAuthCodeRequest.class)
                .orElse(null);
        } catch (ClassCastException e) {
            throw new IdentityProviderException("Unable to get the OIDC Auth Code Request from the state object", e);
        }
        if (oidcAuthCodeRequest == null) {
            throw new IdentityProviderException("The OIDC Auth Code Request is not present in the Web Auth State");
        }

        OIDCToken oidcToken;
        try {
            oidcToken = oidcClient.getToken(oidcAuthCodeResponse.getCode(), oidcAuthCodeRequest.getRedirectUri());
        } catch (OIDCClientServiceException e) {
            throw new IdentityProviderException("Unable to exchange the auth code for the token", e);
        }

        String idToken = oidcToken.getIdToken();
        // A request made without a nonce passes null to parseIdToken.
        String nonce = oidcAuthCodeRequest.getNonce().orElse(null);

        JwtClaims jwtClaims;
        try {
            jwtClaims = oidcClient.parseIdToken(idToken, nonce);
        } catch (OIDCClientServiceException e) {
            throw new IdentityProviderException("Unable to parse the ID token into claims", e);
        }

        // The token response source holds no raw token string, unlike the ID token claims source
        // below, which keeps the raw ID token.
        JsonElement tokenEndpointResponse = GSON.toJsonTree(oidcToken, OIDCToken.class);
        JsonAttributeSource tokenEndpointResponseAttributeSource =
            new JsonAttributeSource(null, GSON, tokenEndpointResponse);

        // Claims are parsed again from the checked token's raw JSON so the source holds them as
        // received.
        JsonElement idTokenClaims = JsonParser.parseString(jwtClaims.getRawJson());
        JsonAttributeSource idTokenClaimsAttributeSource =
            new JsonAttributeSource(idToken, GSON, idTokenClaims);

        if (oidcClient.isUserInfoSupported()) {
            try {
                // Any failure in this block, including the user info request itself, is only
                // logged and login continues without user info.
                OIDCUserInfo userInfo = oidcClient.getUserInfo(oidcToken.getAccessToken());

                // User info is used only when its sub equals the ID token subject; on a mismatch a
                // warning is logged and the result holds just the ID token claims and token
                // response.
                if (jwtClaims.getSubject().equals(userInfo.getSub())) {
                    JsonElement userInfoJson = GSON.toJsonTree(userInfo, OIDCUserInfo.class);
                    JsonAttributeSource userInfoAttributeSource = new JsonAttributeSource(null, GSON, userInfoJson);

                    return new OIDCAttributeSourceCollection(
                        idTokenClaimsAttributeSource,
                        tokenEndpointResponseAttributeSource,
                        userInfoAttributeSource
                    );
                } else {
                    log.warnf(
                        """
                            "Subject" from JWT claims does NOT match "Subject" from UserInfo claims. \
                            This could be a token substitution attack or some other malicious activity. \
                            UserInfo claims will not be used.
                            Token Subject: %s
                            UserInfo Subject: %s""",
                        jwtClaims.getSubject(),
                        userInfo.getSub()
                    );
                }
            } catch (Exception e) {
                // user info is optional; fall back to the ID token claims
                log.warn("Unable to retrieve user info from IDP", e);
            }
        }

        return new OIDCAttributeSourceCollection(idTokenClaimsAttributeSource, tokenEndpointResponseAttributeSource);
    }
    //endregion

    //region -- Logout ----------------------------------------------------------------------------

    @Override
    protected URI createLogoutRequestUriInternal(
        URI authRedirectUri,
        WebAuthState.Builder webAuthStateBuilder,
        String signedAttributesDocument,
        boolean useBroker
    ) throws IdentityProviderException {
        // As with login, the state id is the relay state, and the created request is stored under
        // auth-request for parseLogoutResponse to find.
        String relayState = webAuthStateBuilder.getState();

        ImmutableMultimap<String, String> params = getParams(webAuthStateBuilder);

        try {
            OIDCEndSessionRequest endSessionRequest = oidcClient.createEndSessionRequest(
                authRedirectUri,
                relayState,
                signedAttributesDocument,
                params
            );

            webAuthStateBuilder.put("auth-request", endSessionRequest);

            String state = endSessionRequest.getState().orElse(null);

            // With HTTP POST logout enabled, a non-broker logout with a state returns a relative
            // gateway path ending in the path-escaped state instead of the IdP URI, e.g. state a/b
            // gives /data/federate/logout/a%2Fb; otherwise the end session request's own URI is
            // returned.
            return oidcClient.isHttpPostLogoutEnabled() && !useBroker && state != null
                ? URI.create("/data/federate/logout/" + UrlEscapers.urlPathSegmentEscaper().escape(state))
                : endSessionRequest.toURI();
        } catch (UnsupportedOperationException e) {
            // Rethrown unchanged so callers can tell it apart from the wrapped failures below.
            throw e;
        } catch (Exception e) {
            throw new IdentityProviderException("Unable to initiate logout", e);
        }
    }

    @Override
    public void parseLogoutResponse(WebAuthResponseContext context) throws IdentityProviderException {
        try {
            // The parsed result is discarded; the call only checks that the callback URI parses as
            // an end session response.
            OIDCEndSessionResponse.fromUri(context.httpRequest().getUri());
        } catch (Exception e) {
            throw new IdentityProviderException("Unable to parse web auth end session response", e);
        }

        // Logout parsing only succeeds when this state holds the end session request stored by
        // createLogoutRequestUriInternal; the request is not otherwise used.
        OIDCEndSessionRequest oidcEndSessionRequest;
        try {
            oidcEndSessionRequest = context.webAuthState()
                .get("auth-request", OIDCEndSessionRequest.class)
                .orElse(null);
        } catch (ClassCastException e) {
            throw new IdentityProviderException(
                "The OIDC End Session Request cannot be cast from the state object",
                e
            );
        }
        if (oidcEndSessionRequest == null) {
            throw new IdentityProviderException(
                "The OIDC End Session Request is not present in the Web Auth State"
            );
        }
    }
    //endregion

}
