package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Abstract class intended to be a base for Dataset implementing classes.
 * <p/>
 * There are a few tools for manipulating the column names and types,
 * but the data array is not provided in this class. Subclasses will need
 * to provide this themselves.
 */
public abstract class AbstractDataset implements Dataset {


    /**
     * _columnNamesLowercase is kept index-parallel to columnNames so getColumnIndex can match
     * names without regard to case. setColumnNames rebuilds both together.
     */
    protected List<String> columnNames;
    protected List<String> _columnNamesLowercase;
    protected List<Class<?>> columnTypes;
    /**
     * Indexed [column][row], the same as data in BasicDataset. Null means the dataset carries no
     * quality information.
     */
    protected DataQuality[][] qualityCodes;


    /**
     * Constructs a dataset with the given column names and types.
     *
     * @param columnNames the names of the columns
     * @param columnTypes the types of the columns
     */
    public AbstractDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        this(columnNames, columnTypes, (DataQuality[][]) null);
    }


    /**
     * Used by subclass constructors.
     *
     * @param columnNames the names of the columns
     * @param columnTypes the types of the columns
     * @param qualityCodes a collection of quality codes
     */
    public AbstractDataset(List<String> columnNames, List<Class<?>> columnTypes, DataQuality[][] qualityCodes) {

        // Both setters copy the given lists, so later changes to the caller's lists don't reach
        // this dataset.
        setColumnNames(columnNames);
        setColumnTypes(columnTypes);
        this.qualityCodes = qualityCodes;
        // The row count is implicit based on the length of the array.
        // If certain subclasses require this to be the length of the dataset's data array,
        // it is their responsibility to ensure it.
    }


    /**
     * Used by binary search to get a copy of a column as a List.
     *
     * @param columnIndex the index of the column to retrieve data from
     * @return local copy of the column data
     */
    public List<Object> getColumnAsList(int columnIndex) {
        // Walks every row through getValueAt, so this costs one call per row.
        int totalRows = getRowCount();
        List<Object> keys = new ArrayList<Object>(totalRows);
        for (int r = 0; r < totalRows; r++) {
            keys.add(getValueAt(r, columnIndex));
        }
        return keys;
    }


    /**
     * Binary search over the data set.
     * Performs a binary search for a specified object over a specified column of data, and returns the index at which
     * the object happens to be found.
     * <p/>
     * This will not padleft any numbers, and this will not throw an exception if no
     * match is found. Instead, the value is a negative number, and is set as listed in
     * {@link Collections#binarySearch Collections.binarySearch()}.
     *
     * @param columnNumber the column to search in
     * @param object the object to search for.
     * @return the index, or a negative value if not found.
     * @throws ClassCastException if the object or comparision object can not be cast.
     * @see com.garvozo.ignition.common.Dataset#binarySearch
     */
    public int binarySearch(int columnNumber, Object object) {

        // The column must already be sorted in ascending natural order, or the result means
        // nothing. The target is coerced to the column type first so compareTo sees like types.
        // When the value is not found the result is -(insertion point) - 1, for example -3 if it
        // belongs at row 2.
        List col = getColumnAsList(columnNumber);
        return Collections.binarySearch(col, TypeUtilities.coerce(object, getColumnType(columnNumber)));
    }


    /**
     * Returns the column index of the column with the given name
     */
    public int getColumnIndex(String columnName) {
        // Matching ignores case. A missing name throws instead of returning -1, and a null name
        // throws NullPointerException.
        int col = _columnNamesLowercase.indexOf(columnName.toLowerCase());
        if (col == -1)
            throw new ArrayIndexOutOfBoundsException("Column '" + columnName + "' doesn't exist in this dataset.");
        return col;
    }


    /**
     * Returns the number of columns
     */
    public int getColumnCount() {
        return (columnNames == null ? 0 : columnNames.size());
    }


    /**
     * Returns an unmodifiable list of column names
     */
    public List<String> getColumnNames() {
        // This is a view of the list held at call time. A later setColumnNames installs a new
        // list, which this view does not follow.
        return Collections.unmodifiableList(columnNames);
    }


    /**
     * Returns the name of the specified column
     */
    public String getColumnName(int col) {
        return columnNames.get(col);
    }


    /**
     * Returns an unmodifiable list of column types
     */
    public List<Class<?>> getColumnTypes() {
        return Collections.unmodifiableList(columnTypes);
    }


    /**
     * Returns the type of the specified column
     */
    public Class<?> getColumnType(int col) {
        return columnTypes.get(col);
    }


    /**
     * Sets the column names, and creates all accordant structures, adjusting
     * index maps.
     *
     * @param list the list of columns to set
     */
    protected void setColumnNames(List<String> list) {
        // Each name is lowercased, so a null entry throws NullPointerException.
        if (list != null) {
            columnNames = new ArrayList<String>(list);
            _columnNamesLowercase = new ArrayList<String>(list.size());
            for (String name : list) {
                _columnNamesLowercase.add(name.toLowerCase());
            }
        } else {
            // Null input leaves both name fields pointing at the same empty list.
            _columnNamesLowercase = columnNames = new ArrayList<String>(0);
        }
        setDirty();
    }


    /**
     * Sets the column types, and creates all accordant structures.
     *
     * @param list the list of types for the columns
     */
    protected void setColumnTypes(List<Class<?>> list) {
        if (list != null) {
            columnTypes = new ArrayList<Class<?>>(list);
        } else {
            columnTypes = new ArrayList<Class<?>>(0);
        }
        setDirty();
    }


    /**
     * Hook run after every change of column names or types; it does nothing here.
     */
    protected void setDirty() {

    }


    /**
     * Returns the value at (row, col) as a double.
     *
     * @param row the row
     * @param col the column
     * @return the value, as a double
     * @throws IllegalArgumentException if the column is non numeric
     */
    public double getPrimitiveValueAt(int row, int col) {

        Class<?> type = getColumnType(col);
        // Number and Date columns map to double. Null gives NaN so a missing value can't be
        // mistaken for zero. A Date becomes epoch milliseconds, for example 1000 ms gives 1000.0.
        if (TypeUtilities.isProperNumber(type)) {
            Number val = (Number) getValueAt(row, col);
            return (val == null ? Double.NaN : val.doubleValue());
        } else if (type == Date.class) {
            Date date = (Date) getValueAt(row, col);
            return (date == null ? Double.NaN : date.getTime());
        } else {
            throw new IllegalArgumentException("Column '" + getColumnName(col) + "' is not a primitive value");
        }
    }

    public Object getValueAt(int row, String colName)  {

        int col = getColumnIndex(colName);
        return getValueAt(row, col);
    }


    /**
     * Returns the quality code associated with the value at <code>row.col</code>. If this dataset was not
     * created with a bulk quality code array, this dataset will not contain any quality information and
     * this method will always return {@link DataQuality#GOOD_DATA}
     *
     * @param row the row the value was at
     * @param col the column the value was at
     * @return the associated data quality code
     */
    public DataQuality getQualityAt(int row, int col) {

        // Indexed [col][row], the reverse of this method's argument order.
        if (qualityCodes != null)
            return qualityCodes[col][row];
        else
            return DataQuality.GOOD_DATA;
    }


    /**
     * Returns the bulk quality code array. This " may " return null if this dataset was not
     * created with a bulk quality code array.
     *
     * @return the bulk quality code array
     */
    public DataQuality[][] getBulkQualityCodes() {

        return qualityCodes;
    }


    @Deprecated
    public String getAsXML() {
        // Output is <ds> holding one <col> per column, each with one <d> per row. That text is
        // written as UTF-8, gzipped, then Base64 encoded. BasicDataset.setFromXML reads it back.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        GZIPOutputStream zipOut;
        try {
            zipOut = new GZIPOutputStream(byteOut);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(zipOut, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        XMLUtil.printXMLHead(writer);
        writer.write("<ds>");
        for (int c = 0; c < getColumnCount(); c++) {
            writer.write("<col>");
            Class<?> colType = getColumnType(c);
            for (int r = 0; r < getRowCount(); r++) {
                Object o = getValueAt(r, c);
                writer.write("<d");
                // q is written only when a quality array exists. The parser creates quality codes
                // only if it sees q.
                if (qualityCodes != null) {
                    writer.write(" q=\"");
                    writer.write(Integer.toString(getQualityAt(r, c).getIntValue()));
                    writer.write("\"");
                }

                if (o == null) {
                    // A null is self-closing with isNull, which keeps it distinct from an empty
                    // String written as <d></d>.
                    writer.write(" isNull=\"true\"/>");
                } else {
                    writer.write(">");
                    // Each encoding here must match the decoding in BasicDataset.DataParser. Dates
                    // are epoch milliseconds, byte[] is Base64, and Color is the getRGB int, alpha
                    // included.
                    if (colType == Date.class) {
                        writer.write(Long.toString(((Date) o).getTime()));
                    } else if (colType == String.class) {
                        writer.write(XMLUtil.quoteCharacters((String) o));
                    } else if (colType == byte[].class) {
                        writer.write(Base64.encodeBytes((byte[]) o));
                    } else if (colType == Color.class) {
                        writer.write(Integer.toString(((Color) o).getRGB()));
                    } else {
                        writer.write(o.toString());
                    }
                    writer.write("</d>");
                }
            }
            writer.write("</col>");
        }
        writer.write("</ds>");
        // Closing must come before toByteArray. It flushes the writer and writes the gzip trailer,
        // without which the bytes are cut short.
        writer.close();

        return Base64.encodeBytes(byteOut.toByteArray());
    }
}
