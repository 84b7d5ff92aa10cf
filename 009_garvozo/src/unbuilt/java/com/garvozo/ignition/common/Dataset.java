package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a generic table of data.
 */
public interface Dataset extends Serializable {

    /**
     * gets list of names of columns.
     */
    List<String> getColumnNames();

    /**
     * gets list of the types of columns.
     */
    List<Class<?>> getColumnTypes();

    /**
     * returns the number of columns in this dataset.
     */
    int getColumnCount();

    /**
     * returns the number of rows in this dataset.
     */
    int getRowCount();

    /**
     * Gets the index of a named column.
     * @param columnName name of column to find index for
     * @return index of the column
     */
    int getColumnIndex(String columnName);

    /**
     * returns string name of column with the given column index.
     * @param columnIndex index to get name of
     * @return name of column
     */
    String getColumnName(int columnIndex);

    /**
     * Returns class found in column with given index.
     * @param columnIndex index to get class of
     * @return class of column
     */
    Class<?> getColumnType(int columnIndex);

    /**
     * Gets a value from the dataset.
     * @param row zero-based row index
     * @param col zero-based column index
     * @return the value at the row, col or null
     */
    Object getValueAt(int row, int col);
    
    /**
     * Gets the data quality at the given index.
     * 
     * @param row
     * @param col
     * @return The data quality at <code>row, col</code>.
     */
    DataQuality getQualityAt(int row, int col);

    /**
     * Gets a value from the dataset.
     * @param row zero-based row index
     * @param columnName name of the column
     * @return the value at the row, col or null
     */
    Object getValueAt(int row, String columnName);

    /**
     * Gets a value from the dataset as a primitive double. The value will be coerced to a double. If you need more
     * flexibility, use {@link Dataset#getValueAt(int, int)} along with the {@link TypeUtilities} class.
     * @param row zero-based row index
     * @param col zero-based column index
     * @return the value at the row, col coerced to a double
     */
    double getPrimitiveValueAt(int row, int col);

    /**
     * Performs a binary search for the key in the given sorted column.
     *
     * @param columnIndex Index of desired column where the key can be found.
     * @param key Value to search for.
     * @return The row index found by the search.
     */
    int binarySearch(int columnIndex, Object key);
}
