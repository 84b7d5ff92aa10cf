/*
 * Keeps audit profiles in memory keyed by record id, with a name-to-id bimap, and creates each
 * profile lazily from its stored record through the registered profile type. startup registers
 * three built-in types, listens for profile record changes, and creates and starts every stored
 * profile before the base startup runs. A name lookup resolves the id through the bimap, falling
 * back to a database query, and then creates the profile under the profiles lock. The listener
 * rebuilds profiles on add and update, drops them on delete, and keeps the gateway's configured
 * profile name in step. shutdown stops every cached profile and nulls the maps, after which
 * lookups fail in checkState.
 */
package com.garvozo.ignition.gateway.audit;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.records.DatasourceAuditProfileProperties;
import com.garvozo.ignition.gateway.audit.records.LocalAuditProfileProperties;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class AuditManagerImpl extends AbstractAuditManager {

    /**
     * Maps a type id to its type; a type added later with the same id replaces the earlier one.
     */
    private Map<String, AuditProfileType> profileTypes;
    /**
     * Maps a record id to its started profile. It is null before startup and after shutdown, and
     * checkState uses that as the signal that the manager is not available.
     */
    private Map<Long, AuditProfile> profiles;
    /**
     * A bimap so that rename and delete can look up a profile's name from its id through
     * inverse().
     */
    private BiMap<String, Long> nameMap;

    @Override
    public void setup(IgnitionGateway context) throws Exception {
        // Profile types can be added after setup, but profiles stays null until startup, so
        // profile lookups fail before then.
        super.setup(context);
        profileTypes = Collections.synchronizedMap(new HashMap<>());
        nameMap = Maps.synchronizedBiMap(HashBiMap.create());
    }

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("AuditManager");

    @Override
    public void startup() throws Exception {
        LOG.info("AuditManager starting up...");

        // Keeps any types added between setup and startup; the name and profile caches always
        // start empty.
        if (profileTypes == null) {
            profileTypes = Collections.synchronizedMap(new HashMap<>());
        }
        nameMap = Maps.synchronizedBiMap(HashBiMap.create());
        profiles = Collections.synchronizedMap(new HashMap<>());

        addAuditProfileType(new DatasourceAuditProfileProperties.AuditType());
        addAuditProfileType(new LocalAuditProfileProperties.AuditType());
        addAuditProfileType(new RemoteAuditProfileType());

        // The listener is attached before existing records are loaded, so records changed during
        // the load are also handled.
        AuditProfileRecord.META.addRecordListener(new RecordListener());

        List<AuditProfileRecord> auditProfileRecords = context.getPersistenceInterface().query(new SQuery<>(AuditProfileRecord.META));
        for (AuditProfileRecord auditProfileRecord : auditProfileRecords) {
            try {
                // Resolves the id, then creates and starts the profile. If creation fails, the
                // name is removed so the profile is not listed as available, and a later lookup
                // queries the database and tries again.
                this.getProfile(auditProfileRecord.getName());
            } catch (Exception e) {
                nameMap.remove(auditProfileRecord.getName());
                LOG.errorf("Error initializing '%s' audit profile.", auditProfileRecord.getName(), e);
            }
        }

        // Runs last, so the scheduled startup event and the remote service only start once
        // profiles are loaded.
        super.startup();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        LOG.info("AuditManager shutting down...");

        profileTypes = null;

        // Each cached profile is stopped under the map's lock before the map is discarded.
        synchronized (profiles) {
            profiles.values().forEach(AuditProfile::shutdown);
            profiles = null;
        }

        nameMap = null;
    }

    /** Add external audit profile types */
    public void addAuditProfileType(AuditProfileType type) throws Exception {
        // The type's settings schema is updated before the type becomes visible. Types with no
        // settings record skip this step.
        if (type.getSettingsRecordType() != null) {
            context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
        }
        profileTypes.put(type.getTypeId(), type);
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        // An unmodifiable snapshot of the names resolved so far, not a live view.
        return List.copyOf(nameMap.keySet());
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        return profileTypes.get(typeId);
    }

    public List<? extends ExtensionPointType> getExtensionPoints() {
        List<AuditProfileType> types;
        // Iterating a synchronizedMap view requires holding its lock, so the values are copied
        // under it and sorted outside it.
        synchronized (profileTypes) {
            types = new ArrayList<>(profileTypes.values());
        }
        types.sort(new ExtensionPointTypeComparator());
        return types;
    }

    /**
     * A null name is rejected as not found. On a cache miss the record is queried by name and its
     * id is cached; a missing record throws a localized not-found exception.
     */
    private long getId(String name) throws Exception {
        checkState();
        if (name == null) {
            throw new LocalizedMessageException("AuditManager.ProfileNotFound", "null");
        }
        Long id = nameMap.get(name);
        if (id == null) {
            AuditProfileRecord record = context.getPersistenceInterface().queryOne(
                new SQuery<>(AuditProfileRecord.META)
                    .eq(AuditProfileRecord.Name, name)
            );
            if (record == null) {
                throw new LocalizedMessageException("AuditManager.ProfileNotFound", name);
            }

            id = record.getId();
            nameMap.put(name, id);
        }
        return id;
    }

    @Override
    public AuditProfile getProfile(String name) throws Exception {
        return getProfile(getId(name));
    }

    public AuditProfile getProfile(long id) throws Exception {
        checkState();

        AuditProfile profile;
        // Check-then-create happens under one lock, so concurrent callers never create and start
        // the same profile twice. If createProfile throws, no entry is added.
        synchronized (profiles) {
            profile = profiles.get(id);
            if (profile == null) {
                profile = createProfile(id);
                profiles.put(id, profile);
            }
        }

        return profile;
    }

    @Override
    public AuditProfile getProfileForProject(String projectName) {
        // Returns null, never throwing, in these cases: a blank name, a missing project (a warning
        // is logged), auditing disabled, no profile name set, or a failed lookup.
        if (StringUtils.isBlank(projectName)) {
            return null;
        }

        GlobalProps props = null;
        try {
            props = context.getProjectManager().getProjectProps(projectName);
        } catch (ProjectNotFoundException ignore) {
            LOG.warn("Error getting project properties for audit.", ignore);
        }

        if (props == null || !props.isAuditingEnabled() || props.getAuditProfileName() == null) {
            return null;
        } else {
            try {
                return getProfile(props.getAuditProfileName());
            } catch (Exception ex) {
                LOG.warnf("Error getting audit profile for project: %s", projectName, ex);
                return null;
            }
        }
    }

    /**
     * Returns null when the setting is blank or the lookup throws; the lookup error is not logged.
     */
    @Nullable
    @Override
    public AuditProfile getGatewayAuditProfile() {
        String gatewayProfileSetting = context.getSystemProperties().getGatewayAuditProfile();
        if (StringUtils.isNotBlank(gatewayProfileSetting)) {
            try {
                return getProfile(gatewayProfileSetting);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private AuditProfile createProfile(long id) throws Exception {
        AuditProfileRecord profile = context.getPersistenceInterface().find(AuditProfileRecord.META, id);
        if (profile == null) {
            throw new LocalizedMessageException("AuditManager.ProfileNotFound", id);
        }

        // A record whose type string is not registered gets a placeholder profile instead of
        // failing, so startup still caches it.
        AuditProfileType type = profileTypes.get(profile.getType());
        AuditProfile profileObj;
        if (type != null) {
            profileObj = type.createNewProfile(profile, context);
        } else {
            profileObj = new NoTypeAuditProfile(profile.getType());
        }

        // Started before it is returned, so profiles placed in the cache are already started.
        profileObj.startup();
        return profileObj;
    }

    private class RecordListener implements IRecordListener<AuditProfileRecord> {
        @Override
        public void recordAdded(AuditProfileRecord record) {
            try {
                // The replacement is created and started first, and only then is the old profile
                // stopped. If creation throws, the old profile stays in place and the error is
                // logged.
                AuditProfile old = profiles.put(record.getId(), createProfile(record.getId()));
                if (old != null) {
                    old.shutdown();
                }
                nameMap.put(record.getName(), record.getId());
            } catch (Exception e) {
                LOG.errorf("Error creating '%s' audit profile.", record.getName(), e);
            }
        }

        @Override
        public void recordDeleted(KeyValue key) {
            SystemPropertiesRecord props = context.getSystemProperties();
            BiMap<Long, String> invMap = nameMap.inverse();

            // If the deleted profile is the configured gateway profile, the setting is reset to
            // its default and saved.
            String oldName = invMap.get(key.getAsLong());
            if (oldName != null && oldName.equals(props.getGatewayAuditProfile())) {
                props.setGatewayAuditProfile(SystemPropertiesRecord.GatewayAuditProfile.getDefault());
                try {
                    context.getPersistenceInterface().save(props);
                } catch (Exception e) {
                    LOG.errorf("Error removing gateway audit profile.", e);
                }
            }

            invMap.remove(key.getAsLong());
            profiles.remove(key.getAsLong());
        }

        @Override
        public void recordUpdated(AuditProfileRecord record) {
            SystemPropertiesRecord props = context.getSystemProperties();
            BiMap<Long, String> invMap = nameMap.inverse();

            // When the gateway profile is renamed, the gateway setting follows the new name.
            String oldName = invMap.get(record.getId());
            if (oldName != null && oldName.equals(props.getGatewayAuditProfile())) {
                props.setGatewayAuditProfile(record.getName());
                try {
                    context.getPersistenceInterface().save(props);
                } catch (Exception e) {
                    LOG.errorf("Error updating '%s' gateway audit profile.", record.getName(), e);
                }
            }

            // HashBiMap.put throws if the id is still bound to another name, so the old entry must
            // go first. For example, when profile 7 is renamed from "A" to "B", removing 7 drops
            // "A"→7, and the put of "B"→7 in recordAdded then succeeds.
            invMap.remove(record.getId());
            recordAdded(record);
        }
    }

    /**
     * Stands in for records whose type is not registered: audit logs an error and drops the
     * record, and query throws a localized exception.
     */
    private class NoTypeAuditProfile implements AuditProfile {
        String type;

        NoTypeAuditProfile(String type) {
            this.type = type;
        }

        @Override public void audit(AuditRecord record) {
            LOG.errorf("Unable to audit record [%s], there is no audit profile type '%s'", record, type);
        }

        @Override public List<AuditRecord> query(String actorFilter, String actionFilter, String actionTargetFilter, String actionValueFilter, Date startTime, Date endTime, String systemFilter, Integer contextFilter) throws Exception {
            throw new LocalizedMessageException("AuditManager.NoProfileType", type);
        }
    }

    private void checkState() {
        if (profiles == null) {
            throw new RuntimeException(BundleUtil.get().getString("AuditManager.NotAvailable"));
        }
    }

    /**
     * A type with id "INTERNAL" that builds an internal profile from the record's retention and
     * id. It has no settings record, so addAuditProfileType skips the schema update.
     */
    protected static class InternalAuditProfileType extends AuditProfileType {
        private static final String ID = "INTERNAL";

        public InternalAuditProfileType() {
            super(ID);
        }

        @Override
        public AuditProfile createNewProfile(AuditProfileRecord profileRec, GatewayContext context) throws Exception {
            return new InternalAuditProfile(
                context,
                profileRec.getRetention(),
                profileRec.getId()
            );
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return null;
        }
    }
}
