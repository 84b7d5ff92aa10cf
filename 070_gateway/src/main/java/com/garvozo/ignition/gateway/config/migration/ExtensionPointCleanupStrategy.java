package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * A strategy for extension point profile tables.
 * Once no record of the profile table is left unmigrated, the table is reported in the migration result.
 */
public class ExtensionPointCleanupStrategy implements IdbMigrationStrategy {
    private final SRecordMeta<? extends PersistentRecord> profileMeta;
    private final SFieldBoolean migratedField;

    /**
     * Constructs a new instance of the ExtensionPointCleanupStrategy class, using the boolean field
     * named 'migrated' of the profile table.
     *
     * @param profileMeta the profile metadata used for the migration
     */
    public ExtensionPointCleanupStrategy(SRecordMeta<? extends PersistentRecord> profileMeta) {
        // The 'migrated' field is matched case-insensitively, and only boolean fields are
        // considered. Construction fails if the table has no such field.
        this(
            profileMeta,
            profileMeta.getFieldMetas().stream()
                .filter(SFieldBoolean.class::isInstance)
                .map(SFieldBoolean.class::cast)
                .filter(field -> field.getFieldName().equalsIgnoreCase("migrated"))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find 'migrated' field in " + profileMeta.getTableName()))
        );
    }

    public ExtensionPointCleanupStrategy(SRecordMeta<? extends PersistentRecord> profileMeta, SFieldBoolean migratedField) {
        this.profileMeta = profileMeta;
        this.migratedField = migratedField;
    }

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        PersistenceSession session = context.getPersistenceSession();
        // The table is reported only when no row has migrated = false, and that includes a table
        // with no rows. Rows holding null in the field do not match the query, so they do not hold
        // the table back.
        if (session.query(new SQuery<>(profileMeta).eq(migratedField, false)).isEmpty()) {
            return new MigrationResult(Collections.emptyList(), List.of(profileMeta.getTableName()));
        }
        // Reports nothing while any row is still unmigrated.
        return new MigrationResult(Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // Only the profile table is declared here, even though the strategy never migrates any of
        // its records.
        return List.of(profileMeta);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Extension Point Cleanup (%s)".formatted(profileMeta.getTableName());
    }
}
