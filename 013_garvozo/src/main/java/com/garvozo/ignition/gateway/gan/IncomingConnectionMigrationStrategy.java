/*
 * Migrates incoming-connection rows from the persistence session into resource-collection create
 * operations. migrate queries every row of the IncomingConnection table, encodes each row to JSON
 * with two custom field names, and stores it as config.json in a "core" resource named after the
 * row's connection id. The table names from getTableNames are returned alongside the changes.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class IncomingConnectionMigrationStrategy implements IdbMigrationStrategy {
    /**
     * Pretty-printed and keeping nulls, so fields whose values are null still appear in
     * config.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    /**
     * Maps the record's connection id and security status fields to the "connectionId" and
     * "securityStatus" JSON keys.
     */
    private final RecordEncodingDelegate recordEncodingDelegate = DefaultRecordEncodingDelegate.newBuilder()
            .withCustomFieldName(IncomingConnection.ConnectionId, "connectionId")
            .withCustomFieldName(IncomingConnection.SecurityStatusFld, "securityStatus")
            .build();

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        // An empty table yields an empty change list, with the table names still returned.
        List<IncomingConnection> records = context.getPersistenceSession().query(new SQuery(IncomingConnection.META, SSelectMode.SALL));

        List<ChangeOperation> changes = new ArrayList<>();
        for (IncomingConnection settingsRecord : records) {
            var name = settingsRecord.getConnectionId().toResourceName();
            var builder = Resource.newBuilder()
                    .setResourceCollectionName("core")
                    .setResourcePath(IncomingConnectionResource.RESOURCE_TYPE.childPath(name));

            var element = recordEncodingDelegate.encodeRecord(new RecordEncodingContext(context, settingsRecord));
            var json = GSON.toJson(JsonUtilities.createDeterministicCopy(element));
            builder.putData("config.json", json);
            // Each row becomes one create operation wrapped in a LastModification carrying a fixed
            // label.
            changes.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
        }
        return new MigrationResult(changes, getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // Lists only the IncomingConnection table as the source this strategy reads.
        return List.of(IncomingConnection.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Gateway Network Connection Migrator";
    }
}
