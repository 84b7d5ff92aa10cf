// Stand-in for the engine's media casting of a profile: the media receivers it has discovered and
// the cast sessions it runs.
package com.teamdev.jxbrowser.cast.internal;

import com.teamdev.jxbrowser.profile.internal.ProfileImpl;

public final class MediaCastingImpl {

    private final MediaReceiversImpl mediaReceivers = new MediaReceiversImpl();
    private final CastSessionsImpl castSessions = new CastSessionsImpl();

    public MediaCastingImpl(ProfileImpl profile) {
    }

    public MediaReceiversImpl mediaReceivers() {
        return mediaReceivers;
    }

    public CastSessionsImpl castSessions() {
        return castSessions;
    }
}
