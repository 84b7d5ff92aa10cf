/*
 * Manages the single Edge audit profile. During setup it makes sure the profile's configuration
 * record exists with the fixed id, name, type and a retention of 7. It then builds and starts the
 * profile. Every lookup, whether by name, by project or for the gateway, resolves to that one
 * profile or to null. Adding profile types is refused.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.ExtensionPointType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import fenmevik.dataset.SQuery;

/**
 * Simple audit manager which only supports an SQLite-backed audit profile that can forward logged records to a
 * configured remote audit profile.
 */
public class EdgeAuditManager extends AbstractAuditManager {
    private LoggerEx log = LoggerEx.newBuilder().build("audit.EdgeAuditManager");
    private EdgeAuditProfile profile;

    /**
     * The profile is created and started only after super.setup. Its startup registers it with the
     * sync manager, which shutdown later undoes.
     */
    @Override
    public void setup(IgnitionGateway context) throws Exception {
        super.setup(context);
        this.profile = getOrCreateProfile();
        profile.startup();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Removes the sync-manager registration made when the profile started.
        context.getSyncManager().deregister(profile);
    }

    /**
     * The stored record is only written when its id or type differs from the fixed Edge values.
     * The returned profile is built from the context alone and does not read this record.
     */
    private EdgeAuditProfile getOrCreateProfile() {
        SQuery<AuditProfileRecord> query = new SQuery<>(AuditProfileRecord.META)
            .eq(AuditProfileRecord.Name, EdgeAuditProfile.NAME);

        AuditProfileRecord record = context.getPersistenceInterface().queryOne(query);
        if (record == null) {
            // No stored record yet, so a new one is created and filled in by the block below,
            // because a new record's id and type will not match.
            record = context.getPersistenceInterface().createNew(AuditProfileRecord.META);
        }

        // replace with the hard-coded values whenever the stored record differs
        if (record.getId() != EdgeAuditProfile.ID || !EdgeAuditProfile.PROFILE_TYPE.equals(record.getType())) {
            record.setLong(AuditProfileRecord.Id, EdgeAuditProfile.ID);
            record.setString(AuditProfileRecord.Name, EdgeAuditProfile.NAME);
            record.setString(AuditProfileRecord.Type, EdgeAuditProfile.PROFILE_TYPE);
            record.setInt(AuditProfileRecord.Retention, 7);
            // The record is committed and detached from its data set, and listeners are notified.
            // A failure here is only logged, and the profile is still returned.
            try (PersistenceSession session = context.getLocalPersistenceInterface().getSession(record.getDataSet())) {
                session.commitAndDetachDataSet();
                context.getLocalPersistenceInterface().notifyRecordAdded(record);
            } catch (Exception ex) {
                log.warn("Error closing session", ex);
            }
        }

        return new EdgeAuditProfile(context);
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        // Exposes no extension points, so this lookup returns null for any type id.
        return null;
    }

    public List<? extends ExtensionPointType> getExtensionPoints() {
        return Collections.emptyList();
    }

    @Override
    public AuditProfile getProfile(String name) throws Exception {
        // Only the name EdgeAuditProfile.NAME resolves; any other name gives null.
        if (EdgeAuditProfile.NAME.equals(name)) {
            return profile;
        }
        return null;
    }

    /**
     * Get the effective Edge audit profile for the given project, if auditing is enabled on that project.
     */
    @Override
    public AuditProfile getProfileForProject(String projectName) {
        // An unknown project is logged and leaves props null, so the method returns null.
        GlobalProps props = null;
        try {
            props = context.getProjectManager().getProjectProps(projectName);
        } catch (ProjectNotFoundException pnf) {
            log.warn("Error getting project properties for Edge audit log.", pnf);
        }
        if (props != null && props.isAuditingEnabled()) {
            try {
                return profile;
            } catch (Exception ex) {
                log.warn("Error getting audit profile for Edge project", ex);
                return null;
            }
        }
        return null;
    }

    /**
     * On Edge, the Edge audit profile also serves as the gateway audit profile.
     */
    @Nullable
    @Override
    public AuditProfile getGatewayAuditProfile() {
        return profile;
    }

    /**
     * Always throws.
     */
    public void addAuditProfileType(AuditProfileType type) throws Exception {
        throw new Exception("Only the Edge audit profile may be used.");
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        // Lists the single profile name that getProfile accepts.
        return List.of(EdgeAuditProfile.NAME);
    }

}
