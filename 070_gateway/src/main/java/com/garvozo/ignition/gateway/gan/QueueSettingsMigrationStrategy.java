/*
 * Migrates legacy queue override rows from the internal database into one QueueSettingsResource,
 * written as "config.json" at the resource type's root path in the "core" collection. migrate
 * reads every row and converts each through createQueueSettings, then adds entries for any of the
 * five internal queue IDs that had no row, and returns a single create operation. Internal IDs get
 * fixed names, descriptions and timeouts, and only the stored max outstanding is kept; any other
 * ID keeps its stored name and description with the default timeout. Legacy tables come from
 * getRecordMetas, and getTableNames is passed back with the result.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class QueueSettingsMigrationStrategy implements IdbMigrationStrategy {

    /**
     * serializeNulls keeps null components, such as a missing name or description, as explicit
     * keys in the written JSON.
     */
    private static final Gson GSON =
        new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();
    /**
     * Both properties give a timeout in seconds, which createQueueSettings multiplies by 1000.
     */
    public static final String SYSPROP_LONG_WAIT_QUEUE_TIMEOUT = "metro.queues.longWaitQueue.timoutSecs";
    public static final String SYSPROP_PROXY_QUEUE_TIMEOUT = "metro.queues.proxyQueue.timeoutSecs";

    @Override
    public IdbMigrationStrategy.MigrationResult migrate(MigrationContext context)
        throws MigrationException {
        // SALL selects every row of the legacy table.
        List<QueueOverrideSettings> records = context.getPersistenceSession()
            .query(new SQuery<>(QueueOverrideSettings.META, SSelectMode.SALL));

        List<ChangeOperation> changes = new ArrayList<>();

        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(QueueSettingsResource.RESOURCE_TYPE.rootPath());

        // A mutable copy, because each ID found among the rows is removed so that only internal
        // queues without a row reach the second loop.
        List<String> internalQueueIds = new ArrayList<>(QueueSettingsResource.INTERNAL_QUEUE_IDS);

        // Duplicates collapse under QueueSettings record equality, which compares all five
        // components; HashSet keeps no order.
        Set<QueueSettingsResource.QueueSettings> queues = new HashSet<>();
        for (QueueOverrideSettings r : records) {
            String id = r.getString(QueueOverrideSettings.ID);

            QueueSettingsResource.QueueSettings queueSettings = createQueueSettings(id, r);
            queues.add(queueSettings);

            // Removes the first matching entry; for a non-internal ID this does nothing.
            internalQueueIds.remove(id);
        }

        // Some internal queues may already be migrated, some are not. We need to migrate these with any default for
        // properties
        for (String id : internalQueueIds) {
            // With a null record, internal IDs fall back to maxActive -1; the default branch
            // returns null, which is why the result is checked.
            QueueSettingsResource.QueueSettings queueSettings = createQueueSettings(id, null);

            if (queueSettings != null) {
                queues.add(queueSettings);
            }
        }

        // Example: with zero legacy rows, all five internal IDs remain, so the resource holds the
        // five built-in queues with -1 max active.
        QueueSettingsResource singleton = new QueueSettingsResource(queues);
        // The record is turned into a JSON tree, passed through
        // JsonUtilities.createDeterministicCopy, then printed with the pretty-printing GSON as the
        // resource's only data file.
        builder.putData(
            "config.json",
            GSON.toJson(JsonUtilities.createDeterministicCopy(GSON.toJsonTree(singleton)))
        );

        // Exactly one create operation is produced, whether or not any rows existed, and its
        // modification is labeled "8.3-migration".
        changes.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));

        return new MigrationResult(changes, getTableNames());
    }

    /**
     * r is null only when called from the second loop; for the five internal IDs, only
     * MAX_OUTSTANDING is read from the row.
     */
    private static QueueSettingsResource.@Nullable QueueSettings createQueueSettings(
        String queueId,
        QueueOverrideSettings r
    ) {
        QueueSettingsResource.QueueSettings queueSettings;
        switch (queueId) {
            case "_default_" -> queueSettings = new QueueSettingsResource.QueueSettings(
                "_default_",
                r != null ? r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING) : -1,
                QueueSettingsResource.DEFAULT_TIMEOUT_MILLIS,
                "Default Queue",
                "Generic Gateway Network queue"
            );
            case "diagnosticInfoQueue" -> queueSettings = new QueueSettingsResource.QueueSettings(
                "diagnosticInfoQueue",
                r != null ? r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING) : -1,
                QueueSettingsResource.DIAGNOSTIC_TIMEOUT_MILLIS,
                "Diagnostic Info Queue",
                "Handles gateway network diagnostic information messages"
            );
            // The timeout comes from the system property in seconds, with a default of "3600",
            // giving 1000 × 3600 = 3,600,000 ms, which equals LONG_WAIT_TIMEOUT_MILLIS; a
            // non-numeric value makes Long.parseLong throw NumberFormatException out of migrate.
            case "longWaitQueue" -> queueSettings = new QueueSettingsResource.QueueSettings(
                "longWaitQueue",
                r != null ? r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING) : -1,
                1000L * Long.parseLong(
                    System.getProperty(
                        SYSPROP_LONG_WAIT_QUEUE_TIMEOUT,
                        "3600"
                    )
                ),
                "Long Wait Queue",
                "Handles messages that take up to an hour to deliver"
            );
            // Same derivation with the proxy property; for example, a "_proxy_" row with
            // MaxOutstanding 50 and no property set gives ("_proxy_", 50, 3600000, "Proxy Queue",
            // …).
            case "_proxy_" -> queueSettings = new QueueSettingsResource.QueueSettings(
                "_proxy_",
                r != null ? r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING) : -1,
                1000L * Long.parseLong(
                    System.getProperty(
                        SYSPROP_PROXY_QUEUE_TIMEOUT,
                        "3600"
                    )
                ),
                "Proxy Queue",
                "Forwards requests through a proxy Gateway"
            );
            case "_rpcReturn_" -> queueSettings = new QueueSettingsResource.QueueSettings(
                "_rpcReturn_",
                r != null ? r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING) : -1,
                QueueSettingsResource.RPC_RETURN_TIMEOUT_MILLIS,
                "Call Results Queue",
                "Handles results for remote service calls over the Gateway Network"
            );
            // For a non-internal ID, the result is null without a row; with a row it keeps the
            // stored ID, name and description, while the timeout is always reset to
            // DEFAULT_TIMEOUT_MILLIS (60000).
            default -> queueSettings = r == null ? null : new QueueSettingsResource.QueueSettings(
                r.getString(QueueOverrideSettings.ID),
                r.getIntObj(QueueOverrideSettings.MAX_OUTSTANDING),
                QueueSettingsResource.DEFAULT_TIMEOUT_MILLIS,
                r.getString(QueueOverrideSettings.NAME),
                r.getString(QueueOverrideSettings.DESCR)
            );
        }
        return queueSettings;
    }

    /**
     * Names the legacy record type that migrate reads.
     */
    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(QueueOverrideSettings.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Gateway Network Queue Settings Migrator";
    }
}
