package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * A category dataset backed by a {@link Dataset}. The first column of the dataset holds the row headers,
 * the remaining columns hold the values; the order decides which of them act as the series.
 *
 */

public class CategoryDatasetImpl extends AbstractDataset implements CategoryDataset, RangeInfo {

	/**
	 * BY_COL: series are the dataset rows, keyed by the first column, and categories are the
	 * remaining column names. Any other order value behaves as BY_ROW, which swaps the two.
	 */
	public static final int BY_ROW = 1;
	public static final int BY_COL = 0;
	
	protected Dataset dataset;
	protected final int order;
	protected List<String> rowHeaders;
	protected List<String> colHeaders;
	protected double minValue = Double.NEGATIVE_INFINITY;
	protected double maxValue = Double.POSITIVE_INFINITY;
	protected Range range = null;

	public CategoryDatasetImpl(Dataset ds, int order) {
		this.order = order;
		setDataset(ds);
	}

	/**
	 * A null or empty dataset gives no keys and a range of 0 to 1. With a single column, no value
	 * columns remain.
	 */
	protected void setDataset(Dataset ds) {
		this.dataset = ds;
		if(dataset == null || dataset.getRowCount() == 0 || dataset.getColumnCount() == 0){
			rowHeaders = Collections.emptyList();
			colHeaders = Collections.emptyList();
		} else {
		
			rowHeaders = new ArrayList<String>(ds.getRowCount());
			for(int i = 0; i < ds.getRowCount(); i ++)
				rowHeaders.add(TypeUtilities.toString(ds.getValueAt(i, 0)));
			colHeaders = ds.getColumnNames().subList(1, ds.getColumnNames().size());
		}
		calcRange();

	}

	/**
	 * Computed once per setDataset call and not refreshed if the backing Dataset later changes.
	 * Null and NaN cells are skipped. Values 3, null and -2 give -2 to 3, a single value 5 gives 5
	 * to 5, and no usable values give 0 to 1.
	 */
	private void calcRange()
	{
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		
		
		int rowCount = getRowCount();
		int columnCount = getColumnCount();
		if(rowCount > 0){
			for (int row = 0; row < rowCount; row++)
			{
				for (int column = 0; column < columnCount; column++)
				{
					Number value = getValue(row, column);
					if ((value != null) && !Double.isNaN(value.doubleValue()))
					{
						double v = value.doubleValue();
						minimum = Math.min(minimum, v);
						maximum = Math.max(maximum, v);
					}
				}
			}
		}
		// No usable values: fall back to a unit range
		if(minimum <= maximum)
		{
			minValue = minimum;
			maxValue = maximum;
		}
		else
		{
			minValue = 0.0;
			maxValue = 1.0;
		}
		this.range = new Range(minValue, maxValue);
	}
	
	public Comparable getRowKey(int row) {
		if(order == BY_COL)
			return rowHeaders.get(row);
		return colHeaders.get(row);
	}
	
	public int getRowIndex(Comparable key) {
		if(order == BY_COL)
			return rowHeaders.indexOf(key);
		return colHeaders.indexOf(key);
	}
	
	public List getRowKeys() {
		return order == BY_COL ? rowHeaders : colHeaders;
	}

	/**
	 * Returns the key for a column.
	 *
	 * @param column  the column index (zero-based).
	 *
	 * @return The key.
	 */
	public Comparable getColumnKey(int column) {
		if(order == BY_COL)
			return colHeaders.get(column);
		return rowHeaders.get(column);
	}

	/**
	 * Returns the index of the column with the specified key, or -1 if
	 * there is no column with the key.
	 *
	 * @param key  the column key.
	 *
	 * @return The index, or -1.
	 */
	public int getColumnIndex(Comparable key) {
		if(order == BY_COL)
			return colHeaders.indexOf(key);
		return rowHeaders.indexOf(key);
	}

	/**
	 * Returns the column keys.
	 *
	 * @return The keys.
	 */
	public List<String> getColumnKeys() {
		return order == BY_COL ? colHeaders : rowHeaders;
	}


	/**
	 * Returns the value for a pair of keys.
	 *
	 * @param rowKey  the row key.
	 * @param columnKey  the column key.
	 *
	 * @return The value.
	 */
	public Number getValue(Comparable rowKey, Comparable columnKey) {
		// An unknown key gives index -1, which is passed on to the dataset lookup.
		return getValue(getRowIndex(rowKey), getColumnIndex(columnKey));
	}

	/**
	 * Returns the number of rows in the table.
	 *
	 * @return The row count.
	 */
	public int getRowCount() {
		return order == BY_COL ? rowHeaders.size() : colHeaders.size();
	}

	/**
	 * Returns the number of columns in the table.
	 *
	 * @return The column count.
	 */
	public int getColumnCount() {
		return order == BY_COL ? colHeaders.size() : rowHeaders.size();
	}

	/**
	 * Returns a value from the table.
	 *
	 * @param row  the row index (zero-based).
	 * @param column  the column index (zero-based).
	 *
	 * @return The value, or NaN if the cell is null.
	 */
	public Number getValue(int row, int column) {
		// The +1 skips the header column.
		Object o;
		if(order == BY_COL)
			o =  dataset.getValueAt(row, column+1);
		else
			o =  dataset.getValueAt(column, row+1);

		if(o == null)
			return Double.NaN;

		if(o instanceof Number)
			return (Number)o;

		try
		{
			// Numeric text such as "2.5" is parsed. Other text throws, and that exception also
			// escapes calcRange during construction.
			Double d = new Double(o.toString());
			return d;
		}catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Cannot coerce " + o.toString() + " into a number.");
		}
	}

	/**
	 * The cached range is returned whether or not includeInterval is set.
	 */
	public Range getRangeBounds(boolean includeInterval){
		return range;
	}

	public double getRangeLowerBound(boolean b) {
		return minValue;
	}

	public double getRangeUpperBound(boolean b) {
		return maxValue;
	}
}
