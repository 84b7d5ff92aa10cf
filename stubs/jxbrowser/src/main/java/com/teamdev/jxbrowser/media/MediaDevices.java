// Stand-in for the engine's media capture devices and the callbacks about them.
package com.teamdev.jxbrowser.media;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.media.callback.MediaCallback;

import java.util.List;
import java.util.Optional;

public interface MediaDevices {

    Engine engine();

    List<MediaDevice> list(MediaDeviceType type);

    <C extends MediaCallback> C set(Class<C> callbackClass, C callback);

    <C extends MediaCallback> Optional<C> get(Class<C> callbackClass);

    <C extends MediaCallback> C remove(Class<C> callbackClass);
}
