/*
 * Declares a fixed set of tag script events, each an EventDescriptor holding an id, a category
 * ("value" or "alarm") and the ordered names of the parameters its script receives. The
 * descriptors are static constants built when the class initializes. They are grouped into a value
 * array, an alarm array and a combined array, and find looks an id up in the combined array. Only
 * QUALIFIED_VALUE_CHANGE is built with change-type support.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Event definitions for tag scripts
 */
public class CommonTagScripts {

    /**
     * Static fields initialize in textual order, so this must stay above QUALITY_CHANGE, whose
     * initializer calls getParams on it.
     */
    public static final EventDescriptor VALUE_CHANGE =
        EventDescriptor.create("valueChanged", "value",
            "tag",
            "tagPath",
            "previousValue",
            "currentValue",
            "initialChange",
            "missedEvents"
        );

    // Shares the parameter list of VALUE_CHANGE
    public static final EventDescriptor QUALITY_CHANGE =
        EventDescriptor.create("qualityChanged", "value",
            CommonTagScripts.VALUE_CHANGE.getParams()
        );

    /**
     * Built with createWithChangeTypes, the only descriptor whose supportsChangeTypes is true, and
     * adds a changed parameter before missedEvents.
     */
    public static final EventDescriptor QUALIFIED_VALUE_CHANGE =
        EventDescriptor.createWithChangeTypes("qualifiedValueChanged", "value",
            "tag",
            "tagPath",
            "previousValue",
            "currentValue",
            "initialChange",
            "changed",
            "missedEvents"
        );

    public static final EventDescriptor ALARM_ACTIVE =
        EventDescriptor.create("alarmActive", "alarm",
            "tag",
            "tagPath",
            "alarmName",
            "alarmEvent",
            "alarmPath",
            "missedEvents"
        );

    public static final EventDescriptor ALARM_CLEAR =
        EventDescriptor.create("alarmCleared", "alarm",
            "tag",
            "tagPath",
            "alarmName",
            "alarmEvent",
            "alarmPath",
            "missedEvents"
        );

    /**
     * Takes the same parameters as the other alarm events plus ackedBy, inserted before
     * missedEvents.
     */
    public static final EventDescriptor ALARM_ACKED =
        EventDescriptor.create("alarmAcked", "alarm",
            "tag",
            "tagPath",
            "alarmName",
            "alarmEvent",
            "alarmPath",
            "ackedBy",
            "missedEvents"
        );

    // Not part of ALL_EVENTS, so find() does not return it.
    public static final EventDescriptor LEGACY_VALUE_CHANGE =
        EventDescriptor.create("legacyValueChanged", "value",
            "tag",
            "tagPath",
            "previousValue",
            "currentValue",
            "initialChange",
            "missedEvents"
        );

    /**
     * The events that pertain to values
     */
    public static final EventDescriptor[] VALUE_EVENTS =
        new EventDescriptor[] { CommonTagScripts.VALUE_CHANGE, CommonTagScripts.QUALITY_CHANGE,
            CommonTagScripts.QUALIFIED_VALUE_CHANGE };

    /**
     * The events that pertain to alarms
     */
    public static final EventDescriptor[] ALARM_EVENTS =
        new EventDescriptor[] { CommonTagScripts.ALARM_ACTIVE, CommonTagScripts.ALARM_CLEAR, CommonTagScripts.ALARM_ACKED };

    /**
     * This array is not final, so code that reassigns it changes what find searches. It lists the
     * value and alarm groups element by element, so an event added to a group array is not found
     * unless it is added here too. It must also stay below every descriptor it names, or those
     * elements are null when the class initializes.
     */
    public static EventDescriptor[] ALL_EVENTS =
        new EventDescriptor[] {
            CommonTagScripts.VALUE_CHANGE, CommonTagScripts.QUALITY_CHANGE,
            CommonTagScripts.QUALIFIED_VALUE_CHANGE,
            CommonTagScripts.ALARM_ACTIVE, CommonTagScripts.ALARM_CLEAR, CommonTagScripts.ALARM_ACKED };

    /**
     * Get the event descriptor for a given id
     *
     * @param id the event id
     * @return the matching event descriptor, or null if none exists
     */
    public static @Nullable EventDescriptor find(String id) {
        // Linear, case-insensitive search that returns the first match, so find("VALUECHANGED")
        // gives VALUE_CHANGE. A null id matches nothing, because equalsIgnoreCase(null) is false,
        // so the result is null.
        for (EventDescriptor event : CommonTagScripts.ALL_EVENTS) {
            if (event.getId().equalsIgnoreCase(id)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Describes a tag script event: its id, category and parameter names.
     */
    public static class EventDescriptor implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final String category;
        private final String[] params;
        private final boolean supportsChangeTypes;

        /**
         * The varargs array is stored as passed, not copied. QUALITY_CHANGE passes VALUE_CHANGE's
         * array, so those two descriptors share one params array.
         */
        public static EventDescriptor create(String id, String category, String... params) {
            return new EventDescriptor(id, category, false, params);
        }

        public static EventDescriptor createWithChangeTypes(String id, String category, String... params) {
            return new EventDescriptor(id, category, true, params);
        }

        private EventDescriptor(String id, String category, boolean supportsChangeTypes, String... params) {
            this.id = id;
            this.category = category;
            this.params = params;
            this.supportsChangeTypes = supportsChangeTypes;
        }

        public String getId() {
            return id;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Returns the internal array itself, so writing to it changes this descriptor and any
         * descriptor that shares the same array.
         */
        public String[] getParams() {
            return params;
        }

        public boolean supportsChangeTypes() {
            return supportsChangeTypes;
        }
    }
}
