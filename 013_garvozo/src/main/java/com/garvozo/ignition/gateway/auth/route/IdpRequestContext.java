/*
 * Bundles one request, its response and the OIDC provider chosen for it, and forwards session work
 * to that provider's managers with the stored request, plus the response where a manager call
 * takes one. Provider sessions go through the provider session manager. Remembered-subject
 * sessions go through an optional manager, and its absence means Remember Me is off. Instances are
 * built by IdpRouteGroup's handler adapter through the package-private constructor.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSession;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSessionManager;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubject;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSession;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjectSessionManager;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;
import java.util.Optional;

public class IdpRequestContext {

    private final RequestContext requestContext;
    private final HttpServletResponse response;
    private final OIDCProvider oidcProvider;

    /**
     * Package-private; all three arguments are required, and a null throws NullPointerException
     * with the named message.
     */
    IdpRequestContext(RequestContext requestContext, HttpServletResponse response, OIDCProvider oidcProvider) {
        this.requestContext = Objects.requireNonNull(requestContext, "requestContext cannot be null");
        this.response = Objects.requireNonNull(response, "response cannot be null");
        this.oidcProvider = Objects.requireNonNull(oidcProvider, "oidcProvider cannot be null");
    }

    public RequestContext getRequestContext() {
        return this.requestContext;
    }

    public HttpServletRequest getRequest() {
        return requestContext.getRequest();
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public OIDCProvider getOidcProvider() {
        return oidcProvider;
    }

    private OIDCProviderSessionManager getProviderSessionManager() {
        return getOidcProvider().getProviderSessionManager();
    }

    /**
     * Only looks up an existing session; unlike the methods below, it passes the manager the
     * request alone, not the response.
     */
    public Optional<? extends OIDCProviderSession> getSession() {
        OIDCProviderSessionManager providerSessionManager = getProviderSessionManager();
        return providerSessionManager.findSession(requestContext);
    }

    public OIDCProviderSession getOrCreateSession() {
        OIDCProviderSessionManager providerSessionManager = getProviderSessionManager();
        return providerSessionManager.getOrCreateSession(requestContext, response);
    }

    public OIDCProviderSession resetSession() {
        OIDCProviderSessionManager providerSessionManager = getProviderSessionManager();
        return providerSessionManager.resetSession(requestContext, response);
    }

    public void invalidateSession() {
        OIDCProviderSessionManager providerSessionManager = getProviderSessionManager();
        providerSessionManager.invalidateSession(requestContext, response);
    }

    private Optional<RememberedSubjectSessionManager> getRememberedSubjectSessionManager() {
        return getOidcProvider().getRememberedSubjectSessionManager();
    }

    /**
     * Remember Me counts as enabled exactly when the provider supplies a remembered-subject
     * session manager.
     */
    public boolean isRememberMeEnabled() {
        return getRememberedSubjectSessionManager().isPresent();
    }

    /**
     * Empty both when Remember Me is off and when no remembered session is found for this request,
     * so this read never throws for the disabled case.
     */
    public Optional<Subject> getRememberedSubject() {
        return getRememberedSubjectSessionManager()
            .flatMap(rememberedSubjectSessions -> rememberedSubjectSessions.findSession(requestContext))
            .map(RememberedSubjectSession::getRememberedSubject)
            .map(RememberedSubject::subject);
    }

    /**
     * Used by the two writing methods below, which, unlike getRememberedSubject, throw
     * IllegalStateException when Remember Me is off.
     */
    private RememberedSubjectSessionManager requireRememberedSubjectSessionManager() {
        return getRememberedSubjectSessionManager().orElseThrow(() -> new IllegalStateException("Remember Me is not enabled"));
    }

    public void setRememberedSubject(Subject subject) {
        RememberedSubjectSessionManager rememberedSubjectSessionManager = requireRememberedSubjectSessionManager();
        // The request's existing remembered session is removed before the new one is created, so
        // setting a subject replaces what this request had instead of adding to it.
        rememberedSubjectSessionManager.removeSession(requestContext);
        rememberedSubjectSessionManager.createSession(requestContext, response, subject);
    }

    public void invalidateRememberedSubject() {
        RememberedSubjectSessionManager rememberedSubjectSessionManager = requireRememberedSubjectSessionManager();
        rememberedSubjectSessionManager.invalidateSession(requestContext, response);
    }

}
