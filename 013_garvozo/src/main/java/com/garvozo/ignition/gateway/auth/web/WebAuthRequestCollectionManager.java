/*
 * Creates and finds WebAuthRequestCollection sessions through the base session manager, wrapping a
 * request and its servlet response into the creation context the base expects.
 */
package com.garvozo.ignition.gateway.auth.web;

import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

public class WebAuthRequestCollectionManager extends AbstractDefaultSessionManager<SessionCreationContext, WebAuthRequestCollectionManager, WebAuthRequestCollection> {

    public WebAuthRequestCollectionManager(SessionManagerContext context, SessionManagerConfig config) {
        super(context, config);
    }

    @Override
    protected WebAuthRequestCollection createSessionInstance(SessionInstanceCreationContext<SessionCreationContext> instanceCreationContext) {
        // The session id comes from the base manager's creation context, and each new collection
        // is tied back to this manager.
        String id = instanceCreationContext.id();
        return new WebAuthRequestCollection(this, id);
    }

    public WebAuthRequestCollection getOrCreateSession(RequestContext requestContext, HttpServletResponse response) {
        // Request and response are wrapped together so the base manager can find an existing
        // session or create a new one.
        SessionCreationContext creationContext = new SessionCreationContext(requestContext, response);
        return getOrCreateSession(creationContext);
    }
}
