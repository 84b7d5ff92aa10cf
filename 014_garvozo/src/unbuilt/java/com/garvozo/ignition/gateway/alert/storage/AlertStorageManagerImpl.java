/*
 * Keeps the alert storage profile types, keyed by type id, and the live storage profiles, keyed by
 * record id, and rebuilds a profile each time its persisted record is added, updated or deleted.
 * Alarm events from the gateway alarm manager are wrapped as alert messages and passed to each
 * profile whose system, path, state name and severity filters accept them. setup must run before
 * startup, because startup registers the built-in datasource type into the map that setup creates,
 * subscribes to record changes and loads the existing records. shutdown unsubscribes and nulls
 * both maps, after which checkState rejects lookups. The alarm listener is added when a profile is
 * added and removed when the last one is deleted or on shutdown.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import fenmevik.dataset.SQuery;

/**
 * The real storage manager.
 */
public class AlertStorageManagerImpl extends AlertStorageManager implements IRecordListener<AlertStorageProfileRecord>, AlarmListener {

	IgnitionGateway context;

	private Map<String, AlertStorageProfileType> profileTypes;
	/**
	 * The monitor of this map guards both iteration over it and nameCache.
	 */
	private Map<Long, Wrapper> profiles;
	
	/**
	 * Maps lower-cased profile names to record ids. lookup fills it lazily, and every add or
	 * delete clears it, so renamed or removed profiles never leave stale entries.
	 */
	@GuardedBy("profiles")
	private Map<String,Long> nameCache;
	
	Logger log;	

	/**
	 * Tracks whether this object is registered with the alarm manager, so manageListener only
	 * calls add or remove when the wanted state changes.
	 */
	boolean listenerRegistered = false;
	
	public AlertStorageManagerImpl() {
		Logger.getLogger("Alerting.Storage"); //$NON-NLS-1$
		log = Logger.getLogger("Alerting.Storage.StorageManager"); //$NON-NLS-1$

	}
	
	// Extension point stuff (not to be confused with profile stuff)
	public void addAlertStorageProfileType(AlertStorageProfileType type) throws Exception {
		// The type's settings record schema is updated before the type goes into the map.
		if (type.getSettingsRecordType() != null) {
			context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{type.getSettingsRecordType()});
		}
		
		profileTypes.put(type.getTypeId(), type);
		
		// Profiles created earlier under this type id, for example as NoType placeholders, are
		// rebuilt. Their ids are collected under the lock, and each record is then reloaded and
		// rebuilt after the lock is released. A record that can no longer be found is skipped.
		List<Long> toRecreate = new ArrayList<Long>();
		
		synchronized(profiles) {
			for(Wrapper w: profiles.values()) {
				if(w.type.equals(type.getTypeId())) toRecreate.add(w.id);
			}
		}
		
		for(Long id: toRecreate) {
			AlertStorageProfileRecord profile = context.getPersistenceInterface().find(AlertStorageProfileRecord.META, id);
			if(profile != null) recordUpdated(profile);
		}
	}
	

	@Override
	public AlertStorageProfile getProfile(Long id) {
		checkState();
		// Returns null for an unknown id.
		Wrapper w = profiles.get(id);
		if(w != null) return w.profile;
		return null;
	}
	
	@Override
	public AlertStorageProfile getProfile(String name) {
		checkState();
		
		Long id = lookup(name);
		if(id != null) return getProfile(id);
		return null;
	}

	@Override
	public List<String> getProfileNames() {
		checkState();
		List<String> ret = new ArrayList<String>();
	
		synchronized(profiles) {
			for(Wrapper w : profiles.values()) {
				ret.add(w.name);
			}
		}
		
		return ret;
	}
	
	/**
	 * Checks the cache first. On a miss it scans the profiles and caches the first
	 * case-insensitive match, so "Main" and "MAIN" both resolve through the key "main". Unknown
	 * names are not cached, so each miss scans again. If two profiles differ only in case,
	 * whichever the scan reaches first wins.
	 */
	private Long lookup(String name) {
		synchronized(profiles) {
			Long id = nameCache.get(name.toLowerCase());
			
			if(id == null) {
				for(Wrapper w: profiles.values()) {
					if(w.name.equalsIgnoreCase(name)) {
						id = w.id;
						nameCache.put(name.toLowerCase(), w.id);
						break;
					}
				}
			}
			
			return id;
		}
	}
	
	/**
	 * profiles is null before startup and after shutdown.
	 */
	private void checkState() {
		if(profiles == null) throw new RuntimeException("Alert storage manager not available."); //$NON-NLS-1$
	}
	
	// Root stuff
	public void setup(IgnitionGateway context) throws Exception {
		this.context = context;
		
		// Created here rather than in startup because startup calls addAlertStorageProfileType,
		// which writes to this map.
		profileTypes = Collections.synchronizedMap(new HashMap<String, AlertStorageProfileType>());
		
    	context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{PersistentAlertStorageRecord.META, AlertStorageProfileRecord.META});
		
	}

	public void startup() throws Exception {
		log.info("Starting up..."); //$NON-NLS-1$
		
		profiles = Collections.synchronizedMap(new HashMap<Long, Wrapper>());
		// nameCache is assigned while holding the new map's monitor, matching its guard.
		synchronized(profiles) {nameCache = new HashMap<String,Long>();} 
		
	
		// The built-in type is registered before records load, so profiles of that type are not
		// created as NoType placeholders.
		addAlertStorageProfileType(new DatasourceAlertStorageProfileType(context));
		
		// The record listener is added before the initial query. A record reported by both the
		// listener and the query is just rebuilt, because recordAdded replaces by id.
		AlertStorageProfileRecord.META.addRecordListener(this);
		
		List<AlertStorageProfileRecord> profileRecords = context.getPersistenceInterface().query(new SQuery<AlertStorageProfileRecord>(AlertStorageProfileRecord.META));
		for(AlertStorageProfileRecord record : profileRecords) {
			recordAdded(record);
		}
		

	}

	protected void manageListener(boolean shouldBeRegistered) {
		if(listenerRegistered != shouldBeRegistered) {
			if(shouldBeRegistered) {
				context.getAlarmManager().addListener(null, this);
				listenerRegistered = true;
			}
			else {
				context.getAlarmManager().removeListener(null, this);
				listenerRegistered = false;
			}
		}
	}
	
	/**
	 * The wrapper never holds a null profile. An unknown type gives a NoType placeholder, and an
	 * exception from the type is logged and gives a Faulted placeholder. Both placeholders throw
	 * on query and ignore alerts.
	 */
	private Wrapper createProfile(AlertStorageProfileRecord record) {
		AlertStorageProfileType type = profileTypes.get(record.getType());
		
		AlertStorageProfile profile = null;
		
		if(type != null) {
			try {
				profile = type.createNewProfile(record, context);
			}
			catch(Exception e) {
				log.error(e);
				profile = new FaultedAlertStorageProfile(record.getType(), e);
			}
		}
		else {
			profile = new NoTypeAlertStorageProfile(record.getType());
		}
		
		Wrapper w = new Wrapper(record.getId(), record.getName(), record.getType(), profile);
		w.setFilters(record);
		return w;
	}
	
	
	@Override
	public void recordAdded(AlertStorageProfileRecord record) {
		// The profile is built outside the lock. put replaces any wrapper with the same id, which
		// is what makes recordUpdated work. The name cache is cleared because the name may have
		// changed.
		Wrapper profile = createProfile(record);
		
		synchronized(profiles) {
			profiles.put(record.getId(), profile);
			nameCache.clear();
		}
		
		manageListener(true);
	}

	@Override
	public void recordDeleted(KeyValue key) {
		synchronized(profiles) {
			profiles.remove(key.getAsLong());
			nameCache.clear();
		}
		
		// The size is read after the lock is released. Deleting the last profile unregisters the
		// alarm listener.
		manageListener(profiles.size() > 0);
	}

	@Override
	public void recordUpdated(AlertStorageProfileRecord record) {
		// An update rebuilds the profile from the record, and the new wrapper replaces the old one
		// under the same id.
		recordAdded(record);
	}

	public void shutdown() {
		log.info("Shutting down..."); //$NON-NLS-1$
		AlertStorageProfileRecord.META.removeRecordListener(this);
		manageListener(false);
		// With these fields nulled, checkState throws and receiveAlert returns early.
		profileTypes = null;
		profiles = null;
	}

	private static class NoTypeAlertStorageProfile extends AlertStorageProfile {
		String type;

		public NoTypeAlertStorageProfile(String type) {
			this.type = type;
		}

		@Override
		public List<AlertEvent> query(AlertEventFilterParams filterParams, Date startTimestampFilter, Date endTimestampFilter, String sort) throws Exception {
			throw new Exception("No profile type \"" + type + "\"");
		}
		
		@Override
		public void receiveAlert(AlertMessage alert) {

		}	
	}
	
	private static class FaultedAlertStorageProfile extends AlertStorageProfile {
		String type;
		Exception fault;

		public FaultedAlertStorageProfile(String type, Exception fault) {
			this.type = type;
			this.fault = fault;
		}

		@Override
		public List<AlertEvent> query(AlertEventFilterParams filterParams, Date startTimestampFilter, Date endTimestampFilter, String sort) throws Exception {
			throw new Exception("Unable to create storage profile. " + fault.toString());
		}
		
		@Override
		public void receiveAlert(AlertMessage alert) {

		}	
	}

	/**
	 * Drops alerts when this gateway is not the active redundancy node, when the alert is null,
	 * and when it is an update.
	 */
	public void receiveAlert(AlertMessage alert) {
		
		try {
			// Filter on redundancy
			if(!context.getRedundancyManager().isActive()) return;
			if(alert == null) return;
			if(alert.isUpdate()) return;
			
			// A local copy of the field, so a concurrent shutdown that nulls it cannot break the
			// method partway through.
			Map<Long, Wrapper> profiles = this.profiles;
			if(profiles == null) return;
			
			List<Wrapper> toReceive = new ArrayList<Wrapper>(profiles.size());
			
			// Filter on profile filters
			synchronized(profiles) {
				for(Wrapper w: profiles.values()) {
					if(FilterUtilities.checkFilters(w.systemFilter, w.pathFilter, w.stateNameFilter, w.minSeverity, w.maxSeverity, alert)) {
						toReceive.add(w);
					}
					else {
						if(log.isDebugEnabled()) log.debug("Alert \"" + alert + "\" did not pass through filters in alert storage manager");
					}
				}
			}
			
			// Delivery happens after the lock is released, so a slow profile does not block record
			// changes. An exception from one profile is logged and does not stop delivery to the
			// others.
			for(Wrapper w: toReceive) {
				try {
					w.profile.receiveAlert(alert);
				}
				catch(Exception ex) {
					log.warn("Alert storage profile \"" + w.name + "\" threw an exception on receive.", ex);
				}
			}
			
		}
		catch(Exception e) {
			log.error("Error processing alarm.", e);
		}
	}

	@Override
	public ExtensionPointType getExtensionPoint(String typeId) {
		// Returns null for an unknown type id.
		return profileTypes.get(typeId);
	}

	public List<? extends ExtensionPointType> getExtensionPoints() {
		List<AlertStorageProfileType> types = null;
		// A synchronized map's values view must be iterated under the map's monitor. The copy is
		// then sorted outside the lock.
		synchronized(profileTypes) {
			types = new ArrayList<AlertStorageProfileType>(profileTypes.values());
		}
		
		Collections.sort(types, new ExtensionPointTypeComparator());
		return types;
	}

	/**
	 * Pairs a profile with its record id, name and type id, plus filter values copied from the
	 * record when the wrapper is built.
	 */
	private class Wrapper {
		long id;
		String name;
		String type;
		AlertStorageProfile profile;
		
		String systemFilter;
		String pathFilter;
		String stateNameFilter;
		AlertSeverity minSeverity;
		AlertSeverity maxSeverity;
		
		public Wrapper(long id, String name, String type, AlertStorageProfile profile) {
			super();
			this.id = id;
			this.name = name;
			this.type = type;
			this.profile = profile;
		}
		
		public void setFilters(AlertStorageProfileRecord record) {
			systemFilter = record.getSystem();
			pathFilter = record.getPath();
			stateNameFilter = record.getStateName();
			
			minSeverity = record.getMinSeverity();
			maxSeverity = record.getMaxSeverity();
			
		}
		
		
	}

	@Override
	public void onActive(AlarmEvent evt) {
		// The size check avoids building an adapter when no profiles exist. Each callback tags the
		// event with its matching AlarmStateTransition.
		if(profiles.size() > 0) receiveAlert(new AlertEventAlarmAdapter(evt, AlarmStateTransition.Active));
	}

	@Override
	public void onClear(AlarmEvent evt) {
		if(profiles.size() > 0) receiveAlert(new AlertEventAlarmAdapter(evt, AlarmStateTransition.Clear));
	}

	@Override
	public void onAcknowledge(AlarmEvent evt) {
		if(profiles.size() > 0) receiveAlert(new AlertEventAlarmAdapter(evt, AlarmStateTransition.Ack));
	}
	
}
