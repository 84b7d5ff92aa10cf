/*
 * Represents one alarm occurrence as a property set whose lookups combine fixed identity fields,
 * lifecycle state and per-transition event data. The active, acknowledge and clear calls record an
 * EventData snapshot and set the matching flags. The protected get then answers built-in alarm
 * properties from those fields and resolves all others by searching local values, then the ack,
 * clear and active snapshots. equals, toString, contains and the getters all read this same state.
 */
package com.garvozo.ignition.common.alarming;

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

public class BasicAlarmEvent extends BasicPropertySet implements AlarmEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Each holds the snapshot for one transition and stays null until that transition is recorded;
	 * the asserts in active, acknowledge and clear expect each to be filled at most once.
	 */
	final AtomicReference<EventData> activeDataRef = new AtomicReference<>();
	final AtomicReference<EventData> ackDataRef = new AtomicReference<>();
	final AtomicReference<EventData> clearDataRef = new AtomicReference<>();

	/**
	 * These flags, not the presence of a snapshot, decide whether the ack and clear data take part
	 * in lookups and in the AckTime and ClearTime values.
	 */
	boolean cleared = false;
	boolean acked = false;

	final UUID id;
	final QualifiedPath sourcePath;
	final StringPath displayPath;
	final String notes;

	AlarmPriority priority = AlarmPriority.Low;

	/**
	 * The convenience constructors all chain to the last one, supplying a random UUID when no id
	 * is given and a null note when none is given.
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
	 * A String display path is parsed with StringPath.parse before it is stored.
	 */
	public BasicAlarmEvent(UUID id, QualifiedPath source, String displayPath, AlarmPriority priority, String notes) {
		this(id, source, StringPath.parse(displayPath), priority, notes);
	}

	public BasicAlarmEvent(UUID id, QualifiedPath source, StringPath displayPath, AlarmPriority priority, String notes) {
		this.id = id;
		this.sourcePath = source;
		this.displayPath = displayPath;
		// A null priority is replaced with Low, so getPriority never returns null for events built
		// through these constructors.
		this.priority = (priority == null ? AlarmPriority.Low : priority);
		this.notes = notes;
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
		// Falls back to the Source property only when the display path is missing or blank. That
		// property is answered by the special-property branch in get, so it yields getSource().
		if ((displayPath == null) || StringUtils.isBlank(displayPath.toString())) {
			QualifiedPath source = get(CommonAlarmProperties.Source);
			// For a source with a "tag" component of "Tank1" and an "alm" component of
			// "HighLevel", the result is "Tank1/HighLevel"; otherwise the whole source path string
			// is returned.
			if (source.hasPathComponent("tag")) {
				return String.format("%s/%s", source.getPathComponent("tag"), source.getPathComponent("alm"));
			}
			return source.toString();
		}
		return displayPath.toString();
	}

	@Override
	public void active(EventData activeData) {
		// The assert only runs when assertions are enabled; without it a second call replaces the
		// stored active data.
		assert activeDataRef.get() == null;
		activeDataRef.set(activeData);
	}

	@Override
	public void acknowledge(EventData ackData) {
		assert ackDataRef.get() == null;
		// Only the first acknowledgement is recorded, and a null argument is replaced with a new
		// EventData stamped with the current time.
		if (!acked) {
			ackDataRef.set((ackData == null ? new EventData() : ackData));
			acked = true;
		}
	}

	@Override
	public void clear(EventData clearData) {
		assert clearDataRef.get() == null;
		// A null argument becomes a new EventData stamped now. There is no flag guard here, so
		// with assertions disabled a later call replaces the earlier clear data.
		clearDataRef.set((clearData == null ? new EventData() : clearData));
		cleared = true;
	}

	@Override
	public boolean isCleared() {
		return cleared;
	}

	@Override
	public boolean isAcked() {
		return acked;
	}

	@Override
	public boolean isShelved() {
		// A shelf expiration overrides the IsShelved flag. With an expiration one minute ahead the
		// result is true, and once that time passes it is false whatever IsShelved holds.
		Date expiration = get(CommonAlarmProperties.ShelfExpiration);
		if (expiration == null) {
			return getOrDefault(CommonAlarmProperties.IsShelved);
		} else {
			return expiration.after(new Date());
		}
	}

	@Override
	public AlarmState getState() {
		return AlarmState.get(cleared, acked);
	}

	@Override
	public AlarmStateTransition getLastEventState() {
		// Acknowledgement outranks clearing, so an event that is both acked and cleared reports
		// Ack.
		return acked ? AlarmStateTransition.Ack
				: cleared ? AlarmStateTransition.Clear : AlarmStateTransition.Active;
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
		return get(prop, true);
	}

	@Override
	public <T> T get(Property<T> prop) {
		return get(prop, false);
	}

	/**
	 * Keys answered from the event's own fields or by calculation. Some members, such as ItemPath
	 * or AckDuration, have no explicit branch in get and are computed only if they are
	 * CalculatedProperty instances.
	 */
	private final static Set<Property<?>> SPECIAL_PROPS = new HashSet<>(Arrays.asList(new CommonAlarmProperties[] {
			CommonAlarmProperties.Name, CommonAlarmProperties.Priority, CommonAlarmProperties.DisplayPath,
			CommonAlarmProperties.Source, CommonAlarmProperties.DisplayPathOrSource, CommonAlarmProperties.EventId,
			CommonAlarmProperties.State, CommonAlarmProperties.EventState, CommonAlarmProperties.IsAcked,
			CommonAlarmProperties.IsClear, CommonAlarmProperties.IsActive, CommonAlarmProperties.ActiveTime,
			CommonAlarmProperties.ClearTime, CommonAlarmProperties.AckTime, CommonAlarmProperties.ItemPath,
			CommonAlarmProperties.ItemName, CommonAlarmProperties.FullItemPath, CommonAlarmProperties.Notes,
			CommonAlarmProperties.AckDuration, CommonAlarmProperties.ActiveDuration }));

	/**
	 * Any key with an explicit branch returns its computed value, shadowing a locally stored value
	 * under the same key and ignoring retDefault. For example, ActiveTime stays null before
	 * activation even through getOrDefault.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T get(Property<T> prop, boolean retDefault) {
		if (SPECIAL_PROPS.contains(prop)) {
			if (CommonAlarmProperties.Name.equals(prop)) {
				return (T) getName();
			} else if (CommonAlarmProperties.Priority.equals(prop)) {
				return (T) getPriority();
			} else if (CommonAlarmProperties.DisplayPath.equals(prop)) {
				return (T) getDisplayPath();
			} else if (CommonAlarmProperties.Source.equals(prop)) {
				return (T) getSource();
			} else if (CommonAlarmProperties.DisplayPathOrSource.equals(prop)) {
				return (T) getDisplayPathOrSource();
			} else if (CommonAlarmProperties.EventId.equals(prop)) {
				return (T) getId();
			} else if (CommonAlarmProperties.State.equals(prop)) {
				return (T) getState();
			} else if (CommonAlarmProperties.EventState.equals(prop)) {
				return (T) getLastEventState();
			} else if (CommonAlarmProperties.IsAcked.equals(prop)) {
				return (T) Boolean.valueOf(isAcked());
			} else if (CommonAlarmProperties.IsClear.equals(prop)) {
				return (T) Boolean.valueOf(isCleared());
			} else if (CommonAlarmProperties.IsActive.equals(prop)) {
				return (T) Boolean.valueOf(!isCleared());
			} else if (CommonAlarmProperties.Notes.equals(prop)) {
				return (T) getNotes();
			} else if (CommonAlarmProperties.ActiveTime.equals(prop)) {
				// Built from the active snapshot's EventTime, so it is null until active has been
				// called.
				return (getActiveData() != null ? (T) new Date(getActiveData().getTimestamp()) : null);
			} else if (CommonAlarmProperties.ClearTime.equals(prop)) {
				// ClearTime and AckTime also require their flag, so a snapshot present without the
				// flag yields null.
				return (isCleared() && getClearedData() != null ? (T) new Date(getClearedData().getTimestamp())
						: null);
			} else if (CommonAlarmProperties.AckTime.equals(prop)) {
				return (isAcked() && getAckData() != null ? (T) new Date(getAckData().getTimestamp()) : null);
			} else if (prop instanceof CalculatedProperty) {
				// Calculated properties are handed this event and may read any of its values.
				return (T) ((CalculatedProperty<?>) prop).calculateValue(this);
			}
		}

		// If I have a local value, use that
		if (super.contains(prop)) {
			// Other keys are looked up in fixed order: locally stored values, then ack data, then
			// clear data, then active data. The first container that has the key wins, even when
			// its value is null.
			return super.get(prop);
		}

		// If I have an ack value, use that
		if (isAcked() && getAckData() != null && getAckData().contains(prop)) {
			return getAckData().get(prop);
		}

		// If I have a clear value, use that
		if (isCleared() && getClearedData() != null && getClearedData().contains(prop)) {
			return getClearedData().get(prop);
		}

		// If I have an active value, use that
		if (getActiveData() != null && getActiveData().contains(prop)) {
			return getActiveData().get(prop);
		}

		// Only when no container has the key does retDefault decide between the property's default
		// and null.
		return (retDefault ? prop.getDefaultValue() : null);
	}

	@Override
	public boolean contains(Property<?> prop) {
		// Every special key reports true even when get would return null for it, such as AckTime
		// before acknowledgement.
		if (SPECIAL_PROPS.contains(prop)) {
			return true;
		}

		// If I have a local value, use that
		if (super.contains(prop)) {
			return true;
		}

		// If I have an ack value, use that
		if (isAcked() && getAckData() != null && getAckData().contains(prop)) {
			return true;
		}

		// If I have a clear value, use that
		if (isCleared() && getClearedData() != null && getClearedData().contains(prop)) {
			return true;
		}

		// If I have an active value, use that
		return (getActiveData() != null && getActiveData().contains(prop));

	}

	@Override
	public String toString() {
		// The Runtime Data part is the inherited property-set text, which holds only locally
		// stored values.
		return String
				.format("{Source: '%s', Display Path: '%s', UUID: '%s', Current State: '%s', Priority: '%s', Active Data: %s, Clear Data: %s, Ack Data: %s, Runtime Data: %s}",
						getSource(), getDisplayPath(), getId(), getState(), getPriority(), getActiveData(),
						getClearedData(), getAckData(), super.toString());
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any AlarmEvent implementation and compares id, the inherited property-set
		// comparison, state and the three snapshots. Source, display path, priority and notes are
		// not compared.
		if (obj instanceof AlarmEvent) {
			AlarmEvent that = (AlarmEvent) obj;
			if (!TypeUtilities.equals(getId(), that.getId())) {
				return false;
			}
			if (!super.equals(that)) {
				return false;
			}
			if (!TypeUtilities.equals(getState(), that.getState())) {
				return false;
			}
			if (!TypeUtilities.equals(getAckData(), that.getAckData())) {
				return false;
			}
			if (!TypeUtilities.equals(getActiveData(), that.getActiveData())) {
				return false;
			}
			if (!TypeUtilities.equals(getClearedData(), that.getClearedData())) {
				return false;
			}
			return true;
		}
		return false;
	}
}
