/*
 * Represents one alarm event as a property set that also tracks the alarm's active, acknowledge
 * and clear transitions, each with its own EventData snapshot. Callers move it through active(),
 * acknowledge() and clear(), which fill the snapshot references and the acked and cleared flags.
 * Property lookups through get() first answer a fixed set of built-in properties from the fields
 * and flags. Other lookups try calculated properties, then the event's own properties, then the
 * ack, clear and active snapshots in that order. Alarm state and last transition are derived from
 * the flags, snapshot timestamps and a few override properties.
 */
package com.garvozo.ignition.common.alarming;

import static com.garvozo.ignition.common.alarming.config.CommonAlarmProperties.*;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.CalculatedProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * A basic implementation of AlarmEvent that can be used in cases where a heavy-weight implementation is not needed.
 */
public class BasicAlarmEvent extends BasicPropertySet implements AlarmEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Each reference stays null until its transition method (or the copy constructor) fills it;
     * get() and contains() read these snapshots as fallback property sources.
     */
    final AtomicReference<EventData> activeDataRef = new AtomicReference<>();
    final AtomicReference<EventData> ackDataRef = new AtomicReference<>();
    final AtomicReference<EventData> clearDataRef = new AtomicReference<>();



    /**
     * The flags are kept apart from the snapshot references: acked gates whether ack data is
     * consulted in get() and contains(), and cleared does the same for clear data.
     */
    boolean cleared = false, acked = false;

    final UUID id;
    final QualifiedPath sourcePath;
    final StringPath displayPath;
    final String notes;
    /**
     * Every constructor assigns this, so the Low initializer is only a starting value.
     */
    AlarmPriority priority = AlarmPriority.Low;

    /**
     * Constructors without an id generate a random UUID, so two events built from the same
     * arguments still differ in getId() and equals().
     */
    public BasicAlarmEvent(QualifiedPath source, String displayPath, AlarmPriority priority) {
        this(UUID.randomUUID(), source, displayPath, priority, null);
    }

    public BasicAlarmEvent(QualifiedPath source, String displayPath, AlarmPriority priority, String notes) {
        this(UUID.randomUUID(), source, displayPath, priority, notes);
    }

    public BasicAlarmEvent(UUID id, QualifiedPath source, String displayPath, AlarmPriority priority) {
        this(id, source, displayPath, priority, null);
    }

    /**
     * The display path string is parsed into a StringPath before being stored.
     */
    public BasicAlarmEvent(UUID id, QualifiedPath source, String displayPath, AlarmPriority priority, String notes) {
        this(id, source, StringPath.parse(displayPath), priority, notes);
    }

    /**
     * A null priority is stored as Low, so getPriority() is non-null for events built here.
     */
    public BasicAlarmEvent(UUID id, QualifiedPath source, StringPath displayPath, AlarmPriority priority, String notes) {
        this.id = id;
        this.sourcePath = source;
        this.displayPath = displayPath;
        this.priority = priority == null ? AlarmPriority.Low : priority;
        this.notes = notes;
    }

    public BasicAlarmEvent(AlarmEvent event) {
        this(event, event.getNotes());
    }

    /**
     * Copy constructor that gives the copy the notes passed in, in place of the event's own.
     */
    public BasicAlarmEvent(AlarmEvent event, String notes) {
        // The three snapshots are wrapped in new EventData objects rather than stored as they are,
        // and the flags are copied directly so no transition method is called.
        this.id = event.getId();
        this.sourcePath = event.getSource();
        this.displayPath = event.getDisplayPath();
        this.priority = event.getPriority();
        this.notes = notes;

        this.acked = event.isAcked();
        this.cleared = event.isCleared();

        if (event.getActiveData() != null) {
            this.activeDataRef.set(new EventData(event.getActiveData()));
        }
        if (event.getAckData() != null) {
            this.ackDataRef.set(new EventData(event.getAckData()));
        }
        if (event.getClearedData() != null) {
            this.clearDataRef.set(new EventData(event.getClearedData()));
        }

        // The source's own properties are merged in last, after the fields and snapshots are set.
        merge(event);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public QualifiedPath getSource() {
        return sourcePath;
    }

    @Override
    public String getName() {
        // Requires a non-null source path; a null one throws NullPointerException here, and
        // getLabel() and the Name property depend on this.
        return sourcePath.getLastPathComponent();
    }

    @Override
    public AlarmPriority getPriority() {
        return priority;
    }

    @Override
    public StringPath getDisplayPath() {
        return displayPath;
    }

    @Override
    public String getDisplayPathOrSource() {
        // The display path wins only when it is non-null, has parts and renders to non-blank text;
        // otherwise the source is used.
        if (displayPath != null && displayPath.getParts() != null && !StringUtils.isBlank(displayPath.toString())) {
            return displayPath.toString();
        }

        // Source is one of the built-in properties, so this resolves through get() to getSource().
        QualifiedPath source = get(CommonAlarmProperties.Source);

        if (source == null) {
            return "";
        }

        // For a tag source this joins two components; for example, a tag component "Pump1" and an
        // alm component "High" give "Pump1/High".
        if (source.hasPathComponent("tag")) {
            return String.format("%s/%s", source.getPathComponent("tag"), source.getPathComponent("alm"));
        } else {
            return source.toString();
        }
    }

    @Override
    public String getLabel() {
        // A blank or missing label falls back to the alarm name, the last component of the source
        // path.
        String label = getOrDefault(CommonAlarmProperties.Label);

        if (StringUtils.isBlank(label)) {
            return getName();
        }

        return label;
    }

    @Override
    public void active(EventData activeData) {
        // The assertion only runs when JVM assertions are enabled; without them a second call
        // replaces the earlier active data.
        assert this.activeDataRef.get() == null;
        this.activeDataRef.set(activeData);
    }

    @Override
    public void acknowledge(EventData ackData) {
        // Only the first acknowledgement is kept; later calls are ignored, and a null argument
        // records a fresh EventData stamped with the current time.
        if (!acked) {
            this.ackDataRef.set(ackData == null ? new EventData() : ackData);
            acked = true;
        }
    }

    @Override
    public void clear(EventData clearData) {
        // Unlike acknowledge(), a repeated clear (with assertions off) overwrites the earlier
        // clear data.
        assert this.clearDataRef.get() == null;

        this.clearDataRef.set(clearData == null ? new EventData() : clearData);
        cleared = true;
    }

    @Override
    public boolean isCleared() {
        return this.cleared;
    }

    @Override
    public boolean isAcked() {
        return this.acked;
    }

    @Override
    public boolean isShelved() {
        // A set expiration decides on its own: a past expiration means not shelved, even when
        // IsShelved is true.
        Date expiration = get(CommonAlarmProperties.ShelfExpiration);

        if (expiration == null) {
            // Without an expiration, fall back to the shelved flag
            return getNonNull(CommonAlarmProperties.IsShelved, false);
        }

        return expiration.after(new Date());
    }

    @Override
    public AlarmState getState() {
        // Enabled and Disabled event flags override the flag-derived state; otherwise
        // cleared=false and acked=true, for example, give ActiveAcked.
        if (getNonNull(CommonAlarmProperties.IsEnabledEvent, false)) {
            return AlarmState.Enabled;
        }

        if (getNonNull(CommonAlarmProperties.IsDisabledEvent, false)) {
            return AlarmState.Disabled;
        }

        return AlarmState.get(this.cleared, acked);
    }


    @Override
    public AlarmStateTransition getLastEventState() {
        // First, check to see if we are specifying it explicitly
        // Otherwise default to implicit behavior
        AlarmStateTransition defined = super.get(CommonAlarmProperties.EventState);

        if (defined != null) {
            return defined;
        }

        // System-acked alarms: the ack data's system ack flag indicates the ack state
        if (getNonNull(CommonAlarmProperties.SystemAck, false)) {
            // For system-acked alarms, Ack is reported only when the ack snapshot itself carries
            // the SystemAck flag; otherwise the cleared flag alone picks Clear or Active.
            if (getAckData() != null && getAckData().getNonNull(CommonAlarmProperties.SystemAck, false)) {
                return AlarmStateTransition.Ack;
            }
            return cleared ? AlarmStateTransition.Clear : AlarmStateTransition.Active;
        }

        // When both flags are set, the later snapshot wins: clear at 200 and ack at 150 give
        // Clear, and equal times also give Clear. If either snapshot is missing, the result is
        // Ack.
        if (acked && cleared) {
            EventData clearData = getClearedData();
            EventData ackData = getAckData();

            if (clearData != null && ackData != null && clearData.getTimestamp() >= ackData.getTimestamp()) {
                return AlarmStateTransition.Clear;
            } else {
                return AlarmStateTransition.Ack;
            }
        } else {
            // With one flag set, Ack takes precedence over Clear; with neither set, the result is
            // Active.
            return acked ? AlarmStateTransition.Ack : cleared ? AlarmStateTransition.Clear : AlarmStateTransition.Active;
        }
    }

    @Override
    public EventData getActiveData() {
        return activeDataRef.get();
    }

    @Override
    public EventData getClearedData() {
        return clearDataRef.get();
    }

    @Override
    public EventData getAckData() {
        return ackDataRef.get();
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        // Same lookup as get(), but it returns the property's default instead of null when nothing
        // is found.
        return get(prop, true);
    }

    @Override
    public <T> T get(Property<T> prop) {
        return get(prop, false);
    }

    /**
     * These properties are served from fields and flags rather than stored values; contains()
     * reports all of them as present.
     */
    private static final Set<Property<?>> SPECIAL_PROPS = new HashSet<>(
        Arrays.asList(
            Name, Priority, DisplayPath, Source, DisplayPathOrSource, EventId,
            State, EventState, IsAcked, IsClear, IsActive, ActiveTime,
            ClearTime, AckTime, ItemPath, ItemName, FullItemPath, Notes,
            AckDuration, ActiveDuration
        )
    );

    @SuppressWarnings("unchecked")
    protected <T> T get(Property<T> prop, boolean retDefault) {
        // Built-in properties are matched one at a time. Members with no branch here, such as
        // ItemPath or AckDuration, fall through to the general lookup below.
        if (SPECIAL_PROPS.contains(prop)) {
            if (Name.equals(prop)) {
                return (T) getName();
            } else if (Priority.equals(prop)) {
                return (T) getPriority();
            } else if (DisplayPath.equals(prop)) {
                return (T) getDisplayPath();
            } else if (Source.equals(prop)) {
                return (T) getSource();
            } else if (DisplayPathOrSource.equals(prop)) {
                return (T) getDisplayPathOrSource();
            } else if (EventId.equals(prop)) {
                return (T) getId();
            } else if (State.equals(prop)) {
                return (T) getState();
            } else if (EventState.equals(prop)) {
                return (T) getLastEventState();
            } else if (IsAcked.equals(prop)) {
                return (T) Boolean.valueOf(isAcked());
            } else if (IsClear.equals(prop)) {
                return (T) Boolean.valueOf(isCleared());
            } else if (IsActive.equals(prop)) {
                return (T) Boolean.valueOf(!isCleared());
            } else if (Notes.equals(prop)) {
                return (T) getNotes();
            } else if (ActiveTime.equals(prop)) {
                // The Date is built from the active snapshot's timestamp, so there is no value
                // until active data exists.
                return getActiveData() != null ? (T) new Date(getActiveData().getTimestamp()) : null;
            } else if (ClearTime.equals(prop)) {
                // ClearTime and AckTime are null unless the matching flag is set, even if a
                // snapshot exists from a copy.
                return isCleared() && getClearedData() != null ? (T) new Date(getClearedData().getTimestamp()) : null;
            } else if (AckTime.equals(prop)) {
                return isAcked() && getAckData() != null ? (T) new Date(getAckData().getTimestamp()) : null;
            }
        }

        // Lookup order after the built-ins: calculated value, own properties, ack data (if acked),
        // clear data (if cleared), then active data. A later phase therefore shadows the same
        // property in an earlier one.
        if (prop instanceof CalculatedProperty) {
            return (T) ((CalculatedProperty) prop).calculateValue(this);
        } else if (super.contains(prop)) {
            return super.get(prop);
        } else if (isAcked() && getAckData() != null && getAckData().contains(prop)) {
            return getAckData().get(prop);
        } else if (isCleared() && getClearedData() != null && getClearedData().contains(prop)) {
            return getClearedData().get(prop);
        } else if (getActiveData() != null && getActiveData().contains(prop)) {
            return getActiveData().get(prop);
        }

        // With retDefault false, a property found nowhere yields null.
        return retDefault ? prop.getDefaultValue() : null;
    }

    @Override
    public boolean contains(Property<?> prop) {
        // Follows the same source order as get() but skips calculated properties. Built-ins always
        // count as present, even when get() would return null, such as ClearTime before clearing.
        if (SPECIAL_PROPS.contains(prop)) {
            return true;
        } else if (super.contains(prop)) {
            return true;
        } else if (isAcked() && getAckData() != null && getAckData().contains(prop)) {
            return true;
        } else if (isCleared() && getClearedData() != null && getClearedData().contains(prop)) {
            return true;
        } else if (getActiveData() != null && getActiveData().contains(prop)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Includes the derived state and all three snapshots, followed by the inherited property
        // set's own text.
        return String.format("{Source: '%s', Display Path: '%s', UUID: '%s', Current State: '%s', Priority: '%s', Active Data: %s, Clear Data: %s, Ack Data: %s, Runtime Data: %s}",
            getSource(),
            getDisplayPath(),
            getId(),
            getState(),
            getPriority(),
            getActiveData(),
            getClearedData(),
            getAckData(),
            super.toString());
    }

    @Override
    public boolean equals(Object obj) {
        // Any AlarmEvent can match, not only this class. Ids, the inherited property sets, derived
        // states and the three snapshots are compared in order, and the first difference ends the
        // check.
        if (obj instanceof AlarmEvent) {
            AlarmEvent that = (AlarmEvent) obj;
            if (!TypeUtilities.equals(getId(), that.getId())) {
                return false;
            } else if (!super.equals(that)) {
                return false;
            } else if (!TypeUtilities.equals(getState(), that.getState())) {
                return false;
            } else if (!TypeUtilities.equals(getAckData(), that.getAckData())) {
                return false;
            } else if (!TypeUtilities.equals(getActiveData(), that.getActiveData())) {
                return false;
            } else if (!TypeUtilities.equals(getClearedData(), that.getClearedData())) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }
}
