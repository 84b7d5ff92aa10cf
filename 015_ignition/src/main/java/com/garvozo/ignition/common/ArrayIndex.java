/*
 * Addresses one element of an array, DocumentArray or Dataset by a row and an optional column.
 * parse turns text such as "[2,5]" into an index, and toEncodedString writes it back without
 * brackets. extractValue reads the addressed element into a qualified value, reporting
 * Bad_OutOfRange instead of throwing when the index misses. updateValue writes through the same
 * index and reports failures as a quality code. For datasets, an index without a column selects a
 * whole column, not a row.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ArrayIndex implements SubIndex {

    /**
     * The pattern is anchored only at the start and used with find, so "3abc" counts as an index
     * while "abc" does not.
     */
    private static final Pattern ARRAY_NDX = Pattern.compile("^\\[?[0-9]+[,\\s?[0-9]+]?\\]?");

    public static boolean isArrayIndex(String value) {
        if (StringUtils.isBlank(value))
            return false;

        return ARRAY_NDX.matcher(value).find();
    }

    /**
     * A value of -1 marks an unset position; a column of -1 means no column was given.
     */
    int row = -1, col = -1;

    public ArrayIndex(int row) {
        this.row = row;
    }

    public ArrayIndex(int row, int col) {
        this(row);
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean hasCol() {
        return col >= 0;
    }

    /**
     * One leading "[" and one trailing "]" are removed, then the text is split at the first comma:
     * "[2,5]" gives row 2, column 5, and "7" gives row 7, column -1. Text that is not numeric, or
     * that starts with a comma, makes Integer.parseInt throw NumberFormatException.
     */
    public static ArrayIndex parse(String value) {
        if (value == null)
            return null;

        value = value.trim();
        if (value.startsWith("["))
            value = value.substring(1);

        if (value.endsWith("]"))
            value = value.substring(0, value.length() - 1);

        int ndx = value.indexOf(",");
        int col = -1;
        int row = Integer.parseInt(ndx > 0 ? value.substring(0, ndx) : value);

        if (ndx > 0)
            col = Integer.parseInt(value.substring(ndx + 1));

        return new ArrayIndex(row, col);
    }

    /**
     * With no column, the row selects a dataset column and the result is an array class of that
     * column's type. With a column, the result is that column's type. Plain arrays give their
     * component type, and anything else gives null.
     */
    public @Nullable Class<?> getClass(Object object) {
        Object value = BasicQualifiedValue.unwrap(object);

        if (value instanceof Dataset) {
            Dataset dataset = (Dataset) value;

            if (col == -1 && row >= 0 && row < dataset.getColumnCount()) {
                return Array.newInstance(dataset.getColumnType(row), 0).getClass();
            } else if (col >= 0 && col < dataset.getColumnCount()) {
                return dataset.getColumnType(col);
            }

        } else if (value != null && value.getClass().isArray()) {
            return value.getClass().getComponentType();
        }
        return null;

    }

    @Override
    public boolean isCompatible(Class<?> dataClazz) {
        return dataClazz != null && (dataClazz.isArray() || dataClazz.isAssignableFrom(Dataset.class));
    }

    /**
     * A value that cannot be indexed is returned unchanged. Otherwise the result keeps the source
     * timestamp, and an out-of-range index gives Bad_OutOfRange with a null value.
     */
    @Override
    public QualifiedValue extractValue(Object source) {
        QualifiedValue value = BasicQualifiedValue.fromObject(source);
        Object coreVal = value.getValue();
        if (coreVal == null ||
                !(coreVal instanceof Dataset || coreVal.getClass().isArray() || coreVal instanceof DocumentArray))
            return value;

        Object ndxVal = null;
        QualityCode qual = value.getQuality();

        if (row < 0)
            qual = QualityCode.Bad_OutOfRange;
        else if (coreVal instanceof Dataset) {
            Dataset ds = (Dataset) coreVal;
            int row = getRow();

            // Without a column, the row number picks a whole column as an Object[]. For example,
            // row 1 on a three-column dataset returns column 1.
            if (getCol() == -1) {
                if (ds.getColumnCount() <= row)
                    qual = QualityCode.Bad_OutOfRange;
                else {
                    ndxVal = ds.getColumnAsList(row).toArray();
                }
            } else {
                // Negative columns other than -1 reach this branch and are clamped to column 0.
                int col = Math.max(0, getCol());
                if (ds.getRowCount() <= row || ds.getColumnCount() <= col)
                    qual = QualityCode.Bad_OutOfRange;
                else
                    ndxVal = ds.getValueAt(row, col);
            }
        } else if (coreVal instanceof DocumentArray) {
            DocumentArray da = (DocumentArray) coreVal;

            if (getRow() >= da.size())
                qual = QualityCode.Bad_OutOfRange;
            else ndxVal = da.get(getRow());

        } else if (getRow() >= Array.getLength(coreVal))
            qual = QualityCode.Bad_OutOfRange;
        else
            ndxVal = Array.get(coreVal, getRow());

        return new BasicQualifiedValue(ndxVal, qual, value.getTimestamp());
    }


    /**
     * Only a BasicDataset is written by both row and column. Every other source is passed to
     * TypeUtilities.setArrayValue with the row alone. Any exception becomes Error_Exception
     * carrying its message.
     */
    @Override
    public QualityCode updateValue(Object sourceValue, Object elementValue) {
        Object source = BasicQualifiedValue.unwrap(sourceValue);

        try {
            if (source instanceof BasicDataset) {
                Object value = BasicQualifiedValue.unwrap(elementValue);
                BasicDataset dataset = (BasicDataset) source;

                dataset.setValueAt(row, col, value);
                return QualityCode.Good;
            } else
                return TypeUtilities.setArrayValue(sourceValue, elementValue, row);
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage());
        }
    }


    /**
     * The output omits brackets, for example "2,5" or "2", and parse reads it back to an equal
     * index.
     */
    @Override
    public String toEncodedString() {
        StringBuilder sb = new StringBuilder();
        sb.append(row);
        if (col >= 0)
            sb.append(",").append(col);
        return sb.toString();
    }

    /**
     * Equality uses only row and column, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof ArrayIndex))
            return false;

        return ((ArrayIndex) obj).getRow() == row && ((ArrayIndex) obj).getCol() == col;
    }

    @Override
    public int hashCode() {

        return Objects.hash(row, col);
    }

    @Override
    public String toString() {

        return "ArrayIndex" +
                "(row=" + row +
                ", col=" + col + ")";
    }

}
