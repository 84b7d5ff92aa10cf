package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.email.EmailAckManager;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationSettingsRecord;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

import fenmevik.dataset.SQuery;

/**
 * A class responsible for creating, starting, and managing Alarm Notification Profiles.
 */
public class AlarmNotificationManagerImpl implements AlarmNotificationManager {

    protected final LoggerEx log = LoggerEx.newBuilder().build("alarm.AlarmNotificationManager");

    /**
     * Also synchronized on explicitly for compound access. getProfile(long) reads it without that
     * block and relies on the synchronized wrapper.
     */
    private final Map<String, AlarmNotificationProfileType> profileTypes = Collections.synchronizedMap(new HashMap<String, AlarmNotificationProfileType>());
    /**
     * Guards both profile maps so they always change together. Name keys are lower-cased.
     */
    private final Object profilesLock = new Object();
    private final Map<Long, AlarmNotificationProfile> profilesById = new HashMap<Long, AlarmNotificationProfile>();
    private final Map<String, AlarmNotificationProfile> profilesByName = new HashMap<String, AlarmNotificationProfile>();

    private volatile AlarmNotificationContext context;

    public AlarmNotificationManagerImpl() {
    }

    /**
     * Must run before any profile loads: it creates the EmailAckManager instance and its settings
     * tables, then applies the schema changes below.
     */
    public void setup(AlarmNotificationContext context) throws Exception {
        this.context = context;

        EmailAckManager.initialize(context.getGatewayContext());

        // Create the tables that back this
        context.getGatewayContext().getSchemaUpdater().updatePersistentRecords(
                AlarmNotificationProfileRecord.META,
                EmailNotificationSettingsRecord.META,
                OneWayNotificationSettingsRecord.META,
                RemoteNotificationSettingsRecord.META
        );

        // check to see if the HSQLDB email schema needs to be updated
        SchemaFeature update = new SchemaFeature() {
            // This key, under the "ignition.alarmnotificationmanager" updater name, identifies
            // this change among the applied schema features.
            @Override
            public String getFeatureKey() {
                return "email-settings";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Only alters the table if it already exists, so a fresh database with no email
                // settings table is left alone.
                if (db.runQuery("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='EMAILNOTIFICATIONSETTINGS'").size() > 0) {
                    // table exists
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"HOSTNAME\" SET NULL");
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"PORT\" SET NULL");
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"SMTPTIMEOUT\" SET NULL");
                }
            }

            // This change is limited to the HSQL internal database flavor.
            @Override
            public InternalDBFlavor dbFlavor() {
                return InternalDBFlavor.HSQL;
            }
        };


        context.getGatewayContext().getSchemaUpdater().updateSchema("ignition.alarmnotificationmanager",
                Arrays.<SchemaFeature>asList(
                        update,
                        new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                                "EmailNotificationSettingsRecord.EncodedPassword",
                                EmailNotificationSettingsRecord.META,
                                EmailNotificationSettingsRecord.Password,
                                EmailNotificationSettingsRecord.PasswordE)
                ));
    }

    public void startup() {

        // Be notified when the profile records change in the db
        AlarmNotificationProfileRecord.META.addRecordListener(new IRecordListener<AlarmNotificationProfileRecord>() {

            // Adds and updates take the same path: loadProfile replaces any profile already loaded
            // under the record's id.
            @Override
            public void recordUpdated(AlarmNotificationProfileRecord record) {
                loadProfile(record);
            }

            public void recordDeleted(KeyValue key) {
                unloadProfile(key.getAsLong());
            }

            @Override
            public void recordAdded(AlarmNotificationProfileRecord record) {
                loadProfile(record);
            }
        });
    }

    /**
     * A failure on one record is logged under that profile's MDC key and skipped, so the remaining
     * records still load.
     */
    private void loadAll(String type) {
        // First fetch the config records from the db
        List<AlarmNotificationProfileRecord> recs = context.getGatewayContext().getPersistenceInterface()
                .query(new SQuery<AlarmNotificationProfileRecord>(AlarmNotificationProfileRecord.META)
                        .eq(AlarmNotificationProfileRecord.Type, type));

        for (AlarmNotificationProfileRecord record : recs) {
            try {
                loadProfile(record);
            } catch (Exception e) {
                String name = record.getName();
                MDC.put("alarm-notification-profile", name);
                log.error(String.format("Error loading notification profile '%s'", name), e);
                MDC.remove("alarm-notification-profile");
            }
        }
    }

    private void loadProfile(AlarmNotificationProfileRecord record) {

        MDC.put("alarm-notification-profile", record.getName());

        // Shuts down the previous instance first, so two live profiles never exist for one id.
        unloadProfile(record.getId()); // Shutdown+remove any old profile w/ the same id
        AlarmNotificationProfileType type;
        synchronized (profileTypes) {
            type = profileTypes.get(record.getType());
        }

        AlarmNotificationProfile profile = null;
        // A record whose type is not registered still gets a NoOpProfile entry, so lookups by its
        // name or id find something.
        if (type == null) {
            log.errorf("No AlarmNotificationProfileType '%s' found, using NoOpProfile.", record.getType());
            profile = new AlarmNotificationProfile.NoOpProfile(record.getName());
        } else {
            try {
                profile = type.createNewProfile(context.getGatewayContext(), record);

                // A disabled record's profile is created but never started; the wrapper marks it
                // as disabled.
                if (record.isEnabled()) {
                    profile.onStartup();
                } else {
                    profile = new AlarmNotificationProfile.DisabledProfile(profile);
                    log.debugf("Alarm profile '%s' is disabled, and won't be started.", record.getName());
                }
            } catch (Exception e) {
                log.error("Error creating/starting alarm notification profile '" + record.getName() + "'.", e);
            }
        }
        synchronized (profilesLock) {
            profilesById.put(record.getId(), profile);
            // Name lookups ignore case, so two records whose names differ only in case share one
            // name key and the later one wins.
            profilesByName.put(record.getName().toLowerCase(), profile);
        }

        MDC.remove("alarm-notification-profile");
    }

    /**
     * The maps are updated under the lock, but onShutdown runs after it is released, so a slow
     * shutdown does not block lookups.
     */
    private void unloadProfile(Long key) {
        AlarmNotificationProfile profile;
        synchronized (profilesLock) {
            profile = profilesById.remove(key);

            if (profile == null) {
                return;
            }

            profilesByName.remove(profile.getName().toLowerCase());
        }

        // Only loadProfile starts profiles, and never a disabled record's, so DISABLED profiles
        // are not shut down here.
        if (profile.getStatus() != ProfileStatus.DISABLED) {
            profile.onShutdown();
        }
    }

    public void shutdown() {
        synchronized (profilesLock) {
            // Shutdown the profiles here and remove them
            for (AlarmNotificationProfile profile : profilesById.values()) {
                profile.onShutdown();
            }
            profilesById.clear();
            profilesByName.clear();
        }

        synchronized (profileTypes) {
            profileTypes.clear();
        }
    }

    @Override
    public @Nullable AlarmNotificationProfile getProfile(String profileName) {
        // Blank or null names return null without touching the map. Other names match regardless
        // of case.
        if (StringUtils.isBlank(profileName)) {
            return null;
        }
        synchronized (profilesLock) {
            return profilesByName.get(profileName.toLowerCase());
        }
    }

    /**
     * Loads on demand if the id is not in memory. Unlike loadProfile, a missing record or
     * unregistered type throws instead of falling back to a NoOpProfile. The lock is held through
     * creation and startup.
     */
    @Override
    public AlarmNotificationProfile getProfile(long id) throws Exception {
        AlarmNotificationProfile profile;

        synchronized (profilesLock) {

            profile = profilesById.get(id);
            if (profile == null) {
                // If the profile isn't "in memory" then that means it's
                // not loaded, so we'll just try to create it on the fly

                AlarmNotificationProfileRecord record = (AlarmNotificationProfileRecord)context.getGatewayContext().getPersistenceInterface()
                        .find(AlarmNotificationProfileRecord.META, id);
                if(record==null) {
                    throw new Exception(String.format("AlarmNotificationProfile for id=%s not found.", id));
                }

                AlarmNotificationProfileType type;
                type = profileTypes.get(record.getType());
                if (type == null) {
                    throw  new Exception("Could not find AlarmNotificationProfileType=" + record.getType());
                }

                profile = type.createNewProfile(context.getGatewayContext(), record);
                profile.onStartup();

                profilesById.put(id, profile);
                profilesByName.put(profile.getName().toLowerCase(), profile);
            }
        }

        return profile;
    }

    @Override
    public java.util.List<String> getProfileNames() {
        // Leaves out one-way profiles and sorts by name. The loop then keeps only records whose
        // type is currently registered.
        SQuery<AlarmNotificationProfileRecord> query =
                new SQuery<AlarmNotificationProfileRecord>(AlarmNotificationProfileRecord.META)
                    .ne(AlarmNotificationProfileRecord.Type, "OneWayNotificationProfileType")
                    .ascending(AlarmNotificationProfileRecord.Name);
        java.util.List<AlarmNotificationProfileRecord> records = context.getGatewayContext().getPersistenceInterface()
                .query(query);

        java.util.List<String> names = new ArrayList<String>(records.size());
        for (AlarmNotificationProfileRecord record : records) {
            if (getExtensionPoint(record.getString(AlarmNotificationProfileRecord.Type)) != null) {
                names.add(record.getName());
            }
        }
        return names;
    }

    /**
     * The type's settings table is created before the type is registered and before its existing
     * records are loaded.
     */
    public void addAlarmNotificationProfileType(AlarmNotificationProfileType type) throws Exception {
        if (type.getSettingsRecordType() != null) {
            context.getGatewayContext().getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
        }

        synchronized (profileTypes) {
            profileTypes.put(type.getTypeId(), type);
        }

        // Loads every stored profile of this type now that the type can create them.
        loadAll(type.getTypeId());
    }

    public void removeAlarmNotificationProfileType(AlarmNotificationProfileType type) throws Exception {
        synchronized (profileTypes) {
            profileTypes.remove(type.getTypeId());
        }

        // With the type gone, each of its records is reloaded: the old profile is shut down and
        // replaced by a NoOpProfile.
        loadAll(type.getTypeId());
    }

    /**
     * Returns null if no type with this id is registered.
     */
    public ExtensionPointType getExtensionPoint(String typeId) {
        synchronized (profileTypes) {
            return profileTypes.get(typeId);
        }
    }

    /**
     * Returns a sorted copy, so callers never hold the synchronized map.
     */
    public List<? extends ExtensionPointType> getExtensionPoints() {
        List<AlarmNotificationProfileType> types = new ArrayList<AlarmNotificationProfileType>();
        synchronized (profileTypes) {
            types.addAll(profileTypes.values());
        }

        Collections.sort(types, new ExtensionPointTypeComparator());
        return types;
    }
}
