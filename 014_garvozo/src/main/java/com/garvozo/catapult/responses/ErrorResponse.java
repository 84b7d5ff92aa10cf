package com.garvozo.catapult.responses;

/**
 * Sent by the gateway when a request failed; carries the gateway's error text, which the control
 * utility turns into an exception.
 */
public class ErrorResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only through the constructor, so the message cannot change after the response is built.
	 */
	private final String errorMessage;

	public ErrorResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
