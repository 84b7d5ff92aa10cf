/*
 * Filters alarm events for queries. Named Field extractors each pull one value out of an
 * AlarmEvent for a condition to test, and the filter also holds flags and a set of remote provider
 * ids. Conditions are stored by the AbstractFilter base, keyed by these Field objects. passes
 * applies the shelved rule before handing the event to the base's condition checks.
 * getSerializableConditions re-keys the stored conditions by each field's name string.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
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
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class AlarmFilter extends AbstractFilter<AlarmEvent> {

    private static final long serialVersionUID = 1198318074088687407L;

    private static final LoggerEx logger = LoggerEx.newBuilder().build("alarm.Query.Filter");

    //Filter flag bits
    public static final int FLAG_INCLUDE_SHELVED = 64;
    /**
     * Each flag constant, including FLAG_INCLUDE_SHELVED above, is a distinct power of two, so any
     * combination of them sets separate bits and none overlaps another.
     */
    public static final int HIGHEST_PRIO_ONLY = 128;
    public static final int FLAG_INCLUDE_DATA = 256;
    public static final int FLAG_EXCLUDE_SYS = 512;
    public static final int FLAG_ONLY_SYS = 1024;
    public static final int FILTER_SYS = 8192;
    public static final int FLAG_FORCE_TREE_STRATEGY = 2048;
    public static final int FLAG_FORCE_STATE_STRATEGY = 4096;
    public static final int FLAG_ORDER_BY_EVENT_TIME_ASC = 16384;

    /**
     * Each Field pairs a name string with getValueFor, which extracts the value that a condition
     * of the declared type compares. getSerializableConditions uses the name as the map key.
     */
    public static final Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>> SOURCE =
        new Field<AlarmEvent, QualifiedPath, PathCondition<QualifiedPath>>("_path_") {
            @Override
            public QualifiedPath getValueFor(AlarmEvent target) {
                return target.getSource();
            }
        };

    public static final Field<AlarmEvent, String, StringEnumCondition> PROVIDER =
        new Field<AlarmEvent, String, StringEnumCondition>("_provider_") {
            @Override
            public String getValueFor(AlarmEvent target) {
                return target.getSource().getPathComponent("prov");
            }
        };

    public static final Field<AlarmEvent, StringPath, PathCondition<StringPath>> DISPPATH =
        new Field<AlarmEvent, StringPath, PathCondition<StringPath>>("_disppath_") {
            @Override
            public StringPath getValueFor(AlarmEvent target) {
                return target.getDisplayPath();
            }
        };

    /**
     * Supplies both paths so a single condition can test either one. DISPPATH_THEN_SOURCE below
     * gives the same two paths in the opposite order, display path first.
     */
    public static final Field<AlarmEvent, Path[], SourceOrDisplayCondition> SOURCE_OR_DISPPATH =
        new Field<AlarmEvent, Path[], SourceOrDisplayCondition>("_path_or_disppath_") {
            @Override
            public Path[] getValueFor(AlarmEvent target) {
                return new Path[] { target.getSource(), target.getDisplayPath() };
            }
        };

    public static final Field<AlarmEvent, Path[], DisplayThenSourceCondition> DISPPATH_THEN_SOURCE =
        new Field<AlarmEvent, Path[], DisplayThenSourceCondition>("_disppath_then_source_") {
            @Override
            public Path[] getValueFor(AlarmEvent target) {
                return new Path[] { target.getDisplayPath(), target.getSource() };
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
     * Returns the event itself, which is its own property set, so property conditions can read any
     * alarm property.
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
                // latest of ack and clear time, else active time; enable/disable events use their event time
                Long ret = null;
                // Worked cases: acked at 100 and cleared at 150 gives 150, while acked at 200 and
                // cleared at 150 keeps 200. Neither acked nor cleared falls back to the active
                // timestamp, and with no active data either the result is null. A null ack or
                // clear record is skipped even when the state says acked or cleared.
                if (target.isAcked() && target.getAckData() != null) {
                    ret = target.getAckData().getTimestamp();
                }

                if (target.isCleared() && target.getClearedData() != null) {
                    long clearTime = target.getClearedData().getTimestamp();
                    if (ret == null || clearTime > ret) {
                        ret = clearTime;
                    }
                }

                if (ret == null && target.getActiveData() != null) {
                    ret = target.getActiveData().getTimestamp();
                }

                // Enable and disable events override any time found above. requireNonNull throws a
                // NullPointerException if such an event has no EventTime.
                if(target.getNonNull(CommonAlarmProperties.IsEnabledEvent, false) || target.getNonNull(CommonAlarmProperties.IsDisabledEvent, false)) {
                    ret = Objects.requireNonNull(target.get(CommonAlarmProperties.EventTime)).getTime();
                }

                return ret == null ? null : new Date(ret);
            }
        };

    public static final Field<AlarmEvent, String, StringCondition > EVENTUUID =
        new Field<AlarmEvent, String, StringCondition >("_eventuuid_") {
            @Override
            public String getValueFor(AlarmEvent target) {
                return target.getId().toString();
            }
        };

    public static final Field<AlarmEvent, AlarmStateTransition, EnumCondition<AlarmStateTransition>> LAST_STATE =
            new Field<AlarmEvent, AlarmStateTransition, EnumCondition<AlarmStateTransition>>("_laststate_") {
                @Override
                public AlarmStateTransition getValueFor(AlarmEvent target) {
                    return target.getLastEventState();
                }
            };

    /**
     * passes reads this on every call. setRawFlags swaps in a new Flags object rather than
     * changing this one.
     */
    protected Flags filterFlags = new Flags();

    /**
     * The synchronized wrapper runs each add and contains call under the set's lock. Iteration
     * needs the explicit lock taken in getRemoteProviderIds.
     */
    private final Set<UUID> sourceIds = Collections.synchronizedSet(new HashSet<>());

    public Flags getFlags() {
        return filterFlags;
    }

    protected void setRawFlags(Flags theFlags) {
        this.filterFlags = theFlags;
    }

    public boolean hasRemoteProviderId(UUID remoteProviderId) {
        return sourceIds.contains(remoteProviderId);
    }

    public void addRemoteProviderId(UUID id) {
        sourceIds.add(id);
    }

    public Set<UUID> getRemoteProviderIds() {
        // Copies while holding the set's own monitor, because copying iterates and the
        // synchronized wrapper does not lock across an iteration. The caller gets a separate set
        // it can change freely.
        synchronized (sourceIds) {
            return new HashSet<UUID>(sourceIds);
        }
    }

    @Override
    public boolean passes(AlarmEvent value) {
        // Shelved alarms are rejected here, before any condition runs, unless FLAG_INCLUDE_SHELVED
        // is set. Unshelved alarms, or all alarms when the flag is set, go on to the base class
        // conditions.
        if (!filterFlags.hasFlag(FLAG_INCLUDE_SHELVED)) {
            if (value.isShelved()) {
                logger.trace("Condition 'not shelved' passed with value 'false'");
                return false;
            }
        }

        return super.passes(value);
    }

    @Override
    public LoggerEx getLogger() {
        return logger;
    }

    /**
     * Builds a new map keyed by field name, so a condition on SOURCE is stored under "_path_" and
     * one on PRIORITY under "_prio_".
     */
    public Map<String, Condition<?>> getSerializableConditions() {
        Map<String, Condition<?>> retval = new HashMap<>();
        Map<Field<AlarmEvent, ?, ?>, Condition<?>> map = super.getRawConditions();
        map.entrySet().forEach(entry -> {
            Field<AlarmEvent, ?, ?> field = entry.getKey();
            Condition<?> condition = entry.getValue();
            retval.put(field.getName(), condition);
        });
        return retval;
    }
}
