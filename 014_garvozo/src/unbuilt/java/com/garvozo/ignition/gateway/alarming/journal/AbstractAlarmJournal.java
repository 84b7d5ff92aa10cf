/*
 * Shared logic for alarm journals that turns alarm events and system events into flat records and
 * passes them to storeRawEvent. For an event transition, the matching EventData is picked, the
 * event is tested with matchesFilter, and a flag bitmask is built from the shelved, cleared,
 * system-event and system-ack state. The acknowledged bits are added when the alarm is already
 * acked on a non-ack transition. System events get a random id, an empty display path, priority 1
 * and transition 0. getPatternList turns a comma-separated string into pattern searchers for use
 * as filters.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAlarmJournal implements AlarmJournal {


	public AbstractAlarmJournal() {
	}


	@Nullable
	EventData getEventData(AlarmEvent event, AlarmStateTransition transition) {
		// Transitions other than Active, Clear and Ack yield null, which makes storeEvent drop the
		// event.
		switch (transition) {
			case Active:
				return event.getActiveData();
			case Clear:
				return event.getClearedData();
			case Ack:
				return event.getAckData();
			default:
				return null;
		}
	}

	@Override
	public void storeEvent(AlarmEvent event, AlarmStateTransition transition) {
		EventData data = getEventData(event, transition);
		if (data == null) {
			return;
		}
		if (matchesFilter(event)) {
			int flags = buildFlagsForEvent(data, event, 0);
			// On an Active or Clear transition of an already-acked alarm, bit 8 is set, plus bit 4
			// when the event itself carries SystemAck; e.g. clearing a shelved, acked alarm gives
			// 2|16|8 = 26.
			if (transition != AlarmStateTransition.Ack && event.isAcked()) {
				// already acknowledged
				flags |= 8;
				if (event.getNonNull(CommonAlarmProperties.SystemAck, false)) {
					// system acknowledged
					flags |= 4;
				}
			}
			// The display path may be passed as null here, whereas storeSystemEvent passes an
			// empty string.
			storeRawEvent(event.getSource().toString(),
						event.getDisplayPath() == null ? null : event.getDisplayPath().toString(), 
						event.getId().toString(), event.getPriority().getIntValue(), transition.getIntValue(), flags, data);
		}
	}

	@Override
	public void storeSystemEvent(@Nonnull QualifiedPath eventSource, @Nullable EventData data) {
		String dispPath = "";
		String uuid = UUID.randomUUID().toString();
		if (data == null) {
			data = new EventData();
		}
		// priority 1, transition 0, flagged as a system event
		storeRawEvent(eventSource.toString(), dispPath, uuid, 1, 0,
					buildFlagsForEvent(data, null, 1), data);
	}

	@Nonnull
	List<SimplePatternSearcher> getPatternList(@Nullable String inputStr) {
		ArrayList<SimplePatternSearcher> searchPatterns = new ArrayList<>();
		if (StringUtils.isNotEmpty(inputStr)) {
			// Each comma-separated part is trimmed, so "a, b" yields two searchers; null or empty
			// input yields an empty list.
			String[] inputs = inputStr.split(",");
			for (String i : inputs) {
				i = i.trim();
				searchPatterns.add(new SimplePatternSearcher(i, true));
			}
		}
		return searchPatterns;
	}


	/**
	 * Flag bits: 1 system event, 2 shelved, 4 system ack, 8 acknowledged, 16 cleared.
	 */
	static int buildFlagsForEvent(EventData eventData, AlarmEvent event, int baseFlags) {
		int ret = baseFlags;
		// With a null event, as for system events, only the data's SystemAck can add a bit (4)
		// beyond baseFlags.
		boolean shelved = (event != null && event.isShelved());
		boolean isClear = (event != null && event.isCleared());
		if (shelved) {
			ret |= 2;
		}
		if (isClear) {
			ret |= 0x10;
		}
		if (event != null && event.getNonNull(CommonAlarmProperties.IsSystemEvent, false)) {
			ret |= 1;
		}
		if (eventData.getNonNull(CommonAlarmProperties.SystemAck, false)) {
			ret |= 4;
		}

		return ret;
	}
}
