package com.garvozo.ignition.designer.sqltags.editor.editors;

/**
 * Thrown when the current edit in a tag property editor is not valid.
 */
public class InvalidEditException extends RuntimeException {

	/**
	 * Unchecked, so editors throw it from checkCurrentEdit without declaring it.
	 */
	public InvalidEditException() {
		super();
	}
	
	public InvalidEditException(String message) {
		super(message);
	}
	
}
