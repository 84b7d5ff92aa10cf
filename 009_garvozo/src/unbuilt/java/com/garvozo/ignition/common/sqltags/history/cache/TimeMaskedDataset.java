package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.Date;
import java.util.List;

/**
 * Wraps an existing dataset but masks a subsection of it based on the provided times.
 */
public class TimeMaskedDataset implements Dataset {

    /**
     * The column that holds time information.
     */
    private int dateColumn = 0;

    /**
     * The core dataset that is being masked.
     */
    private Dataset ds;

    /**
     * The starting row that has times greater than or equal to the start time.
     */
    private int startRow;

    /**
     * The end row that has times greater than the end time.
     */
    private int endRow;

    /**
     * Wraps the provided dataset, masking values before and after the start and end dates. The
     * date/time info is read from the first column.
     *
     * @param ds        the dataset to mask
     * @param start     the initial window start
     * @param end       the window end
     */
    public TimeMaskedDataset(Dataset ds, long start, long end) {
        this(ds, start, end, 0);
    }

    /**
     * Wraps the provided dataset, masking values before and after the start and end dates.
     *
     * @param ds        the dataset to mask
     * @param start     the initial window start
     * @param end       the window end
     * @param dateColumn the column in the dataset that has the date/time info for the dataset
     */
    public TimeMaskedDataset(Dataset ds, long start, long end, int dateColumn) {
        this.ds = ds;
        this.dateColumn = dateColumn;
        // The start row is inclusive and the end row exclusive, so the mask covers every row whose
        // time falls within start through end.
        startRow = locateRow(start, true);
        endRow = locateRow(end, false);
    }

    /**
     * Return the internal dataset that is being masked.
     *
     * @return the ds that is being masked
     */
    public Dataset getInternalDataset() {
        return ds;
    }

    /**
     * Tests if this mask is transparent. Test is if the start and end rows begin at zero and
     * and the number of rows of data.
     *
     * @return <code>true</code> if the inner dataset has same number of rows as the mask size,
     * effectively implying this class support no masking.
     */
    public boolean isDirectHit() {
        // True only when the mask covers every row of the inner dataset, so the inner dataset
        // could be used as is.
        return startRow == 0 && endRow == ds.getRowCount();
    }

    /**
     * Find the position in the inner dataset of the given <code>targetTime</code> using a binary
     * search over the date column.
     *
     * @param targetTime the target time
     * @param gt         <code>true</code> to return the row holding <code>targetTime</code>,
     *                   <code>false</code> to return the row after it
     * @return the position of that time, or the position of the earliest date greater than the
     * given <code>targetTime</code>.
     */
    private int locateRow(final Long targetTime, final boolean gt) {
        int low = 0;
        // The search assumes the date column is sorted ascending and holds Date values; any other
        // type there fails on the cast.
        int high = ds.getRowCount() - 1;

        while(low <= high) {
            // The shift gives the midpoint of two non-negative row indexes.
            int mid = (low + high) >> 1;
            Long time = ((Date) ds.getValueAt(mid, dateColumn)).getTime();

            int cmp = time.compareTo(targetTime);

            if(cmp < 0)
                low = mid + 1;
            else if(cmp > 0)
                high = mid - 1;
            else
                return gt ? mid : mid + 1; // targetTime found
        }
        // With no match, low is the first row later than the target; on an empty dataset this is
        // zero, so the mask has no rows.
        return low;  // Key not found, return position at the next time that > targetTime
    }

    /**
     * The position of the date column in the inner dataset.
     *
     * @param pos the position, normally zero, but if the dataset has multiple time points this lets
     *            this mask change how it detects time.
     */
    public void setDateColumnPosition(int pos) {
        // Changing the column later does not recompute the start and end rows already found in the
        // constructor.
        this.dateColumn = pos;
    }

    public List<String> getColumnNames() {
        return ds.getColumnNames();
    }

    public List<Class<?>> getColumnTypes() {
        return ds.getColumnTypes();
    }

    public int getColumnCount() {
        return ds.getColumnCount();
    }

    public int getRowCount() {
        // Rows are exposed as offsets from the start row, so row zero of the mask is the start row
        // of the inner dataset.
        return endRow - startRow;
    }

    public int getColumnIndex(String name) {
        return ds.getColumnIndex(name);
    }

    public String getColumnName(int col) {
        return ds.getColumnName(col);
    }

    public Class<?> getColumnType(int col) {
        return ds.getColumnType(col);
    }

    public Object getValueAt(int row, int col) {
        return ds.getValueAt(startRow + row, col);
    }

    public DataQuality getQualityAt(int row, int col) {
        return ds.getQualityAt(startRow + row, col);
    }

    public Object getValueAt(int row, String colName) {
        return ds.getValueAt(startRow + row, colName);
    }

    public double getPrimitiveValueAt(int row, int col) {
        return ds.getPrimitiveValueAt(startRow + row, col);
    }

    public int binarySearch(int column, Object key) {
        int index = ds.binarySearch(column, key);
        int adjusted = Math.abs(index);

        // An inner index outside the masked range is reported as zero; otherwise it is shifted
        // into the mask's row numbering and the sign of the inner result is kept. A hit at endRow
        // lies past the mask; a miss of -endRow inserts at endRow-1, inside it.
        adjusted = ((index < 0 ? adjusted > endRow : adjusted >= endRow) || adjusted < startRow) ? 0 : adjusted - startRow;

        if(index < 0) {
            adjusted *= -1;
        }

        return adjusted;
    }
}
