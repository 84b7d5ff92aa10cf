// Stand-in for the engine's primitive-to-wrapper type mapping.
package com.teamdev.jxbrowser.internal.reflect;

import java.util.Map;
import java.util.function.Function;

/**
 * Maps a primitive type to its wrapper (int to Integer, ...); other types map to themselves.
 */
public final class PrimitiveToWrapper implements Function<Class<?>, Class<?>> {

    private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(
        boolean.class, Boolean.class,
        byte.class, Byte.class,
        char.class, Character.class,
        short.class, Short.class,
        int.class, Integer.class,
        long.class, Long.class,
        float.class, Float.class,
        double.class, Double.class,
        void.class, Void.class);

    @Override
    public Class<?> apply(Class<?> type) {
        return WRAPPERS.getOrDefault(type, type);
    }
}
