package com.garvozo.ignition.common.config;

/**
 * Something that holds a number of entries and can report how many.
 */
public interface Countable {

    /**
     * @return the number of entries held; 0 when empty.
     */
    int getCount();
}
