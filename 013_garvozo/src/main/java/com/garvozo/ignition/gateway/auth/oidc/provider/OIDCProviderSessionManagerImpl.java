/*
 * Session manager that supplies OIDCProviderSessionImpl instances to the generic base manager. It
 * turns request and response pairs into a SessionCreationContext for creation and reset, and
 * prefixes the cookie path with the servlet location.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class OIDCProviderSessionManagerImpl extends AbstractDefaultSessionManager<SessionCreationContext, OIDCProviderSessionManagerImpl, OIDCProviderSessionImpl> implements OIDCProviderSessionManager {

    // package private constructor
    OIDCProviderSessionManagerImpl(SessionManagerContext context, SessionManagerConfig config) {
        super(context, config);
    }

    @Override
    protected OIDCProviderSessionImpl createSessionInstance(SessionInstanceCreationContext<SessionCreationContext> instanceCreationContext) {
        // The base manager chooses the id; this method only binds it to a new session owned by
        // this manager.
        final String id = instanceCreationContext.id();
        return new OIDCProviderSessionImpl(this, id);
    }

    @Override
    protected String getCookiePath(RequestContext requestContext) {
        final HttpServletRequest request = requestContext.getRequest();
        // Prepends the context and servlet paths to the base path, so context "/ctx", servlet
        // "/idp" and a base path of "/main" give "/ctx/idp/main". This scopes the cookie to where
        // the endpoint is actually mounted.
        return request.getContextPath() + request.getServletPath() + super.getCookiePath(requestContext);
    }

    @Override
    public OIDCProviderSession getOrCreateSession(RequestContext requestContext, HttpServletResponse response) {
        // Wraps the request and response into a creation context and delegates to the base
        // overload, which either returns the existing session or creates one.
        final SessionCreationContext creationContext = new SessionCreationContext(requestContext, response);
        return getOrCreateSession(creationContext);
    }

    @Override
    public OIDCProviderSession resetSession(RequestContext requestContext, HttpServletResponse response) {
        // Same wrapping as getOrCreateSession, delegating to the base reset, which yields a fresh
        // session for the request.
        final SessionCreationContext creationContext = new SessionCreationContext(requestContext, response);
        return resetSession(creationContext);
    }

}
