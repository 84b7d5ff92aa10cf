package com.garvozo.ignition.gateway.web.session;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSession;

import java.util.Objects;

public class WebUiSessionImpl extends AbstractDefaultSession<WebUiSessionManagerImpl> implements WebUiSession {

    /**
     * Fixed for the life of the session; a client must present this value with the session cookie.
     */
    private final String csrfToken;
    private final WebAuthUserContext userContext;

    /**
     * Internal constructor used by web session management machinery. Clients should not attempt to instantiate sessions
     * directly.
     *
     * @param manager    the {@link WebUiSessionManagerImpl} that created this session.
     * @param id         the internal session ID value.
     * @param csrfToken  the CSRF token the client provides along with the session cookie
     * @param userContext  the {@link WebAuthUserContext} for the user associated with this session.
     */
    WebUiSessionImpl(WebUiSessionManagerImpl manager,
                     String id,
                     String csrfToken,
                     WebAuthUserContext userContext) {
        super(manager, id);
        // Both values are required; a null fails here with a message naming the missing field
        // instead of surfacing later during a CSRF check or an authorization lookup.
        this.csrfToken = Objects.requireNonNull(csrfToken, "csrfToken cannot be null");
        this.userContext = Objects.requireNonNull(userContext, "userContext cannot be null");
    }


    @Override
    public WebAuthUserContext getUserContext() {
        // Always the context supplied at construction, never null.
        return userContext;
    }


    @Override
    public String getCsrfToken() {
        return csrfToken;
    }
}
