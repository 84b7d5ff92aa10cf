// Stand-in for the engine's media receiver (a device content can be cast to).
package com.teamdev.jxbrowser.cast;

import com.teamdev.jxbrowser.cast.event.MediaReceiverDisconnected;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.profile.Profile;

public interface MediaReceiver {

    String name();

    MediaReceiverState state();

    Profile profile();

    boolean supports(MediaSource mediaSource);

    <E extends MediaReceiverDisconnected> Subscription on(Class<E> eventClass, Observer<E> observer);
}
