/*
 * Converts a legacy standard tag provider's stored records into a "config.json" resource holding a
 * "profile" object and a "settings" object. The profile carries the type id, backfill flag and tag
 * reference store flag from profileRecord. On the Edge edition, settings come from an
 * EdgeSystemPropertiesRecord and settingsRecord is not read. Otherwise settingsRecordIsNull and
 * hasAnyNullPermissions, tested in that order, choose between the stock default settings and
 * settings rebuilt from the record, where default permissions fill any gaps.
 */
package com.garvozo.ignition.gateway.tags.provider.config.storage.migration;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.SystemPropertiesMigrator;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.ep.StandardTagProviderSettings;
import com.garvozo.ignition.gateway.tags.provider.InternalTagProviderRecord;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SQuery;

public class StandardTagProviderMigrationAugmenter implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {

    @Override
    public void augment(
        MigrationContext context,
        PersistentRecord profileRecord,
        @Nullable PersistentRecord settingsRecord,
        ResourceBuilder resourceBuilder) {
        // serializeNulls keeps members whose value is JSON null, such as defaultDatasourceName
        // when no datasource is found, so the key is written instead of being dropped.
        Gson g = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        JsonObject profile = new JsonObject();
        profile.addProperty("type", profileRecord.getString(TagProviderSettingsRecord.TYPE_ID));
        profile.addProperty("allowBackfill", profileRecord.getBoolean(TagProviderSettingsRecord.ALLOW_BACKFILL));
        profile.addProperty(
            "enableTagReferenceStore",
            profileRecord.getBoolean(TagProviderSettingsRecord.ENABLE_TAG_REFERENCE_STORE)
        );

        if (PlatformEdition.isEdge()) {
            // queryOne with no conditions fetches an EdgeSystemPropertiesRecord. When it returns
            // null, this branch writes no config.json at all.
            EdgeSystemPropertiesRecord edgeProps = context.getPersistenceSession()
                .queryOne(new SQuery<>(EdgeSystemPropertiesRecord.META));
            // Set value persistence to database for Edge.
            if (edgeProps != null) {
                JsonObject settings = new JsonObject();
                SystemPropertiesMigrator.encodePermissionConfig(edgeProps, settings, EdgeSystemPropertiesRecord.WritePermissions, "writePermissions");
                settings.addProperty("readOnly", edgeProps.getBoolean(EdgeSystemPropertiesRecord.ReadOnly));
                SystemPropertiesMigrator.encodePermissionConfig(edgeProps, settings, EdgeSystemPropertiesRecord.ReadPermissions, "readPermissions");
                SystemPropertiesMigrator.encodePermissionConfig(edgeProps, settings, EdgeSystemPropertiesRecord.EditPermissions, "editPermissions");
                // The key comes from WellKnownTagProps.ValuePersistence and the value from the
                // enum's toString(). The non-Edge branch below writes the literal key
                // "valuePersistence" using name().
                settings.addProperty(WellKnownTagProps.ValuePersistence.getName(), TagProviderValuePersistence.Database.toString());

                JsonElement rootJSON = g.toJsonTree(Map.of("profile", profile, "settings", settings));
                // Map.of fixes no iteration order for "profile" and "settings". The text is
                // serialized from JsonUtilities.createDeterministicCopy of the tree, not from the
                // tree itself.
                String data = g.toJson(JsonUtilities.createDeterministicCopy(rootJSON));
                resourceBuilder.putData("config.json", data);
            }
        } else if (settingsRecordIsNull(settingsRecord)) {
            // No settings record, or one with nothing set: use the default settings.
            JsonElement rootJSON = g.toJsonTree(Map.of("profile", profile, "settings", StandardTagProviderSettings.Default.toJson()));
            String data = g.toJson(JsonUtilities.createDeterministicCopy(rootJSON));
            resourceBuilder.putData("config.json", data);
        } else if (hasAnyNullPermissions(settingsRecord)) {
            // The settings record is missing some permissions.
            // Read, write, and edit permissions all must have some data, so missing ones fall back to the defaults.
            JsonObject settings = new JsonObject();
            // An id of zero or less skips the lookup. That id, or a positive id matching no
            // DatasourceRecord, leaves defaultDatasourceName as null.
            long defaultDatasourceId = settingsRecord.getLong(InternalTagProviderRecord.DefaultDatasourceId);
            boolean readOnly = settingsRecord.getBoolean(InternalTagProviderRecord.ReadOnly);
            DatasourceRecord defaultDatasource = null;
            if (defaultDatasourceId > 0) {
                defaultDatasource = context.getPersistenceSession().queryOne(new SQuery<>(DatasourceRecord.META)
                    .eq(DatasourceRecord.Id, defaultDatasourceId)
                );
            }
            settings.addProperty("defaultDatasourceName", defaultDatasource != null ? defaultDatasource.getName() : null);
            settings.addProperty("readOnly", readOnly);
            settings.addProperty("valuePersistence", TagProviderValuePersistence.Database.name());
            // Each permission is encoded from the record only when its bytes are present. For
            // example, a record with read bytes but null write and edit bytes keeps its own
            // readPermissions and gets the default writePermissions and editPermissions.
            if (settingsRecord.getBytes(InternalTagProviderRecord.ReadPermissions) != null) {
                SystemPropertiesMigrator.encodePermissionConfig(settingsRecord, settings, InternalTagProviderRecord.ReadPermissions, "readPermissions");
            } else {
                settings.add("readPermissions", StandardTagProviderSettings.Default.readPermissions().toJsonTree());
            }
            if (settingsRecord.getBytes(InternalTagProviderRecord.WritePermissions) != null) {
                SystemPropertiesMigrator.encodePermissionConfig(settingsRecord, settings, InternalTagProviderRecord.WritePermissions, "writePermissions");
            } else {
                settings.add("writePermissions", StandardTagProviderSettings.Default.writePermissions().toJsonTree());
            }

            if (settingsRecord.getBytes(InternalTagProviderRecord.EditPermissions) != null) {
                SystemPropertiesMigrator.encodePermissionConfig(settingsRecord, settings, InternalTagProviderRecord.EditPermissions, "editPermissions");
            } else {
                settings.add("editPermissions", StandardTagProviderSettings.Default.editPermissions().toJsonTree());
            }

            JsonElement rootJSON = g.toJsonTree(Map.of("profile", profile, "settings", settings));
            String data = g.toJson(JsonUtilities.createDeterministicCopy(rootJSON));
            resourceBuilder.putData("config.json", data);
        }
    }

    /**
     * A record counts as empty when it is null, or has no default datasource, no permission bytes
     * and readOnly false. A record with readOnly true and nothing else set is not empty. It
     * reaches the next branch, where all three permissions are defaults and readOnly stays true.
     */
    private boolean settingsRecordIsNull(PersistentRecord settingsRecord) {
        return settingsRecord == null || (
            settingsRecord.getObject(InternalTagProviderRecord.DefaultDatasource) == null &&
                settingsRecord.getBytes(InternalTagProviderRecord.ReadPermissions) == null &&
                !settingsRecord.getBoolean(InternalTagProviderRecord.ReadOnly) &&
                settingsRecord.getBytes(InternalTagProviderRecord.WritePermissions) == null &&
                settingsRecord.getBytes(InternalTagProviderRecord.EditPermissions) == null
        );
    }

    /**
     * True when the record exists and any of its read, write or edit permission bytes is null. In
     * augment it is reached only after settingsRecordIsNull returned false.
     */
    private boolean hasAnyNullPermissions(PersistentRecord settingsRecord) {
        return settingsRecord != null && (
            settingsRecord.getBytes(InternalTagProviderRecord.ReadPermissions) == null ||
                settingsRecord.getBytes(InternalTagProviderRecord.WritePermissions) == null ||
                settingsRecord.getBytes(InternalTagProviderRecord.EditPermissions) == null
        );
    }

}
