package com.garvozo.ignition.gateway.auth.web.strategy.oidc;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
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
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceCollection;
import com.garvozo.ignition.gateway.auth.web.attr.JsonAttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.AbstractWebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyException;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwt.JwtClaims;

/**
 * Web auth strategy for the OIDC authorization code flow. The request and end session steps store
 * their request object under the "auth-request" state key, and the matching parse steps read it
 * back from there.
 */
public class OIDCWebAuthStrategy extends AbstractWebAuthStrategy {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.OIDCWebAuthStrategy");

    /**
     * These adapters control how the token, user info and address are turned into JSON trees for
     * the attribute sources built below.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(OIDCToken.class, new OIDCToken.GsonAdapter())
        .registerTypeAdapter(OIDCUserInfo.class, new OIDCUserInfo.GsonAdapter())
        .registerTypeAdapter(OIDCUserAddress.class, new OIDCUserAddress.GsonAdapter())
        .create();

    private final OIDCClientService oidcClient;

    OIDCWebAuthStrategy(@Nonnull OIDCClientService oidcClient) {
        super(OIDCWebAuthStrategyAdapter.TYPE_ID);
        this.oidcClient = oidcClient;
    }

    protected OIDCWebAuthStrategy(@Nonnull OIDCClientService oidcClient, @Nonnull String type) {
        super(type);
        this.oidcClient = oidcClient;
    }

    /**
     * Logout is available only when the client reports end session support.
     */
    public boolean isLogoutSupported() {
        return oidcClient.isEndSessionSupported();
    }

    /**
     * Transforms a Web Auth State builder into a collection of parameters for the OIDC client service. By
     * default, an immutable empty collection is returned.
     *
     * @param webAuthStateBuilder the web auth state builder
     * @return the parameters used for generating an auth code request URI
     */
    @Nonnull
    protected ImmutableMultimap<String, String> getParams(@Nonnull final WebAuthState.Builder webAuthStateBuilder) {
        return ImmutableMultimap.of();
    }

    @Nonnull
    @Override
    public URI generateWebAuthRequestUri(
        @Nonnull final URI authRedirectUri,
        @Nonnull final WebAuthState.Builder webAuthStateBuilder,
        final boolean forceAuth
    ) throws WebAuthStrategyException {

        // get the relay state from the request
        final String relayState = webAuthStateBuilder.getState();

        // no additional scopes are requested
        final ImmutableSet<String> scope = ImmutableSet.of();

        // add prompt if necessary
        ImmutableSet<String> prompt;
        // With forceAuth, prompt=login and a max age of 1 ask the provider to re-authenticate the
        // user instead of reusing an existing session; otherwise both are left null so they are
        // not sent.
        Long maxAge;
        if (forceAuth) {
            prompt = ImmutableSet.of("login");
            maxAge = 1L;
        } else {
            prompt = null;
            maxAge = null;
        }

        final ImmutableMultimap<String, String> params = getParams(webAuthStateBuilder);

        // create the OIDC authorization code request
        final OIDCAuthCodeRequest oidcAuthCodeRequest = oidcClient.createAuthCodeRequest(
            authRedirectUri,
            relayState,
            scope,
            prompt,
            maxAge,
            params
        );

        // store the auth code request in the web auth state
        webAuthStateBuilder.put("auth-request", oidcAuthCodeRequest);

        // invoke the corresponding toURI method on the OIDC auth code request and return the URI
        try {
            // The request is put into state before the URI is built, so a URI failure still leaves
            // it stored in the builder.
            return oidcAuthCodeRequest.toURI();
        } catch (URISyntaxException e) {
            throw new WebAuthStrategyException("Unable to generate the OIDC auth code request URI", e);
        }

    }

    @Nonnull
    protected String createExceptionMessageFromOIDCError(@Nullable final OIDCError oidcError) {
        // A null error is formatted as the text "null", so the message is built even when no error
        // could be parsed.
        return String.format("Unable to parse the web auth response from the HTTP request URI: %s", oidcError);
    }

    @Nonnull
    protected WebAuthStrategyException createExceptionFromOIDCError(@Nullable final OIDCError oidcError) {
        String message = createExceptionMessageFromOIDCError(oidcError);
        return new WebAuthStrategyException(message);
    }

    /**
     * Groups the ID token claims (the default source) with the token endpoint response and,
     * optionally, the user info, each addressable by its enum name.
     */
    private static class OIDCAttributeSourceCollection
        extends AttributeSourceCollection<OIDCAttributeSourceCollection.AttributeSourceName> {

        private static final Gson PRETTY_PRINT_GSON = new GsonBuilder().setPrettyPrinting().create();

        /**
         * The constant names are the names used to address each source, so renaming them changes
         * those names.
         */
        private enum AttributeSourceName { idTokenClaims, tokenEndpointResponse, userInfo }

        private OIDCAttributeSourceCollection(
            @Nonnull final AttributeSource idTokenClaims,
            @Nonnull final ImmutableMap<AttributeSourceName, AttributeSource> attributeSources
        ) {
            super(idTokenClaims, attributeSources, AttributeSourceName.class);
        }

        private OIDCAttributeSourceCollection(
            @Nonnull final AttributeSource idTokenClaims,
            @Nonnull final AttributeSource tokenEndpointResponse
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
            @Nonnull final AttributeSource idTokenClaims,
            @Nonnull final AttributeSource tokenEndpointResponse,
            @Nonnull final AttributeSource userInfo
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

        @Override
        public String toString() {
            JsonElement jsonElement = toJsonTree();
            return PRETTY_PRINT_GSON.toJson(jsonElement);
        }

    }

    @Nonnull
    @Override
    public AttributeSource parseWebAuthResponse(
        @Nonnull final WebAuthResponseContext webAuthResponseContext
    ) throws WebAuthStrategyException {
        final URI httpRequestUri = webAuthResponseContext.httpRequest.getUri();

        OIDCAuthCodeResponse oidcAuthCodeResponse;
        // A parse failure is not fatal yet: the URI may instead carry an OIDC error response,
        // which is tried next.
        try {
            oidcAuthCodeResponse = OIDCAuthCodeResponse.fromUri(httpRequestUri);
        } catch (ParseFromUriException e) {
            LOG.debug("Unable to parse the auth code response from the HTTP request URI", e);
            oidcAuthCodeResponse = null;
        }

        if (oidcAuthCodeResponse == null) {
            OIDCError oidcError;
            try {
                oidcError = OIDCError.fromUri(httpRequestUri);
            } catch (ParseFromUriException p) {
                LOG.debug("Unable to parse the auth code error from the HTTP request URI", p);
                oidcError = null;
            }

            // This is reached whether or not an error was found; the exception message includes
            // the parsed error, or "null" when there is none.
            throw createExceptionFromOIDCError(oidcError);
        }

        // make sure the response carries a state
        if (oidcAuthCodeResponse.getState().isEmpty()) {
            // A response with an empty state is rejected before the stored request is read.
            throw new WebAuthStrategyException("Unable to get the state from the full request URL");
        }

        // get the auth request from the state
        final OIDCAuthCodeRequest oidcAuthCodeRequest;
        // A value stored under "auth-request" that has a different type, such as an end session
        // request, shows up here as a ClassCastException.
        try {
            oidcAuthCodeRequest = webAuthResponseContext.webAuthState.get(
                "auth-request",
                OIDCAuthCodeRequest.class
            ).orElse(null);
        } catch (ClassCastException e) {
            throw new WebAuthStrategyException("Unable to get the OIDC Auth Code Request from the state object", e);
        }
        if (oidcAuthCodeRequest == null) {
            throw new WebAuthStrategyException("The OIDC Auth Code Request is not present in the Web Auth State");
        }

        // first, get the token from the oidcClient instance
        final OIDCToken oidcToken;
        try {
            // The redirect URI must match the one used in the authorization request, so it is
            // taken from the stored request and not from the current call.
            oidcToken = oidcClient.getToken(oidcAuthCodeResponse.getCode(), oidcAuthCodeRequest.getRedirectUri());
        } catch (OIDCClientServiceException e) {
            throw new WebAuthStrategyException("Unable to exchange the auth code for the token", e);
        }

        // pull id token from the token
        final String idToken = oidcToken.getIdToken();

        // get claims from the id token, using the oidcClient instance
        final JwtClaims jwtClaims;

        // get nonce from the auth code request, or pass null if it doesn't exist
        String nonce = oidcAuthCodeRequest.getNonce().orElse(null);
        // The nonce stored at request time is checked against the ID token; null is passed when
        // the request had none.
        try {
            jwtClaims = oidcClient.parseIdToken(idToken, nonce);
        } catch (OIDCClientServiceException e) {
            throw new WebAuthStrategyException("Unable to parse the ID token into claims", e);
        }

        // transform token endpoint response into a json attribute source
        final JsonElement tokenEndpointResponse = GSON.toJsonTree(oidcToken, OIDCToken.class);
        // A null first argument is given here, while the ID token source below receives the raw ID
        // token string.
        final JsonAttributeSource tokenEndpointResponseAttributeSource = new JsonAttributeSource(
            null,
            GSON,
            tokenEndpointResponse
        );

        // parse the ID token claims JSON and build the attribute source from it
        final JsonParser parser = new JsonParser();
        // The claims are parsed from the raw JSON so every claim is kept, not only the mapped
        // ones.
        final JsonElement idTokenClaims = parser.parse(jwtClaims.getRawJson());
        final JsonAttributeSource idTokenClaimsAttributeSource = new JsonAttributeSource(
            idToken,
            GSON,
            idTokenClaims
        );

        // If user info is available and its subject matches, add it as the "userInfo" attribute source
        if (oidcClient.isUserInfoSupported()) {
            // Any failure while fetching user info, including a null subject, is only logged, and
            // login continues without user info.
            try {
                final OIDCUserInfo userInfo = oidcClient.getUserInfo(oidcToken.getAccessToken());

                // User info is used only if its sub matches the ID token's sub; on a mismatch it
                // is dropped and only a warning is logged.
                if (jwtClaims.getSubject().equals(userInfo.getSub())) {
                    // serialize and wrap the user info in a JSON attribute source instance
                    final JsonElement userInfoJson = GSON.toJsonTree(userInfo, OIDCUserInfo.class);
                    final JsonAttributeSource userInfoAttributeSource = new JsonAttributeSource(null, GSON, userInfoJson);

                    // construct an attribute source collection with the id token claims attribute source as the
                    // default source and the token endpoint response and user info as auxiliary sources
                    return new OIDCAttributeSourceCollection(
                        idTokenClaimsAttributeSource,
                        tokenEndpointResponseAttributeSource,
                        userInfoAttributeSource
                    );
                } else {

                    // alert user of potential malicious activity
                    LOG.warnf("\"Subject\" from JWT claims does NOT match " +
                        "\"Subject\" from UserInfo claims. This could be a token substitution attack or some other " +
                        "malicious activity. UserInfo claims will not be used." +
                        "\nToken Subject: %s" +
                        "\nUserInfo Subject: %s",
                        jwtClaims.getSubject(),
                        userInfo.getSub()
                    );
                }
            } catch (Exception e) {
                LOG.warn("Unable to retrieve user info from IDP", e);
            }
        }

        // user info is not supported or failed, so we use the ID token claims as the default attribute source
        // and add the token endpoint response as the auxiliary attribute source
        return new OIDCAttributeSourceCollection(
            idTokenClaimsAttributeSource,
            tokenEndpointResponseAttributeSource
        );
    }

    @Nonnull
    @Override
    public URI generateWebAuthEndSessionRequestUri(
        @Nonnull final URI authRedirectUri,
        @Nonnull final WebAuthState.Builder webAuthStateBuilder,
        @Nullable final String signedAttributesDocument
    ) throws WebAuthStrategyException {

        // get the relay state from the request
        final String relayState = webAuthStateBuilder.getState();

        // The same parameter hook as the login request is used, so subclasses add their parameters
        // to both.
        final ImmutableMultimap<String, String> params = getParams(webAuthStateBuilder);

        // create an OIDC end session request object
        try {
            OIDCEndSessionRequest endSessionRequest = oidcClient.createEndSessionRequest(
                authRedirectUri,
                relayState,
                signedAttributesDocument,
                params
            );

            // store the end session request in the web auth state
            webAuthStateBuilder.put("auth-request", endSessionRequest);

            // return the URI generated
            return endSessionRequest.toURI();
        } catch (UnsupportedOperationException e) {
            // Rethrown unchanged so callers can tell "not supported" apart from a general logout
            // failure, which is wrapped below.
            throw e;
        } catch (Exception e) {
            throw new WebAuthStrategyException("Unable to initiate logout", e);
        }
    }

    @Override
    public void parseWebAuthEndSessionResponse(
        @Nonnull final WebAuthResponseContext webAuthResponseContext
    ) throws WebAuthStrategyException {

        try {
            // The parsed response is not kept; this only checks that the callback URI is a valid
            // end session response.
            OIDCEndSessionResponse.fromUri(webAuthResponseContext.httpRequest.getUri());
        } catch (ParseFromUriException e) {
            throw new WebAuthStrategyException("Unable to parse web auth end session response", e);
        }

        // get the end session request that was stored in state
        final OIDCEndSessionRequest oidcEndSessionRequest;
        // The stored request must be an end session request; an auth code request left under the
        // same key causes a ClassCastException.
        try {
            oidcEndSessionRequest = webAuthResponseContext.webAuthState.get(
                "auth-request",
                OIDCEndSessionRequest.class
            ).orElse(null);
        } catch (ClassCastException e) {
            throw new WebAuthStrategyException("The OIDC End Session Request cannot be cast from the state object", e);
        }
        if (oidcEndSessionRequest == null) {
            throw new WebAuthStrategyException("The OIDC End Session Request is not present in the Web Auth State");
        }

    }

}
