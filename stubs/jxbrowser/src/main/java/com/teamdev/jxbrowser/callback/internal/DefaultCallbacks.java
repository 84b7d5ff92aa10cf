// Stand-in for the engine's set of default callbacks a view registers on its browser: each is set
// only where the application has set none of that kind, and removed again if still in place.
package com.teamdev.jxbrowser.callback.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DefaultCallbacks<T> {

    private final Browser browser;
    private final Map<Class<T>, T> callbacks;
    private final List<Class<T>> registered = new ArrayList<>();

    private DefaultCallbacks(Browser browser, Map<Class<T>, T> callbacks) {
        this.browser = browser;
        this.callbacks = callbacks;
    }

    public static Builder<BrowserCallback> of(Browser browser) {
        return new Builder<>(browser);
    }

    /**
     * Sets every default callback whose kind has no callback yet.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register() {
        callbacks.forEach((type, callback) -> {
            if (((Browser) browser).get((Class) type).isEmpty()) {
                browser.set((Class) type, (BrowserCallback) callback);
                registered.add(type);
            }
        });
    }

    /**
     * Removes the default callbacks that are still set.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void unregister() {
        for (Class<T> type : registered) {
            if (browser.get((Class) type).orElse(null) == callbacks.get(type)) {
                browser.remove((Class) type);
            }
        }
        registered.clear();
    }

    /**
     * Collects default callbacks by the callback interface each implements.
     */
    public static final class Builder<T> {
        private final Browser browser;
        private final Map<Class<T>, T> callbacks = new LinkedHashMap<>();

        private Builder(Browser browser) {
            this.browser = browser;
        }

        @SuppressWarnings("unchecked")
        public Builder<T> add(T callback) {
            Class<T> type = (Class<T>) callbackInterface(callback.getClass());
            callbacks.put(type, callback);
            return this;
        }

        public DefaultCallbacks<T> build() {
            return new DefaultCallbacks<>(browser, callbacks);
        }

        private static Class<?> callbackInterface(Class<?> implementation) {
            for (Class<?> c = implementation; c != null; c = c.getSuperclass()) {
                for (Class<?> candidate : c.getInterfaces()) {
                    if (BrowserCallback.class.isAssignableFrom(candidate) && candidate != BrowserCallback.class) {
                        return candidate;
                    }
                }
            }
            throw new IllegalArgumentException("Not a browser callback: " + implementation.getName());
        }
    }
}
