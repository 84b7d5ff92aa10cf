package com.garvozo.ignition.common.util;

import java.util.Arrays;

/**
 * A map key made of several objects, equal to another when all its parts are equal, position by position.
 */
public final class Multikey {

    private final Object[] keys;
    private final int hashCode;

    public Multikey(Object... keys) {
        // The clone keeps later changes to the caller's array out of the key. The parts themselves
        // are not copied.
        this.keys = keys.clone();
        // The hash is computed once, so the parts must not change while the key is in a map.
        this.hashCode = Arrays.hashCode(this.keys);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares parts with their own equals; parts that are arrays compare by identity.
        return this == obj || (obj instanceof Multikey other && Arrays.equals(keys, other.keys));
    }

    @Override
    public String toString() {
        return "Multikey" + Arrays.toString(keys);
    }
}
