/*
 * Element names used in tag export XML; the importer registers each one in lowercase to choose the
 * Element class that handles it.
 */
package com.garvozo.ignition.common.sqltags.importexport;

public class Tokens {
    public final static String TAGS = "Tags";
    public final static String TAG = "Tag";
    public final static String ALARM = "Alarm";
    public final static String ALARMS = "Alarms";
    public final static String PERMISSIONS = "Permissions";
    public final static String PROPERTY = "Property";
    public final static String ENTRY = "Entry";
    public final static String PARAMETERS = "Parameters";
    public final static String DATASET = "Dataset";
}
