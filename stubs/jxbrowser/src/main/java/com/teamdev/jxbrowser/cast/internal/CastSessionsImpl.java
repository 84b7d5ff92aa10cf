// Stand-in for the engine's list of the cast sessions of a profile. The engine adds a session when
// Chromium starts one; the stand-in runs no Chromium process, so the list stays empty unless
// sessions are added to it.
package com.teamdev.jxbrowser.cast.internal;

import com.teamdev.jxbrowser.internal.rpc.CastSessionId;

import java.util.ArrayList;
import java.util.List;

public final class CastSessionsImpl {

    private final List<CastSessionImpl> sessions = new ArrayList<>();

    public synchronized void add(CastSessionImpl session) {
        sessions.add(session);
    }

    public synchronized void removeCastSession(CastSessionId id) {
        sessions.removeIf(session -> {
            if (session.id().equals(id)) {
                session.close();
                return true;
            }
            return false;
        });
    }
}
