package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;

/**
 * Creates a broker redirect request uri using the identity provider request uri
 */
@FunctionalInterface
public interface BrokerRedirectRequestUriCreator {

    /**
     * Creates a broker redirect request uri. Configures the request with the web auth state
     * required by the broker.
     *
     * @param requestUri              the http servlet request uri
     * @param loginRequest            the identity provider login request uri
     * @param signedAttributesDocument an optional signed attribute document
     * @param webAuthStateBuilder     the web auth state builder
     * @return the broker redirect request uri
     * @throws Exception if unable to create a broker redirect uri request
     */
    URI create(
        URI requestUri,
        URI loginRequest,
        String signedAttributesDocument,
        WebAuthState.Builder webAuthStateBuilder
    ) throws Exception;
}
