/*
 * Generic single-method callback that takes one value of type T.
 */
package com.palantir.ptoss.util;

public interface Visitor<T> {
    /**
     * Returns nothing, so implementations keep any results themselves.
     */
    public void visit(T t);
}
