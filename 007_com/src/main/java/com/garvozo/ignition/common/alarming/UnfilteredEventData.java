package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.config.PropertySet;

/**
 * Represents the pre-filtered event data for a specific event change.
 */
public class UnfilteredEventData extends EventData {

	/**
	 * The data is passed through unchanged; only the type marks it as pre-filtered.
	 */
	public UnfilteredEventData(long timestamp, PropertySet associatedData) {
		super(timestamp, associatedData);
	}
}
