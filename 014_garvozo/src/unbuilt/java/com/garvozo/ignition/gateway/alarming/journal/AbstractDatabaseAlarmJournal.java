/*
 * Database-backed alarm journal base that holds configuration state shared with subclasses: the
 * enabled, query-only and initialized flags, the minimum priority, shelved handling, the prune
 * period and three filter lists. Writes pass through shouldSkipEvent, which rejects them while an
 * enabled journal is not yet initialized and otherwise applies the priority and flag rules of
 * isEventStorable. matchesFilter applies the source, display-path and either-of filter lists.
 * registerPruneTask schedules the subclass's maintenance task under taskOwnerId, and shutdown
 * unregisters every task under that owner. JournalDataToAlarmEvent rebuilds alarm events from
 * query rows, reading back the flag bits that AbstractAlarmJournal writes.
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
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;

public abstract class AbstractDatabaseAlarmJournal extends AbstractAlarmJournal {

	protected LoggerEx log;
	protected final GatewayContext context;
	
	String name;
	boolean enabled = false;
	boolean queryOnly = false;
	/**
	 * Until this is true, shouldSkipEvent rejects every event of an enabled journal.
	 */
	boolean initialized = false;
	int minPriority = 0;
	boolean allowShelved = false;
	/**
	 * When true, the not-initialized error is not logged again, but the event is still skipped.
	 */
	boolean errored = false;
	
	/**
	 * Owner key under which the prune task is registered and under which shutdown removes all
	 * tasks.
	 */
	String taskOwnerId;
	/**
	 * Prune interval in milliseconds; zero or less means no prune task is registered.
	 */
	long prunePeriod = 0L;
	boolean shutdown = false;
	EnumSet<EventPropertyType> storedEventProps;
	/**
	 * A null or empty filter list matches every event (see matchesFilterList).
	 */
	List<SimplePatternSearcher> sourceFilterList;
	List<SimplePatternSearcher> displayPathFilterList; 
	List<SimplePatternSearcher> displayPathOrSourceFilterList;
	

	AbstractDatabaseAlarmJournal(@Nonnull GatewayContext context) {
		this.context = context;
		log = AlarmLoggers.Journal.createSubLogger(this.getClass().getSimpleName());
	}

	protected GatewayContext getContext() {
		return context;
	}

	@Override
	@Nullable
	public String getName() {
		return name;
	}
	

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public boolean isQueryOnly() {
		return queryOnly;
	}

	@Override
	public void shutdown() {
		log.debugf("Shutting down alarm journal '%s'", name);
		shutdown = true;
		// Removes every task registered under taskOwnerId, the prune task included.
		context.getExecutionManager().unRegisterAll(taskOwnerId);
	}

	protected boolean shouldSkipEvent(String source, String dispPath, String uuid,
	                                  int priority, int eventType, int eventFlags) {

		if(enabled && !initialized) {
			if(!errored) {
				log.error("Attempted to store alarm information before " +
						"journal system was initialized. Data will not be stored.");
			}
			return true;
		}

		return !isEventStorable(priority, eventFlags);
	}

	protected boolean isEventStorable(int priority, int eventFlags) {
		// Example: with minPriority 2 and allowShelved false, priority 3 with flags 2 is rejected
		// and priority 1 with flags 1 is stored; a disabled journal stores nothing.
		Flags flags = new Flags(eventFlags);
		// system events (1) are always stored; others need the minimum priority and, unless allowed, must not be shelved (2)
		return enabled && (flags.hasFlag(1) || 
						(minPriority <= priority && (allowShelved || !flags.hasFlag(2))) );
	}
	
	@Override
	public boolean matchesFilter(@Nullable AlarmEvent event) {
		// A null event never matches.
		boolean doesMatchFilter = false;
		if (event != null) {
			String sourceStr = "";
			String displayPathStr = "";
			if (event.getSource() != null) {
				sourceStr = event.getSource().toString();
			}
			if(event.getDisplayPath() != null) {
				displayPathStr = event.getDisplayPath().toString();
			}
			// All three lists must pass; the last passes on a match against either the source or
			// the display path, and a missing source or path is tested as an empty string.
			doesMatchFilter = 
				matchesFilterList(sourceFilterList, sourceStr) &&
				matchesFilterList(displayPathFilterList, displayPathStr) &&
				(matchesFilterList(displayPathOrSourceFilterList, sourceStr) ||
				matchesFilterList(displayPathOrSourceFilterList, displayPathStr));
		}
		return doesMatchFilter;
	}

	
	@Contract("null, _ -> true")
	private static boolean matchesFilterList(@Nullable List<SimplePatternSearcher> patternList, @Nullable String source) {
		// No patterns means a match; otherwise any single matching pattern is enough, and a null
		// string never matches.
		if (patternList != null && !patternList.isEmpty()) {
			boolean matchesSource = false;
			if (source == null) {
				return false;
			}
			for (SimplePatternSearcher pattern : patternList) {
				matchesSource = matchesSource || pattern.matches(source);
			}
			return matchesSource;
		}
		return true;
	}

	protected abstract Runnable getJournalMaintenanceTask();

	protected void registerPruneTask() {
		// The interval is capped at the ignition.alarmjournal.prunetimeinterval system property in
		// minutes (10 by default), converted to ms; e.g. prunePeriod 3,600,000 with the default
		// gives 600,000.
		if (prunePeriod > 0) {
			context.getExecutionManager().register(
					taskOwnerId,
					"PruneMaintenanceTask",
					getJournalMaintenanceTask(),
					(int)Math.min(prunePeriod, 
								TimeUnits.toMillis(Double.valueOf(Integer.getInteger("ignition.alarmjournal.prunetimeinterval", 10)), 
									TimeUnits.MIN)));
			log.debugf("Journal maintenance task registered at %s ms", prunePeriod);
		} else {
			log.debug("Will not register pruning task, journal maintenance is disabled.");
		}
	}


	/**
	 * Converts query rows into alarm events; each row must hold, in this order, the journal id,
	 * event UUID, source, display path, priority, event time, transition and flags.
	 */
	protected static class JournalDataToAlarmEvent implements Function<List<List<Object>>, List<AlarmEvent>> {

		private final BiConsumer<Long, EventData> sideEffect;


		/**
		 * Creates a new translator from the rows of the alarm event journal to a list of alarm events.
		 * @param sideEffect A callback that will be called for each row the transformation acts on,
		 *                   and passed the ID of the journal entry from the database and the event data
		 *                   that was synthesized from it.
		 */
		JournalDataToAlarmEvent(@Nullable BiConsumer<Long, EventData> sideEffect) {
			this.sideEffect = sideEffect;
		}


		@Override
		public List<AlarmEvent> apply(List<List<Object>> queryResult) {
			// Produces one event per row in row order; an empty result gives an empty list.
			List<AlarmEvent> alarmEvents = new ArrayList<>();
			for (List<Object> row : queryResult) {
				alarmEvents.add(handleRow(row));
			}
			return alarmEvents;
		}


		private AlarmEvent handleRow(List<Object> row) {
			Long dbId = TypeUtilities.toLong(row.get(0));
			String uuid = TypeUtilities.toString(row.get(1));
			String rawSource = TypeUtilities.toString(row.get(2));
			String rawDispPath = TypeUtilities.toString(row.get(3));
			int rawPrio = TypeUtilities.toInteger(row.get(4));
			Date eventTime = TypeUtilities.toDate(row.get(5));
			int evtType = TypeUtilities.toInteger(row.get(6));
			int evtFlags = TypeUtilities.toInteger(row.get(7));

			AlarmStateTransition type = AlarmStateTransition.fromIntValue(evtType);
			AlarmPriority almPrio = AlarmPriority.fromIntValue(rawPrio);
			// A blank display path or source becomes null on the rebuilt event.
			String dispPath = StringUtils.isBlank(rawDispPath) ? null : rawDispPath;
			QualifiedPath source = StringUtils.isBlank(rawSource) ? null : QualifiedPath.parseSafe(rawSource);
			UUID evtId;
			// A malformed stored id is replaced by a random UUID instead of failing the row.
			try {
				evtId = UUID.fromString(uuid);
			} catch(IllegalArgumentException ie) {
				evtId = UUID.randomUUID();
			}

			AlarmEvent ret = new BasicAlarmEvent(evtId, source, dispPath, almPrio);
			// A single EventData stamped with the row time carries this row's transition and is
			// the one handed to sideEffect.
			EventData data = new EventData(eventTime.getTime(), new BasicPropertySet());
			if (Flags.hasFlag(evtFlags, 1)) {
				ret.set(CommonAlarmProperties.IsSystemEvent, true);
			}
			if (Flags.hasFlag(evtFlags, 2)) {
				ret.set(CommonAlarmProperties.IsShelved, true);
			}
			boolean sysAck = false;
			if (Flags.hasFlag(evtFlags, 4)) {
				data.set(CommonAlarmProperties.SystemAck, true);
				sysAck = true;
			}
			
			// An unknown transition value leaves the event without state or transition data.
			if(type != null) {
				ret.set(CommonAlarmProperties.EventState, type);
				switch(type) {
					case Active:
						ret.active(data);
						break;
					case Clear:
						ret.clear(data);
						break;
					case Ack:
						// 16: the alarm was already cleared
						if (Flags.hasFlag(evtFlags, 16)) {
							ret.clear(data);
						}
						ret.acknowledge(data);
						if (sysAck) {
							data.set(CommonAlarmProperties.AckUser, SYS_ACK_USR_EVT_LIMIT);
						}
						break;
				}
			}

			// 8: the alarm was already acknowledged
			if(type != AlarmStateTransition.Ack && 
					(sysAck || Flags.hasFlag(evtFlags, 8))) {
				// Non-ack rows for an already-acked alarm get a separate ack record at the same
				// time, so the rebuilt event reports acknowledged; e.g. flags 8 on an Active row
				// yields an active, acked event with no AckUser.
				EventData ackData = new EventData(eventTime.getTime(), new BasicPropertySet());
				if(sysAck) {
					ackData.set(CommonAlarmProperties.AckUser, SYS_ACK_USR_AUTO);
				}
				ret.acknowledge(ackData);
			}

			// The callback is optional and receives the database id with the transition's data,
			// not the separate ack data.
			if (sideEffect != null) {
				sideEffect.accept(dbId, data);
			}

			return ret;
		}

	};

}
