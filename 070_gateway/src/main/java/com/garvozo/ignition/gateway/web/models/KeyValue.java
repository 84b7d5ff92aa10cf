/*
 * Holds a composite key as an ordered array of field values, taken either from a record's
 * primary-key fields or from the foreign-key fields of a reference field, and can write those
 * values back into a record's foreign-key fields. Each array slot matches a field by its position
 * in getForeignKeyMetas() or getPrimaryKeys(). setRecordValues therefore relies on the foreign-key
 * set iterating in the same order it did when the key was built.
 */
package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;

public class KeyValue implements Serializable {

    protected Object[] values;

    /**
     * Starts with one null slot per foreign-key field of the reference, so toString reports
     * "__none" until values are filled in.
     */
    public KeyValue(SFieldReference<?> field) {
        int size = field.getForeignKeyMetas().size();
        values = new Object[size];
        Arrays.fill(values, null);
    }

    public KeyValue(SRecordInstance record, SFieldReference<?> field) {
        Set<SFieldScalar> fks = field.getForeignKeyMetas();
        Object[] aggregateKey = new Object[fks.size()];
        int idx = 0;
        for (SFieldScalar fk : fks) {
            aggregateKey[idx++] = record.getObject(fk);
        }
        values = aggregateKey;
    }

    public KeyValue(SRecordInstance record) {
        SFieldScalar[] pks = record.getMeta().getPrimaryKeys();
        Object[] aggregateKey = new Object[pks.length];
        for (int idx = 0; idx < pks.length; idx++) {
            aggregateKey[idx] = record.getObject(pks[idx]);
        }
        values = aggregateKey;
    }

    public void setRecordValues(SRecordInstance record, SFieldReference<?> field) {
        Set<SFieldScalar> fks = field.getForeignKeyMetas();
        Object[] aggregateKey = values;

        // This check runs only with assertions enabled. Without it, a shorter array throws
        // ArrayIndexOutOfBoundsException inside the loop, and a longer one leaves its extra values
        // unwritten.
        assert aggregateKey.length == fks.size();

        int idx = 0;
        for (SFieldScalar fk : fks) {
            record.setObject(fk, aggregateKey[idx++]);
        }
    }

    /**
     * Returns the backing array itself, so changes made by the caller change this key.
     */
    public Object[] getKeyValues() {
        return values;
    }

    /**
     * Reads only the first slot: it returns null if that slot is unset and throws
     * ClassCastException if the value is not a Long.
     */
    public Long getAsLong() {
       return (Long) values[0];
    }

    @Override
    public String toString () {
        // Joins the slots with "$" and leaves null slots empty: [5, null, 7] gives "5$$7", and an
        // all-null or empty array gives "__none".
        int nonNullCount = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                sb.append(values[i]);
                nonNullCount++;
            }
            if (i < values.length - 1) {
                sb.append("$");
            }
        }
        if (nonNullCount == 0) {
            return "__none";
        }
        return sb.toString();
    }


}
