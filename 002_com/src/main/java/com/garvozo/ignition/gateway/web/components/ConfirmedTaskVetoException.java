package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.IMessageOnlyException;

import org.apache.wicket.util.string.Strings;

/**
 * Indicates that a confirmed task could not be performed (aka it vetoed). This exception implements
 * {@link IMessageOnlyException}, meaning the message will be used but the stack trace will not, so the
 * message must not be empty.
 */
public class ConfirmedTaskVetoException extends Exception implements IMessageOnlyException {
	public ConfirmedTaskVetoException(String message) {
		super(message);
		// Rejects null and empty messages, since only the message is shown for this exception.
		if (Strings.isEmpty(message)) {
			throw new NullPointerException("Cannot have an empty message for a confirmation veto.");
		}
	}
}
