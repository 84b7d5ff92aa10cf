/*
 * Migrates Quick Start state from the legacy database into a core configuration resource. If the
 * feature table holds exactly one quickStart row, or the lookup query fails, the state migrates as
 * finished; otherwise it migrates as the default, unfinished steps. Along the way it removes the
 * old quick-start data directory and returns the single create operation together with the
 * StepRecord table name.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class QuickStartMigrator implements IdbMigrationStrategy {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(QuickStartMigrator.class);
    private static final String SCHEMA_FEATURE_KEY = "quickStart";

    /**
     * Returns true when the count is anything but 1; for example, 0 rows gives true and the
     * default config. A SQLException returns false, which migrates the state as finished.
     */
    private boolean missingSchemaFeature(MigrationContext context) {
        String query = String.format(
            "SELECT count(*) from SRFEATURES WHERE moduleid='' and featurekey='%s'",
            SCHEMA_FEATURE_KEY
        );
        try {
            int featureCount = TypeUtilities.toInteger(context.getPersistenceSession()
                .getDBInterface()
                .runScalarQuery(query));
            return featureCount != 1;
        } catch (SQLException e) {
            LOG.debugf("Unable to check for Quick Start opt in/out, defaulting to opt out");
            return false;
        }
    }

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {

        // Without the feature key the default config is used; otherwise Quick Start is marked finished
        QuickStartConfig migratedConfig = missingSchemaFeature(context)
            ? QuickStartConfig.DEFAULT_CONFIG
            : QuickStartConfig.FINISHED_CONFIG;

        List<ChangeOperation> changes = new ArrayList<>();

        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(QuickStartConfig.RESOURCE_TYPE.rootPath())
            .setDocumentation("Quick Start Configuration");

        // Stored as config.json in the resource, serialized with the same GSON the config record
        // uses.
        builder.putData("config.json", QuickStartConfig.GSON.toJson(migratedConfig));

        // Delete the old Quick Start data directory
        Path oldQuickStartData = context.getSystemManager().getDataDir().toPath()
            .resolve("quick-start")
            .toAbsolutePath();

        if (Files.exists(oldQuickStartData)) {
            LOG.debugf("Removing old quick start data directory: %s", oldQuickStartData);
            try (var walk = Files.walk(oldQuickStartData)) {
                walk
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        LOG.debugf("Deleting %s", p);
                        try {
                            Files.delete(p);
                        } catch (IOException deleteException) {
                            LOG.errorf("Failure during delete of old quick start data directory: %s", p, deleteException);
                        }
                    });
            } catch (IOException e) {
                LOG.error("Failure during delete of old quick start data directory.", e);
            }
        }

        // Always a create op, placed at the type's root path in the core collection.
        changes.add(ChangeOperation.newCreateOp(builder.build()));

        // Returns the create operation together with the StepRecord table name.
        return new MigrationResult(changes, List.of(StepRecord.META.getTableName()));
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(StepRecord.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Quick Start State Migrator";
    }
}
