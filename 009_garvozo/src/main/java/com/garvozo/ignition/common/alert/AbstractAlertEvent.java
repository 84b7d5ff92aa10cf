package com.garvozo.ignition.common.alert;

/**
 * Abstract implementation of an {@link AlertEvent}. All methods besides the data get methods are already implemented.
 * 
 */
public abstract class AbstractAlertEvent implements AlertEvent {

	/**
	 * An event with no active timestamp counts as acknowledged, so it never appears to need an
	 * acknowledgement.
	 */
	public boolean isAcked() {
		return (getActiveTimestamp() == null || getAcknowledgedTimestamp() != null);
	}

	/**
	 * @return True if the alertEvent is in an active state (has an active timestamp, but no clear timestamp). False
	 *         otherwise.
	 */
	public boolean isActive() {
		return (getActiveTimestamp() != null && getClearedTimestamp() == null);
	}

	public boolean isClear() {
		return getClearedTimestamp() != null;
	}
}
