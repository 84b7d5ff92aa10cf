/*
 * SAML web sign-in strategy that delegates its work to the request and response factories held by
 * one SAMLHttpFactoryWrapper. Building a sign-in request uses the redirect URI, the state builder
 * and the force flag, and parsing the reply yields an AttributeSource. Factory-specific exceptions
 * are rewrapped as WebAuthStrategyException, with the original kept as the cause. Single logout is
 * not offered: isLogoutSupported returns false and both end-session methods throw
 * UnsupportedOperationException, so they must not be called on this strategy.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.saml;

import com.garvozo.ignition.gateway.auth.saml.binding.http.SAMLHttpFactoryWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactoryException;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactoryException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.AbstractWebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyException;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SAMLWebAuthStrategy extends AbstractWebAuthStrategy
{
    /**
     * Factories are read from this wrapper on every call rather than stored in fields of this
     * class.
     */
    private final SAMLHttpFactoryWrapper ssoHttpFactoryWrapper;

    SAMLWebAuthStrategy(@Nonnull SAMLHttpFactoryWrapper ssoHttpFactoryWrapper)
    {
        // "saml" is the type id handed to the base strategy.
        super("saml");

        this.ssoHttpFactoryWrapper = ssoHttpFactoryWrapper;
    }

    public boolean isLogoutSupported()
    {
        return false;
    }

    @Nonnull
    @Override
    public URI generateWebAuthRequestUri(
        @Nonnull URI authRedirectUri,
        @Nonnull WebAuthState.Builder webAuthStateBuilder,
        boolean forceAuth
    ) throws WebAuthStrategyException
    {
        SAMLHttpRequestFactory requestFactory = ssoHttpFactoryWrapper.getRequestFactory();

        try {
            // forceAuth passes through unchanged; how it affects the request is up to the factory.
            return requestFactory.create(authRedirectUri, webAuthStateBuilder, forceAuth);
        }
        catch (SAMLHttpRequestFactoryException e) {
            throw new WebAuthStrategyException("Unable to create the SAML Request", e);
        }
    }

    @Nonnull
    @Override
    public AttributeSource parseWebAuthResponse(@Nonnull WebAuthResponseContext warc) throws WebAuthStrategyException
    {
        SAMLHttpResponseFactory responseFactory = ssoHttpFactoryWrapper.getResponseFactory();

        try {
            // The whole response context goes to the factory, which produces the attribute source
            // directly.
            return responseFactory.create(warc);
        }
        catch (SAMLHttpResponseFactoryException e) {
            throw new WebAuthStrategyException("Unable to create the XML Attribute Source from the SAML Response", e);
        }
    }

    @Nonnull
    @Override
    public URI generateWebAuthEndSessionRequestUri(
        @Nonnull URI authRedirectUri,
        @Nonnull WebAuthState.Builder webAuthStateBuilder,
        @Nullable String signedAttributesDocument
    )
    {
        // Thrown at once, before any argument is used, matching isLogoutSupported returning false.
        throw new UnsupportedOperationException("SAML SLO is not supported");
    }

    @Override
    public void parseWebAuthEndSessionResponse(@Nonnull WebAuthResponseContext webAuthResponseContext) {
        // Same unsupported path as end-session request generation; no response is read.
        throw new UnsupportedOperationException("SAML SLO is not supported");
    }
}
