package com.garvozo.ignition.common.util;

/**
 * Defines how to split a list into multiple lists, using a key function to determine which
 * input items are placed in which output list.
 */
public interface Splitter<In> {
    /**
     * Items whose keys compare equal end up in the same output list.
     */
    public Comparable<?> getKey(In in);
}
