// Stand-in for the engine's registry of classes that JavaScript may use without @JsAccessible.
package com.teamdev.jxbrowser.js;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes whose public members are accessible from JavaScript as if marked @JsAccessible.
 */
public final class JsAccessibleTypes {

    private static final Set<Class<?>> TYPES = ConcurrentHashMap.newKeySet();

    private JsAccessibleTypes() {
    }

    public static void makeAccessible(Class<?> type) {
        TYPES.add(type);
    }

    public static void makeInaccessible(Class<?> type) {
        TYPES.remove(type);
    }

    public static boolean isAccessible(Class<?> type) {
        return TYPES.contains(type);
    }
}
