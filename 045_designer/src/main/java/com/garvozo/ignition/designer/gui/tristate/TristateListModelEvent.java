/*
 * Tells list model listeners which item changed and its new state, so that one checkbox can be
 * updated.
 */
package com.garvozo.ignition.designer.gui.tristate;

import java.util.EventObject;

public class TristateListModelEvent extends EventObject {

	int changedIndex;
	int changedState;

	/**
	 * Both fields become -1 when no single item is named.
	 */
	public TristateListModelEvent(Object source) {
		this(source, -1, -1);
	}
	
	public TristateListModelEvent(Object source, int changedIndex, int changedState) {
		super(source);
		this.changedIndex = changedIndex;
		this.changedState = changedState;
	}
	
	public int getChangedIndex() {
		return changedIndex;
	}
	
	public int getChangedState() {
		return changedState;
	}	
}
