// Stand-in for the engine's browser profile: the engine's default profile, with its media casting.
package com.teamdev.jxbrowser.profile.internal;

import com.teamdev.jxbrowser.cast.internal.MediaCastingImpl;
import com.teamdev.jxbrowser.engine.internal.EngineImpl;
import com.teamdev.jxbrowser.internal.rpc.ProfileId;
import com.teamdev.jxbrowser.profile.Profile;

public final class ProfileImpl implements Profile {

    private static final String DEFAULT_NAME = "Default";

    private final EngineImpl engine;
    private final ProfileId id;
    private final MediaCastingImpl mediaCasting;

    public ProfileImpl(EngineImpl engine) {
        this.engine = engine;
        this.id = ProfileId.newBuilder().setValue(engine.id().getValue() + "/" + DEFAULT_NAME).build();
        this.mediaCasting = new MediaCastingImpl(this);
    }

    public ProfileId id() {
        return id;
    }

    public EngineImpl engine() {
        return engine;
    }

    /**
     * Every instance reports "Default" in this stub, unlike JxBrowser, where profiles made by
     * Profiles.newProfile keep their own names.
     */
    @Override
    public String name() {
        return DEFAULT_NAME;
    }

    public MediaCastingImpl mediaCasting() {
        return mediaCasting;
    }
}
