package com.garvozo.ignition.common;

/**
 * Marks an exception whose message alone is meant for the user: error displays show its message
 * and leave out the stack trace, so the message must not be empty.
 */
public interface IMessageOnlyException {
}
