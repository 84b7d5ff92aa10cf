/*
 * Presents several datasets with the same columns as one, stacking their rows in list order. The
 * constructor records each part's start and end row in a DSOffset. Every row read goes through
 * findDS, which picks the part and shifts the row to that part's local index. The column layout
 * comes from the first part only. The last part found is kept in current, so a run of reads within
 * one part skips the list scan.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataset used for the results of a tag history query that aggregates multiple
 * partial results in to the full result.
 */
public class CacheAggregateDataset implements Dataset {

    /**
     * Parts in the order given, each with a half-open row range; the ranges are consecutive and
     * never overlap.
     */
    private List<DSOffset> dataSets;
    /**
     * Part that answered the last lookup. Reads update it, so it is state shared by all readers of
     * this instance.
     */
    DSOffset current;
    int rowCount;

    /**
     * Creates a dataset that aggregates multiple partial results.
     *
     * @param sets list of datasets used to create the aggregates
     */
    public CacheAggregateDataset(List<? extends Dataset> sets) {
        // The assert only acts when assertions are enabled; otherwise an empty list fails below at
        // get(0) with IndexOutOfBoundsException.
        assert (sets.size() > 0);
        int row = 0;
        dataSets = new ArrayList<>();
        for (Dataset ds : sets) {
            dataSets.add(new DSOffset(ds, row));
            // The running total gives each part its start row: for parts of 3 and 5 rows the
            // ranges are [0,3) and [3,8), and rowCount is 8.
            row += ds.getRowCount();
        }
        rowCount = row;
        current = dataSets.get(0);
    }

    @Override
    public List<String> getColumnNames() {
        // Columns come from the first part alone; the other parts are not checked against it.
        return dataSets.get(0).set.getColumnNames();
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return dataSets.get(0).set.getColumnTypes();
    }

    @Override
    public int getColumnCount() {
        return dataSets.get(0).set.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnIndex(String name) {
        return dataSets.get(0).set.getColumnIndex(name);
    }

    @Override
    public String getColumnName(int col) {
        return dataSets.get(0).set.getColumnName(col);
    }

    @Override
    public Class<?> getColumnType(int col) {
        return dataSets.get(0).set.getColumnType(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        DSOffset ds = findDS(row);
        // With parts of 3 and 5 rows, row 4 lands in the second part and is read there as local
        // row 1.
        return ds.set.getValueAt(ds.adjustRow(row), col);
    }

    @Override
    public QualityCode getQualityAt(int row, int col) {
        DSOffset ds = findDS(row);
        return ds.set.getQualityAt(ds.adjustRow(row), col);
    }

    @Override
    public boolean hasQualityData() {
        // True if any one part carries quality data, even if the others do not.
        return dataSets.stream().anyMatch(dsOffset -> dsOffset.set.hasQualityData());
    }


    @Override
    public Object getValueAt(int row, String colName) {
        DSOffset ds = findDS(row);
        return ds.set.getValueAt(ds.adjustRow(row), colName);
    }

    @Override
    public double getPrimitiveValueAt(int row, int col) {
        DSOffset ds = findDS(row);
        return ds.set.getPrimitiveValueAt(ds.adjustRow(row), col);
    }

    @Override
    public int binarySearch(int column, Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Given a row find the dataset containing the row.
     *
     * @param row a row to find in this aggregated dataset.
     * @return The dataset that has the given row.
     */

    protected DSOffset findDS(int row) {
        // Fast path for sequential reads that stay within the same part.
        if (current.contains(row)) {
            return current;
        }
        // Scans in order; a zero-row part has start equal to end, so it contains no row and is
        // skipped.
        for (DSOffset ds : dataSets) {
            if (ds.contains(row)) {
                current = ds;
                return current;
            }
        }
        // Reached for negative rows and for rows at or past rowCount.
        throw new IndexOutOfBoundsException("The given row can not be found.");
    }

    protected static class DSOffset {
        public Dataset set;
        public int startRow;
        public int endRow;
        public DSOffset(Dataset ds, int startRow) {
            this.set = ds;
            this.startRow = startRow;
            // The end is exclusive and fixed from the part's row count at construction time.
            this.endRow = startRow + ds.getRowCount();
        }

        public boolean contains(int row) {
            return row >= startRow && row < endRow;
        }

        public int adjustRow(int row) {
            return row - startRow;
        }
    }
}
