/*
 * Base for alarm journals backed by a database: it holds the gateway context and journal settings,
 * decides from three pattern lists whether an event is journaled, and turns query result rows back
 * into alarm events. Settings arrive either through the first constructor or, when the journal is
 * built from a decoded config resource, through a later setJournalSettings call. That call also
 * fills in the task owner id and logger if they are still null. Shutdown marks the journal and
 * unregisters every task filed under the task owner id. JournalDataToAlarmEvent maps each row to
 * an event, decoding a bit-flag column into system, shelved, clear and acknowledgment state.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalSettings;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractDatabaseAlarmJournal extends AbstractAlarmJournal {
    protected final GatewayContext context;
    protected AlarmJournalSettings journalSettings;
    /**
     * Key under which this journal's tasks are registered with the execution manager; shutdown
     * unregisters everything under this key.
     */
    protected String taskOwnerId;
    protected LoggerEx log;

    /**
     * Lifecycle flags for subclasses; in this code only shutdown() writes one, setting shutdown to
     * true, and isInitialized reads initialized.
     */
    boolean errored = false;
    boolean shutdown = false;
    boolean initialized = false;
    DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> config;

    AbstractDatabaseAlarmJournal(@NonNull GatewayContext context, @NonNull AlarmJournalSettings journalSettings) {
        this.context = context;
        this.journalSettings = journalSettings;
        this.taskOwnerId = "AlarmJournal[" + journalSettings.journalName() + "]";
        this.log = AlarmLoggers.Journal.createSubLogger(getClass().getSimpleName());
    }

    /**
     * Leaves journalSettings, taskOwnerId and log null, so setJournalSettings must run before
     * getName, isEnabled, shutdown or filtering, which all read them.
     */
    AbstractDatabaseAlarmJournal(@NonNull GatewayContext context, DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig) {
        this.context = context;
        this.config = alarmJournalConfig;
    }

    public void setJournalSettings(AlarmJournalSettings journalSettings) {
        this.journalSettings = journalSettings;
        // Fills the task owner id and logger only when a constructor left them null, so replacing
        // the settings later keeps the original id even if the journal name changes.
        if (this.taskOwnerId == null) {
            this.taskOwnerId = "AlarmJournal[" + journalSettings.journalName() + "]";
        }
        if (this.log == null) {
            this.log = AlarmLoggers.Journal.createSubLogger(getClass().getSimpleName());
        }
    }

    protected GatewayContext getContext() {
        return context;
    }

    /**
     * The database name to use when querying this journal.
     */
    public String getDatasourceName() {
        return journalSettings.databaseName();
    }

    @Override
    public @Nullable String getName() {
        return journalSettings.journalName();
    }

    @Override
    public boolean isEnabled() {
        return journalSettings.enabled();
    }

    public boolean isInitialized() {return initialized;}

    @Override
    public boolean isQueryOnly() {
        return journalSettings.queryOnly();
    }

    @Override
    public void shutdown() {
        log.debugf("Shutting down alarm journal '%s'", journalSettings.journalName());
        this.shutdown = true;

        // Removes every task registered with the execution manager under taskOwnerId; the shutdown
        // flag is already true by then.
        context.getExecutionManager().unRegisterAll(taskOwnerId);
    }

    @Override
    public boolean matchesFilter(@Nullable AlarmEvent alarmEvent) {
        if (alarmEvent == null) {
            return false;
        }

        // Objects.toString turns a null source or display path into "", so a null event field is
        // matched as an empty string.
        return matchesFilter(Objects.toString(alarmEvent.getSource(), ""), Objects.toString(alarmEvent.getDisplayPath(), ""));
    }

    @Override
    public boolean matchesFilter(@Nullable String source, @Nullable String displayPath) {
        String adjustedSource = StringUtils.defaultString(source);
        String adjustedDisplayPath = StringUtils.defaultString(displayPath);

        // All three checks must pass: the source against the source list, the display path against
        // the display-path list, and either value against the combined list. A null or empty list
        // passes, so with all lists empty every event matches; with only the combined list holding
        // one pattern, an event passes if its source or its display path matches it.
        return matchesFilterList(journalSettings.sourceFilterList(), adjustedSource)
            && matchesFilterList(journalSettings.displayPathFilterList(), adjustedDisplayPath)
            && (matchesFilterList(journalSettings.displayPathOrSourceFilterList(), adjustedSource)
            || matchesFilterList(journalSettings.displayPathOrSourceFilterList(), adjustedDisplayPath));
    }

    /**
     * Tests if a single string value matches against a list of patterns. The match will return true if *any* of the patterns match
     * (logical OR). The string must exactly match the pattern, with wildcards being honored.
     *
     * @return true if *any* of the patterns in {@code patternList} match the {@code source} string, or if
     * {@code patternList} is empty or not specified. Returns false otherwise.
     */
    private static boolean matchesFilterList(@Nullable List<SimplePatternSearcher> patternList, @Nullable String source) {
        if (patternList == null || patternList.isEmpty()) {
            return true;
        }

        // There is no early return on a match, but once matchesSource is true the || skips further
        // pattern.matches calls.
        var matchesSource = false;

        // The only callers are the matchesFilter overloads, which pass non-null strings; a null
        // source would fail any non-empty list.
        if (source == null) {
            return false;
        } else {
            // Check if *any* of the patterns match
            for (var pattern : patternList) {
                matchesSource = matchesSource || pattern.matches(source);
            }
        }

        return matchesSource;
    }

    /**
     * Converts raw query rows into alarm events, one per row and in row order, optionally
     * reporting each row's database id and event data to a side-effect callback.
     */
    protected static class JournalDataToAlarmEvent implements Function<List<List<Object>>, List<AlarmEvent>> {
        private final BiConsumer<Long, EventData> sideEffect;

        /**
         * @param sideEffect (nullable) a side-effect to supply metadata about the retrieved event(s)
         */
        JournalDataToAlarmEvent(@Nullable BiConsumer<Long, EventData> sideEffect) {
            this.sideEffect = sideEffect;
        }

        @Override
        public List<AlarmEvent> apply(List<List<Object>> queryResult) {
            var alarmEvents = new ArrayList<AlarmEvent>();

            for (var row : queryResult) {
                alarmEvents.add(handleRow(row));
            }

            return alarmEvents;
        }

        /**
         * Unpacks the columns in the result set row to build an alarm event with appropriate state.
         *
         * @param row result set row
         * @return constructed alarm event
         */
        private AlarmEvent handleRow(List<Object> row) {
            // Expected column order: database id, event UUID, source, display path, priority,
            // event time, transition type, flag bits.
            Long dbId = TypeUtilities.toLong(row.get(0));
            String uuid = TypeUtilities.toString(row.get(1));
            String rawSource = TypeUtilities.toString(row.get(2));
            String rawDispPath = TypeUtilities.toString(row.get(3));
            int rawPrio = TypeUtilities.toInteger(row.get(4));
            Date eventTime = TypeUtilities.toDate(row.get(5));
            int evtType = TypeUtilities.toInteger(row.get(6));
            int evtFlags = TypeUtilities.toInteger(row.get(7));

            // When type is null the state switch below is skipped, but the flag-based properties
            // and the acknowledgment block after it still apply.
            AlarmStateTransition type = AlarmStateTransition.fromIntValue(evtType);

            AlarmPriority almPrio = AlarmPriority.fromIntValue(rawPrio);
            // A blank source or display path becomes null rather than an empty string, and the
            // source is parsed with parseSafe.
            String dispPath = StringUtils.isBlank(rawDispPath) ? null : rawDispPath;
            QualifiedPath source = StringUtils.isBlank(rawSource) ? null : QualifiedPath.parseSafe(rawSource);

            UUID evtId;
            try {
                evtId = UUID.fromString(uuid);
            } catch (IllegalArgumentException ie) {
                // A malformed UUID string is replaced with a random one, so such a row gets a
                // different event id each time it is read.
                evtId = UUID.randomUUID();
            }

            AlarmEvent ret = new BasicAlarmEvent(evtId, source, dispPath, almPrio);

            // This EventData carries the row's time; the transition calls and the side-effect
            // receive it.
            EventData data = new EventData(eventTime.getTime(), new BasicPropertySet());

            // Flag 1: system event
            if (Flags.hasFlag(evtFlags, 1)) {
                ret.set(CommonAlarmProperties.IsSystemEvent, true);
            }

            // Flag 2: shelved
            if (Flags.hasFlag(evtFlags, 2)) {
                ret.set(CommonAlarmProperties.IsShelved, true);
            }

            // Set by flag 4; it also decides which system ack user is recorded further down.
            boolean sysAck = false;

            // Flag 4: system acknowledgment
            if (Flags.hasFlag(evtFlags, 4)) {
                data.set(CommonAlarmProperties.SystemAck, true);
                sysAck = true;
            }

            if (type != null) {
                ret.set(CommonAlarmProperties.EventState, type);
                ret.set(CommonAlarmProperties.EventTime, eventTime);

                switch (type) {
                    case Active -> ret.active(data);
                    case Clear -> ret.clear(data);
                    case Ack -> {
                        // Flag 16: the acknowledged alarm is also cleared
                        if (Flags.hasFlag(evtFlags, 16)) {
                            ret.clear(data);
                        }

                        ret.acknowledge(data);

                        // AckUser is set after acknowledge is called, on the same EventData
                        // instance that the side-effect later receives.
                        if (sysAck) {
                            data.set(CommonAlarmProperties.AckUser, AlarmJournal.SYS_ACK_USR_EVT_LIMIT);
                        }
                    }
                    // Enable and disable rows only get a marker property; no active, clear or ack
                    // transition is applied.
                    case Enabled -> ret.set(CommonAlarmProperties.IsEnabledEvent, true);
                    case Disabled -> ret.set(CommonAlarmProperties.IsDisabledEvent, true);
                }
            }

            // Apply any acknowledgment flags (system ack or flag 8) to non-ack events
            if (type != AlarmStateTransition.Ack  && (sysAck || Flags.hasFlag(evtFlags, 8))) {
                // Example: an Active row with flags 5 (1|4) is marked a system event, gets
                // SystemAck in data and goes active. It is then acknowledged here with a second
                // EventData whose AckUser is SYS_ACK_USR_AUTO. Flag 8 alone acknowledges with no
                // AckUser set.
                var ackData = new EventData(eventTime.getTime(), new BasicPropertySet());

                if (sysAck) {
                    ackData.set(CommonAlarmProperties.AckUser, AlarmJournal.SYS_ACK_USR_AUTO);
                }

                ret.acknowledge(ackData);
            }

            // Called once per row with the database id and the primary EventData, not the separate
            // ackData built above.
            if (sideEffect != null) {
                sideEffect.accept(dbId, data);
            }

            return ret;
        }
    }
}
