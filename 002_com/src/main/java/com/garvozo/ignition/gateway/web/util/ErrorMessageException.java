/*
 * An exception whose message is a resource key resolved by LocalizedMessageException, and which
 * also implements IMessageOnlyException; both constructors pass the key, optional cause and format
 * arguments straight through.
 */
package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.common.IMessageOnlyException;

public class ErrorMessageException extends LocalizedMessageException implements IMessageOnlyException {

	public ErrorMessageException(String resourceKey, Object... args) {
		super(resourceKey, args);
	}

	public ErrorMessageException(String resourceKey, Throwable cause, Object... args) {
		super(resourceKey, cause, args);
	}
}
