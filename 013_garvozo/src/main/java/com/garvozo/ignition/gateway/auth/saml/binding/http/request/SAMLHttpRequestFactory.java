package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;

/**
 * Reference: OASIS SAML Standard "Bindings for the OASIS Security Assertion
 * Markup Language (SAML) V2.0"
 * "Section 3: SAML Protocol Bindings"
 */
@FunctionalInterface
public interface SAMLHttpRequestFactory {
    /**
     * Returns the required information for constructing a HTTP request for the SAML authentication flow
     *
     * @param authRedirectUri the control redirect URI after the SAML login
     * @param webAuthStateBuilder the auth state being set
     * @param forceAuth Should the user be forced to authenticate again with the identity provider
     * @return Generated redirect URI
     * @throws SAMLHttpRequestFactoryException If the redirect can't be created
     */
    URI create(URI authRedirectUri, WebAuthState.Builder webAuthStateBuilder, boolean forceAuth)
            throws SAMLHttpRequestFactoryException;
}
