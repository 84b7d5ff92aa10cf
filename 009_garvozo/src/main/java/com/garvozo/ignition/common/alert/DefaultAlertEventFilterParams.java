/*
 * Holds a fixed set of alert filter criteria: four string filters, an optional severity range as
 * boxed Integers, and four booleans, one for each pairing of active or clear with acked or
 * unacked. The constructor sets every value, and no setters are declared, so getters only return
 * what was passed in.
 */
package com.garvozo.ignition.common.alert;

public class DefaultAlertEventFilterParams implements AlertEventFilterParams {
	private String systemFilter;
	private String pathFilter;
	private String displayPathFilter;
	private String stateNameFilter;

	private Integer minSeverityFilter;
	private Integer maxSeverityFilter;

	private boolean activeAndAcked = true;
	private boolean activeAndUnacked = true;
	private boolean clearAndAcked = true;
	private boolean clearAndUnacked = true;

	/**
	 * Parameter order differs from the field and getter order: within each pair the unacked flag
	 * comes before the acked one. Swapping two adjacent booleans compiles but changes which getter
	 * reports which value.
	 */
	public DefaultAlertEventFilterParams(String systemFilter, String pathFilter, String displayPathFilter,
			String stateNameFilter, Integer minSeverityFilter, Integer maxSeverityFilter, boolean activeAndUnacked,
			boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked) {
		this.systemFilter = systemFilter;
		this.pathFilter = pathFilter;
		this.displayPathFilter = displayPathFilter;
		this.stateNameFilter = stateNameFilter;
		this.minSeverityFilter = minSeverityFilter;
		this.maxSeverityFilter = maxSeverityFilter;

		this.activeAndUnacked = activeAndUnacked;
		this.activeAndAcked = activeAndAcked;
		this.clearAndUnacked = clearAndUnacked;
		this.clearAndAcked = clearAndAcked;
	}

	public boolean isActiveAndAcked() {
		return activeAndAcked;
	}

	public boolean isActiveAndUnacked() {
		return activeAndUnacked;
	}

	public boolean isClearAndAcked() {
		return clearAndAcked;
	}

	public boolean isClearAndUnacked() {
		return clearAndUnacked;
	}

	public Integer getMaxSeverityFilter() {
		return maxSeverityFilter;
	}

	public Integer getMinSeverityFilter() {
		return minSeverityFilter;
	}

	public String getPathFilter() {
		return pathFilter;
	}

	public String getDisplayPathFilter() {
		return displayPathFilter;
	}

	public String getStateNameFilter() {
		return stateNameFilter;
	}

	public String getSystemFilter() {
		return systemFilter;
	}
}
