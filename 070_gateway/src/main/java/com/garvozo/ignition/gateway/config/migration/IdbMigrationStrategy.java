package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * This class defines a migration strategy for resource migration off an embedded IDB and into
 * a human-readable resource collection.
 */
public interface IdbMigrationStrategy {

    /**
     * Used as the actor on every change operation a strategy creates, so migrated resources can be
     * told apart from edits made later.
     */
    String MIGRATION_ACTOR = "8.3-migration";

    /**
     * tableNames lists only the tables whose records have all been migrated, not every table this
     * strategy touches.
     */
    record MigrationResult(List<ChangeOperation> changeOperations, List<String> tableNames) {}

    /**
     * Migrates the data associated with this migrator, reading from IDB tables and creating
     * equivalent human-readable resources.
     * <p>
     * This method should be non-destructive, meaning it should only read from the persistence
     * database. Nothing should be deleted. If that needs to be done, use
     * {@link IdbMigrationStrategy#getTableNames()} to retrieve the tablenames of the migrated records and delete
     * them in bulk.
     *
     * @return the change operations and the names of the tables that finished migrating. If the list of
     * change operations is empty, then no resources were created.
     */
    MigrationResult migrate(MigrationContext context) throws MigrationException;


    /**
     * The names of the tables associated with this migrator. Used when a list of tables is necessary.
     *
     * @return the names to show when a list of tables is needed.
     */
    default List<String> getTableNames() {
        // Table names follow the order of getRecordMetas.
        return getRecordMetas().stream()
            .map(SRecordMeta::getTableName)
            .toList();
    }

    /**
     * @return the set of {@link SRecordMeta}s that are migrated as a part of this strategy.
     */
    List<SRecordMeta<? extends SRecordInstance>> getRecordMetas();

    /**
     * A human-readable description of the migration strategy, for use in log messages.
     * This should include info from the strategy that will differentiate multiple strategies of the same shape.
     */
    default @NonNull String getStrategyName() {
        return toString();
    }
}
