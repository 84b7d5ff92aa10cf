/*
 * Declares the standard alarm properties as shared static constants, each with a name, a bundle
 * category, a value type and a default, and groups them into fixed lists for configuration,
 * binding and informational use. Display names, categories and descriptions are not stored but
 * built on each call from getBundleKeyBase, name() and the category string. Properties whose
 * values are derived rather than stored subclass CalculatedAlarmProperty and compute their result
 * from a PropertyValueSource holding the other properties, such as ActiveTime and ClearTime.
 * Static fields initialise top to bottom, so the constants named by the lists must be declared
 * above them.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Well-known system alarm properties (including configuration, standard and calculated data props).
 */
public class CommonAlarmProperties<T extends Serializable> extends WellKnownAlarmProperties<T> {

    private static final long serialVersionUID = 4708432537456417261L;

    /**
     * The fifth argument passes bindable = false; the four-argument constructor used by most
     * constants leaves bindability to the inherited default.
     */
    public static final CommonAlarmProperties<String> Name = new CommonAlarmProperties<>("name", "Main", String.class, null, false);
    public static final CommonAlarmProperties<Boolean> Enabled = new CommonAlarmProperties<>("enabled", "Main", Boolean.class, true);
    public static final CommonAlarmProperties<AlarmPriority> Priority = new CommonAlarmProperties<>("priority", "Main", AlarmPriority.class, AlarmPriority.Low);
    public static final CommonAlarmProperties<String> DisplayPath = new CommonAlarmProperties<>("displayPath", "Main", String.class, null);
    public static final CommonAlarmProperties<String> ActivePipeline = new CommonAlarmProperties<>("activePipeline", "Notification", String.class, "");
    public static final CommonAlarmProperties<String> ClearPipeline = new CommonAlarmProperties<>("clearPipeline", "Notification", String.class, "");

    public static final CommonAlarmProperties<Double> Deadband = new CommonAlarmProperties<>("deadband", "Deadbands", Double.class, 0.0);
    public static final CommonAlarmProperties<DeadbandMode> DeadbandEvalMode = new CommonAlarmProperties<>("deadbandMode", "Deadbands", DeadbandMode.class, DeadbandMode.Absolute, false);
    public static final CommonAlarmProperties<Double> TimeOnDelaySeconds = new CommonAlarmProperties<>("timeOnDelaySeconds", "Deadbands", Double.class, 0.0);
    public static final CommonAlarmProperties<Double> TimeOffDelaySeconds = new CommonAlarmProperties<>("timeOffDelaySeconds", "Deadbands", Double.class, 0.0);

    public static final CommonAlarmProperties<TimestampSource> TimestampSourceProp = new CommonAlarmProperties<>("timestampSource", "Main", TimestampSource.class, TimestampSource.System);
    public static final CommonAlarmProperties<AlertAckMode> AckMode = new CommonAlarmProperties<>("ackMode", "Main", AlertAckMode.class, AlertAckMode.Manual);
    public static final CommonAlarmProperties<String> Notes = new CommonAlarmProperties<>("notes", "Main", String.class, "", false);
    public static final CommonAlarmProperties<Boolean> AckNotesReqd = new CommonAlarmProperties<>("ackNotesReqd", "Main", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> ShelvingAllowed = new CommonAlarmProperties<>("shelvingAllowed", "Main", Boolean.class, true);

    public static final CommonAlarmProperties<Boolean> IsSystemEvent = new CommonAlarmProperties<>("isSystemEvent", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsInitialEvent = new CommonAlarmProperties<>("isInitialEvent", "State", Boolean.class, false);
    /**
     * A null category makes getCategory return null rather than a localized string.
     */
    public static final CommonAlarmProperties<Boolean>  SystemAck = new CommonAlarmProperties<>("systemAck", null, Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsShelved = new CommonAlarmProperties<>("isShelved", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Date> ShelfExpiration = new CommonAlarmProperties<>("shelveExpiration","State", Date.class, null);
    /**
     * A BasicProperty, not an instance of this class, so none of the bundle-key lookups below
     * apply to it.
     */
    public static final Property<Boolean> EventCanceled = new BasicProperty<>("eventNotificationCanceled", Boolean.class, Boolean.FALSE);

    public static final CommonAlarmProperties<String> Filter = new CommonAlarmProperties<>("filter", null, String.class, null);
    public static final CommonAlarmProperties<UUID> EventId = new CommonAlarmProperties<>("eventId", null, UUID.class, null);
    public static final CommonAlarmProperties<QualifiedPath> Source = new CommonAlarmProperties<>("source", "Main", QualifiedPath.class, null);
    public static final CommonAlarmProperties<AlarmState> State = new CommonAlarmProperties<>("state", "State", AlarmState.class, null);
    public static final CommonAlarmProperties<AlarmStateTransition> EventState = new CommonAlarmProperties<>("eventState", "State", AlarmStateTransition.class, null);
    public static final CommonAlarmProperties<Date> EventTime = new CommonAlarmProperties<>("eventTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Serializable> EventValue = new CommonAlarmProperties<>("eventValue", "State", Serializable.class, null);

    public static final CommonAlarmProperties<QualifiedPath> AckUser = new CommonAlarmProperties<>("ackUser", "State", QualifiedPath.class, null);
    public static final CommonAlarmProperties<String> AckNotes = new CommonAlarmProperties<>("ackNotes", "State", String.class, "");
    /**
     * Unlike the configuration flags above, these state flags default to null, not false.
     */
    public static final CommonAlarmProperties<Boolean> IsAcked = new CommonAlarmProperties<>("isAcked", "State", Boolean.class, null);
    public static final CommonAlarmProperties<Boolean> IsActive = new CommonAlarmProperties<>("isActive", "State", Boolean.class, null);
    public static final CommonAlarmProperties<Boolean> IsClear = new CommonAlarmProperties<>("isClear", "State", Boolean.class, null);
    public static final CommonAlarmProperties<Date> ActiveTime = new CommonAlarmProperties<>("activeTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Date> ClearTime = new CommonAlarmProperties<>("clearTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Date> AckTime = new CommonAlarmProperties<>("ackTime", "State", Date.class, null);

    // Calculated Props

    public static final CommonAlarmProperties<String> ActiveDuration = new CalculatedAlarmProperty<String>("activeDuration", null, String.class, "") {

        @Override
        public String calculateValue(PropertyValueSource source) {
            // Both timestamps are read from the same source that is passed in, so the duration
            // reflects that one event's stored times.
            Date activeTime = source.getOrDefault(ActiveTime);
            Date clearTime = source.getOrDefault(ClearTime);

            // Without both timestamps there is nothing to subtract, so the empty default is
            // returned.
            if (activeTime == null || clearTime == null)
                return "";

            long activeMillis = activeTime.getTime();
            long clearMillis = clearTime.getTime();
            // a clear time earlier than the active time yields no duration
            if (clearMillis < activeMillis)
                return "";

            // Example: active at 10:00:00.000 and clear at 10:01:30.000 give 90000 ms, which
            // FormatUtil.formatDuration renders as the returned text.
            return FormatUtil.formatDuration(clearMillis - activeMillis);
        }
    };

    /**
     * Same computation as ActiveDuration with AckTime in place of ClearTime; unlike it, this one
     * carries the Main category.
     */
    public static final CommonAlarmProperties<String> AckDuration = new CalculatedAlarmProperty<String>("ackDuration", "Main", String.class, "") {

        @Override
        public String calculateValue(PropertyValueSource source) {
            Date activeTime = source.getOrDefault(ActiveTime);
            Date ackTime = source.getOrDefault(AckTime);

            if (activeTime == null || ackTime == null)
                return "";

            long activeMillis = activeTime.getTime();
            // Holds the ack time despite its name.
            long clearMillis = ackTime.getTime();
            // an ack time earlier than the active time yields no duration
            if (clearMillis < activeMillis)
                return "";

            return FormatUtil.formatDuration(clearMillis - activeMillis);
        }
    };


    /**
     * Not a calculated property: its value must be supplied with the event, even though
     * INFO_PROPERTIES lists it beside the calculated ones.
     */
    public static final CommonAlarmProperties<String> DisplayPathOrSource = new CommonAlarmProperties<>("displayPathOrSource", "Main", String.class, "");

    public static final CommonAlarmProperties<String> ItemPath = new CalculatedAlarmProperty<String>("itemPath", "Main", String.class, "") {

        @Override
        public String calculateValue(PropertyValueSource source) {
            // The item is taken from the parent of Source, not from Source itself; a null Source,
            // or a null parent path, gives the empty default.
            QualifiedPath p = source.getOrDefault(Source);
            p = (p == null ? null : p.getParentPath());

            if (p == null) {
                return "";
            }

            // Returns only the last component of that parent path, whereas FullItemPath renders
            // the whole parent with toStringSimple.
            return p.getPathComponent(p.getLastPathComponentId());
        }
    };

    public static final CommonAlarmProperties<String> FullItemPath = new CalculatedAlarmProperty<String>("fullItemPath", "Main", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            // Shares ItemPath's parent-path lookup and null handling, differing only in how the
            // parent is turned into text.
            QualifiedPath p = source.getOrDefault(Source);
            p = (p == null ? null : p.getParentPath());

            if (p == null) {
                return "";
            }

            return p.toStringSimple();
        }
    };

    public static final CommonAlarmProperties<String> ItemName =
        new CalculatedAlarmProperty<String>("itemName", "Main", String.class, "") {
            @Override
            public String calculateValue(PropertyValueSource source) {
                QualifiedPath p = source.getOrDefault(Source);
                if (p != null) {
                    p = p.getParentPath();
                }

                // getPathLength() - 1 selects the last part; for a parent path of length 3 that is
                // part 2, rendered with toStringSimple.
                return (p == null ? "" : p.getPart(p.getPathLength() - 1).toStringSimple());
            }
        };

    public static final CommonAlarmProperties<Integer> BranchDepth = new CommonAlarmProperties<>("branchDepth", null, Integer.class, 0);

    public static final CommonAlarmProperties<Integer> PipelineTransitionCount = new CommonAlarmProperties<>("pipelineTransitionCount", null, Integer.class, 0);

    public static final CommonAlarmProperties<Boolean> LegacySendClear = new CommonAlarmProperties<>("legacySendClear", "Legacy", Boolean.class, true);

    /**
     * Raw category name such as "Main" or "State"; only getCategory turns it into a
     * LocalizedString.
     */
    private String category;

    /**
     * Arrays.asList gives fixed-size lists backed by arrays: elements can be replaced, but add or
     * remove throw. These lists must stay below every constant they name, since a static field
     * read before its initialiser runs is still null.
     */
    public static final List<AlarmProperty<?>> CONFIG_PROPS = Arrays.asList(Name, AlarmModeProperties.Mode, Enabled, Priority,
        Deadband, DeadbandEvalMode, TimeOnDelaySeconds, TimeOffDelaySeconds, TimestampSourceProp, DisplayPath, AckMode,
        Notes, AckNotesReqd, ShelvingAllowed);

    public static final List<AlarmProperty<?>> BASIC_BINDABLE_PROPS = Arrays.asList(Name, Priority, DisplayPath, Source,
        DisplayPathOrSource, State, IsActive, IsClear, IsAcked, ActiveTime, ClearTime, AckTime, EventValue, EventTime,
        EventState, IsShelved);

    public static final List<AlarmProperty<?>> INFO_PROPERTIES = Arrays.asList(ItemPath, ItemName, DisplayPathOrSource, FullItemPath,
        ActiveDuration, AckDuration);

    /**
     * Leaves category null, so getCategory returns null.
     */
    public CommonAlarmProperties() {
    }

    /**
     * Delegates with a null category, so getCategory returns null.
     */
    public CommonAlarmProperties(String simpleName, Class<T> dtype, T defaultVal) {
        this(simpleName, null, dtype, defaultVal);
    }

    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, T defaultVal) {
        super(simpleName, dtype, defaultVal);
        this.category = category;
    }

    /**
     * Casts defaultVal to T without a runtime check because T is erased; a value of the wrong type
     * surfaces only where it is later used as T.
     */
    @Deprecated
    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, Object defaultVal, boolean bindable) {
        this(simpleName, category, dtype, (T) defaultVal, bindable);
    }

    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, T defaultVal, boolean bindable) {
        super(simpleName, dtype, defaultVal, bindable);
        this.category = category;
    }

    /**
     * Returns the raw category name, not the bundle key; for Priority it is "Main".
     */
    public String getCategoryKey() {
        return category;
    }

    /**
     * Prefix for every bundle key this class builds; a subclass overriding it moves display name,
     * category and description to its own keys together.
     */
    protected String getBundleKeyBase() {
        return "enums.CommonAlarmProperties";
    }

    /**
     * The key is built fresh on each call from the prefix and name(); getDescription appends
     * ".Desc" to the same key.
     */
    @Override
    public LocalizedString getDisplayName() {
        return new LocalizedString(getBundleKeyBase() + "." + name());
    }

    @Override
    public LocalizedString getCategory() {
        // Example: Priority with category "Main" yields the key
        // enums.CommonAlarmProperties.Categories.Main; a null category yields null rather than a
        // key.
        return (category == null ? null : new LocalizedString(getBundleKeyBase() + ".Categories." + category));
    }

    @Override
    public LocalizedString getDescription() {
        return new LocalizedString(getBundleKeyBase() + "." + name() + ".Desc");
    }

    /**
     * Passes this class to the inherited values(Class) helper.
     */
    public static AlarmProperty<?>[] values() {
        return values(CommonAlarmProperties.class);
    }

    /**
     * Allows for re-usable implementations of {@link CalculatedProperty}.
     */
    abstract protected static class CalculatedAlarmProperty<R extends Serializable> extends CommonAlarmProperties<R>
                                                                                        implements CalculatedProperty<R> {
        /**
         * Uses the four-argument constructor, so every calculated property leaves bindability to
         * the inherited default and a subclass supplies only calculateValue.
         */
        public CalculatedAlarmProperty(String simpleName, String category, Class<R> dtype, R defaultVal) {
            super(simpleName, category, dtype, defaultVal);
        }
    }

}
