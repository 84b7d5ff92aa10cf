/*
 * Collects rows pushed through the streaming writer calls into in-memory lists and serves them
 * back through the dataset accessors. initialize sets the column names and types; after that, each
 * write checks the row width against the column count and stores copies of the row and its
 * optional quality array. finish does nothing, and finishWithError only records the exception for
 * getError. The ResultSet constructor drives this same initialize, write, finish sequence itself,
 * deriving column types from the SQL metadata. Rows written without a quality array fall back to
 * the superclass quality for each of their cells.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.AbstractDataset;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A basic, modifiable, in memory implementation of the {@link AbstractDataset} class.
 * 
 */
public class BasicStreamingDataset extends AbstractDataset implements StreamingDatasetWriter {
    /**
     * One entry per written row, each a copy of the array passed to write; its size is the row
     * count.
     */
    List<Object[]> dataList;
    /**
     * Parallel to dataList by row index; an entry is null when that row was written without
     * quality codes.
     */
    List<QualityCode[]> qualityList;
    /**
     * Set only by finishWithError and stays null when the stream finished normally.
     */
    private Exception error = null;

    public BasicStreamingDataset() {
        this(null,null);
    }
    
    public BasicStreamingDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        super(columnNames, columnTypes);
        dataList = new ArrayList<Object[]>();
        qualityList = new ArrayList<QualityCode[]>();
    }
  
    @SuppressWarnings("unused")
    public BasicStreamingDataset(ResultSet rs) throws SQLException {
        this(rs, false);
    }
    
    @SuppressWarnings("unused")
    public BasicStreamingDataset(ResultSet rs, boolean useLargestTypes) throws SQLException {
    	// Starts with no column information; the initialize call below supplies names and types
    	// once the metadata has been read.
    	this();
        if(rs == null) throw new SQLException("Empty result set.");

        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();

        /*
         * Set up column information
         */
        String columnNames[] = new String[cols];
        Class<?> columnTypes[] = new Class<?>[cols];

        for (int i = 0; i < cols; i++) {
            columnNames[i] = rsmd.getColumnLabel(i + 1);
            if (StringUtils.isBlank(columnNames[i]))
                columnNames[i] = rsmd.getColumnName(i + 1);
            int typeCode = rsmd.getColumnType(i + 1);

            try {
                Class<?> type = (Class<?>) TypeMappings.SQLTYPE_TO_CLASS.get(typeCode);
                // An SQL type code with no mapping aborts the whole construction instead of
                // falling back to some default class.
                if (type == null) throw new SQLException("Unknown SQL type: " + typeCode);
                
                // Widening touches only two codes: with the flag set, an INTEGER column is typed
                // Long and a FLOAT column Double, while other codes keep their mapped class.
                if (useLargestTypes) {
                    if (typeCode == Types.INTEGER)
                        type = Long.class;
                    else if (typeCode == Types.FLOAT)
                        type = Double.class;
                }
                
                columnTypes[i] = type;
            } catch (IllegalArgumentException ex) {
                throw new SQLException(ex.toString());
            }
        }

        // initialize in this class ignores the quality flag and the expected row count, so false
        // and -1 have no effect on what is stored.
        initialize(columnNames, columnTypes, false, -1);
        

        /*
         * Fill the table with data
         */
        Object[] row = new Object[cols];
        while (rs.next()) {

            for (int col = 0; col < cols; col++)
                row[col] = TypeMappings.getValueFromResultSet(rs, col + 1, columnTypes[col]);
            // The same row array is refilled for each record, which is harmless because write
            // stores a clone; the null quality makes every cell of these rows report the
            // superclass quality.
            write(row,null);
        }
        // Close ResultSet now that query results have been retrieved
        rs.close();
        finish();
    }

    public Exception getError() {
        return error;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.StreamingDatasetWriter#initialize(java.lang.String[],
     * java.lang.Class<?>[], boolean, int)
     */
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
        setColumnNames(Arrays.asList(columnNames));
        setColumnTypes(Arrays.asList(columnTypes));
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.StreamingDatasetWriter#write(java.lang.Object[], QualityCode[])
     */
    public void write(Object[] data, QualityCode[] quality) {
        // Rejects null and wrong-width rows, so with 3 columns only a 3-element array is accepted.
        if(data == null || data.length != getColumnCount())
            throw new IllegalArgumentException("Length of data array does not match number of columns in dataset.");
        // Cloning keeps later changes to the caller's array, such as the refilled row above, out
        // of the stored data.
        dataList.add(data.clone());
        qualityList.add(quality == null ? null : quality.clone());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.StreamingDatasetWriter#finish()
     */
    public void finish() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.StreamingDatasetWriter#finishWithError(java.lang.Exception)
     */
    public void finishWithError(Exception e) {
        // Only records the exception; rows already written stay readable.
        error = e;
    }

    public QualityCode getQualityAt(int row, int col) {
        QualityCode[] qual = qualityList.get(row);
        // A row written with null quality delegates to the superclass for every column; otherwise
        // the stored code at that column is returned.
        return (qual == null) ? super.getQualityAt(row, col) : qual[col];
    }
    
    public boolean hasQualityData() {
        // True when at least one row carries a non-empty quality array; rows with null or
        // zero-length arrays don't count.
        return qualityList.stream().anyMatch(ArrayUtils::isNotEmpty);
    }

    public int getRowCount() {
        return dataList.size();
    }

    public Object getValueAt(int row, int col) {
        return dataList.get(row)[col];
    }
    
    public void printToConsole() {
        /* Print out all the data in the BasicStreamingDataset */
        List<String> names = getColumnNames();
        List<Class<?>> types = getColumnTypes();
        if (names != null) {
            for (int i = 0; i < names.size(); i++)
                System.out.print(String.format("%s%s", names.get(i), (types == null) ? "" : "/" + types.get(i).getSimpleName()) + '\t');
            System.out.println("");
        }
        // Each cell prints as value/quality, separated by tabs.
        for (int row = 0; row < getRowCount(); row++) {
            for (int col = 0; col < getColumnCount(); col++)
                System.out.print(String.format("%s/%s",getValueAt(row, col),getQualityAt(row, col)) + '\t');
            System.out.println("");
        }
    }
    
    public QualityCode[][] getBulkQualityCodes(){
        // Column-major, the reverse of getValueAt's argument order: the first index is the column
        // and the second the row, so 2 columns by 3 rows gives a [2][3] array.
        QualityCode[][] newData = new QualityCode[getColumnCount()][getRowCount()];
        for(int c = 0; c < getColumnCount(); c++) {
            for(int r = 0; r < getRowCount(); r++) {
                newData[c][r] = getQualityAt(r,c);
            }
        }
        return newData;
    }
    
}
