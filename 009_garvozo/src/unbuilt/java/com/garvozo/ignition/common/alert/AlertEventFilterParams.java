/*
 * Declares read-only, serializable accessors for alert filter criteria: four string filters, a min
 * and max severity as boxed Integers that may be null, and four active/clear by acked/unacked
 * flags.
 */
package com.garvozo.ignition.common.alert;

import java.io.Serializable;

/**
 * Holds user filter parameters for alerts (mostly UI specific)
 * 
 */
public interface AlertEventFilterParams extends Serializable {
	public String getSystemFilter();

	public String getPathFilter();

	public String getDisplayPathFilter();

	public String getStateNameFilter();

	public Integer getMinSeverityFilter();

	public Integer getMaxSeverityFilter();

	public boolean isActiveAndAcked();

	public boolean isActiveAndUnacked();

	public boolean isClearAndAcked();

	public boolean isClearAndUnacked();
}
