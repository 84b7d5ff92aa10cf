/*
 * Holds one alert's data as an immutable value: every field is final and set once, either read
 * from another AlertEvent or passed field by field, and is only read back through getters. Active,
 * cleared and acknowledged state are not stored but derived in AbstractAlertEvent from which
 * timestamps are null. For example, an event with an active timestamp and null cleared and
 * acknowledged timestamps is active and unacked. equals and hashCode both use all twelve fields,
 * so two events match only when every field matches.
 */
package com.garvozo.ignition.common.alert;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DefaultAlertEvent extends AbstractAlertEvent {

	private final String system;
	private final String path;
	private final String stateName;
	private final String user;
	private final String notes;
	private final String displayPath;

	private final AlertSeverity stateSeverity;
	private final Date acknowledgedTimestamp;
	private final Date activeTimestamp;
	private final Date clearedTimestamp;
	private final Double activeValue;
	private final Double clearedValue;

	/**
	 * Reads all twelve values from the source event's getters once; a null event throws
	 * NullPointerException on the first call.
	 */
	public DefaultAlertEvent(AlertEvent event) {

		this.system = event.getSystem();
		this.path = event.getPath();
		this.stateName = event.getStateName();
		this.user = event.getUser();
		this.notes = event.getNotes();

		this.displayPath = event.getDisplayPath();

		this.stateSeverity = event.getStateSeverity();
		this.acknowledgedTimestamp = event.getAcknowledgedTimestamp();
		this.activeTimestamp = event.getActiveTimestamp();
		this.clearedTimestamp = event.getClearedTimestamp();

		this.activeValue = event.getActiveValue();
		this.clearedValue = event.getClearedValue();
	}

	/**
	 * Argument order differs from field order: each value comes before its timestamp, user comes
	 * before acknowledgedTimestamp, and displayPath and notes come last. Because path, stateName,
	 * user, displayPath and notes are all Strings, swapping them still compiles. A null timestamp
	 * is read by the derived state methods as that stage not having happened.
	 */
	public DefaultAlertEvent(String system, String path, String stateName, AlertSeverity stateSeverity, Double activeValue,
			Date activeTimestamp, Double clearedValue, Date clearedTimestamp, String user, Date acknowledgedTimestamp,
			String displayPath, String notes) {
		this.system = system;
		this.path = path;
		this.stateName = stateName;
		this.stateSeverity = stateSeverity;
		this.activeValue = activeValue;
		this.activeTimestamp = activeTimestamp;
		this.clearedValue = clearedValue;
		this.clearedTimestamp = clearedTimestamp;
		this.user = user;
		this.acknowledgedTimestamp = acknowledgedTimestamp;
		this.displayPath = displayPath;
		this.notes = notes;
	}

	public Date getAcknowledgedTimestamp() {
		return acknowledgedTimestamp;
	}

	public Date getActiveTimestamp() {
		return activeTimestamp;
	}

	public Double getActiveValue() {
		return activeValue;
	}

	public Date getClearedTimestamp() {
		return clearedTimestamp;
	}

	public Double getClearedValue() {
		return clearedValue;
	}

	public String getPath() {
		return path;
	}

	public String getDisplayPath() {
		return displayPath;
	}

	public String getNotes() {
		return notes;
	}

	public String getStateName() {
		return stateName;
	}

	public AlertSeverity getStateSeverity() {
		return stateSeverity;
	}

	public String getSystem() {
		return system;
	}

	public String getUser() {
		return user;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme over the same twelve fields that equals compares; a
		// null field adds 0 and int overflow simply wraps.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((acknowledgedTimestamp == null) ? 0 : acknowledgedTimestamp.hashCode());
		result = prime * result + ((activeTimestamp == null) ? 0 : activeTimestamp.hashCode());
		result = prime * result + ((activeValue == null) ? 0 : activeValue.hashCode());
		result = prime * result + ((clearedTimestamp == null) ? 0 : clearedTimestamp.hashCode());
		result = prime * result + ((clearedValue == null) ? 0 : clearedValue.hashCode());
		result = prime * result + ((displayPath == null) ? 0 : displayPath.hashCode());
		result = prime * result + ((notes == null) ? 0 : notes.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((stateName == null) ? 0 : stateName.hashCode());
		result = prime * result + ((stateSeverity == null) ? 0 : stateSeverity.hashCode());
		result = prime * result + ((system == null) ? 0 : system.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The getClass test, unlike instanceof, means a subclass instance never equals a plain
		// DefaultAlertEvent, which keeps equals symmetric.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefaultAlertEvent other = (DefaultAlertEvent) obj;
		// Each field is compared null-safely: two nulls match, null against a value fails, and
		// otherwise the field's own equals decides. Dates therefore match by millisecond time, and
		// Doubles match by Double.equals, under which NaN equals NaN but 0.0 differs from -0.0.
		if (acknowledgedTimestamp == null) {
			if (other.acknowledgedTimestamp != null)
				return false;
		} else if (!acknowledgedTimestamp.equals(other.acknowledgedTimestamp))
			return false;
		if (activeTimestamp == null) {
			if (other.activeTimestamp != null)
				return false;
		} else if (!activeTimestamp.equals(other.activeTimestamp))
			return false;
		if (activeValue == null) {
			if (other.activeValue != null)
				return false;
		} else if (!activeValue.equals(other.activeValue))
			return false;
		if (clearedTimestamp == null) {
			if (other.clearedTimestamp != null)
				return false;
		} else if (!clearedTimestamp.equals(other.clearedTimestamp))
			return false;
		if (clearedValue == null) {
			if (other.clearedValue != null)
				return false;
		} else if (!clearedValue.equals(other.clearedValue))
			return false;
		if (displayPath == null) {
			if (other.displayPath != null)
				return false;
		} else if (!displayPath.equals(other.displayPath))
			return false;
		if (notes == null) {
			if (other.notes != null)
				return false;
		} else if (!notes.equals(other.notes))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (stateName == null) {
			if (other.stateName != null)
				return false;
		} else if (!stateName.equals(other.stateName))
			return false;
		if (stateSeverity == null) {
			if (other.stateSeverity != null)
				return false;
		} else if (!stateSeverity.equals(other.stateSeverity))
			return false;
		if (system == null) {
			if (other.system != null)
				return false;
		} else if (!system.equals(other.system))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Builds the text by reflection over the instance fields, as the simple class name
		// followed by name=value pairs in brackets, so new fields appear without any change here.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
