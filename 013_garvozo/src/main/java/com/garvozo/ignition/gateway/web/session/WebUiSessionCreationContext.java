package com.garvozo.ignition.gateway.web.session;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

/**
 * Internal API used by the {@link WebUiSessionManager} to carry necessary information that will later be used to
 * create a {@link WebUiSession} instance.
 */
public class WebUiSessionCreationContext extends SessionCreationContext {

    /**
     * Required for every creation context; the constructor rejects null, so getUserContext never
     * returns null.
     */
    private final WebAuthUserContext userContext;

    WebUiSessionCreationContext(
        RequestContext requestContext,
        HttpServletResponse response,
        WebAuthUserContext userContext
    ) {
        super(requestContext, response);
        // Fails fast at request time, before the manager starts building a session, rather than
        // later when the session instance is created.
        this.userContext = Objects.requireNonNull(userContext, "userContext cannot be null");
    }

    /**
     * Returns the {@link WebAuthUserContext} for the user that will be associated with the login request.
     */
    public WebAuthUserContext getUserContext() {
        return userContext;
    }

}
