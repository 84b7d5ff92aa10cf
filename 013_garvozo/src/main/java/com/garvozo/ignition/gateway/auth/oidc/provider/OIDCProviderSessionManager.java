/*
 * Contract for a session manager that finds, creates, resets and invalidates provider sessions
 * from an incoming request. The methods that take the HTTP response can set or clear the session
 * on the client as well.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.session.SessionManager;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Optional;

public interface OIDCProviderSessionManager extends SessionManager {

    Collection<? extends OIDCProviderSession> getSessions();

    Optional<? extends OIDCProviderSession> getSession(String id);

    Optional<? extends OIDCProviderSession> findSession(RequestContext requestContext);

    OIDCProviderSession getOrCreateSession(RequestContext requestContext, HttpServletResponse response);

    OIDCProviderSession resetSession(RequestContext requestContext, HttpServletResponse response);

    Optional<? extends OIDCProviderSession> invalidateSession(RequestContext requestContext, HttpServletResponse response);

}
