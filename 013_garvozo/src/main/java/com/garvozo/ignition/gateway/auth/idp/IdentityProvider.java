package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.util.Optional;

/**
 * An {@link IdentityProvider} is responsible for configuring the exchange of information
 * between the provider and an identity provider for the purpose of authentication and logout.
 */
public interface IdentityProvider {

    /**
     * @param requestUri          the http servlet request uri
     * @param webAuthStateBuilder the web auth state builder that allows adding state to be shared between the
     *                            request and response
     * @param useBroker           {@code true} to indicate a broker-style login flow
     * @param forceAuth whether the user should be forced to re-authenticate with the identity provider
     * @return a login request uri specific for the identity provider type
     * @throws IdentityProviderException if unable to generate a web auth request uri
     */
    URI createLoginRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        boolean useBroker,
        boolean forceAuth
    ) throws IdentityProviderException;

    /**
     * Parses the web auth login response.
     *
     * @param responseContext the web auth response context
     * @return the response user attribute source
     * @throws IdentityProviderCancellationException when provider returns an "access denied"
     * @throws IdentityProviderException when unable to parse the web auth response
     */
    AttributeSource parseLoginResponse(WebAuthResponseContext responseContext) throws IdentityProviderException;

    /**
     * Maps attributes provided by the identity provider to an internal representation of the user.
     *
     * @param idpAttributeSource the identity provider user attribute source
     * @return the user
     */
    Optional<WebAuthUser> mapUser(AttributeSource idpAttributeSource);

    /**
     * Generates security levels specific to an identity provider based on user attributes.
     *
     * @param context the security level evaluation context
     * @return the evaluated security levels
     */
    ImmutableCollection<SecurityLevelConfig> grantSecurityLevels(SecurityLevelEvaluationContext context);

    /**
     * @param requestUri          the http servlet request uri
     * @param webAuthStateBuilder the web auth state builder that allows adding state to be shared between the
     *                            request and response
     * @param signedAttributesDocument an optional signed document provided by the identity provider
     *                                used to hint at the user when logging out
     * @return a logout request uri specific for the identity provider type
     * @throws IdentityProviderException if unable to generate a web auth request uri
     */
    URI createLogoutRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        String signedAttributesDocument,
        boolean useBroker
    ) throws IdentityProviderException;

    /**
     * Parses the web auth logout response.
     *
     * @param responseContext the web auth response context
     * @throws IdentityProviderException when unable to parse the web auth response
     */
    void parseLogoutResponse(WebAuthResponseContext responseContext) throws IdentityProviderException;
}
