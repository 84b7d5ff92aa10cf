package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Date;

/**
 * An implementation of a {@link PropertySet} that stores additional data from
 * an alarm event, and the event's timestamp.
 */
public class EventData extends BasicPropertySet {

	public EventData() {
		this(System.currentTimeMillis());
	}

	public EventData(long timestamp) {
		this(timestamp, null);
	}

	public EventData(PropertySet associatedData) {
		this(System.currentTimeMillis(), associatedData);
	}

	/**
	 * Associated data is merged before EventTime is set. Any EventTime in associatedData is
	 * therefore overwritten by the timestamp argument.
	 */
	public EventData(long timestamp, PropertySet associatedData) {
		if (associatedData != null)
			merge(associatedData);
		set(CommonAlarmProperties.EventTime, new Date(timestamp));
	}

	public long getTimestamp() {
		// Epoch milliseconds. The constructors always set EventTime, so this is non-null unless
		// the property is later removed.
		return get(CommonAlarmProperties.EventTime).getTime();
	}
}
