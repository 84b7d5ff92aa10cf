/*
 * A serializable test that reports whether one value passes.
 */
package com.garvozo.ignition.common.alarming.query;

import java.io.Serializable;

public interface Condition<T> extends Serializable {
    public boolean passes(T value);
}
