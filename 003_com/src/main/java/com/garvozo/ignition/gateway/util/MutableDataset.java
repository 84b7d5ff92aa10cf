/*
 * An in-memory Dataset with fixed column names and types that grows only by appending rows. addRow
 * coerces each non-null value to its column's type before storing it, and lookups index straight
 * into the row list. Binary search and primitive reads throw UnsupportedOperationException, and
 * every cell reports Good quality.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple implementation of Dataset that starts empty and rows can be added.
 */
public class MutableDataset implements Dataset {
	List<String> columns;
	List<Class<?>> types;
	
	List<Object[]> rows;
	
	public MutableDataset(String[] columns, Class<?>[] types) {
		this(columns, types, 10);
	}
	
	public MutableDataset(String[] columns, Class<?>[] types, int initialSize) {
		// Arrays.asList gives fixed-size views over the caller's arrays rather than copies.
		this.columns = Arrays.asList(columns);
		this.types = Arrays.asList(types);
		// Checked only when assertions are enabled, so mismatched lengths can otherwise slip
		// through.
		assert(this.columns.size()==this.types.size());
		rows = new ArrayList<Object[]>(initialSize);
	}
	
	public void addRow(Object... vals) {
		// With three columns, a two-value call throws "2 != 3". The vals array is coerced in place
		// and stored as the row.
		if (vals.length != getColumnCount()) throw new IllegalArgumentException(vals.length+" != "+getColumnCount());
		for (int i=0;i<vals.length;i++) {
			if (vals[i]!=null) vals[i] = TypeUtilities.coerce(vals[i], types.get(i));
		}
		rows.add(vals);
	}

	public int binarySearch(int column, Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	public int getColumnIndex(String name) {
		return columns.indexOf(name);
	}

	public String getColumnName(int col) {
		return columns.get(col);
	}

	public List<String> getColumnNames() {
		return columns;
	}

	public Class<?> getColumnType(int col) {
		return types.get(col);
	}

	public List<Class<?>> getColumnTypes() {
		return types;
	}

	public double getPrimitiveValueAt(int row, int col) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	@Override
	public Object getValueAt(int row, String colName) {
		// An unknown name yields index -1, which makes the array access throw.
		return rows.get(row)[getColumnIndex(colName)];
	}
	
	public QualityCode getQualityAt(final int row, final int col) {
		return QualityCode.Good;
	}

}
