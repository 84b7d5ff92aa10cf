/*
 * Builds web UI sessions. The public createSession bundles the request, response and user context
 * into a WebUiSessionCreationContext and passes it to the inherited createSession. The overridden
 * createSessionInstance hook then receives a session id together with that creation context. It
 * turns them into a WebUiSessionImpl carrying a freshly generated CSRF token.
 */
package com.garvozo.ignition.gateway.web.session;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.session.AbstractDefaultSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;
import java.util.random.RandomGenerator;

public class WebUiSessionManagerImpl
    extends AbstractDefaultSessionManager<
        WebUiSessionCreationContext,
        WebUiSessionManagerImpl,
        WebUiSessionImpl
    >
    implements WebUiSessionManager {

    /**
     * Number of random bytes per CSRF token, read from a JVM system property with a default of 32.
     * With 32 bytes the unpadded base64 token is 43 characters long (256 bits / 6 bits per
     * character, rounded up).
     */
    private static final int CSRF_TOKEN_ENTROPY =
        Integer.getInteger("ignition.sessions.csrf-token-entropy-bytes", 32);

    /**
     * Instantiates a new {@code WebUiSessionManagerImpl}.
     *
     * @param context the {@link SessionManagerContext}
     * @param config  the {@link SessionManagerConfig}
     */
    public WebUiSessionManagerImpl(SessionManagerContext context, SessionManagerConfig config) {
        super(context, config);
    }


    /**
     * Draws CSRF_TOKEN_ENTROPY bytes from the context's random generator and encodes them with the
     * URL-safe alphabet, so the token can travel in headers or URLs without escaping.
     */
    private String generateCsrfToken() {
        RandomGenerator random = this.context.getRandom();
        // URL-safe base64 without padding
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return ImmutableBytes
            .fromRandomGenerator(random, CSRF_TOKEN_ENTROPY)
            .getAsBase64String(encoder);
    }


    @Override
    protected WebUiSessionImpl createSessionInstance(
        SessionInstanceCreationContext<WebUiSessionCreationContext> instanceCreationContext
    ) {
        String id = instanceCreationContext.id();
        // Each session gets its own token, generated here rather than supplied by the caller.
        String csrfToken = generateCsrfToken();
        WebAuthUserContext userContext = instanceCreationContext.creationContext().getUserContext();
        return new WebUiSessionImpl(this, id, csrfToken, userContext);
    }


    public WebUiSessionImpl createSession(
        RequestContext requestContext,
        HttpServletResponse response,
        WebAuthUserContext userContext
    ) {
        // A null userContext fails here with a NullPointerException, before the inherited session
        // creation runs.
        WebUiSessionCreationContext creationContext = new WebUiSessionCreationContext(
            requestContext,
            response,
            userContext
        );
        return createSession(creationContext);
    }

}
