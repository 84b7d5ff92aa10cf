/*
 * Buffers a tabular result in memory, fed either row by row through the streaming writer calls or
 * in one pass from a JDBC ResultSet. A writer must call initialize before write, because write
 * checks each row's length against the column count set there. Each row and its quality array are
 * cloned into two parallel lists indexed by row, and every read comes straight from those lists.
 * An error passed to finishWithError is only stored for getError, and finish does nothing.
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
 * A Dataset implementation that is also a streaming writer.
 * Each row is copied and stored in memory as it is sent to this object,
 * along with its quality codes, if any.
 * <p>
 * This is memory-heavy, since the whole result is held in memory.
 */
@SuppressWarnings("unused")
public class BasicStreamingDataset extends AbstractDataset implements StreamingDatasetWriter {

    /**
     * Row values, one cloned array per successful write, in arrival order; index i here matches
     * index i in qualityList.
     */
    private final List<Object[]> dataList;
    /**
     * Per-row quality arrays, holding null where a row was written without quality.
     */
    private final List<QualityCode[]> qualityList;
    /**
     * Set only by finishWithError; rows already written stay in dataList.
     */
    private Exception error = null;

    public BasicStreamingDataset() {
        // Passes null names and types; initialize supplies the real columns later.
        this(null, null);
    }

    public BasicStreamingDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        super(columnNames, columnTypes);
        dataList = new ArrayList<>();
        qualityList = new ArrayList<>();
    }

    @SuppressWarnings("WeakerAccess")
    public BasicStreamingDataset(ResultSet rs) throws SQLException {
        this(rs, false);
    }

    // Reads the ResultSet synchronously and converts it to a memory dataset.
    // The ResultSet is closed afterwards.
    @SuppressWarnings("WeakerAccess")
    public BasicStreamingDataset(ResultSet rs, boolean useLargestTypes) throws SQLException {
        // Starts with empty lists; the columns are built from the result set metadata below.
        this();

        if (rs == null) {
            throw new SQLException("Empty result set.");
        }

        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        String[] columnNames = new String[cols];
        Class<?>[] columnTypes = new Class<?>[cols];

        for (int i = 0; i < cols; i++) {
            // JDBC columns are 1-based, hence i + 1; the label is preferred and the plain column
            // name is used only when the label is blank.
            columnNames[i] = rsmd.getColumnLabel(i + 1);
            if (StringUtils.isBlank(columnNames[i])) {
                columnNames[i] = rsmd.getColumnName(i + 1);
            }

            int typeCode = rsmd.getColumnType(i + 1);
            Class<?> type = TypeMappings.SQLTYPE_TO_CLASS.get(typeCode);
            // Any SQL type code with no mapping aborts the whole read before a single row is
            // copied.
            if (type == null) {
                throw new SQLException("Unknown SQL type: " + typeCode);
            }

            // Widens INTEGER columns to Long and FLOAT columns to Double; every other type keeps
            // its mapped class.
            if (useLargestTypes) {
                if (typeCode == Types.INTEGER)
                    type = Long.class;
                else if (typeCode == Types.FLOAT)
                    type = Double.class;
            }

            columnTypes[i] = type;
        }

        // Must run before the row loop so that write can check each row against the column count.
        initialize(columnNames, columnTypes, false, -1);
        // One buffer is reused for every row, which works only because write clones it before
        // storing.
        Object[] row = new Object[cols];

        while (rs.next()) {
            for (int i = 0; i < cols; i++) {
                row[i] = TypeMappings.getValueFromResultSet(rs, i + 1, columnTypes[i]);
            }
            try {
                write(row, null);
            } catch (Exception e) {
                // Failures from write, such as a length mismatch, surface as SQLException.
                throw new SQLException(e);
            }
        }
        rs.close();
        finish();
    }

    public Exception getError() {
        return error;
    }

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes,
                           @SuppressWarnings("unused") boolean supportsQuality,
                           @SuppressWarnings("unused") int expectedRows) {
        setColumnNames(Arrays.asList(columnNames));
        setColumnTypes(Arrays.asList(columnTypes));
    }

    @Override
    public void write(Object[] data, QualityCode[] quality) throws Exception {
        // Rejects a null row and any row whose length differs from the column count, e.g. 3 values
        // written to a 4-column dataset.
        if (data == null || data.length != getColumnCount()) {
            throw new IllegalArgumentException(
                    "Length of data array does not match number of columns in dataset.");
        }
        // The clone keeps later changes to the caller's array, such as the reused buffer in the
        // ResultSet constructor, out of the stored row.
        dataList.add(data.clone());
        qualityList.add(quality == null ? null :  quality.clone());
    }

    @Override
    public void finish() {
    }

    @Override
    public void finishWithError(Exception e) {
        error = e;
    }

    @Override
    public QualityCode getQualityAt(int row, int col) {
        QualityCode[] qual = qualityList.get(row);
        // A row written with null quality falls back to the inherited lookup; otherwise the stored
        // code for that column is returned.
        return qual == null ? super.getQualityAt(row, col) : qual[col];
    }

    @Override
    public boolean hasQualityData() {
        // True when at least one row has a non-null, non-empty quality array; rows written with
        // null quality don't count.
        return qualityList.stream().anyMatch(ArrayUtils::isNotEmpty);
    }

    @Override
    public int getRowCount() {
        // Equals the number of write calls that passed the length check.
        return dataList.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        return dataList.get(row)[col];
    }

    @SuppressWarnings("WeakerAccess")
    public void printToConsole() {
        List<String> names = getColumnNames();
        List<Class<?>> types = getColumnTypes();

        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                // Prints each header as name/Type, e.g. id/Integer, or the bare name when types is
                // null.
                System.out.print(String.format("%s%s", names.get(i),
                        types == null ? "" : "/" + types.get(i).getSimpleName()));
                System.out.print('\t');
            }
            System.out.println("");
        }
        for (int row = 0; row < getRowCount(); row++) {
            for (int col = 0; col < getColumnCount(); col++) {
                // Each cell prints as value/quality, tab-separated.
                System.out.print(String.format("%s/%s", getValueAt(row, col), getQualityAt(row, col)));
                System.out.print('\t');
            }
            System.out.println("");
        }
    }

    /**
     * Returns the quality codes of this dataset as a new array,
     * indexed by column first and then by row.
     *
     * @return The quality codes in column-major order
     */
    @SuppressWarnings("WeakerAccess")
    public QualityCode[][] getBulkQualityCodes() {
        // The outer index is the column: 2 columns and 3 rows give a [2][3] array, where
        // newData[1][2] is the quality of row 2, column 1.
        QualityCode[][] newData = new QualityCode[getColumnCount()][getRowCount()];
        for (int c = 0; c < getColumnCount(); c++) {
            for (int r = 0; r < getRowCount(); r++) {
                newData[c][r] = getQualityAt(r, c);
            }
        }
        return newData;
    }
}
