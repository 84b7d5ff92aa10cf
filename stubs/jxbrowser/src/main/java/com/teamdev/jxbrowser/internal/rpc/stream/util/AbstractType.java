// Stand-in for the engine's base of type keys (of events, callbacks).
package com.teamdev.jxbrowser.internal.rpc.stream.util;

import java.util.Objects;

/**
 * A key made from a class: equal when the classes are.
 */
public abstract class AbstractType<T> {

    private final Class<T> type;

    protected AbstractType(Class<T> type) {
        this.type = Objects.requireNonNull(type);
    }

    public Class<T> type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && type.equals(((AbstractType<?>) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
