/*
 * Manages remembered-subject sessions for one IdP by mapping session operations onto a
 * RememberedSubjectManager keyed by that IdP name. Nothing is cached: every lookup, listing or
 * removal builds new RememberedSubjectSession objects from what the store holds at that moment.
 * Creating a session computes an expiry from the context clock, and the protected createSession
 * claims the ID atomically with putRememberedSubjectIfAbsent. The cookie name, path and max age
 * are derived from the IdP name and the configured expiry.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.session.AbstractSessionManager;
import com.garvozo.ignition.gateway.auth.session.SessionInstanceCreationContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

public class RememberedSubjectSessionManager extends AbstractSessionManager<RememberedSubjectSessionCreationContext, RememberedSubjectSessionManager, RememberedSubjectSession> {

    private final RememberedSubjectManager rememberedSubjectManager;
    private final String idpName;
    /**
     * The fixed lifetime used both for each subject's exp and for the cookie's max age.
     */
    private final Duration expiry;

    public RememberedSubjectSessionManager(SessionManagerContext context, RememberedSubjectManager rememberedSubjectManager, String idpName, Duration expiry) {
        super(context);
        this.rememberedSubjectManager = Objects.requireNonNull(rememberedSubjectManager, "rememberedSubjectManager cannot be null");
        this.idpName = Objects.requireNonNull(idpName, "idpName cannot be null");
        this.expiry = Objects.requireNonNull(expiry, "expiry cannot be null");
    }

    public RememberedSubjectManager getRememberedSubjectManager() {
        return rememberedSubjectManager;
    }

    public String getIdpName() {
        return idpName;
    }

    @Override
    public Optional<RememberedSubjectSession> removeSession(String id) {
        // Removal is unconditional: whatever subject is stored under the ID is removed, and the
        // returned session wraps that removed value.
        return rememberedSubjectManager.removeRememberedSubject(idpName, id)
                .map(rememberedSubject -> new RememberedSubjectSession(this, id, rememberedSubject));
    }

    @Override
    public Collection<RememberedSubjectSession> getSessions() {
        // Stream.toList yields an unmodifiable list of fresh session views.
        return rememberedSubjectManager.getRememberedSubjects(idpName).entrySet().stream()
                .map(entry -> new RememberedSubjectSession(this, entry.getKey(), entry.getValue()))
                .toList();
    }

    @Override
    public Optional<RememberedSubjectSession> getSession(String id) {
        return rememberedSubjectManager.getRememberedSubject(idpName, id)
                .map(rememberedSubject -> new RememberedSubjectSession(this, id, rememberedSubject));
    }

    @Override
    protected Optional<RememberedSubjectSession> createSession(SessionInstanceCreationContext<RememberedSubjectSessionCreationContext> instanceCreationContext) {
        String id = instanceCreationContext.id();
        RememberedSubject rememberedSubject = instanceCreationContext.creationContext().getRememberedSubject();
        Optional<RememberedSubject> optRememberedSubject = rememberedSubjectManager.putRememberedSubjectIfAbsent(idpName, id, rememberedSubject);

        // an existing entry means the ID is already taken
        if (optRememberedSubject.isPresent()) {
            return Optional.empty();
        }

        RememberedSubjectSession session = new RememberedSubjectSession(this, id, rememberedSubject);
        return Optional.of(session);
    }

    public RememberedSubjectSession createSession(RequestContext requestContext, HttpServletResponse response, Subject subject) {
        InstantSource clock = context.getClock();
        Instant now = clock.instant();
        // For example, with an expiry of one hour and the clock at instant t, exp becomes t plus
        // 3600 seconds.
        Instant exp = now.plus(expiry);

        RememberedSubject rememberedSubject = new RememberedSubject(subject, exp);
        var creationContext = new RememberedSubjectSessionCreationContext(requestContext, response, rememberedSubject);
        return createSession(creationContext);
    }

    @Override
    protected String getCookieName() {
        // URLEncoder form encoding makes the IdP name cookie-safe; for the name "my idp" the
        // cookie is named idp-rm-my+idp.
        return "idp-rm-" + URLEncoder.encode(idpName, StandardCharsets.UTF_8);
    }

    @Override
    protected String getCookiePath(RequestContext requestContext) {
        HttpServletRequest request = requestContext.getRequest();
        // The path segment escaper is used here, not URLEncoder, so a space becomes %20. Context
        // /app, servlet /oidc and IdP "my idp" give /app/oidc/my%20idp.
        return request.getContextPath() +
                request.getServletPath() + "/" +
                UrlEscapers.urlPathSegmentEscaper().escape(idpName);
    }

    @Override
    protected Cookie createCookie(RequestContext requestContext, String name, String value, String path) {
        Cookie cookie = super.createCookie(requestContext, name, value, path);
        // Clamping to Integer.MAX_VALUE before toIntExact means a very long expiry caps the max
        // age instead of throwing; 30 days gives 2592000 seconds.
        cookie.setMaxAge(Math.toIntExact(Math.min(Integer.MAX_VALUE, expiry.toSeconds())));
        return cookie;
    }
}
