/*
 * Turns an IdentityProvider into a decorator. Each IdentityProvider method shown here has a
 * default body that calls the same method on unwrap() with its arguments unchanged, and returns or
 * throws whatever that call does. An implementer supplies unwrap() and overrides only the steps it
 * wants to change. unwrap() is called again on every forwarded call, not cached.
 */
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
 * An {@link IdentityProvider} that consistently wraps/decorates some underlying IdP implementation.
 */
public interface IdentityProviderWrapper extends IdentityProvider {

    /**
     * Retrieve the wrapped/decorated instance.
     *
     * @return the underlying IdP instance.
     */
    IdentityProvider unwrap();

    /**
     * The delegate receives the same state builder, so anything it adds to that builder stays
     * visible to the caller.
     */
    @Override
    default URI createLoginRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        boolean useBroker,
        boolean forceAuth
    ) throws IdentityProviderException {
        return unwrap().createLoginRequestUri(requestUri, webAuthStateBuilder, useBroker, forceAuth);
    }

    @Override
    default AttributeSource parseLoginResponse(WebAuthResponseContext context) throws IdentityProviderException {
        return unwrap().parseLoginResponse(context);
    }

    @Override
    default Optional<WebAuthUser> mapUser(AttributeSource attrSrc) {
        return unwrap().mapUser(attrSrc);
    }

    @Override
    default ImmutableCollection<SecurityLevelConfig> grantSecurityLevels(
        SecurityLevelEvaluationContext securityLevelEvaluationContext
    ) {
        return unwrap().grantSecurityLevels(securityLevelEvaluationContext);
    }

    /**
     * Passes the signed attributes document and the broker choice to the delegate's logout URI
     * creation without changing them.
     */
    @Override
    default URI createLogoutRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        String signedAttributesDocument,
        boolean useBroker
    ) throws IdentityProviderException {
        return unwrap().createLogoutRequestUri(requestUri, webAuthStateBuilder, signedAttributesDocument, useBroker);
    }

    @Override
    default void parseLogoutResponse(
        WebAuthResponseContext responseContext
    ) throws IdentityProviderException {
        // Returns normally only if the delegate's parse does, and any IdentityProviderException
        // from the delegate propagates as is.
        unwrap().parseLogoutResponse(responseContext);
    }
}
