// Stand-in for the engine's permissions: it keeps the callbacks the application sets, by type. The
// engine calls them for Chromium's permission requests; the stand-in runs no Chromium process.
package com.teamdev.jxbrowser.permission.internal;

import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.permission.callback.PermissionCallback;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionsImpl implements Permissions {

    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    @Override
    public <C extends PermissionCallback> C set(Class<C> callbackClass, C callback) {
        return callbackClass.cast(callbacks.put(callbackClass, callback));
    }

    public <C extends PermissionCallback> Optional<C> get(Class<C> callbackClass) {
        return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
    }
}
