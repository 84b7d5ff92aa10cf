package com.garvozo.ignition.common.alarming;

/**
 * Enumerated type that maps to the types of state transitions that are saved for each status
 * event that is journaled.
 *
 */
public enum AlarmStateTransition {

	
	/**
	 * The ordinal is the stored int value, so the order of these constants must not change.
	 */
	Active, Clear, Ack, Finished;
	
	
	public int getIntValue() {
		return ordinal();
	}
	
	public static AlarmStateTransition fromIntValue(int value) {
		return values()[value];
	}
	
}
