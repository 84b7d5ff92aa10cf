/*
 * Hands out OAuth2 client session collections through the generic default session manager.
 * getOrCreateClientSessionCollection wraps the request context and servlet response in a
 * SessionCreationContext and passes it to the inherited getOrCreateSession. createSessionInstance
 * builds the base class a new collection bound to this manager and the given id.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

/**
 * This session manager class manages session collections for OAuth2 clients.
 */
public class OAuth2ClientSessionCollectionManager
        extends AbstractDefaultSessionManager<SessionCreationContext, OAuth2ClientSessionCollectionManager, OAuth2ClientSessionCollection> {
    public OAuth2ClientSessionCollectionManager(SessionManagerContext context, SessionManagerConfig config) {
        super(context, config);
    }

    @Override
    protected OAuth2ClientSessionCollection createSessionInstance(
            SessionInstanceCreationContext<SessionCreationContext> instanceCreationContext) {
        // Only the id is read from the instance creation context. The new collection keeps a
        // reference back to this manager.
        String id = instanceCreationContext.id();
        return new OAuth2ClientSessionCollection(this, id);
    }

    /**
     * Get or create an OAuth2ClientSessionCollection from the provided request context.
     */
    public OAuth2ClientSessionCollection getOrCreateClientSessionCollection(
            RequestContext requestContext,
            HttpServletResponse response) {
        // A new creation context is built on every call, so it holds only this request's context
        // and response.
        SessionCreationContext creationContext = new SessionCreationContext(requestContext, response);
        return getOrCreateSession(creationContext);
    }
}
