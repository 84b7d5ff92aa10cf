/*
 * Keeps the gateway's alert notification profiles in memory, keyed by record id, and forwards
 * alarm events to them. setup must run first: it stores the gateway, creates the profile-type map
 * and updates the schemas. startup then creates the profile map, registers the two built-in email
 * types, listens for record changes and instantiates every stored record, while shutdown detaches
 * the listener and nulls both maps. The listener callbacks keep the map in step with the persisted
 * AlertNotificationProfileRecord rows, and publishAlarm turns each Active or Clear transition into
 * one AlertMessage for every enabled profile whose record filters pass
 * FilterUtilities.checkFilters.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.AlertEventAlarmAdapter;
import com.garvozo.ignition.gateway.alert.FilterUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import fenmevik.dataset.SQuery;

/**
 * The alerting mechanism is responsible for keeping track of configured alert
 * notification channels, monitoring for new alerts, and dispatching alert
 * messages to the appropriate notification channels.
 * 
 * Notification Types: 1) Basic Email Notification, 2) Distribution Email Notification.
 */
public class AlertNotificationManagerImpl extends AlertNotificationManager implements IRecordListener<AlertNotificationProfileRecord> {

	/**
	 * Set by setup and used for every persistence, schema and redundancy call, so setup must run
	 * before startup.
	 */
	IgnitionGateway context;
	/**
	 * Maps type id to profile type; created in setup, filled by startup and
	 * addAlertNotificationProfileType, and nulled in shutdown.
	 */
	private Map<String, AlertNotificationProfileType> profileTypes;
	/**
	 * Maps record id to live profile; it exists only between startup and shutdown, and checkState
	 * and publishAlarm treat null as not running.
	 */
	private Map<Long,AlertNotificationProfile> profiles;

	Logger log;

	public AlertNotificationManagerImpl() {
		super();
		LogManager.getLogger("Alerting.Notification").info("Alert notification system created.");
		log = Logger.getLogger("Alerting.Notification.NotificationManager");
	}

	/**
	 * Add an available alert notification channel type.
	 *
	 * @param type
	 *            The alert notification profile type.
	 */
	public void addAlertNotificationProfileType(AlertNotificationProfileType type) throws Exception {
		// A type's settings record schema is brought up to date before the type is put into
		// profileTypes.
		if (type.getSettingsRecordType() != null) {
			context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
		}
		// Registering the same type id again replaces the earlier type.
		profileTypes.put(type.getTypeId(), type);
	}

	/**
	 * Return the current alert notification profiles
	 *
	 * @return A view of the current AlertNotificationProfiles
	 */
	public Collection<AlertNotificationProfile> getProfiles() {
		// Returns the map's live values view rather than a copy, so it reflects later adds and
		// removes.
		return profiles.values();
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.alert.notification.AlertNotificationManager#getProfileForProject(java.lang.String)
	 */
	public AlertNotificationProfile getProfileForProject(String projectName) {
		try {
			// The "BASIC" project uses the main email notification profile, which has id=1.
			AlertNotificationProfile profile = null;
			// Any other project name yields null; a null projectName throws inside the try and
			// also yields null.
			if (projectName.equals("BASIC")) {
				profile = getProfile(1L);
			}
			
			return profile;
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return null;
		}
	}

	/**
	 * If the profile's type indicates it is instantiate-able, do so.
	 * If not, return the NoTypeAlertNotificationProfile.
	 */
	protected AlertNotificationProfile instantiateProfile(AlertNotificationProfileRecord profile) throws Exception {
		AlertNotificationProfileType type = profileTypes.get(profile.getType());
		AlertNotificationProfile profileObj;
		// A record whose type id is not registered still gets an object, a
		// NoTypeAlertNotificationProfile that reports disabled and drops alerts, and that object
		// is stored in the map.
		if(type != null) {
			profileObj = type.createNewProfile(profile, context);
			if(!profileObj.isEnabled()) {
				log.debug (String.format("The alert notification profile '%s' is disabled.", profile.getName()));
			}
		} else {
			profileObj = new NoTypeAlertNotificationProfile(profile.getType());
		}
		
		return profileObj;
	}

	/**
	 * Called by the record listener and by startup for each stored record; if instantiation
	 * throws, the error is logged and the record gets no entry in the map.
	 */
	public void recordAdded(AlertNotificationProfileRecord rec) {
		AlertNotificationProfile profile = null;
		try {
			profile = instantiateProfile(rec);
		} catch(Exception ex) {
			log.error("Error encountered adding AlertNotificationProfileRecord",ex);
		}
		
		// the profile map does not accept null values
		if (profile != null) {
			synchronized(profiles) {
				profiles.put(rec.getId(), profile);
			}
		}
	}

	/**
	 * Removes only the in-memory profile; an id that was never loaded leaves the map unchanged.
	 */
	public void recordDeleted(KeyValue key) {
		synchronized(profiles) {
			profiles.remove(key.getAsLong());
		}
	}

	public void recordUpdated(AlertNotificationProfileRecord rec) {
		synchronized(profiles) {
			// Remove and re-add happen under one lock, and recordAdded's own synchronized block
			// re-enters the same monitor; if the new instantiation fails, the id is left with no
			// profile.
			profiles.remove(rec.getId());
			recordAdded(rec);
		}
	}

	/**
	 * Locates the AlertNotificationProfile specified, creating it from its record if needed.
	 */
	public AlertNotificationProfile getProfile(long id) throws Exception {
		// Throws before startup or after shutdown, while profiles is null.
		checkState();
		AlertNotificationProfile profile = null; 
			synchronized (profiles) {
				profile = profiles.get(id);
				// A miss loads the record from persistence and caches the new profile; if no
				// record has this id, getProfileRecord throws and nothing is cached.
				if (profile == null) {
					profile = createProfile(id);
					profiles.put(id, profile);
				}
			}
		
		return profile;
	}
	

	private AlertNotificationProfileRecord getProfileRecord(long id) throws Exception {
		AlertNotificationProfileRecord profile = (AlertNotificationProfileRecord) context.getPersistenceInterface()
				.find(AlertNotificationProfileRecord.META, id);
		// A missing record becomes an exception rather than null, which stops getProfile and
		// publishAlarm from going on with that id.
		if (profile == null) throw new Exception("Alert notification profile " + id + " doesn't exist");
		return profile;
	}

	private AlertNotificationProfile createProfile(long id) throws Exception {		
		AlertNotificationProfileRecord profile = getProfileRecord(id);
		return instantiateProfile(profile);
	}

	private void checkState() {
		if (profiles == null)
			throw new RuntimeException("Alert notification manager not available.");
	}

	public void setup(IgnitionGateway context) throws Exception {
		this.context = context;
		// A synchronized map, because getExtensionPoints locks on it while copying.
		this.profileTypes = Collections.synchronizedMap(new HashMap<String,AlertNotificationProfileType>());
		// Both record tables are brought up to date here, before startup queries them.
		context.getSchemaUpdater().updatePersistentRecords(
				AlertNotificationProfileRecord.META, BasicEmailAlertNotificationProfileAddressesProperties.META);
	}

	public void startup() throws Exception {
		log.info ("Starting up...");
		// A fresh concurrent map on each startup, so profiles from an earlier run are discarded.
		this.profiles = new ConcurrentHashMap<Long, AlertNotificationProfile>();;
		// Both built-in types are registered before records are loaded, because instantiateProfile
		// needs a record's type present or falls back to the no-type profile.
		addAlertNotificationProfileType(new BasicEmailAlertNotificationProfileType(context));
		addAlertNotificationProfileType(new DistributionEmailAlertNotificationProfileType(context));
		
		//Register as a listener for profile record changes.
		AlertNotificationProfileRecord.META.addRecordListener(this);
		
		//Populate and instantiate all types of Alert Notification Profiles
		List<AlertNotificationProfileRecord> profileRecords = context.getPersistenceInterface().query(new SQuery<AlertNotificationProfileRecord>(AlertNotificationProfileRecord.META));
		// Each persisted record takes the same path as a listener add, so a failing record is
		// logged on its own and does not stop the others.
		for(AlertNotificationProfileRecord record : profileRecords) {
			recordAdded(record);
		}
	}
	
	public void shutdown() {
		log.info ("Shutting down...");
		// The listener is removed before the maps are nulled, so later record events no longer
		// reach this manager.
		AlertNotificationProfileRecord.META.removeRecordListener(this);
		this.profileTypes = null;
		this.profiles = null;
	}
	
	/**
	 * This profile type is used as a stand-in whenever a profile with an unknown
	 * type is encountered.
	 */
	private static class NoTypeAlertNotificationProfile extends AlertNotificationProfile {
		String type;
		
		public NoTypeAlertNotificationProfile(String type) {
			this.type = type;
		}

		/**
		 * Reports disabled so publishAlarm skips it, and its receiveAlert does nothing even if
		 * called directly.
		 */
		@Override
		public boolean isEnabled() {
			return false;
		}
		
		@Override
		public void receiveAlert(AlertMessage alert) {
		}

		@Override
		public String getName() {
			return "NoTypeAlertNotificationProfile";
		}
	}

	@Override
	public void publishAlarm(AlarmEvent alarm, AlarmStateTransition transition) {
		// Only the active redundancy node sends notifications, and only Active and Clear
		// transitions produce one; a null map (not started or shut down) or an empty one returns
		// early.
		if (!context.getRedundancyManager().isActive() || alarm == null) return;
		if (!((transition == AlarmStateTransition.Active) || (transition == AlarmStateTransition.Clear))) return;
		if (profiles == null) return;
		if (profiles.isEmpty()) return;
		
		// Built at most once per call and shared by every enabled profile; if all profiles are
		// disabled, no message is created.
		AlertMessage alert = null;
		for (Map.Entry<Long, AlertNotificationProfile> profileEntry : profiles.entrySet()) {
			Long id = profileEntry.getKey();
			
			AlertNotificationProfile profile = profileEntry.getValue();
			if (!profile.isEnabled()) {
				if (log.isTraceEnabled()) {
					log.trace(String.format("Profile '%s' is not enabled, alert will be ignored. Alert message: %s", profile.getName(), alarm.toString()));
				}
				continue;
			}
				
			//message generation -- only done once an enabled profile is found
			if (alert == null)
				alert = AlertEventAlarmAdapter.createMessageFor(context, alarm, transition);
			
			// Failures for one profile are caught and logged, so the remaining profiles are still
			// tried.
			try {
				// The record is re-read from persistence for each enabled profile, so the filters
				// use its stored system, path, state-name and severity settings; a missing record
				// throws and is logged below.
				AlertNotificationProfileRecord profileRecord = getProfileRecord(id);
				if (FilterUtilities.checkFilters(profileRecord.getSystem(),
						profileRecord.getPath(),
						profileRecord.getStateName(),
						profileRecord.getMinSeverity(),
						profileRecord.getMaxSeverity(),
						alert)) {
					
					profile.receiveAlert(alert);
				} else {
					if( log.isDebugEnabled()) {
						log.debug("Alert \"" + alert + "\"" + " did not pass through filters in alert notification manager");
					}
				}
			} catch(Exception e) {
				log.error("Error sending alert message to notification profile.", e);
			}
		}
	}

	@Override
	public ExtensionPointType getExtensionPoint(String typeId) {
		return profileTypes.get(typeId);
	}

	public List<? extends ExtensionPointType> getExtensionPoints() {
		List<AlertNotificationProfileType> types;
		// Iterating a synchronized map's values needs the map's own lock, so the values are copied
		// under it and sorted outside it.
		synchronized(profileTypes) {
			types = new ArrayList<AlertNotificationProfileType>(profileTypes.values());
		}

		// Sorted with ExtensionPointTypeComparator, so callers get the comparator's order rather
		// than hash order.
		Collections.sort(types, new ExtensionPointTypeComparator());
		return types;
	}
}
