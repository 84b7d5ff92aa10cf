/*
 * Adapts a Dataset into a JFreeChart CategoryDataset whose first column holds row labels and whose
 * remaining columns hold numeric cells. The order flag decides whether dataset rows become chart
 * rows (BY_COL) or chart columns (BY_ROW), and every key, count and value method checks it.
 * setDataset rebuilds the header lists and then the value range. The RangeInfo methods return that
 * range without recomputing it.
 */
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

public class CategoryDatasetImpl extends AbstractDataset
	implements CategoryDataset, RangeInfo {

	/**
	 * Any order value other than BY_COL acts as BY_ROW, since each method tests only for BY_COL.
	 */
	public static final int BY_ROW = 1;
	public static final int BY_COL = 0;
	
	protected Dataset dataset;
	protected final int order;
	protected List<String> rowHeaders;
	protected List<String> colHeaders;
	
	/**
	 * These infinities never outlast construction, because setDataset calls calcRange, which
	 * replaces them.
	 */
	protected double minValue = Double.NEGATIVE_INFINITY;
	protected double maxValue = Double.POSITIVE_INFINITY;
	protected Range range = null;
	
	/**
	 * order is assigned first because setDataset reaches getRowCount and getColumnCount, which
	 * read it.
	 */
	public CategoryDatasetImpl(Dataset dataset, int order){
		this.order = order; 
		setDataset(dataset);
	}
	
	protected void setDataset(Dataset ds){
		this.dataset = ds;
		
		// A null or empty dataset yields empty key lists, so both counts are zero and calcRange
		// takes its empty branch.
		if(dataset == null || dataset.getRowCount()==0 || dataset.getColumnCount() == 0){
			rowHeaders = Collections.emptyList();
			colHeaders = Collections.emptyList();
		}else{
			rowHeaders = new ArrayList<String>(dataset.getRowCount());
			for(int i=0; i< dataset.getRowCount(); i += 1){
				// Row labels are the first-column cells as text; with rows ["x",1,5] and
				// ["y",3,null] under columns [Label, A, B] they are [x, y].
				rowHeaders.add(TypeUtilities.toString(dataset.getValueAt(i, 0)));
			}
			// Column keys skip the label column, giving [A, B] in the example above.
			colHeaders = dataset.getColumnNames().subList(
					1, dataset.getColumnNames().size());
		}
		
		calcRange();
	}
	
	private void calcRange(){
		double minimum =  Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		
		int rowCount = getRowCount();
		int columnCount = getColumnCount();
		
		if(rowCount > 0){
			for(int row=0; row < rowCount; row += 1){
				for(int column = 0 ; column < columnCount; column += 1){
					Number value = getValue(row, column);
					if(value != null && !Double.isNaN(value.doubleValue())){
						double v = value.doubleValue();
						minimum = Math.min(minimum, v);
						maximum = Math.max(maximum, v);
					}
				}
			}
			// If every cell was null or NaN, no update ran, minimum stays above maximum, and the
			// range falls back to 0..1; in the example the null cell reads as NaN and is skipped,
			// giving 1..5.
			if(minimum > maximum){ //no numeric values
				minimum = 0;
				maximum = 1;
			}
			minValue = minimum;
			maxValue = maximum;
		}else{ //empty chart
			minValue = 0;
			maxValue = 1;
		}
		range = new Range(minValue, maxValue);
	}
	
	public Comparable getRowKey(int row) {
		if(order == BY_COL) 
			return (Comparable)rowHeaders.get(row);
		else
			return (Comparable)colHeaders.get(row);
	}

	public int getRowIndex(Comparable key) {
		if(order == BY_COL) 
			return rowHeaders.indexOf(key);
		else
			return colHeaders.indexOf(key);
	}

	public List getRowKeys() {
		return order == BY_COL ? rowHeaders : colHeaders;
	}

	public Comparable getColumnKey(int column) {
		if(order == BY_COL)
			return (Comparable)colHeaders.get(column);
		else
			return (Comparable)rowHeaders.get(column);
	}

	public int getColumnIndex(Comparable key) {
		if(order == BY_COL)
			return colHeaders.indexOf(key);
		else
			return rowHeaders.indexOf(key);
	}

	public List<String> getColumnKeys() {
		return order == BY_COL ? colHeaders : rowHeaders;
	}

	public Number getValue(Comparable rowKey, Comparable columnKey) {
		return getValue(getRowIndex(rowKey), getColumnIndex(columnKey));
	}
	
	public int getRowCount() {
		return order == BY_COL ? rowHeaders.size() : colHeaders.size();
	}

	
	public int getColumnCount() {
		return order == BY_COL ? colHeaders.size() : rowHeaders.size();
	}
	
	/**
	 * Shifts the column index past the label column; under BY_ROW the indices swap, so getValue(0,
	 * 1) reads dataset cell (1, 1), which is 3 in the example.
	 */
	public Number getValue(int row, int column){
		Object value;
		
		if(order == BY_COL)
			value = dataset.getValueAt(row, column + 1);
		else 
			value = dataset.getValueAt(column, row + 1);
		
		// A null cell becomes NaN rather than null, which calcRange skips.
		if(value == null) return Double.NaN;
		if(value instanceof Number) return (Number)value;
		else{
			try{
				// Non-numeric cells are parsed from their text; a parse failure throws, and when
				// that happens inside setDataset the constructor fails.
				return Double.valueOf(value.toString());
			}catch(NumberFormatException nfe){
				throw new IllegalArgumentException(
					"Cannot coerce " + value + " into a number.");
			}
		}
	}

	/**
	 * includeInterval is ignored; the range was fixed when the dataset was set.
	 */
	public Range getRangeBounds(boolean includeInterval) {
		return range;
	}

	public double getRangeLowerBound(boolean includeInterval) {
		return minValue;
	}

	public double getRangeUpperBound(boolean includeInterval) {
		return maxValue;
	}
}
