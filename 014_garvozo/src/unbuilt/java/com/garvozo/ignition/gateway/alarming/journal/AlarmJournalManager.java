/*
 * Keeps a registry of alarm journals, built from persisted JournalSettings records and indexed
 * both by settings id and by lower-cased name. setup must run before startup: it updates the
 * record schema and registers a listener, so that later record adds, updates and deletes create,
 * replace or shut down journals. startup then builds a journal for each stored record. Queries
 * find one journal by name, while stored events go to every enabled journal. Both maps are guarded
 * by dataLock.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmLoggers;
import com.garvozo.ignition.gateway.alarming.config.JournalSettings;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class AlarmJournalManager {

	GatewayContext context;
	Object dataLock;
	Map<Long, AlarmJournal> byId;
	Map<String, AlarmJournal> byName;
	LoggerEx log;
	/**
	 * Adds and updates both go through createJournal, which replaces any journal already
	 * registered under the same id.
	 */
	IRecordListener<JournalSettings> settingsListener = new IRecordListener<JournalSettings>() {
		@Override
		public void recordAdded(JournalSettings record) {
			createJournal(record);
		}

		@Override
		public void recordDeleted(KeyValue key) {
			shutdownJournal(key.getAsLong());
		}

		@Override
		public void recordUpdated(JournalSettings record) {
			createJournal(record);
		}
	};
	
	public AlarmJournalManager() {
		dataLock = new Object();
		byId = new HashMap<Long, AlarmJournal>();
		byName = new HashMap<String, AlarmJournal>();
		log = AlarmLoggers.Journal;
	}
	
	public void setup(GatewayContext context) throws Exception {
		this.context = context;
		context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{JournalSettings.META});
		JournalSettings.META.addRecordListener(settingsListener);
	}
	
	public void startup() {
		// The query result may be null, which is treated as zero profiles.
		List<JournalSettings> settings = context.getPersistenceInterface().query(new SQuery<JournalSettings>(JournalSettings.META));
		log.debugf("Starting alarm journal manager... %d profiles found.", settings == null ? 0 : settings.size());
		if(settings != null)
			for(JournalSettings js : settings) {
				createJournal(js);
			}
	}
	
	protected void createJournal(JournalSettings settings) {
		// The journal is built outside the lock; only registration and startup hold dataLock.
		AlarmJournal j = new AlarmJournal(context, settings);
		log.debugf("Registering journal '%s'", settings.getName());
		synchronized(dataLock) {
			// shutdownJournal takes dataLock again, which works because Java monitors are
			// reentrant. It also drops the old name, so a renamed journal leaves no stale name
			// entry.
			this.shutdownJournal(settings.getId()); //If a journal exists for this id, shut it down first.
			byId.put(settings.getId(), j);
			// Lower-casing makes name lookup case-insensitive: "Main" and "MAIN" reach the same
			// journal. A second journal whose name differs only in case replaces the first in
			// byName, but both stay in byId.
			byName.put(j.getName().toLowerCase(), j);
			j.startup();
		}
	}
	
	public void shutdown() {
		log.debug("Shutting down alarm journal manager...");
		// The listener is removed first so no record change can register a journal during
		// teardown.
		JournalSettings.META.removeRecordListener(settingsListener);
		synchronized(dataLock) {
			for(Long id : byId.keySet()) {
				AlarmJournal j = byId.get(id);
				j.shutdown();
			}
			byId.clear();
		}
	}
	
	protected void shutdownJournal(Long id) {
		log.debugf("Shutting down journal '%d'", id);
		AlarmJournal j;
		synchronized(dataLock) {
			j = byId.remove(id);
			if(j != null)
				byName.remove(j.getName().toLowerCase()); //names are registered in lower case
		}
		// The journal is shut down after the lock is released.
		if(j != null) {
			j.shutdown();
		}
	}
	
	public List<String> getAvailableJournalProfiles() {
		synchronized(dataLock) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<String>(byName.keySet());
		}
	}
	
	public AlarmQueryResult query(String profile, AlarmFilter filter) throws Exception {
		if(StringUtils.isBlank(profile)) {
			throw new IllegalArgumentException("No alarm journal profile specified.");
		}
		
		AlarmJournal j;
		synchronized(dataLock) {
			// The lock is released before querying, so a slow query does not block registration or
			// event storage.
			j = byName.get(profile.toLowerCase());
		}
		
		if(j == null) {
			throw new IllegalArgumentException("The alarm journal profile '" + profile + "' does not exist.");
		} else if (j.isEnabled() == false) {
			throw new IllegalStateException("The alarm journal profile '" + profile + "' cannot be queried, it is currently disabled.");
		} else {
			return j.query(filter);
		}
	}
	
	public void storeEvent(AlarmEvent event, AlarmStateTransition transition) {
		if(log.isTraceEnabled()) {
			log.tracef("Will store event '%s/%s' to the configured alarm journals.", event.getId(), transition);
		}
		
		// The lock is held across every journal's store call, so registration waits until each
		// enabled journal has taken the event.
		synchronized(dataLock) {
			for(AlarmJournal j : byId.values()) {
				if(j.isEnabled()) {
					j.storeEvent(event, transition);
				} else {
					log.tracef("Will not store event '%s/%s' to journal '%s',  journal is disabled.", event.getId(), transition, j.getName());
				}
			}
		}
	}

	public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
		synchronized(dataLock) {
			for(AlarmJournal j : byId.values()) {
				if(j.isEnabled())
					j.storeSystemEvent(eventSource, data);
				else {
					log.tracef("Will not store system event '%s' to journal '%s',  journal is disabled.", eventSource, j.getName());
				}
			}
		}
	}
}
