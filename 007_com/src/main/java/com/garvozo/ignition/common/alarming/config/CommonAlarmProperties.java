/*
 * Defines the shared set of named, typed alarm properties, each with a default value and an
 * optional category key, as static constants. Most constants only store data. The
 * CalculatedAlarmProperty instances instead derive their value on demand from other properties,
 * which they read from a PropertyValueSource with getOrDefault. Display names, category labels and
 * descriptions are built as LocalizedString keys from getBundleKeyBase(), the property's name()
 * and its category. The static lists at the end group the constants for config, binding and info
 * use, and they rely on static initialization running in the order the fields are written.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common alarm properties, their categories and defaults.
 */
public class CommonAlarmProperties<T extends Serializable>
extends WellKnownAlarmProperties<T> {
    private static final long serialVersionUID = 4708432537456417261L;

    /**
     * Name and DeadbandEvalMode use the five-argument constructor with bindable false, so unlike
     * most constants here they are marked not bindable.
     */
    public static final CommonAlarmProperties<String> Name = new CommonAlarmProperties<>("name", "Main", String.class, null, false);
    public static final CommonAlarmProperties<Boolean> Enabled = new CommonAlarmProperties<>("enabled", "Main", Boolean.class, true);
    public static final CommonAlarmProperties<AlarmPriority> Priority = new CommonAlarmProperties<>("priority", "Main", AlarmPriority.class, AlarmPriority.Low);
    public static final CommonAlarmProperties<String> Label = new CommonAlarmProperties<>("label", "Main", String.class, null);
    public static final CommonAlarmProperties<String> DisplayPath = new CommonAlarmProperties<>("displayPath", "Main", String.class, null);

    public static final CommonAlarmProperties<String> PipelineProject = new CommonAlarmProperties<>("defaultPipelineProject", "Notification", String.class, "alarm-pipelines");
    public static final CommonAlarmProperties<String> ActivePipeline = new CommonAlarmProperties<>("activePipeline", "Notification", String.class, "");
    public static final CommonAlarmProperties<String> ClearPipeline = new CommonAlarmProperties<>("clearPipeline", "Notification", String.class, "");
    public static final CommonAlarmProperties<String> AckPipeline = new CommonAlarmProperties<>("ackPipeline", "Notification", String.class, "");

    public static final CommonAlarmProperties<Double> Deadband = new CommonAlarmProperties<>("deadband", "Deadbands", Double.class, 0.0D);
    public static final CommonAlarmProperties<DeadbandMode> DeadbandEvalMode = new CommonAlarmProperties<>("deadbandMode", "Deadbands", DeadbandMode.class, DeadbandMode.Absolute, false);
    public static final CommonAlarmProperties<Double> TimeOnDelaySeconds = new CommonAlarmProperties<>("timeOnDelaySeconds", "Deadbands", Double.class, 0D);
    public static final CommonAlarmProperties<Double> TimeOffDelaySeconds = new CommonAlarmProperties<>("timeOffDelaySeconds", "Deadbands", Double.class, 0D);
    public static final CommonAlarmProperties<TimestampSource> TimestampSourceProperty = new CommonAlarmProperties<>("timestampSource", "Main", TimestampSource.class, TimestampSource.System);
    public static final CommonAlarmProperties<AlertAckMode> AckMode = new CommonAlarmProperties<>("ackMode", "Main", AlertAckMode.class, AlertAckMode.Manual);
    public static final CommonAlarmProperties<String> Notes = new CommonAlarmProperties<>("notes", "Main", String.class, "", false /*bindable*/);
    public static final CommonAlarmProperties<Boolean> AckNotesReqd = new CommonAlarmProperties<>("ackNotesReqd", "Main", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> ShelvingAllowed = new CommonAlarmProperties<>("shelvingAllowed", "Main", Boolean.class, true);
    public static final AlarmModeProperties<Boolean> NotifyInitialEvent = new AlarmModeProperties<>("notifyInitialEvent", Boolean.class, false);

    /**
     * The State-category flags default to false, so an event that never set them reads as not a
     * system, journaled, initial or shelved event.
     */
    public static final CommonAlarmProperties<Boolean> IsSystemEvent = new CommonAlarmProperties<>("isSystemEvent", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsJournaled = new CommonAlarmProperties<>("isJournaled", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsInitialEvent = new CommonAlarmProperties<>("isInitialEvent", "State", Boolean.class, false);
    /**
     * Properties built with a null category, such as SystemAck, Filter and EventId, return null
     * from getCategory() rather than a localized category label.
     */
    public static final CommonAlarmProperties<Boolean> SystemAck = new CommonAlarmProperties<>("systemAck", null, Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsEnabledEvent = new CommonAlarmProperties<>("isEnabledEvent", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsDisabledEvent = new CommonAlarmProperties<>("isDisabledEvent", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsShelved = new CommonAlarmProperties<>("isShelved", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Date> ShelfExpiration = new CommonAlarmProperties<>("shelveExpiration", "State", Date.class, null);
    public static final CommonAlarmProperties<QualifiedPath> ShelfUser = new CommonAlarmProperties<>("shelfUser", "State", QualifiedPath.class, null);

    public static final CommonAlarmProperties<Boolean> EventCanceled = new CommonAlarmProperties<>("eventNotificationCanceled", "Notification", Boolean.class, Boolean.FALSE);
    public static final CommonAlarmProperties<String> Filter = new CommonAlarmProperties<>("filter", null, String.class, null);
    public static final CommonAlarmProperties<UUID> EventId = new CommonAlarmProperties<>("eventId", null, UUID.class, null);
    public static final CommonAlarmProperties<QualifiedPath> Source = new CommonAlarmProperties<>("source", "Main", QualifiedPath.class, null);
    public static final CommonAlarmProperties<AlarmState> State = new CommonAlarmProperties<>("state", "State", AlarmState.class, null);
    public static final CommonAlarmProperties<AlarmStateTransition> EventState = new CommonAlarmProperties<>("eventState", "State", AlarmStateTransition.class, null);
    public static final CommonAlarmProperties<Date> EventTime = new CommonAlarmProperties<>("eventTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Serializable> EventValue = new CommonAlarmProperties<>("eventValue", "State", Serializable.class, null);
    public static final CommonAlarmProperties<QualifiedPath> AckUser = new CommonAlarmProperties<>("ackUser", "State", QualifiedPath.class, null);

    /**
     * The value is derived from AckUser: with no ack user it is "", and otherwise it is the path
     * component keyed "usr" of that user path.
     */
    @Nullable
    public static final CommonAlarmProperties<String> AckUserName = new CalculatedAlarmProperty<String>("ackUserName", "State", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            QualifiedPath p = source.getOrDefault(AckUser);
            return p == null ? "" : p.getPathComponent("usr");
        }
    };
    public static final CommonAlarmProperties<String> AckNotes = new CommonAlarmProperties<>("ackNotes", "State", String.class, "");
    /**
     * IsAcked and IsClear default to true, so an event with no recorded state reads as
     * acknowledged and clear, while IsActive defaults to false.
     */
    public static final CommonAlarmProperties<Boolean> IsAcked = new CommonAlarmProperties<>("isAcked", "State", Boolean.class, true);
    public static final CommonAlarmProperties<Boolean> IsActive = new CommonAlarmProperties<>("isActive", "State", Boolean.class, false);
    public static final CommonAlarmProperties<Boolean> IsClear = new CommonAlarmProperties<>("isClear", "State", Boolean.class, true);
    public static final CommonAlarmProperties<Date> ActiveTime = new CommonAlarmProperties<>("activeTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Date> ClearTime = new CommonAlarmProperties<>("clearTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Date> AckTime = new CommonAlarmProperties<>("ackTime", "State", Date.class, null);
    public static final CommonAlarmProperties<Boolean> IsReleased = new CommonAlarmProperties<>("isReleased", "State", Boolean.class, false);

    /**
     * When ClearTime is unset, the current time is used, so a still-active alarm shows a duration
     * that keeps growing. For example, activeTime 10:00:00 with no clear time and a current time
     * of 10:05:30 formats 330000 ms in the LONG style.
     */
    public static final CommonAlarmProperties<String> ActiveDuration = new CalculatedAlarmProperty<String>("activeDuration", "State", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            Date activeTime = source.getOrDefault(ActiveTime);
            Date clearTime = source.getOrDefault(ClearTime);
            if (clearTime == null) {
                clearTime = new Date();
            }
            return formatDuration(activeTime, clearTime, FormatUtil.DurationFormatStyle.LONG);
        }
    };


    /**
     * Returns "" if either date is null or if otherTime is earlier than activeTime, so a negative
     * span is never formatted. Otherwise it passes the millisecond difference to
     * FormatUtil.formatDuration.
     */
    public static String formatDuration(Date activeTime, Date otherTime, FormatUtil.DurationFormatStyle format) {
        if (activeTime == null || otherTime == null) {
            return "";
        }
        long activeMillis = activeTime.getTime();
        long otherMillis = otherTime.getTime();
        if (otherMillis < activeMillis) return "";
        return FormatUtil.formatDuration(otherMillis - activeMillis, format);
    }

    /**
     * This is the numeric counterpart of ActiveDuration. It returns 0 when there is no active time
     * or when the clear time is earlier than the active time, and it uses the current time while
     * the alarm is not yet cleared.
     */
    public static final CommonAlarmProperties<Integer> ActiveDurationMS = new CalculatedAlarmProperty<Integer>("activeDurationMS", "State", Integer.class, 0) {
        @Override
        public Integer calculateValue(PropertyValueSource source) {
            Date activeTime = source.getOrDefault(ActiveTime);
            Date clearTime = source.getOrDefault(ClearTime);
            if (activeTime == null) return 0;
            long activeMillis = activeTime.getTime();
            long clearMillis = clearTime == null ? System.currentTimeMillis() : clearTime.getTime();
            if (clearMillis < activeMillis) return 0;
            return (int)(clearMillis - activeMillis);
        }
    };

    /**
     * Unlike ActiveDuration, a missing AckTime is not replaced by now, so an unacknowledged alarm
     * yields "" through formatDuration.
     */
    public static final CommonAlarmProperties<String> AckDuration = new CalculatedAlarmProperty<String>("ackDuration", "State", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            Date activeTime = source.getOrDefault(ActiveTime);
            Date ackTime = source.getOrDefault(AckTime);
            return formatDuration(activeTime, ackTime, FormatUtil.DurationFormatStyle.LONG);
        }
    };

    /**
     * Returns 0 unless both ActiveTime and AckTime are set and the ack time is not earlier. For
     * example, active at 1000 ms and acked at 4500 ms gives 3500.
     */
    public static final CommonAlarmProperties<Integer> AckDurationMS = new CalculatedAlarmProperty<Integer>("ackDurationMS", "State", Integer.class, 0) {
        @Override
        public Integer calculateValue(PropertyValueSource source) {
            Date activeTime = source.getOrDefault(ActiveTime);
            Date ackTime = source.getOrDefault(AckTime);
            if (activeTime == null || ackTime == null) return 0;
            long activeMillis = activeTime.getTime();
            long clearMillis = ackTime.getTime();
            if (clearMillis < activeMillis) return 0;
            return (int)(clearMillis - activeMillis);
        }
    };

    public static final CommonAlarmProperties<String> DisplayPathOrSource = new CommonAlarmProperties<>("displayPathOrSource", "Main", String.class, "");

    /**
     * Uses the parent of the Source path, not Source itself, and returns the path component for
     * that parent's last component id. A missing Source or a missing parent gives "".
     */
    @Nullable
    public static final CommonAlarmProperties<String> ItemPath = new CalculatedAlarmProperty<String>("itemPath", "Main", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            QualifiedPath p = source.getOrDefault(Source);
            p = p == null ? null : p.getParentPath();
            if (p == null) return "";
            return p.getPathComponent(p.getLastPathComponentId());
        }
    };

    /**
     * Renders the whole parent path of Source with toStringSimple(), and yields "" when Source or
     * its parent is missing.
     */
    @Nonnull
    public static final CommonAlarmProperties<String> FullItemPath = new CalculatedAlarmProperty<String>("fullItemPath", "Main", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            QualifiedPath p = source.getOrDefault(Source);
            p = p == null ? null : p.getParentPath();
            if (p == null) return "";
            return p.toStringSimple();
        }
    };

    /**
     * Takes the final Part of Source's parent path. An empty parent path, a missing parent or a
     * null part all give "".
     */
    @Nonnull
    public static final CommonAlarmProperties<String> ItemName = new CalculatedAlarmProperty<String>("itemName", "Main", String.class, "") {
        @Override
        public String calculateValue(PropertyValueSource source) {
            QualifiedPath p = source.getOrDefault(Source);
            p = p == null ? null : p.getParentPath();
            if (p == null || p.getPathLength() == 0) return "";
            QualifiedPath.Part part = p.getPart(p.getPathLength() - 1);
            return part == null ? "" : part.toStringSimple();
        }
    };

    public static final CommonAlarmProperties<Integer> BranchDepth = new CommonAlarmProperties<>("branchDepth", null, Integer.class, 0);
    public static final CommonAlarmProperties<Integer> PipelineTransitionCount = new CommonAlarmProperties<>("pipelineTransitionCount", null, Integer.class, 0);
    // Set while the event jumps from one pipeline to another, so leaving the first pipeline is not
    // taken as leaving pipeline processing altogether.
    public static final CommonAlarmProperties<Boolean> IsTransitioningPipelines = new CommonAlarmProperties<>("isTransitioningPipelines", null, Boolean.class, false);
    // How many branches and pipelines the event is still live in; see AlarmPipelineMonitor.
    public static final CommonAlarmProperties<Integer> LiveBranchCount = new CommonAlarmProperties<>("liveBranchCount", null, Integer.class, 0);
    public static final CommonAlarmProperties<Integer> LivePipelineCount = new CommonAlarmProperties<>("livePipelineCount", null, Integer.class, 0);

    public static final CommonAlarmProperties<Boolean> LegacySendClear = new CommonAlarmProperties<>("legacySendClear", "Legacy", Boolean.class, true);

    /**
     * The no-argument constructor leaves category null, so getCategory() returns null for such an
     * instance.
     */
    public CommonAlarmProperties() {}

    /**
     * Holds a key suffix, for example "Main" or "State", that getCategory() appends after
     * ".Categories.". It is not display text.
     */
    private String category;

    /**
     * Delegates with a null category.
     */
    public CommonAlarmProperties(String simpleName, Class<T> dtype, T defaultVal) {
        this(simpleName, null, dtype, defaultVal);
    }

    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, T defaultVal) {
        super(simpleName, dtype, defaultVal);
        this.category = category;
    }

    /**
     * Casts an untyped default to T without a check, so a default of the wrong type is not
     * rejected here.
     */
    @Deprecated
    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, Object defaultVal, boolean bindable) {
        this(simpleName, category, dtype, (T) defaultVal, bindable);
    }

    public CommonAlarmProperties(String simpleName, String category, Class<T> dtype, T defaultVal, boolean bindable) {
        super(simpleName, dtype, defaultVal, bindable);
        this.category = category;
    }

    public String getCategoryKey() {
        return category;
    }

    /**
     * Subclasses can override this to move all three localized keys below into another bundle
     * namespace.
     */
    protected String getBundleKeyBase() {
        return "enums.CommonAlarmProperties";
    }

    @Override
    public LocalizedString getDisplayName() {
        // For example, a property whose name() is "priority" produces the key
        // "enums.CommonAlarmProperties.priority".
        return new LocalizedString(getBundleKeyBase() + "." + name());
    }

    @Override
    public LocalizedString getCategory() {
        // For example, category "Main" gives "enums.CommonAlarmProperties.Categories.Main". A null
        // category returns null instead of a key.
        return category == null ? null : new LocalizedString(getBundleKeyBase() + ".Categories." + category);
    }

    @Override
    public LocalizedString getDescription() {
        // Uses the same key as getDisplayName() with ".Desc" appended.
        return new LocalizedString(getBundleKeyBase() + "." + name() + ".Desc");
    }

    /**
     * These lists must stay below every constant they name. Static fields initialize in textual
     * order, so moving a list above a constant would place null in it. Arrays.asList gives
     * fixed-size lists, so add and remove calls fail on them.
     */
    public static final List<AlarmProperty<?>> CONFIG_PROPS = Arrays.<AlarmProperty<?>>asList(
        Name,
        AlarmModeProperties.Mode,
        Enabled,
        Priority,
        Deadband,
        DeadbandEvalMode,
        TimeOnDelaySeconds,
        TimeOffDelaySeconds,
        TimestampSourceProperty,
        Label,
        DisplayPath,
        AckMode,
        Notes,
        AckNotesReqd,
        ShelvingAllowed);

    /**
     * A property may sit in more than one list. For example, AckUser appears here, in
     * INFO_PROPERTIES and in OTHER_PROPERTIES.
     */
    public static final List<AlarmProperty<?>> BASIC_BINDABLE_PROPS = Arrays.<AlarmProperty<?>>asList(
        Name,
        Priority,
        Label,
        DisplayPath,
        Source,
        DisplayPathOrSource,
        State,
        IsActive,
        IsClear,
        IsAcked,
        ActiveTime,
        ClearTime,
        AckTime,
        AckUser,
        AckUserName,
        EventValue,
        EventTime,
        EventState,
        IsShelved);

    public static final List<AlarmProperty<?>> INFO_PROPERTIES = Arrays.<AlarmProperty<?>>asList(
        ItemPath,
        ItemName,
        DisplayPathOrSource,
        FullItemPath,
        ActiveDuration,
        AckUser,
        AckUserName,
        AckDuration);

    public static final List<AlarmProperty<?>> OTHER_PROPERTIES = Arrays.<AlarmProperty<?>>asList(
        ActivePipeline,
        ClearPipeline,
        AckPipeline,
        IsSystemEvent,
        IsInitialEvent,
        SystemAck,
        ShelfExpiration,
        Filter,
        EventId,
        AckUser,
        AckNotes,
        BranchDepth,
        PipelineTransitionCount,
        LegacySendClear,
        IsJournaled);

    /**
     * Passes this class to the inherited values(Class) lookup.
     */
    public static AlarmProperty<?>[] values() {
        return values(CommonAlarmProperties.class);
    }

    /**
     * An abstract base for derived properties. Each subclass must supply calculateValue, and the
     * constructor always passes the bindable default of the four-argument form.
     */
    protected static abstract class CalculatedAlarmProperty<R extends Serializable> extends CommonAlarmProperties<R> implements CalculatedProperty<R> {
        public CalculatedAlarmProperty(String simpleName, String category, Class<R> dtype, R defaultVal) {
            super(simpleName, category, dtype, defaultVal);
        }
    }
}
