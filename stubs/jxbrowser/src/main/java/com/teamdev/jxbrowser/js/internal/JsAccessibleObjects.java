// Stand-in for the engine's registry of the Java objects a page's JavaScript objects stand for.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.internal.rpc.JsObjectProxyId;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class JsAccessibleObjects implements AutoCloseable {

    private final Map<JsObjectProxyId, JsAccessibleObject> byId = new ConcurrentHashMap<>();
    private final Map<Object, JsObjectProxyId> byObject = new IdentityHashMap<>();

    synchronized Optional<JsObjectProxyId> getId(Object object) {
        return Optional.ofNullable(byObject.get(object));
    }

    synchronized void add(JsObjectProxyId id, Object object) {
        byObject.put(object, id);
        byId.put(id, new JsAccessibleObject(object));
    }

    Optional<JsAccessibleObject> getJavaObject(JsObjectProxyId id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized void close() {
        byId.clear();
        byObject.clear();
    }
}
