/*
 * Defines bit flags, each a distinct power of two, so they combine with OR.
 */
package com.garvozo.ignition.gateway.alarming.journal;

public class EventFlags {
	public static final int SYSTEM_EVENT_FLAG = 1;
	public static final int SHELVED_EVENT_FLAG = 2;
	public static final int SYSTEM_ACK_FLAG = 4;
}
