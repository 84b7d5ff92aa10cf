package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generalized interface defining the essential operations that can be
 * executed on a web authentication strategy. The main objective of this class
 * is to build relevant URIs that should be executed during the authentication
 * process. These relevant URIs will be retrieved from the user's browser via
 * redirection and otherwise brokered during these requests by this
 * instance until processed by Ignition itself.
 */
public interface WebAuthStrategy {
    /**
     * The unique type string that identifies the type of web auth strategy.
     * Strategy classes of this same type will be deserialized from configuration
     * using a value built using an auth adapter's {@link
     * WebAuthStrategyAdapter#getName()} value and the strategy's "neutral"
     * response type by an appropriate strategy config adapter.
     * <p/>
     * Can not collide with any other strategy registered on the Ignition
     * instance.
     *
     * @return the type
     */
    @Nonnull
    String getType();

    /**
     * Method is used to track any inherent logout capabilities to the strategy.
     *
     * @return whether the current strategy supports logout.
     */
    boolean isLogoutSupported();

    /**
     * Generates the redirect URI from which the client/SP will retrieve an
     * authentication response in correspondence with the state variables
     * encapsulated by the full request context.
     *
     * @param redirectUri  the redirect/callback URI that a client will be
     *                     redirected to after authenticating using a generated
     *                     response - not those handled at the individual
     *                     strategy level
     * @param stateBuilder a state builder capable of creating a state of
     *                     arbitrary length and content
     * @param reauthenticate whether the user should be forced to re-authenticate against the provider
     * @return the full web authentication request URI
     * @throws WebAuthStrategyException for any exceptional behavior arising
     *                                  from construction of the request URI
     */
    @Nonnull
    URI generateWebAuthRequestUri(
            @Nonnull URI redirectUri,
            @Nonnull WebAuthState.Builder stateBuilder,
            boolean reauthenticate
    ) throws WebAuthStrategyException;

    /**
     * Parses the response context, performing any necessary calls to the
     * authentication endpoint and/or decoding response data as required.
     * <p/>
     * The generated response <em>should</em> include any pertinent user
     * information provided by the identity provider.
     *
     * @param responseContext the response trigger for this handler call
     * @return the source attributes as provided by the endpoint
     * @throws WebAuthStrategyException for any exceptional behavior arising
     *                                  from parsing the response
     */
    @Nonnull
    AttributeSource parseWebAuthResponse(
            @Nonnull WebAuthResponseContext responseContext
    ) throws WebAuthStrategyException;

    /**
     * Generates the logout URI from which the client/SP will retrieve a
     * logout response in correspondence with the state variables
     * encapsulated by the full request context.
     *
     * @param endSessionUri the endSession endpoint URI provided by the IDP metadata used to end the session
     * @param stateBuilder  a state builder capable of creating a state of
     *                      arbitrary length and content
     * @param idTokenHint   the original encoded ID token that was issued by the IDP after successful login.
     * @return the full web authentication request URI
     * @throws WebAuthStrategyException for any exceptional behavior arising
     *                                  from construction of the request URI
     */
    @Nonnull
    URI generateWebAuthEndSessionRequestUri(
            @Nonnull URI endSessionUri,
            @Nonnull WebAuthState.Builder stateBuilder,
            @Nullable String idTokenHint
    ) throws WebAuthStrategyException;

    /**
     * Parses the response context, optionally performed at the StrategyProvider level before the session is removed
     * entirely.
     *
     * @param responseContext the response trigger for this handler call
     * @throws WebAuthStrategyException for any exceptional behavior arising from parsing the response
     */
    void parseWebAuthEndSessionResponse(@Nonnull WebAuthResponseContext responseContext) throws
            WebAuthStrategyException;
}
