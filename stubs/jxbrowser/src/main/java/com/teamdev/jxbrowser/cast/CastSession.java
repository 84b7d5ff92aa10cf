// Stand-in for the engine's session of casting content to a media receiver.
package com.teamdev.jxbrowser.cast;

import com.teamdev.jxbrowser.cast.event.CastSessionStopped;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.profile.Profile;

public interface CastSession {

    MediaReceiver mediaReceiver();

    CastMode mode();

    String description();

    void stop();

    boolean isAlive();

    boolean isLocal();

    Profile profile();

    <E extends CastSessionStopped> Subscription on(Class<E> eventClass, Observer<E> observer);
}
