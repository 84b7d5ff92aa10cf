/*
 * Element names that TagXMLReader registers in lowercase to choose the Element class for each XML
 * tag, so changing a value changes which element names an import recognises.
 */
package com.garvozo.ignition.common.sqltags.importexport;

/**
 * Property names used for parsing.
 */
public class Tokens {

	public static final String TAGS = "Tags";
	public static final String TAG = "Tag";
	public static final String ALARM = "Alarm";
	public static final String ALARMS = "Alarms";
	public static final String PERMISSIONS = "Permissions";
	public static final String PROPERTY = "Property";
	public static final String ENTRY = "Entry";
	public static final String PARAMETERS = "Parameters";
	/**
	 * Registered for the element that collects named-query parameter entries into a name-to-value
	 * map.
	 */
	public static final String NAMED_QUERY_PARAMETERS = "QueryParameters";
	public static final String DATASET = "Dataset";
	public static final String EVENT_SCRIPTS = "EventScripts";
	public static final String EVENT = "Event";

}
