/*
 * Static pickers that ignore one argument: reduceLeft returns the first value and reduceRight
 * returns the second.
 */
package com.garvozo.ignition.common.functional;

public final class Reducers {

    private Reducers() {
        throw new IllegalStateException("Util classes should not be instantiated");
    }

    public static <T> T reduceLeft(T left, T right) {
        return left;
    }

    public static <T> T reduceRight(T left, T right) {
        return right;
    }
}
