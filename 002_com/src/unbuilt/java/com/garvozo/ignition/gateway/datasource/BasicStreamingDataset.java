/*
 * Builds an in-memory dataset one row at a time, keeping a data array and an optional quality
 * array per row in two parallel lists. A caller can drive it through initialize, write, then
 * finish or finishWithError, or the ResultSet constructor can do it all: it derives column names
 * and types from the metadata, writes every row and closes the set. Reads go by row index into the
 * lists, and a row stored without qualities falls back to the inherited quality.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.AbstractDataset;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A class similar to {@link com.garvozo.ignition.common.BasicDataset} except that it stores
 * both data and quality columns and adds rows as they are received, rather than all at once.
 */
public class BasicStreamingDataset extends AbstractDataset implements StreamingDatasetWriter {
    /**
     * Index i in dataList and in qualityList always belongs to the same row, because write appends
     * to both together.
     */
    List<Object[]> dataList;
    List<DataQuality[]> qualityList;

    /**
     * Stays null unless finishWithError stores an exception.
     */
    private Exception error = null;

    public BasicStreamingDataset() {
        this(null, null);
    }

    public BasicStreamingDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        super(columnNames, columnTypes);
        this.dataList = new ArrayList<Object[]>();
        this.qualityList = new ArrayList<DataQuality[]>();
    }

    /**
     * Fully consume a ResultSet, adding each row to this Dataset.
     *
     * @param rs a jdbc query result set
     */
    public BasicStreamingDataset(ResultSet rs) throws SQLException {
        // Creates both row lists with no columns yet; the columns are set by initialize further
        // down.
        this();

        if (rs == null)
            throw new SQLException("Empty result set.");

        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        String[] columnNames = new String[cols];
        Class<?>[] columnTypes = new Class[cols];

        //build names/types
        for (int i = 0; i < cols; i++) {
            // JDBC columns are 1-based, so array slot i reads column i + 1; the label is
            // preferred, and the plain column name is used when the label is blank.
            columnNames[i] = rsmd.getColumnLabel(i + 1);
            if (StringUtils.isBlank(columnNames[i]))
                columnNames[i] = rsmd.getColumnName(i + 1);
            int type = rsmd.getColumnType(i + 1);

            try {
                // A type code missing from the mapping aborts construction with an SQLException
                // that names the code.
                Class<?> javaType = TypeMappings.SQLTYPE_TO_CLASS.get(type);
                if (javaType == null) {
                    throw new SQLException("Unknown SQL type: " + type);
                }
                columnTypes[i] = javaType;
            }
            catch (IllegalArgumentException ex) {
                throw new SQLException(ex.toString());
            }
        }

        initialize(columnNames, columnTypes, false, -1);

        // the row buffer is reused; write() stores a copy
        Object[] row = new Object[cols];
        while (rs.next()) {
            for (int col = 0; col < cols; col++) {
                row[col] = TypeMappings.getValueFromResultSet(rs, col + 1, columnTypes[col]);
            }
            // Passing null qualities makes every cell of this row report the superclass default
            // quality.
            write(row, null);
        }

        rs.close();
        finish();
    }

    public Exception getError() {
        return error;
    }

    /**
     * Only names and types are kept; supportsQuality and expectedRows are ignored.
     */
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
        setColumnNames(Arrays.asList(columnNames));
        setColumnTypes(Arrays.asList(columnTypes));
    }

    public void write(Object[] data, DataQuality[] quality) {
        // For example, with 3 columns a 2-element array is rejected and nothing is appended to
        // either list.
        if (data == null || data.length != getColumnCount())
            throw new IllegalArgumentException("Length of data array does not match number of columns in dataset.");
        // Stores copies, so the caller may reuse its buffer, as the ResultSet constructor does
        // with its row array.
        dataList.add(data.clone());
        qualityList.add(quality == null ? null : quality.clone());
    }

    public void finish() {
    }

    public void finishWithError(Exception e) {
        error = e;
    }

    @Override
    public DataQuality getQualityAt(int row, int col) {
        DataQuality[] qual = qualityList.get(row);
        // A row written with null qualities has no per-cell entry, so the superclass answers
        // instead.
        return qual == null ? super.getQualityAt(row, col) : qual[col];
    }

    @Override
    public int getRowCount() {
        return dataList.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        return dataList.get(row)[col];
    }

    /**
     * Prints the column headers and every value with its quality to standard output.
     */
    public void printToConsole() {
        List<String> names = getColumnNames();
        List<Class<?>> types = getColumnTypes();
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                // Headers print as name/SimpleTypeName, or just the name when the types are null.
                System.out.print(String.format("%s%s", names.get(i), types == null ? "" : "/" + types.get(i).getSimpleName()));
                System.out.print('\t');
            }
            System.out.println("");
        }
        for (int row = 0; row < getRowCount(); row++) {
            for (int col = 0; col < getColumnCount(); col++) {
                // Each cell prints as value/quality, and cells are separated by tabs.
                System.out.print(String.format("%s/%s", getValueAt(row, col), getQualityAt(row, col)));
                System.out.print('\t');
            }
            System.out.println("");
        }
    }
}
