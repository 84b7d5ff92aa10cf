/*
 * Tests alarm events against conditions handled by the superclass, where each static Field pulls
 * one value from an event for its condition to judge: source path, display path, both paths,
 * priority, state, properties, latest timestamp or id. Before any condition runs, passes rejects
 * shelved events unless the shelved flag is set. The flags live in one Flags object that callers
 * change through getFlags; of these flags, this class reads only the shelved one. logCondition
 * reports each condition outcome, passes at trace level and failures at debug level.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.query.AbstractFilter;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Filter for alarm events, with fields for the event's paths, priority, state,
 * properties, time and id, and flags that adjust the query.
 */
@SuppressWarnings("serial")
public class AlarmFilter extends AbstractFilter<AlarmEvent> {

    private final static Logger logger = LogManager.getLogger("Alarming.Query.Filter");

    /**
     * Each flag is a distinct bit, so several can be combined in one Flags value.
     */
    public final static int FLAG_INCLUDE_SHELVED = 1 << 6;
    public final static int HIGHEST_PRIO_ONLY = 1 << 7;
    public final static int FLAG_INCLUDE_DATA = 1 << 8;
    /**
     * Filter out system events.
     */
    public final static int FLAG_EXCLUDE_SYS = 1 << 9;

    /**
     * Query *only* for system events.
     */
    public final static int FLAG_ONLY_SYS = 1 << 10;

    /**
     * Each Field pairs a key string with an extractor; SOURCE yields the event's qualified source
     * path for a PathCondition.
     */
    public static final Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>> SOURCE =
            new Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>>("_path_") {
                @Override
                public QualifiedPath getValueFor(AlarmEvent target) {
                    return target.getSource();
                }
            };

    /**
     * DISPPATH yields the event's display path as a StringPath.
     */
    public static final Field<AlarmEvent, StringPath, PathCondition<StringPath>> DISPPATH =
            new Field<AlarmEvent, StringPath, PathCondition<StringPath>>("_disppath_") {
                @Override
                public StringPath getValueFor(AlarmEvent target) {
                    return target.getDisplayPath();
                }
            };

    /**
     * Returns both paths so that one condition can match on either the source path or the display
     * path.
     */
    public static final Field<AlarmEvent, Path[], SourceOrDisplayCondition> SOURCE_OR_DISPPATH =
            new Field<AlarmEvent, Path[], SourceOrDisplayCondition>("_path_or_disppath_") {
                @Override
                public Path[] getValueFor(AlarmEvent target) {
                    return new Path[]{target.getSource(), target.getDisplayPath()};
                }
            };


    public static final Field<AlarmEvent, AlarmPriority, EnumCondition<AlarmPriority>> PRIORITY =
            new Field<AlarmEvent, AlarmPriority, EnumCondition<AlarmPriority>>("_prio_") {
                @Override
                public AlarmPriority getValueFor(AlarmEvent target) {
                    return target.getPriority();
                }
            };

    public static final Field<AlarmEvent, AlarmState, EnumCondition<AlarmState>> STATE =
            new Field<AlarmEvent, AlarmState, EnumCondition<AlarmState>>("_state_") {
                @Override
                public AlarmState getValueFor(AlarmEvent target) {
                    return target.getState();
                }
            };

    /**
     * The event itself serves as the property set, so property conditions read its properties
     * directly.
     */
    public static final Field<AlarmEvent, PropertySet, PropertyCondition> PROPS =
            new Field<AlarmEvent, PropertySet, PropertyCondition>("_props_") {

                @Override
                public PropertySet getValueFor(AlarmEvent target) {
                    return target;
                }
            };

    public static final Field<AlarmEvent, Date, DateTimeCondition> EVENTTIME =
            new Field<AlarmEvent, Date, DateTimeCondition>("_eventtime_") {

                @Override
                public Date getValueFor(AlarmEvent target) {
                    // Picks the latest known time: the ack time if acked, replaced by the clear
                    // time when cleared and later. The active time is used only if neither gives a
                    // value. Example: acked at 100 and cleared at 90 gives 100; an unacked,
                    // uncleared event gives its active time, and null if it has no active data.
                    Long ret = null;
                    // get the latest event date we can...
                    if (target.isAcked() && target.getAckData() != null) {
                        ret = target.getAckData().getTimestamp();
                    }
                    if (target.isCleared() && target.getClearedData() != null) {
                        long clearTime = target.getClearedData().getTimestamp();
                        if (ret == null || clearTime > ret) {
                            ret = clearTime;
                        }
                    }
                    // The active time is only a fallback, so an acked or cleared event with
                    // timestamps never reports it.
                    if (ret == null && target.getActiveData() != null) {
                        ret = target.getActiveData().getTimestamp();
                    }
                    return ret == null ? null : new Date(ret);
                }
            };

    
    public static final Field<AlarmEvent, String, StringCondition> EVENTUUID =
        new Field<AlarmEvent, String, StringCondition>("_eventuuid_") {

            @Override
            public String getValueFor(AlarmEvent target) {
                // Uses the id's toString, so string conditions compare against its text form.
                return target.getId().toString();
            }
        };
    

    /**
     * getFlags returns this same object, so changes made through it apply to the filter directly.
     */
    Flags filterFlags = new Flags();


    public Flags getFlags() {
        return filterFlags;
    }

    @Override
    public boolean passes(AlarmEvent value) {
        // The shelved check runs first, so a shelved event fails without any condition being
        // evaluated or logged.
        if (!filterFlags.hasFlag(FLAG_INCLUDE_SHELVED) && value.isShelved()) {
            logger.trace("Condition 'not shelved' passed with value 'false'");
            return false;
        } else {
            return super.passes(value);
        }
    }

    @Override
    protected void logCondition(Condition<?> c, Object val, boolean passed) {
        // The level checks skip building the formatted message when that level is off.
        if (passed && logger.isTraceEnabled()) {
            logger.trace(String.format("Condition '%s' passed with value '%s'", c.toString(), TypeUtilities.toString(val)));
        }
        if (!passed && logger.isDebugEnabled()) {
            logger.debug(String.format("Condition '%s' failed with value '%s'", c.toString(), TypeUtilities.toString(val)));
        }
    }

}
