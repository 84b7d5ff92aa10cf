/*
 * Holds one table column's header data: the label object, the model column index it maps to, a
 * sort state from the three constants, a sortable flag and an alignment. State starts at
 * STATE_ORIG.
 */
package com.garvozo.ignition.client.util.gui.table;

import com.garvozo.ignition.common.TypeUtilities;

import javax.swing.SwingConstants;

public class ColumnHeaderInfo {
	/**
	 * setState does not check that a value is one of these three codes.
	 */
	public static final int STATE_ASC = 0;
	public static final int STATE_DESC= 1;
	public static final int STATE_ORIG= 2;


	Object display;
	int state;
	int modelColumn;
	boolean sortable;
	int headerAlignment = SwingConstants.CENTER;


	public ColumnHeaderInfo(String display, int col) {
		this.display = display;
		this.modelColumn = col;
		state = STATE_ORIG;
	}

	public int getColumn(){
		return modelColumn;
	}


	public int getState() {
		return state;
	}

	public String toString() {
		return TypeUtilities.toString(display);
	}


	public void setState(int state) {
		this.state = state;
	}


	public Object getDisplay(){
		return display;
	}

	/**
	 * Compares only the model column and display value, so the same column in another sort state
	 * still counts as equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof ColumnHeaderInfo chi) {
            return chi.getColumn() == getColumn() && chi.display.equals(display);
		}
		else return false;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public int getHeaderAlignment() {
		return headerAlignment;
	}

	public void setHeaderAlignment(int headerAlignment) {
		this.headerAlignment = headerAlignment;
	}

	public void setDisplay(Object display) {
		this.display = display;
	}
}
