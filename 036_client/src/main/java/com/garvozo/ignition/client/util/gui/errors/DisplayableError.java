package com.garvozo.ignition.client.util.gui.errors;

import org.apache.commons.lang3.StringUtils;

/**
 * An error of some kind to display.
 */
public class DisplayableError {
	private String title;
	private String message;
	private Throwable exception;

	/**
	 * Same as passing a null exception, so getMessage returns the given message even when it is
	 * blank.
	 */
	public DisplayableError(String message, String title) {
		this(message, title, null);
	}

	public DisplayableError(String message, String title, Throwable exception) {
		this.message = message;
		this.title = title;
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Get the user-friendly description of the exception. This will be displayed in
	 * the dialog to describe the exception, and should not be super-technical.
	 *
	 * @return the message description, or null if there's no real message
	 */
	public String getMessage() {
		// A blank message (null, empty or whitespace only) falls back to the exception's own
		// message, which may itself be null; a non-blank message always wins over the exception.
		if (StringUtils.isBlank(message) && exception != null) {
			return exception.getMessage();
		}
		else {
			return message;
		}
	}

	/**
	 * @return the window title
	 */
	public String getTitle() {
		return title;
	}
}
