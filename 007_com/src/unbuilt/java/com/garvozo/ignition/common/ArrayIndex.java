/*
 * Represents a row subscript, or a row and column subscript, applied to a value. parse turns text
 * such as "[3]" or "3,2" into an index, and extractValue pulls the addressed element out of a
 * Dataset, DocumentArray or Java array wrapped in a qualified value. A missing column is stored as
 * -1. An out-of-range subscript keeps the source timestamp but yields a null value with
 * Bad_OutOfRange quality, and toEncodedString writes the bracketless form that parse reads back.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ArrayIndex implements SubIndex {

	private static final Pattern ARRAY_NDX = Pattern.compile("^\\[?[0-9]+[,\\s?[0-9]+]?\\]?");

	/**
	 * Null or blank text is never an index. The anchored pattern is matched with find, so only a
	 * leading match is needed and text after it does not stop a match.
	 */
	public static boolean isArrayIndex(String value) {
		if(StringUtils.isBlank(value)) {
			return false;
		}
		return ARRAY_NDX.matcher(value).find();
	}

	int row = -1;
	int col = -1;

	public ArrayIndex(int row) {
		this.row = row;
	}

	public ArrayIndex(int row, int col) {
		this(row);
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public boolean hasCol() {
		return col>=0;
	}

	public static ArrayIndex parse(String value) {
		if(value==null) {
			return null;
		}
		// One optional bracket is removed at each end, so "[3,2]" becomes "3,2", giving row 3 and
		// column 2, while "5" gives row 5 and column -1.
		value=value.trim();
		if(value.startsWith("[")) {
			value=value.substring(1);
		}
		if(value.endsWith("]")) {
			value=value.substring(0, value.length()-1);
		}

		int ndx = value.indexOf(",");
		int col = -1;
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		int row = Integer.parseInt((ndx>0)?value.substring(0, ndx):value);
		if(ndx>0) {
			col = Integer.parseInt(value.substring(ndx+1));
		}
		return new ArrayIndex(row, col);
	}

	public boolean isCompatible(Class<?> dataClazz) {
		// True for any array type, for Dataset, and for any type that Dataset is assignable to,
		// such as Object.
		return dataClazz!=null && (dataClazz.isArray() || dataClazz.isAssignableFrom(Dataset.class));
	}

	public QualifiedValue extractValue(Object source) {
		QualifiedValue value = BasicQualifiedValue.fromObject(source);
		Object coreVal = (value==null) ?null:value.getValue();
		if(coreVal == null ||
				!(coreVal instanceof Dataset || coreVal.getClass().isArray() || coreVal instanceof DocumentArray)) {
			// no can do
			return value;
		} else {
			Object ndxVal = null;
			QualityCode qual = value.getQuality();

			if(coreVal instanceof Dataset) {
				// Datasets use column 0 when no column was given.
				int col = Math.max(0, getCol());
				int row = getRow();
				Dataset ds = (Dataset)coreVal;
				// An out-of-range row or column replaces the source quality with Bad_OutOfRange
				// and leaves the value null.
				if(ds.getRowCount() <= row || ds.getColumnCount() <= col) {
					qual = QualityCode.Bad_OutOfRange;
				} else {
					ndxVal = ds.getValueAt(row, col);
				}
			} else if (coreVal instanceof DocumentArray) {
				// DocumentArrays and plain arrays use only the row; any column is ignored.
				DocumentArray da = (DocumentArray)coreVal;
				if(getRow() >= da.size()) {
					qual = QualityCode.Bad_OutOfRange;
				} else {
					ndxVal = da.get(getRow());
				}
			} else {
				//array of something
				if(getRow() >= Array.getLength(coreVal)) {
					qual = QualityCode.Bad_OutOfRange;
				} else {
					ndxVal = Array.get(coreVal, getRow());
				}
			}
			return new BasicQualifiedValue(ndxVal, qual, value.getTimestamp());
		}
	}

	public QualityCode updateValue(Object sourceValue, Object elementValue) {
		// Only the row is used when writing an element back.
		return TypeUtilities.setArrayValue(sourceValue, elementValue, row);
	}

	@Override
	public String toEncodedString() {
		StringBuilder sb = new StringBuilder();
		sb.append(row);
		if(col>=0) {
			sb.append(",").append(col);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(!(obj instanceof ArrayIndex)) {
			return false;
		} else {
			return (((ArrayIndex)obj).getRow() == row && ((ArrayIndex)obj).getCol() == col);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(row, col);
	}



}
