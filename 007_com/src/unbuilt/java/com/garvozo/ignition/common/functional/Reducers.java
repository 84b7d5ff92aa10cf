package com.garvozo.ignition.common.functional;

public final class Reducers {
    private Reducers() {
        throw new IllegalStateException("Util classes should not be instantiated");
    }

    /**
     * Returns the right hand side of a reduction as the reduced result,
     * discarding the left hand side.
     *
     * @param left the left hand side of a reduction or stream
     * @param right the right hand side of a reduction or stream
     *
     * @param <T> the generic type for the reduce or stream function
     * @return {@code right}
     */
    public static <T> T reduceRight(T left, T right) {
        // Passed to Stream.reduce this keeps the last element: a, b, c reduces to c; an empty
        // stream still gives an empty Optional.
        return right;
    }
}
