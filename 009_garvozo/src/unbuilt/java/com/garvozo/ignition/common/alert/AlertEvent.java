package com.garvozo.ignition.common.alert;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * An AlertEvent contains all the information about an alert that is deemed important. This represents an alert in an
 * active or cleared state,however it does not represent an alert in an unactive state (not in a shelved state, or not
 * configured).
 * <p>
 * All timestamps in an AlertEvent will be in the UTC time zone(see {@link Date}).
 * 
 */
@Deprecated
public interface AlertEvent extends Serializable {

	/**
	 * @return The alarm system for this alert.
	 */
	String getSystem();

	/**
	 * @return The fully qualified path of the alert (display path + state name). This is not in idiomatic path format,
	 *         but is an ugly string that includes both the display path and the state name. For example, for an alert
	 *         with a display path of [default]floors/floor1in tag state high, the alert path would be
	 *         [default]floors/floor1/high
	 */
	String getPath();

	/**
	 * @return The display path, not including the tag state. For example, for an alert with a display path of
	 *         [default]floors/floor1, and tag state high, this method returns [default]floors/floor1.
	 */
	String getDisplayPath();

	/**
	 * @return The notes attached to the alert, or null if it has no notes.
	 */
	String getNotes();

	/**
	 * @return The name of the alert state, such as high, low, faulted, etc.
	 */
	String getStateName();

	/**
	 * @return The severity of the alert.
	 */
	AlertSeverity getStateSeverity();

	/**
	 * @return The timestamp that the alert went active at.
	 */
	Date getActiveTimestamp();

	/**
	 * @return The value that triggered the alert. Null if there was no value.
	 */
	Double getActiveValue();

	/**
	 * @return The timestamp that the alert cleared. Null if the alert has not cleared yet.
	 */
	Date getClearedTimestamp();

	/**
	 * @return The value that triggered the alert cleared. Null if the alert has not cleared yet.
	 */
	Double getClearedValue();

	/**
	 * @return The date of the timestamp when the alert was acknowledged. Null if the alert has not been acknowledged
	 *         yet.
	 */
	Date getAcknowledgedTimestamp();

	/**
	 * @return The username of the user who acked this alert. Null if the alert has not been acknowledged yet.
	 */
	String getUser();

	/**
	 * @return True if the alert is active (has an active timestamp, but no clear timestamp). False otherwise.
	 */
	boolean isActive();

	/**
	 * @return True if the alert has cleared.
	 */
	boolean isClear();

	/**
	 * @return True if the alert cleared and was acked, or if the alert is still active and was acked, or if it has no
	 *         active timestamp.
	 */
	boolean isAcked();
}
