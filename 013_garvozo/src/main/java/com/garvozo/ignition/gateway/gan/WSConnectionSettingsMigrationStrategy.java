/*
 * Migrates every stored WSConnectionSettings record into a config resource in the "core"
 * collection. migrate queries all rows and names each resource from its host and port. It sets the
 * documentation from the description and stores the enabled flag as an attribute. The rest of the
 * record goes through the record encoding delegate into pretty-printed JSON in config.json. Each
 * resource becomes one create operation, returned with getTableNames() in a MigrationResult, and
 * getRecordMetas names the same record type that migrate queries.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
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
import java.util.Objects;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class WSConnectionSettingsMigrationStrategy implements IdbMigrationStrategy {

    /**
     * serializeNulls keeps null fields in config.json as explicit nulls instead of leaving them
     * out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Gives each listed field a custom JSON key in the encoded record.
     */
    private final RecordEncodingDelegate recordEncodingDelegate = DefaultRecordEncodingDelegate
            .newBuilder()
            .withCustomFieldName(WSConnectionSettings.UseSSL, "useSSL")
            .withCustomFieldName(WSConnectionSettings.PingRateMillis, "pingRateMillis")
            .withCustomFieldName(WSConnectionSettings.PingTimeoutMillis, "pingTimeoutMillis")
            .withCustomFieldName(WSConnectionSettings.PingMaxMissed, "pingMaxMissed")
            .withCustomFieldName(WSConnectionSettings.WSTimeoutMillis, "wsTimeoutMillis")
            .withCustomFieldName(WSConnectionSettings.HttpConnectTimeoutMillis, "httpConnectTimeoutMillis")
            .withCustomFieldName(WSConnectionSettings.HttpReadTimeoutMillis, "httpReadTimeoutMillis")
            .build();

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        List<WSConnectionSettings> records = context.getPersistenceSession()
                .query(new SQuery<>(WSConnectionSettings.META, SSelectMode.SALL));

        List<ChangeOperation> changes = new ArrayList<>();
        for (var settingsRecord : records) {
            // The resource name is the host and port joined by an underscore; for example, host
            // gw-a and port 8060 give gw-a_8060.
            var name = String.format(
                    "%s_%s",
                    settingsRecord.getString(WSConnectionSettings.Host),
                    settingsRecord.getInt(WSConnectionSettings.Port)
            );

            // The path is a child of the WSConnectionSettingsResource type path, and a null
            // description falls back to the Description field's default value.
            var builder = Resource.newBuilder()
                    .setResourceCollectionName("core")
                    .setResourcePath(WSConnectionSettingsResource.RESOURCE_TYPE.childPath(name))
                    .setDocumentation(
                            Objects.requireNonNullElseGet(
                                    settingsRecord.getString(WSConnectionSettings.Description),
                                    WSConnectionSettings.Description::getDefault
                            )
                    )
                    .putAttribute("enabled", settingsRecord.getBoolean(WSConnectionSettings.Enabled));

            // The delegate encodes the whole record, using the custom key names configured above.
            JsonElement element = recordEncodingDelegate.encodeRecord(new RecordEncodingContext(context, settingsRecord));

            var json = GSON.toJson(JsonUtilities.createDeterministicCopy(element));
            builder.putData("config.json", json);

            // Every record yields exactly one create operation tagged with the fixed migration
            // label.
            changes.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
        }

        // getTableNames() is not defined in this class, so it comes from the IdbMigrationStrategy
        // interface.
        return new MigrationResult(changes, getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // The same record meta that migrate queries.
        return List.of(WSConnectionSettings.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Gateway Network Websocket Connection Settings Migrator";
    }
}
