// Stand-in for the engine's network: it keeps the callbacks the application sets, by type. The
// engine calls them for Chromium's requests; the stand-in runs no Chromium process.
package com.teamdev.jxbrowser.net.internal;

import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.callback.NetworkCallback;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkImpl implements Network {

    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    @Override
    public <C extends NetworkCallback> C set(Class<C> callbackClass, C callback) {
        return callbackClass.cast(callbacks.put(callbackClass, callback));
    }

    public <C extends NetworkCallback> Optional<C> get(Class<C> callbackClass) {
        return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
    }
}
