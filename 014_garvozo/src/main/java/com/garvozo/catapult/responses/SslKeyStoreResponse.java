package com.garvozo.catapult.responses;

/**
 * Answer to the SSL key store requests (export, clear, reload): successful unless the gateway set
 * the exception it met.
 */
public class SslKeyStoreResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	private Exception exception = null;

	/**
	 * Success comes from the exception alone: a response that was never given one reports success.
	 */
	public boolean isSuccess() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
