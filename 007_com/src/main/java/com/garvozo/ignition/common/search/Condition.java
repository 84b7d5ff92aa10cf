/*
 * Single-method test of whether a target of type T passes.
 */
package com.garvozo.ignition.common.search;

import java.io.Serializable;

public interface Condition<T> extends Serializable {
    abstract public boolean passes(T target);
}
