package com.garvozo.ignition.gateway.sqltags.history.query;

/**
 * HistoricalValueGroup is a specialization for HistoricalValue dealing specifically with aggregate values.
 *
 * Having Aggregate History Values allows those aggregated values to be referenced by a single column.
 * When the column is resolved we can choose different views of the data dependent on what the column is representing.
 * The column only sees this as a single value and emits it as such regardless of the underlying processing
 *
 */
public interface HistoricalValueGroup<T extends HistoricalValue> extends HistoricalValue {
	/**
	 * length() is the number of grouped values; get() takes indexes from 0 to length() - 1.
	 */
	public int length();

	public T get(int index);
}
