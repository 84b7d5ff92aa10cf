package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class BasicInformation. This class holds a name together with its named
 * properties and stat metrics.
 */
public class BasicInformation implements Serializable {
	
	/** The name. */
	private String name;
	
	/** The properties. */
	private Map<String, NamedValue> properties;
	
	/** The stat metrics. */
	private Map<String, NamedValue<StatMetric>> statMetrics;
	
	/**
	 * Instantiates a new basic information.
	 *
	 * @param name the name
	 */
	public BasicInformation(String name) {
		
		// Both maps start empty and non-null. The setters below may later replace them with any
		// map, including null.
		properties = new HashMap<>();
		statMetrics = new HashMap<>();
		
		this.name = name;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public Map<String, NamedValue> getProperties() {
		return properties;
	}
	
	/**
	 * Sets the properties.
	 *
	 * @param properties the properties
	 */
	public void setProperties(Map<String, NamedValue> properties) {
		// The given map is stored as-is, without copying, so later changes by the caller show
		// through here.
		this.properties = properties;
	}
	
	/**
	 * Gets the stat metrics.
	 *
	 * @return the stat metrics
	 */
	public Map<String, NamedValue<StatMetric>> getStatMetrics() {
		return statMetrics;
	}
	
	/**
	 * Sets the stat metrics.
	 *
	 * @param statMetrics the stat metrics
	 */
	public void setStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
		// The given map is stored as-is, without copying, and may be null.
		this.statMetrics = statMetrics;
	}
}
