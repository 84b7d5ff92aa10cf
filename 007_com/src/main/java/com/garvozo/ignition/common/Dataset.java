package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface Dataset extends Serializable {
	List<String> getColumnNames();

	List<Class<?>> getColumnTypes();

	int getColumnCount();

	int getRowCount();

	default List<Object> getColumnAsList(final int col) {
		int rowCount = getRowCount();
		// Reads every row, so it costs one getValueAt per row.
		List<Object> keys = new ArrayList<Object>(rowCount);
		for (int r = 0; r < rowCount; r++) {
			keys.add(getValueAt(r, col));
		}
		return keys;
	}

	int getColumnIndex(String columnName);

	String getColumnName(int col);

	Class<?> getColumnType(int col);

	Object getValueAt(int row, int col);

    QualityCode getQualityAt(final int row, final int col);

	Object getValueAt(int row, String columnName);

	double getPrimitiveValueAt(int row, int column);

	default int binarySearch(int column, Object key) {
		List col = getColumnAsList(column);
		// The column must already be sorted ascending for Collections.binarySearch; the key is
		// coerced to the column type first, and a miss returns (-(insertion point) - 1).
		return Collections.binarySearch(col, TypeUtilities.coerce(key, getColumnType(column)));
	}

	/**
	 * Interface method for datasets that want to disambiguate whether they have quality data with them or not
	 * @return true if this dataset carries quality data
	 */
	default boolean hasQualityData() {
		return false;
	}

}
