// Stand-in for com.serotonin.bacnet4j.type.constructed.SequenceOf of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A BACnet SEQUENCE OF (list) of values; {@link #get(int)} counts from 1. */
public class SequenceOf<E extends Encodable> extends BaseType implements Iterable<E> {
    protected final List<E> values;

    public SequenceOf() {
        values = new ArrayList<>();
    }

    public SequenceOf(int capacity) {
        values = new ArrayList<>(capacity);
    }

    public SequenceOf(List<E> values) {
        this.values = new ArrayList<>(values);
    }

    @SafeVarargs
    public SequenceOf(E... values) {
        this(Arrays.asList(values));
    }

    public List<E> getValues() {
        return values;
    }

    public int getCount() {
        return values.size();
    }

    public int size() {
        return values.size();
    }

    public E get(int indexBase1) {
        return values.get(indexBase1 - 1);
    }

    public void add(E value) {
        values.add(value);
    }

    @Override
    public Iterator<E> iterator() {
        return values.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((SequenceOf<?>) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
