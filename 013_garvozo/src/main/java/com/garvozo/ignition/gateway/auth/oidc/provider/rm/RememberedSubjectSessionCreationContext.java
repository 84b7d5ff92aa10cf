/*
 * Carries the RememberedSubject to be stored, alongside the request and response, from the public
 * createSession call to the manager's protected createSession.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.garvozo.ignition.gateway.auth.session.SessionCreationContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

public class RememberedSubjectSessionCreationContext extends SessionCreationContext {

    private final RememberedSubject rememberedSubject;

    RememberedSubjectSessionCreationContext(RequestContext requestContext, HttpServletResponse response, RememberedSubject rememberedSubject) {
        super(requestContext, response);
        // Null is rejected here so createSession can store the subject without a further check.
        this.rememberedSubject = Objects.requireNonNull(rememberedSubject, "rememberedSubject cannot be null");
    }

    public RememberedSubject getRememberedSubject() {
        return rememberedSubject;
    }

}
