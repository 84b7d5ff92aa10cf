package com.garvozo.ignition.client.gateway_interface;

/**
 * Exception class for when the gateway throws something back at the client. It
 * will contain an error code, as defined in the <code>GatewayInterface</code>,
 * as well as a possibly null message. If possible, we will try to stick this
 * exception in the <code>cause</code> field.
 */
public class GatewayException extends Exception {
	/**
	 * An error code without a message has the form "Gateway Error <code>". For example, code 5
	 * with a null message becomes "Gateway Error 5".
	 */
	private int errorCode;

	private String message;

	private Object responseObject;

	/**
	 * Constructor without a cause.
	 */
	public GatewayException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	/**
	 * Typical constructor, the cause exception can be null.
	 */
	public GatewayException(int errorCode, String message, Throwable cause) {
		// The message passed to the superclass falls back to "Gateway Error <code>" when null, but
		// getResponseMessage still returns the null that was given.
		super(message == null ? "Gateway Error " + errorCode : message, cause);
		this.errorCode = errorCode;
		this.message = message;
	}

	public GatewayException(int errorCode, Throwable cause) {
		// Borrows the cause's message, or falls back to "Gateway Error <code>". The response
		// message field stays null in this constructor.
		super((cause == null || cause.getMessage() == null ? "Gateway Error "
				+ errorCode : cause.getMessage()), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getResponseMessage() {
		return message;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	/**
	 * Package-private, so only code in this package can attach a response object.
	 */
	void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}
}
