package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;

import javax.annotation.Nonnull;

/**
 * A function that creates a redirect-to-broker request URI
 */
@FunctionalInterface
public interface BrokerRedirectRequestUriCreator {

    /**
     * Create a redirect-to-broker request URI. For example, this URI can be used to send the user with their browser to
     * an Identity Broker service with a redirect parameter with value of the provided {@code authRequestUri}.
     *
     * @param matchedPrefix  the URL prefix that matched the request URL in the servlet filter when servicing the request
     * @param authRequestUri the authentication request URI which will be used for the end-user's redirect <i>through</i>
     *                       the Identity Broker indicated by the resulting URI
     * @param adapterName    the name of the IdP Adapter for which to evaluate Broker Predicates to determine whether
     *                       redirection to an Identity Broker should occur or not
     * @param stateBuilder   a {@link WebAuthState.Builder} which may be modified before encoding into the resulting
     *                       URI's redirect parameter (only if redirection to broker is desired)
     * @return the URI to redirect the end-user's web browser to in order to cause an Identity Broker redirect
     * @throws Exception on an indeterminate error
     */
    @Nonnull
    URI create(
        @Nonnull URI matchedPrefix,
        @Nonnull URI authRequestUri,
        @Nonnull String adapterName,
        @Nonnull WebAuthState.Builder stateBuilder
    ) throws Exception;

}
