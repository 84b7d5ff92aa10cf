/*
 * Presents a single array, or a single wrapped value, as a one-column dataset whose rows are the
 * array elements. Every column index and column name resolve to that one column, quality always
 * reads as Good, and the column type comes from the array's component type.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArrayDataset implements Dataset {
    String name;
    Object[] data;
    Class<?> componentType;

    public ArrayDataset(Object data) {
        this("VALUES", data);
    }

    public ArrayDataset(Class<?> componentType) {
        this("VALUES", null);
        // Replaces the Object type set by the delegated constructor, because no data is given from
        // which to infer a type.
        this.componentType = componentType;
    }

    public ArrayDataset(String name, Object data) {
        if (data != null) {
            if (data.getClass().isArray()) {
                this.data = (Object[]) data;
            } else {
                // A non-array value becomes a one-row Object array, so its column type is Object.
                this.data = new Object[]{data};
            }
            componentType = this.data.getClass().getComponentType();
        } else {
            componentType = Object.class;
        }

        this.name = name;
    }

    public List<String> getColumnNames() {
        return Collections.singletonList(name);
    }

    public List<Class<?>> getColumnTypes() {
        return Collections.singletonList(componentType);
    }

    public int getColumnCount() {
        return 1;
    }

    public int getRowCount() {
        return data == null ? 0 : data.length;
    }

    public int getColumnIndex(String name) {
        // Any name, including an unknown one, maps to the only column.
        return 0;
    }

    public String getColumnName(int col) {
        return name;
    }

    public Class<?> getColumnType(int col) {
        return componentType;
    }

    public Object getValueAt(int row, int col) {
        // The column argument is ignored; only the row selects the element.
        return data[row];
    }

    public QualityCode getQualityAt(int row, int col) {
        return QualityCode.Good;
    }

    public Object getValueAt(int row, String colName) {
        return data[row];
    }

    public double getPrimitiveValueAt(int row, int col) {
        return TypeUtilities.toDouble(getValueAt(row, col));
    }

    @Override
    public int binarySearch(int column, Object key) {
        // The data must already be sorted in natural order; the column argument is ignored.
        return Arrays.binarySearch(data, key);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
