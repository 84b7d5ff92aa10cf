/*
 * Represents one remembered subject as a session whose validity is checked live against the shared
 * RememberedSubjectManager rather than against local state. The session keeps the subject it was
 * built with. Both invalidate and isValid compare that snapshot with what the manager currently
 * stores under the same IdP name and ID.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.session.AbstractSession;

import java.util.Objects;

public class RememberedSubjectSession extends AbstractSession<RememberedSubjectSessionManager> {

    private final RememberedSubject rememberedSubject;

    RememberedSubjectSession(RememberedSubjectSessionManager manager, String id, RememberedSubject rememberedSubject) {
        super(manager, id);
        this.rememberedSubject = Objects.requireNonNull(rememberedSubject, "rememberedSubject cannot be null");
    }

    public RememberedSubject getRememberedSubject() {
        return rememberedSubject;
    }

    private String getIdpName() {
        return manager.getIdpName();
    }

    private RememberedSubjectManager getRememberedSubjectManager() {
        return manager.getRememberedSubjectManager();
    }

    public void invalidate() {
        String idpName = getIdpName();
        LoggerEx log = this.manager.getContext().getLog();
        RememberedSubjectManager rememberedSubjectManager = getRememberedSubjectManager();
        // The conditional remove only deletes the entry if it still equals this session's
        // snapshot. Invalidating a stale session therefore leaves a newer subject stored under the
        // same ID untouched.
        if (rememberedSubjectManager.removeRememberedSubject(idpName, id, rememberedSubject)) {
            log.debugf("RememberedSubjectSession with IdP '%s' and ID '%s' has been invalidated.", idpName, id);
        } else {
            log.debugf("RememberedSubjectSession with IdP '%s' and ID '%s' is already invalidated.", idpName, id);
        }
    }

    @Override
    public boolean isValid() {
        String idpName = getIdpName();
        RememberedSubjectManager rememberedSubjectManager = getRememberedSubjectManager();
        return rememberedSubjectManager.getRememberedSubject(idpName, id)
                .map(rememberedSubject::equals)
                .orElse(false);
    }
}
