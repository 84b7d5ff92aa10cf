/*
 * Names alarm-system events that belong to no single tag, each with a fixed qualified path,
 * encoded as integers by declaration order.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;

/**
 * Enumerated type representing special AlarmSystem events that don't
 * apply to specific tags.
 *
 */
public enum AlarmSystemEvent {	
	System_Startup(QualifiedPath.of("evt","System Startup")),
	System_Shutdown(QualifiedPath.of("evt","System Shutdown")),
	ShelveApplied(QualifiedPath.of("evt","Alarms Shelved")),
	ShelveRemoved(QualifiedPath.of("evt","Alarms Unshelved")),
	;

	QualifiedPath source;
	AlarmSystemEvent(QualifiedPath id) {
		source = id;
	}

	public QualifiedPath getId() {
		return source;
	}

	public int getIntValue() {
		return ordinal();
	}
	
	/**
	 * Values outside 0..3 throw ArrayIndexOutOfBoundsException; reordering the constants changes
	 * the mapping.
	 */
	public static AlarmSystemEvent fromIntValue(int value) {
		return values()[value];
	}
}
