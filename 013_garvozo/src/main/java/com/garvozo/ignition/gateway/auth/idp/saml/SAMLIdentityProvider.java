/*
 * Acts as the SAML identity provider by delegating to the request and response factories held by
 * the wrapper, turning their checked exceptions into IdentityProviderException. Login requests go
 * through the request factory and login responses through the response factory, which yields the
 * attribute source. Both logout methods throw UnsupportedOperationException because single logout
 * is not offered. The package-private constructor requires a non-null wrapper.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.garvozo.ignition.gateway.auth.idp.AbstractIdentityProvider;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderException;
import com.garvozo.ignition.gateway.auth.saml.binding.http.SAMLHttpFactoryWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactoryException;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactoryException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;
import java.util.Objects;

public class SAMLIdentityProvider extends AbstractIdentityProvider {

    private final SAMLHttpFactoryWrapper ssoHttpFactoryWrapper;

    SAMLIdentityProvider(IdentityProviderContext context, SAMLHttpFactoryWrapper ssoHttpFactoryWrapper) {
        super(context);
        this.ssoHttpFactoryWrapper = Objects.requireNonNull(ssoHttpFactoryWrapper, "ssoHttpFactoryWrapper cannot be null");
    }

    @Override
    protected URI createLoginRequestUriInternal(
            URI authRedirectUri,
            WebAuthState.Builder webAuthStateBuilder,
            boolean useBroker,
            boolean forceAuth
    ) throws IdentityProviderException {
        // The factory is taken from the wrapper on each call rather than stored in this class.
        SAMLHttpRequestFactory requestFactory = ssoHttpFactoryWrapper.requestFactory();

        try {
            // The factory receives the redirect URI, the state builder and the forceAuth flag, and
            // returns the request URI to send the browser to.
            return requestFactory.create(authRedirectUri, webAuthStateBuilder, forceAuth);
        }
        catch (SAMLHttpRequestFactoryException e) {
            throw new IdentityProviderException("Unable to create the SAML Request", e);
        }
    }

    @Override
    protected URI createLogoutRequestUriInternal(
            URI authRedirectUri,
            WebAuthState.Builder webAuthStateBuilder,
            String signedAttributesDocument,
            boolean useBroker
    ) {
        // Any logout attempt through this provider fails at once rather than yielding a URI.
        throw new UnsupportedOperationException("SAML Single Logout (SLO) is not supported");
    }

    @Override
    public AttributeSource parseLoginResponse(WebAuthResponseContext context) throws IdentityProviderException {
        SAMLHttpResponseFactory responseFactory = ssoHttpFactoryWrapper.responseFactory();

        try {
            // The response factory reads the SAML response from the web context and returns the
            // attributes for later mapping.
            return responseFactory.create(context);
        }
        catch (SAMLHttpResponseFactoryException e) {
            throw new IdentityProviderException("Unable to create the XML Attribute Source from the SAML Response", e);
        }
    }

    @Override
    public void parseLogoutResponse(WebAuthResponseContext context) {
        throw new UnsupportedOperationException("SAML Single Logout (SLO) is not supported");
    }
}
