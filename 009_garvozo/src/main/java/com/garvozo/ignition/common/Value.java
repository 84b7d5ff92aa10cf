/*
 * Wraps one value behind IValue's getter; the static factory accepts only Serializable values,
 * while the constructor accepts any type.
 */
package com.garvozo.ignition.common;

import java.io.Serializable;

public class Value<T> implements IValue<T> {

    private T value;

    public Value(T object) {
        this.value = object;
    }

    @Override
    public T get() {
        return value;
    }

    public static <T extends Serializable> Value<T> of(T object) {
        return new Value<T>(object);
    }

}
