/*
 * Pairs an error number with a message text; MessageFilter.filter returns one of these.
 */
package com.garvozo.ignition.gateway.clientcomm;

public class MessageFilterResponse {

	int errNo;
	String message;

	public MessageFilterResponse(int errNo, String message) {
		this.errNo = errNo;
		this.message = message;
	}

	public int getErrNo() {
		return errNo;
	}
	
	public String getMessage() {
		return message;
	}
}
