/*
 * Checked, message-only exception the simple XML reader throws for unnamed or unknown elements.
 */
package com.garvozo.ignition.common.xmlserialization.simple;

public class ImportFormatException extends Exception {
	private static final long serialVersionUID = 1L;
	public ImportFormatException(String message) {
		super(message);
	}
}
