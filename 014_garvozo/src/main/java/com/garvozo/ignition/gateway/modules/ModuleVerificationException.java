/*
 * Checked exception carrying a message and, in one constructor, an underlying cause.
 */
package com.garvozo.ignition.gateway.modules;

public class ModuleVerificationException extends Exception {

	public ModuleVerificationException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public ModuleVerificationException(String message) {
		super(message);
	}

}
