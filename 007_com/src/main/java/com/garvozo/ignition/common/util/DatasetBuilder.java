package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class can be used to help build {@link Dataset} instances from code,
 * for example, for unit tests.  Functions return the DatasetBuilder instance
 * to enable chaining for a more fluent look.
 *
 * Example usage:
 * <pre>
 * DatasetBuilder.newBuilder()
 *     .colNames("timestamp", "value")
 *     .colTypes(Date.class, Double.class)
 *     .addRow(dateA, 123.4)
 *     .addRow(dateB, 14.5)
 *     .build();            // Build the Dataset instance
 * </pre>
 *
 */
public class DatasetBuilder
{
    protected List<String> names = new ArrayList<String>(0);
    protected List<Class<?>> types = new ArrayList<Class<?>>(0);
    protected List<List<Object>> rows = new ArrayList<List<Object>> ();

    /** Create a new DatasetBuilder. */
    public static DatasetBuilder newBuilder() {
        return new DatasetBuilder();
    }

    /** Specify the column names. */
    public DatasetBuilder colNames(String...names) {
        // Arrays.asList gives a fixed-size view backed by the varargs array, so it is not copied.
        this.names = Arrays.asList(names);
        return this;
    }

    /** Specify the column names. */
    public DatasetBuilder colNames(List<String> names) {
        // The caller's list is kept as given, not copied, so later changes to it change the
        // builder's columns.
        this.names = names;
        return this;
    }

    /** Specify the column types. */
    public DatasetBuilder colTypes(Class<?>...types) {
        this.types = Arrays.asList(types);
        return this;
    }

    /** Specify the column types. */
    public DatasetBuilder colTypes(List<Class<?>> types) {
        this.types = types;
        return this;
    }

    /**
     * Add a row to the result.  The values are coerced to the appropriate type if they are
     * not already the correct type.  But, "null" is still allowed.
     * @param values The values for this row.  The number of values must equal the number of columns.
     */
    public DatasetBuilder addRow(Object... values) {
        // Names and types must match in count before types.get(i) can be indexed by column.
        checkConfig();

        if(names.size() != values.length) {
            throw new IllegalArgumentException("Wrong number of values for a row. Expected " + names.size());
        }

        List<Object> row = new ArrayList<Object>(values.length);

        for(int i=0; i<values.length; i++) {
            // Each value is coerced to the type configured for its column. A null value stays
            // null.
            Object coerced = TypeUtilities.coerceNullSafe(values[i], types.get(i));
            row.add(coerced);
        }

        // Rows are stored row-major. build() transposes them into the column-major array
        // BasicDataset takes.
        rows.add(row);

        return this;
    }

    /**
     * Check to make sure the column names and types are configured in a consistent manner.
     * If not, then throw an IllegalArgumentException
     */
    protected void checkConfig() {
        if(names.size()!=types.size()) {
            throw new IllegalArgumentException("Must have equal number of column names and types");
        }
    }

    /** Build the actual Dataset instance with the current config and data. */
    public Dataset build() {
        checkConfig();

        // With no rows the result has columns but zero rows.
        int colCount = names.size();
        int rowCount = rows.size();

        // Indexed [column][row]. For example, 2 columns and 3 rows give data[2][3].
        Object[][] data = new Object[colCount][rowCount];

        for(int c=0; c<colCount; c++) {
            for(int r=0; r<rowCount; r++) {
                data[c][r] = rows.get(r).get(c);
            }
        }

        return new BasicDataset(names, types, data);
    }
}
