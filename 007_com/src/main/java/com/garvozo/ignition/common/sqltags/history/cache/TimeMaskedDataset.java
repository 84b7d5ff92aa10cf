package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * Designed as a simple wrapper dataset - this masks a time range of an underlying dataset.
 */
public class TimeMaskedDataset implements Dataset {

    private int dateColumn = 0;
    private Dataset ds;
    private int startRow;
    private int endRow;

    public TimeMaskedDataset(Dataset ds, long start, long end){
        this(ds, start, end, 0);
    }

    public TimeMaskedDataset(Dataset ds, long start, long end, int dateColumn){
        this.ds = ds;
        this.dateColumn = dateColumn;
        // The mask covers rows [startRow, endRow), both ends inclusive in time. The date column
        // must hold Date values in ascending order.
        this.startRow = locateRow(start, true);
        this.endRow = locateRow(end, false);
    }

    public Dataset getInternalDataset(){
        return ds;
    }

    /**
     * True when the mask covers every row of the wrapped dataset.
     */
    public boolean isDirectHit() {
        return startRow == 0 && endRow == ds.getRowCount();
    }

    /**
     * With gt set, returns the first row whose time is at or after targetTime. Otherwise returns
     * the index just past the last row at or before it. An empty dataset gives 0.
     */
    private int locateRow(Long targetTime, boolean gt){

        int maxRow = ds.getRowCount()-1;

        int low = 0, high = maxRow;

        while(low<=high){

            int mid = (low + high) >> 1;

            Long time = ((Date) ds.getValueAt(mid, dateColumn)).getTime();
            int cmp = time.compareTo(targetTime);

            if(cmp < 0){
                low = mid + 1;
            }else if (cmp > 0) {
                high = mid - 1;
            }else{
                int index = mid;
                //on an exact match, walk to the first equal row for a start time, or past the last equal row
                //for an end time, so all equal rows are included
                int step = (gt)? -1 : 1;
                //stop before stepping off either end of the dataset
                Predicate<Integer> inRange = i -> gt ? i > 0 : i < maxRow;
                //pop down, if the next time is still equivalent. This shouldn't be very expensive.
                Predicate<Integer> equalsNeighbor = i -> {
                    Long t = ((Date) ds.getValueAt(i + step, dateColumn)).getTime();
                    return t.compareTo(targetTime) == 0;
                };
                // inRange keeps i + step within 0..maxRow before the neighbour is read.
                while(inRange.test(index)  && equalsNeighbor.test(index)){
                    index+=step;
                }
                return (gt)? index : index + 1;
            }

        }

        return low;
    }

    /**
     * startRow and endRow were computed with the column used at construction and are not
     * recomputed here.
     */
    public void setDateColumnPosition(int pos){
        this.dateColumn = pos;
    }

    @Override
    public List<String> getColumnNames() {
        return ds.getColumnNames();
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return ds.getColumnTypes();
    }

    @Override
    public int getColumnCount() {
        return ds.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return endRow-startRow;
    }

    @Override
    public int getColumnIndex(String name) {
        return ds.getColumnIndex(name);
    }

    @Override
    public String getColumnName(int col) {
        return ds.getColumnName(col);
    }

    @Override
    public Class<?> getColumnType(int col) {
        return ds.getColumnType(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Row 0 of the mask is startRow of the wrapped dataset.
        return ds.getValueAt(startRow + row, col);
    }

    @Override
    public QualityCode getQualityAt(int row, int col) {
        return ds.getQualityAt(startRow + row, col);
    }

    @Override
    public Object getValueAt(int row, String colName) {
        return ds.getValueAt(startRow + row, colName);
    }

    @Override
    public double getPrimitiveValueAt(int row, int col) {
        return ds.getPrimitiveValueAt(startRow + row, col);
    }

    /**
     * For purposes of masking, we're going to shift any positive/negative index according to start row; zero if
     * outside the masked range.
     */
    @Override
    public int binarySearch(int column, Object key) {
        // With startRow 10 and endRow 20, an underlying result of 15 becomes 5, -15 becomes -5,
        // and 25 becomes 0.
        int ret = ds.binarySearch(column, key);
        int r2= Math.abs(ret);
        // A hit at endRow lies past the mask; a miss of -endRow inserts at endRow-1, inside it.
        r2 = ((ret<0? r2<=endRow : r2<endRow)&&r2>=startRow)? r2-startRow : 0;
        if(ret<0) r2 = r2 * -1; //preserve sign
        return r2;
    }
}
