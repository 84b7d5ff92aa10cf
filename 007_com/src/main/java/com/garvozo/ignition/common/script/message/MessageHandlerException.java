/*
 * Checked exception with a plain message for script message handling failures.
 */
package com.garvozo.ignition.common.script.message;

public class MessageHandlerException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageHandlerException(String errorMessage) {
		super(errorMessage);
	}
}
