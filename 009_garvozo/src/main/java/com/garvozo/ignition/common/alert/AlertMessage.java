package com.garvozo.ignition.common.alert;

import com.garvozo.ignition.common.sqltags.model.AlertNotificationMode;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.io.Serializable;
import java.util.Date;

/**
 * This interface is used by our messaging systems to report alerts, and to send commands to our alert event systems
 * (such as the DefaultAlarmBroker or P2PAlarmManager(in the architecture module). It contains all the information that
 * an alert is deemed important. This represents an alert in any state, including an unactive state.
 * <p>
 * All timestamps in an AlertMessage will be in the UTC time zone(see {@link Date}).
 * 
 */
@Deprecated
public interface AlertMessage extends Serializable {

	/** Register is defined as 0x1 */
	public static final int REGISTER = 0x1;

	/** Active is defined as 0x2 */
	public static final int ACTIVE = 0x2;

	/** Cleared is defined as 0x4 */
	public static final int CLEARED = 0x4;

	/** Acknowledged is defined as 0x8 */
	public static final int ACKNOWLEDGED = 0x8;

	/** Deregister is defined as 0x10 */
	public static final int DEREGISTER = 0x10;

	/** SuppressClearMsg is defined as 0x20 */
	public static final int SUPPRESS_CLEAR_MSG = 0x20;

	/** UpdateInfo is defined as 0x40 */
	public static final int INFO_UPDATE = 0x40;

	/**
	 * @return The alarm system for this alert.
	 */
	String getSystem();

	/**
	 * @return The fully qualified path of the alert (display path + state name). This is not in idiomatic path format,
	 *         but is an ugly string that includes both the display path and the state name. For example, for an alert
	 *         with a display path of [default]floors/floor1 in tag state high, the alert path would be:
	 *         [default]floors/floor1/high
	 */
	String getPath();

	/**
	 * @return The display path of the alert, not including the tag state. For example, for an alert with a display path
	 *         of [default]floors/floor1, and tag state high, this method returns [default]floors/floor1
	 */
	String getDisplayPath();

	/**
	 * @return True if this update REGISTERS the alert or tag(it is configured to produce alerts)
	 */
	boolean isRegister();

	/**
	 * @return True if this update DEREGISTERS the alert or tag(it is not configured anymore to produce alerts). For
	 *         example, the tag has been deleted, or the alert configuration has been deleted.
	 */
	boolean isDeregister();

	/**
	 * @return True if this alert has transitioned to an ACTIVE state.
	 */
	boolean isActive();

	/**
	 * @return True if this alert has transitioned to a CLEARED state.
	 */
	boolean isCleared();

	/**
	 * @return True if this alert has transitioned to an ACKNOWLEDGED state.
	 */
	boolean isAcknowledged();

	/**
	 * @return True if this AlertMessage is an UPDATE message. An update message represents a change to one of the
	 *         fields in the Alert, such as Notes. It could also be a Shelved update.
	 */
	boolean isUpdate();

	/**
	 * Whether or not this message indicates that a clear message should be suppressed.
	 * 
	 * @return A boolean indicating whether to suppress clear messages.
	 */
	boolean suppressClearMessage();

	/**
	 * Gets the integer value that represents the alert flags that are combinations of ACTIVE, CLEARED, REGISTER,
	 * DEREGISTER, etc.
	 * 
	 * @return An integer value that reflects the alert flags
	 */
	int getAlertFlags();

	/**
	 * @return The name of the alert state, such as high, low, faulted, etc.
	 */
	String getStateName();

	/**
	 * @return The severity of the alert.
	 */
	AlertSeverity getStateSeverity();

	/**
	 * @return A timestamp when the alert state was changed.
	 */
	Date getTimestamp();

	/**
	 * @return The value, if applicable, that triggered the alert.
	 */
	Double getValue();

	/**
	 * @return The method(s) used to communicate alert state change messages.
	 */
	AlertNotificationMode getNotificationMode();

	/**
	 * @return The configured Email subject line.
	 */
	String getMessageSubject();

	/**
	 * @return The configured alert message to be used for notification messages.
	 */
	String getMessage();

	/**
	 * @return The name of the user that acknowledged the alert. This is only for an alert that has transitioned to an
	 *         ACKNOWLEDGED state.
	 */
	String getUser();

	/**
	 * @return The notes attached to the alert
	 */
	String getNotes();
}
