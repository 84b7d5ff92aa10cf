/*
 * Catalogs tag event script types as descriptors, each pairing an event id and a category with an
 * ordered list of parameter names, and groups them into value, alarm and combined arrays.
 * AlarmEventScript compares its id against ALARM_ACKED's id to choose its argument layout.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import java.io.Serializable;

/**
 * Common tag event subscription script class and event descriptors.
 */
public class CommonTagScripts {

	/**
	 * getParams returns the same array the constructor received, not a copy.
	 */
	public static class EventDescriptor implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String category;
        private String[] params;


        /**
         * Parameter names follow the category. Passing an existing array, as QUALITY_CHANGE does,
         * stores that exact array.
         */
        public EventDescriptor(String id, String category, String... params) {
            this.id = id;
            this.category = category;
            this.params = params;
        }


        public String getId() {
            return id;
        }

        public String getCategory() {
            return category;
        }

        public String[] getParams() {
            return params;
        }
    }


    public static final EventDescriptor VALUE_CHANGE =
            new EventDescriptor(
                    "valueChanged", "value",
                    "tag",
                    "tagPath",
                    "previousValue",
                    "currentValue",
                    "initialChange",
                    "missedEvents"
            );

    /**
     * Passes VALUE_CHANGE's params array directly, so both descriptors share one array. This field
     * must stay declared after VALUE_CHANGE, because static fields initialize in order and reading
     * VALUE_CHANGE earlier would throw NullPointerException.
     */
    public static final EventDescriptor QUALITY_CHANGE =
            new EventDescriptor(
                    "qualityChanged", "value",
                    VALUE_CHANGE.getParams()
            );

    public static final EventDescriptor ALARM_ACTIVE =
            new EventDescriptor(
                    "alarmActive", "alarm",
                    "tag",
                    "tagPath",
                    "alarmName",
                    "alarmEvent",
					"alarmPath",
                    "missedEvents"
            );

    public static final EventDescriptor ALARM_CLEAR =
            new EventDescriptor(
                    "alarmCleared", "alarm",
                    "tag",
                    "tagPath",
                    "alarmName",
                    "alarmEvent",
					"alarmPath",
                    "missedEvents"
            );

    /**
     * The only descriptor with ackedBy, placed just before missedEvents. That matches
     * AlarmEventScript putting the user just before the overflow flag.
     */
    public static final EventDescriptor ALARM_ACKED =
            new EventDescriptor(
                    "alarmAcked", "alarm",
                    "tag",
                    "tagPath",
                    "alarmName",
                    "alarmEvent",
                    "alarmPath",
					"ackedBy",
                    "missedEvents"
            );

	/**
	 * Same parameter list as VALUE_CHANGE under its own id; it appears in none of the group arrays
	 * below.
	 */
	public static final EventDescriptor LEGACY_VALUE_CHANGE = new EventDescriptor(
                    "legacyValueChanged", "value",
                    "tag",
                    "tagPath",
                    "previousValue",
                    "currentValue",
                    "initialChange",
                    "missedEvents");

    public static final EventDescriptor[] VALUE_EVENTS =
            {
                    VALUE_CHANGE,
                    QUALITY_CHANGE
            };
    public static final EventDescriptor[] ALARM_EVENTS =
            {
                    ALARM_ACTIVE,
                    ALARM_CLEAR,
                    ALARM_ACKED
            };
    /**
     * Unlike the two arrays above it, this field is not final, so it can be reassigned. It holds
     * the five grouped events.
     */
    public static EventDescriptor[] ALL_EVENTS =
            {
                    VALUE_CHANGE,
                    QUALITY_CHANGE,
                    ALARM_ACTIVE,
                    ALARM_CLEAR,
                    ALARM_ACKED
            };
}
