package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps the elements of a collection to a new list.
 */
public final class ListMap {

    private ListMap() {
    }

    /**
     * Turns one element into another.
     */
    public interface Mapper<I, O> {
        O map(I input);
    }

    /**
     * @return a new list holding the mapped elements, in the collection's iteration order
     */
    public static <I, O> List<O> map(Collection<? extends I> input, Mapper<? super I, ? extends O> mapper) {
        // Sized to the input to avoid regrowth. Null results from the mapper are stored as they
        // are, and empty input gives an empty list.
        List<O> out = new ArrayList<>(input.size());
        for (I element : input) {
            out.add(mapper.map(element));
        }
        return out;
    }
}
