package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.util.Flags;

/**
 * These flags are generated and updated at runtime to indicate various fault
 * conditions.
 */
public class RuntimeQuality extends Flags {
	/** Alarm subsystem configuration or execution error */
	public static final int ALARM_ERROR =  		0x0001;
	/** Script was defined, but there was a runtime exception */ 
	public static final int SCRIPT_ERROR =		0x0002;
}
