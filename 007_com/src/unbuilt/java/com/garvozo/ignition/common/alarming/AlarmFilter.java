package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AbstractFilter;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.DisplayThenSourceCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A filter that can be used to select alarms from a set. Allows defining filter conditions that will be checked on
 * associated {@link AlarmEvent} objects. Filter objects are mutable and not thread safe.
 */
public class AlarmFilter extends AbstractFilter<AlarmEvent> {
    /**
     * Shelved alarms are rejected unless this bit is set.
     */
    private static final Logger logger = LogManager.getLogger("alarm.Query.Filter");

    /**
     * Each flag is a separate power-of-two bit, so several can be combined in one Flags value.
     */
    public static final int FLAG_INCLUDE_SHELVED = 64;
    public static final int HIGHEST_PRIO_ONLY = 128;
    public static final int FLAG_INCLUDE_DATA = 256;
    public static final int FLAG_EXCLUDE_SYS = 512;
    public static final int FLAG_ONLY_SYS = 1024;
    public static final int  FLAG_FORCE_TREE_STRATEGY = 2048;
    public static final int  FLAG_FORCE_STATE_STRATEGY = 4096;

    /**
     * Defines a filter condition on the source for the event.
     */
    public static final Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>> SOURCE = new Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>>(
            "_path_") {
        public QualifiedPath getValueFor(AlarmEvent target) {
            return target.getSource();
        }
    };

    /**
     * Defines a filter condition on the source provider for the event.
     */
    public static final Field<AlarmEvent, String, StringEnumCondition> PROVIDER = new Field<AlarmEvent, String, StringEnumCondition>(
        "_provider_") {
    // Reads the "prov" component of the source path.
    public String getValueFor(AlarmEvent target) {
        return target.getSource().getPathComponent("prov");
    }
};

    /**
     * Determines the condition to match for the display path.
     */
    public static final Field<AlarmEvent, StringPath, PathCondition<StringPath>> DISPPATH = new Field<AlarmEvent, StringPath, PathCondition<StringPath>>(
            "_disppath_") {
        public StringPath getValueFor(AlarmEvent target) {
            return target.getDisplayPath();
        }
    };

    /**
     * Field for condition that checks either the source or display path.
     */
    public static final Field<AlarmEvent, Path[], SourceOrDisplayCondition> SOURCE_OR_DISPPATH = new Field<AlarmEvent, Path[], SourceOrDisplayCondition>(
            "_path_or_disppath_") {
        public Path[] getValueFor(AlarmEvent target) {
            return new Path[]{
                    target.getSource(),
                    target.getDisplayPath()};
        }
    };

    /**
     * Field for condition that checks prioritizes the display path and fall back to the source when the display path is
     * null.
     */
    public static final Field<AlarmEvent, Path[], DisplayThenSourceCondition> DISPPATH_THEN_SOURCE = new Field<AlarmEvent, Path[], DisplayThenSourceCondition>(
            "_disppath_then_source_") {
        public Path[] getValueFor(AlarmEvent target) {
            return new Path[]{
                    target.getDisplayPath(),
                    target.getSource()};
        }
    };

    /**
     * Determines the condition to match for the priority.
     */
    public static final Field<AlarmEvent, AlarmPriority, EnumCondition<AlarmPriority>> PRIORITY = new Field<AlarmEvent, AlarmPriority, EnumCondition<AlarmPriority>>(
            "_prio_") {
        public AlarmPriority getValueFor(AlarmEvent target) {
            return target.getPriority();
        }
    };

    /**
     * Determines a filter condition on the state of the alarm.
     */
    public static final Field<AlarmEvent, AlarmState, EnumCondition<AlarmState>> STATE = new Field<AlarmEvent, AlarmState, EnumCondition<AlarmState>>(
            "_state_") {
        public AlarmState getValueFor(AlarmEvent target) {
            return target.getState();
        }
    };

    /**
     * Defines a filter condition for the properties of the alarm event.
     */
    public static final Field<AlarmEvent, PropertySet, PropertyCondition> PROPS = new Field<AlarmEvent, PropertySet, PropertyCondition>("_props_") {
        public PropertySet getValueFor(AlarmEvent target) {
            return target;
        }
    };

    /**
     * Defines a filter condition on the time of the event's latest transition, or its event time for enabled and
     * disabled events.
     */
    public static final Field<AlarmEvent, Date, DateTimeCondition> EVENTTIME = new Field<AlarmEvent, Date, DateTimeCondition>("_eventtime_") {
        public Date getValueFor(AlarmEvent target) {
            // Precedence: the later of ack and clear time, then activation time, and finally
            // EventTime overrides everything for enabled or disabled events. For example, an event
            // acked at 100 and cleared at 90 gives 100.
            Long ret = null;
            if (target.isAcked() && target.getAckData() != null) {
                ret = target.getAckData().getTimestamp();
            }
            if (target.isCleared() && target.getClearedData() != null) {
                long clearTime = target.getClearedData().getTimestamp();
                // The clear time replaces the ack time only when it is strictly later, so equal
                // timestamps keep the ack time.
                if (ret == null || clearTime > ret) {
                    ret = clearTime;
                }
            }

            if (ret == null && target.getActiveData() != null) {
                ret = target.getActiveData().getTimestamp();
            }

            if (target.getNonNull(CommonAlarmProperties.IsEnabledEvent, false) ||
                    target.getNonNull(CommonAlarmProperties.IsDisabledEvent, false)) {
                // Assumes EventTime is present on enabled and disabled events; a missing value
                // would fail here.
                ret = target.get(CommonAlarmProperties.EventTime).getTime();
            }

            // Null when no transition data exists, so a date condition sees no time at all.
            return ret == null ? null : new Date(ret);
        }
    };

    /**
     * Defines a filter condition for the unique identifier assigned for the alarm event.
     */
    public static final Field<AlarmEvent, String, StringCondition> EVENTUUID = new Field<AlarmEvent, String, StringCondition>("_eventuuid_") {
        public String getValueFor(AlarmEvent target) {
            return target.getId().toString();
        }
    };

    /**
     * Internal flags used for configuring the filter.
     */
    private Flags filterFlags = new Flags();

    public AlarmFilter() {
    }

    public Flags getFlags() {
        return filterFlags;
    }

    @Override
    public boolean passes(AlarmEvent value) {
        // Checked before the inherited conditions, so shelved events are rejected without
        // evaluating any of them.
        if (!filterFlags.hasFlag(FLAG_INCLUDE_SHELVED) && value.isShelved()) {
            logger.trace("Condition 'not shelved' passed with value 'false'");
            return false;
        }

        return super.passes(value);
    }

    @Override
    protected void logCondition(Condition<?> c, Object val, boolean passed) {
        // Passes are logged at trace and failures at debug, and each message is built only when
        // its level is enabled.
        if (passed && logger.isTraceEnabled()) {
            logger.trace(String.format("Condition '%s' passed with value '%s'", c.toString(), TypeUtilities.toString(val)));
        }

        if (!passed && logger.isDebugEnabled()) {
            logger.debug(String.format("Condition '%s' failed with value '%s'", c.toString(), TypeUtilities.toString(val)));
        }
    }
}
