package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;

/**
 * Holds the key values of a record, used wherever a SFieldReference is included in a model.
 */
public class KeyValue implements Serializable {

    protected Object[] values;

    /** Create a dummy KeyValue, usually containing nulls */
    public KeyValue(SFieldReference<?> field) {
        // Holds one slot per foreign-key column, all null, in the same order as
        // getForeignKeyMetas.
        int size = field.getForeignKeyMetas().size();
        values = new Object[size];
        Arrays.fill(values, null);
    }

	/** Load a KeyValue for the named foreignkey field from the given record */
	public KeyValue(SRecordInstance record, SFieldReference<?> field) {
		Set<SFieldScalar> fks = field.getForeignKeyMetas();

		Object[] aggregateKey = new Object[fks.size()];

		int idx = 0;
		// Values are read in the set's iteration order, and setRecordValues writes them back in
		// that same order, so both sides must see the same ordering.
		for(SFieldScalar fk : fks) {
			aggregateKey[idx++] = record.getObject(fk);
		}

		values = aggregateKey;
	}


	public KeyValue(SRecordInstance record) {
		SFieldScalar[] pks = record.getMeta().getPrimaryKeys();
		Object[] aggregateKey = new Object[pks.length];

		for(int idx = 0; idx < pks.length; idx++) {
			aggregateKey[idx] = record.getObject(pks[idx]);
		}

		values = aggregateKey;
	}


	/** Store the values in this keyvalue into the given structure */
	public void setRecordValues(SRecordInstance record, SFieldReference<?> field) {
		Set<SFieldScalar> fks = field.getForeignKeyMetas();

		Object[] aggregateKey = values;

		// Only checked when assertions are on; otherwise a length mismatch fails or leaves columns
		// unwritten.
		assert(aggregateKey.length == fks.size());

		int idx = 0;
		for(SFieldScalar fk : fks) {
			record.setObject(fk, aggregateKey[idx++]);
		}
	}

	public Object[] getKeyValues() {
		return values;
	}

    public Long getAsLong() {
		// Assumes a single key column that holds a Long; anything else fails the cast.
		return (Long) values[0];
	}

	@Override
	public String toString() {
		int nonNullCount = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				sb.append(values[i]);
				nonNullCount++;
			}
			// Separators are kept for null slots, so values (5, null, 7) render as "5$$7"; an
			// all-null key renders as the renderer's NULL_ID.
			if (i < (values.length - 1)) {
				sb.append("$");
			}
		}

		if (nonNullCount == 0) {
			return RecordChoiceRenderer.NULL_ID;
		} else {
			return sb.toString();
		}
	}

}
