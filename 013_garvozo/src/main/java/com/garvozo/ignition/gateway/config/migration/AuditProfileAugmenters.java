/*
 * Holds two augmenters that run while audit-profile extension-point records are migrated. The
 * local one asks AuditProfileUtils to move the profile's idb file from its name to its lowercased
 * name. The internal one creates the profile's standalone SQLite file when it is absent and copies
 * every row of the old shared audit table into it. Both log problems instead of throwing, so one
 * profile's failure does not stop the rest of the migration.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.audit.LocalAuditProfile;
import com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord;
import com.garvozo.ignition.gateway.audit.util.AuditProfileUtils;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SSelectMode;

/**
 * Augmenters for audit profile extension point strategies.
 *
 * @see ExtensionPointRecordMigrationStrategy
 */
public final class AuditProfileAugmenters {
    /**
     * Throwing here keeps the class from being instantiated even through reflection.
     */
    private AuditProfileAugmenters() {
        throw new UnsupportedOperationException("Utility class");
    }
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(AuditProfileAugmenters.class);


    /**
     * Augmenter for re-naming a Database audit record's local sqlite file with the new profile name.
     */
    public static final class LocalAuditProfileAugmenter
        implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        @Override
        public void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder resourceBuilder
        ) {
            // The name is passed both as stored and lowercased with Locale.ROOT, so "Plant_Audit"
            // becomes "plant_audit" whatever the JVM's default locale is.
            var profileName = profileRecord.getString(AuditProfileRecord.Name);

            // move the old idb file if it exists.
            AuditProfileUtils.maybeMoveIdbFile(
                context.getSystemManager(),
                LOGGER,
                profileName,
                profileName.toLowerCase(Locale.ROOT)
            );
        }
    }

    /**
     * Augmenter for an internal audit profile's move from a single table storage pool, to a standalone local sqlite
     * file.
     * <p>
     * This augmenter will take the existing information from the old audit table, and use that to create a new table
     * in the local sqlite file.
     */
    public static final class InternalAuditProfileAugmenter
        implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        @Override
        public void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder resourceBuilder
        ) {
            var profileName = profileRecord.getString(AuditProfileRecord.Name);
            // Adds the profile name under "audit-profile" to the logging context for messages
            // logged while this block is open.
            try (var ignored = LOGGER.mdcPutClosable("audit-profile", profileName)) {
                var sqLiteFile = LocalAuditProfile.getLocalSqliteFile(context.getSystemManager(), profileName);
                // A file that already exists is left untouched and no rows are copied into it, so
                // rerunning this augmenter does not duplicate audit entries.
                if (Files.notExists(sqLiteFile)) {
                    // create empty sqlite storage pool against internal table
                    try {
                        // Parent directories are created first because creating the file alone
                        // would fail if they are missing.
                        Files.createDirectories(sqLiteFile.getParent());
                        Files.createFile(sqLiteFile);
                    } catch (IOException e) {
                        LOGGER.errorf(
                            "Error migrating internal audit profile. Audit logging with profile '%s' may not work",
                            profileName,
                            e
                        );
                        // Without the file there is nothing to copy into, so the copy step is not
                        // attempted.
                        return;
                    }

                    try {
                        // If the copy fails, the created file stays in place, and a later run
                        // takes the skip branch below.
                        migrateTo(sqLiteFile, context.getPersistenceSession());
                    } catch (Exception e) {
                        LOGGER.errorf(
                            "Error migrating internal audit profile. Audit logging with profile '%s' may not work",
                            profileName,
                            e
                        );
                    }
                } else {
                    LOGGER.warnf("Local audit file '%s' already exists. Skipping migration", sqLiteFile);
                }
            }
        }

        /**
         * Loads every audit row from the migration session into memory, then opens the SQLite
         * file, creates the table and inserts one row per record. Each insert binds nine values in
         * the column order INSERT_SQL expects. The connection is closed on exit, including when an
         * insert throws.
         */
        private static void migrateTo(Path sqliteFile, PersistenceSession session) throws SQLException {
            List<PersistentAuditRecord> records =
                session.query(new SQuery<>(PersistentAuditRecord.META, SSelectMode.SALL));
            var sqLiteConfig = new SQLiteConfig();
            // Waits up to 30,000 ms, or 30 seconds, for a lock held by another connection before a
            // statement fails.
            sqLiteConfig.setBusyTimeout(30_000);
            var datasource = new SQLiteDataSource(sqLiteConfig);
            datasource.setUrl("jdbc:sqlite:" + sqliteFile);
            try (Connection connection = datasource.getConnection()) {
                // The file was just created empty, so the table must exist before any insert.
                SQLiteUtils.runUpdateQuery(connection, LocalAuditProfile.Query.CREATE_TABLE);
                for (PersistentAuditRecord auditRecord : records) {
                    SQLiteUtils.runPrepUpdateQuery(
                        connection,
                        LocalAuditProfile.Query.INSERT_SQL,
                        auditRecord.getTimestamp(),
                        auditRecord.getOriginatingSystem(),
                        auditRecord.getOriginatingContext(),
                        auditRecord.getActor(),
                        auditRecord.getActorHost(),
                        auditRecord.getAction(),
                        auditRecord.getActionTarget(),
                        auditRecord.getActionValue(),
                        auditRecord.getStatusCode()
                    );
                }
            }
        }
    }
}
