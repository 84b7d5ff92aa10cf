/*
 * Moves a stored EdgeJournalSettings record into a new alarm journal resource. migrate reads the
 * single record and copies its fields into a LocalAlarmJournalConfig. It puts a profile and the
 * encoded settings into one JSON document and returns a create operation for an "EdgeJournal"
 * resource in the "core" collection. The table names are returned whether or not a record exists.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.alarming.config.EdgeJournalSettings;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class EdgeJournalSettingsMigrationStrategy implements IdbMigrationStrategy {
    /**
     * getRecordMetas returns this list, naming the one record type the migration reads.
     */
    private static final List<SRecordMeta<?>> MIGRATION_RECORD_METAS = List.of(EdgeJournalSettings.META);

    /**
     * serializeNulls keeps null fields in the written JSON as explicit nulls, and pretty printing
     * formats config.json.
     */
    private final Gson gson = new GsonBuilder()
        .serializeNulls()
        .setPrettyPrinting()
        .create();

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        EdgeJournalSettings edgeJournalSettings = (EdgeJournalSettings) context.getPersistenceSession()
            .queryOne(new SQuery(EdgeJournalSettings.META));

        // With no stored record, no resource is created, but the table names are still reported.
        if (edgeJournalSettings == null)
            return new MigrationResult(Collections.emptyList(), getTableNames());

        LocalAlarmJournalConfig settings = LocalAlarmJournalConfig.builder()
            .minimumPriority(edgeJournalSettings.getMinimumPriority())
            .storeShelvedEvents(edgeJournalSettings.getStoreShelved())
            .storeFromEnabledChange(edgeJournalSettings.shouldStoreFromEnabledChange())
            .staticConfig(edgeJournalSettings.getStatConf())
            .dynamicConfig(edgeJournalSettings.getDynConf())
            .staticAssociatedData(edgeJournalSettings.getStatAsscData())
            .dynamicAssociatedData(edgeJournalSettings.getDynAsscData())
            .sourceFilterName(Objects.requireNonNullElse(edgeJournalSettings.getSourceFilter(), ""))
            .pathFilterName(Objects.requireNonNullElse(edgeJournalSettings.getPathFilter(), ""))
            .pathOrSourceFilterName(Objects.requireNonNullElse(edgeJournalSettings.getPathOrSourceFilter(), ""))
            .build();

        // @formatter:off
        EdgeJournalManager.EdgeJournalExtensionPoint extensionPoint = EdgeJournalManager.extensionPoint;

        JsonObject jsonObject = new JsonObject();
        AlarmJournalConfig profile = new AlarmJournalConfig("LOCAL", false);
        // The config document holds the profile under "profile" and the extension point's encoding
        // of the settings under "settings".
        jsonObject.add("profile", gson.toJsonTree(profile));
        jsonObject.add("settings", extensionPoint.encode(settings));

        ResourceBuilder builder = Resource
            .newBuilder()
            .putAttribute("enabled", edgeJournalSettings.isEnabled())
            .putAttribute("uuid", UUID.randomUUID().toString())
            .setResourceCollectionName("core")
            .setResourcePath(AlarmJournalConfig.RESOURCE_TYPE.childPath("EdgeJournal"))
            .putData("config.json", gson.toJson(jsonObject));
        // @formatter:on

        return new MigrationResult(
            List.of(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration"))),
            getTableNames()
        );
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // The cast goes through List<?> because List<SRecordMeta<?>> cannot be cast directly to
        // this type; no copy is made.
        return (List<SRecordMeta<? extends SRecordInstance>>) (List<?>) MIGRATION_RECORD_METAS;
    }
}
