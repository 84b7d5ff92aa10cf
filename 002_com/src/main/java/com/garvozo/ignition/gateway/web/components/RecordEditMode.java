package com.garvozo.ignition.gateway.web.components;

/**
 * {@link RecordEditMode} describes whether a record edit form is editing existing rows or adding new ones.
 */
public enum RecordEditMode {
	/**
	 * An editing mode that involves editing an existing row.
	 */
	EDIT,
	
	/**
	 * An editing mode that involves adding a new, empty row.
	 */
	ADD	
	
}
