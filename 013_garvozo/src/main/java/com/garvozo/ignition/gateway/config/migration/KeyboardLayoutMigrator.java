/*
 * Converts every stored keyboard layout record into a new enabled resource in the "core"
 * collection. migrate queries all records and keeps only the first record seen for each layout
 * name; later duplicates are logged and skipped. For each kept record, migrateRecord builds one
 * create operation. The result pairs these operations with the table names the strategy reports.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.i18n.KeyboardLayoutRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class KeyboardLayoutMigrator implements IdbMigrationStrategy {
    private final LoggerEx log = LoggerEx.newBuilder().build(KeyboardLayoutMigrator.class);

    @Override public MigrationResult migrate(MigrationContext context) throws MigrationException {
        List<ChangeOperation> changes = new ArrayList<>();
        Set<String> names = new HashSet<>();

        PersistenceSession session = context.getPersistenceSession();
        var query = new SQuery<>(KeyboardLayoutRecord.META, SSelectMode.SALL);
        for (var persistentRecord : session.query(query)) {
            KeyboardLayout layout = persistentRecord.getLayout();
            String name = layout.name();

            log.tracef("Migrating %s record: %s", KeyboardLayoutRecord.META.getTableName(), name);

            // Layout names become resource paths, so a second record with the same name would
            // collide; the first record wins.
            if (names.contains(name)) {
                log.warnf("Duplicate name found in %s: %s", KeyboardLayoutRecord.META.getTableName(), name);
                continue;
            }

            names.add(name);

            ChangeOperation migrated = migrateRecord(name, layout);
            changes.add(migrated);
        }

        return new MigrationResult(changes, getTableNames());
    }

    /**
     * The path is the layout type's child path for the name, and the layout's id is kept as the
     * "uuid" attribute. The layout's own toResource consumer then fills in the rest of the builder
     * before the create is tagged "8.3-migration".
     */
    protected ChangeOperation migrateRecord(String name, KeyboardLayout layout) {
        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(KeyboardLayout.RESOURCE_TYPE.childPath(name))
            .putAttribute("enabled", true)
            .putAttribute("uuid", layout.id().toString());

        layout.toResource().accept(builder);

        return ChangeOperation.newCreateOp(
            LastModification.update(builder.build(), "8.3-migration"));
    }

    @Override public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(KeyboardLayoutRecord.META);
    }

    @Override public @NonNull String getStrategyName() {
        return "Keyboard Layout Migrator";
    }
}
