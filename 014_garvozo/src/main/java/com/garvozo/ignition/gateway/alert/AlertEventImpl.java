/*
 * A mutable alert event record: system, path, state name and severity are fixed at construction,
 * while display path, notes and the active, cleared and acknowledged data can be changed through
 * setters. Each state setter writes its value or user together with its timestamp, and toString
 * lists the fields by reflection.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.alert.AbstractAlertEvent;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AlertEventImpl extends AbstractAlertEvent {

	private String system;
	private String path;
	private String displayPath;
	private String notes;
	private String stateName;
	private String user;
	private AlertSeverity stateSeverity;
	private Date acknowledgedTimestamp;
	private Date activeTimestamp;
	private Date clearedTimestamp;
	private Double activeValue;
	private Double clearedValue;

	/**
	 * Creates an event with no active, cleared or acknowledged data yet; those fields start as
	 * null until setActive, setCleared or setAcknowledged fills them.
	 */
	public AlertEventImpl(String system, String path, String stateName, AlertSeverity stateSeverity, String displayPath, String notes) {
		this(system, path, stateName, stateSeverity, null, null, null, null, null, null, displayPath, notes);
	}
	
	/**
	 * Arguments are stored as given with no checks, so any of them may be null.
	 */
	public AlertEventImpl(String system, String path, String stateName, AlertSeverity stateSeverity, Double activeValue, Date activeTimestamp, Double clearedValue, Date clearedTimestamp,
			String user, Date acknowledgedTimestamp, String displayPath, String notes) {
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

	@Override
	public String toString() {
		// Built by Apache Commons reflection, so fields show up without listing them here.
		return ToStringBuilder.reflectionToString(this);
	}

	public String getSystem() {
		return system;
	}

	public String getPath() {
		return path;
	}

	public String getDisplayPath() {
		return displayPath;
	}
	
	public void setDisplayPath(String displayPath) {
		this.displayPath = displayPath;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getStateName() {
		return stateName;
	}

	public String getUser() {
		return user;
	}

	public AlertSeverity getStateSeverity() {
		return stateSeverity;
	}

	public Date getAcknowledgedTimestamp() {
		return acknowledgedTimestamp;
	}

	public Date getActiveTimestamp() {
		return activeTimestamp;
	}

	public Date getClearedTimestamp() {
		return clearedTimestamp;
	}

	public Double getActiveValue() {
		return activeValue;
	}

	public Double getClearedValue() {
		return clearedValue;
	}

	/**
	 * Value and timestamp are replaced together; passing nulls clears both.
	 */
	public void setActive(Double value, Date timestamp) {
		activeValue = value;
		activeTimestamp = timestamp;
	}

	public void setCleared(Double value, Date timestamp) {
		clearedValue = value;
		clearedTimestamp = timestamp;
	}

	/**
	 * Overwrites the user field, so the acknowledging user replaces any user given to the
	 * constructor.
	 */
	public void setAcknowledged(String user, Date timestamp) {
		this.user = user;
		acknowledgedTimestamp = timestamp;
	}
}
