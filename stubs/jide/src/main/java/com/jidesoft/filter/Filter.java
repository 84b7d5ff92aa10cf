// Stand-in for com.jidesoft.filter.Filter (JIDE Grids, commercial, no registry serves it).
package com.jidesoft.filter;

/**
 * Decides which values a filtered view hides.
 *
 * @param <T> the type of the values
 */
public interface Filter<T> {

    /**
     * @return true if the value is filtered out (hidden), false if it passes
     */
    boolean isValueFiltered(T value);
}
