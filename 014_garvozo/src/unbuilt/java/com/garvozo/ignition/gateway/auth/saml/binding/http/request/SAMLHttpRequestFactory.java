/*
 * Single-method contract that turns a redirect URI and a web auth state builder into the URI that
 * starts a SAML login; forceAuth requests forced authentication.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.net.URI;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface SAMLHttpRequestFactory {
  @Nonnull
  URI create(@Nonnull URI authRedirectUri,
             @Nonnull WebAuthState.Builder webAuthStateBuilder,
             boolean forceAuth) throws SAMLHttpRequestFactoryException;
}
