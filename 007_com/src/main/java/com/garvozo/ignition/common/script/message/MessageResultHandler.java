/*
 * Receives an outcome: a result value on success, otherwise the exception.
 */
package com.garvozo.ignition.common.script.message;

public interface MessageResultHandler {
	public void successResult(Object value);
	public void errorResult(Exception ex);
}
