/*
 * Defines the persistent record for the MIGRATED_TABLES_8_3 table, with one row per table name
 * (the primary key), each holding a migration timestamp and duration as long values. Because the
 * name is the key, each table can have at most one such row.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class MigratedTableRecord extends PersistentRecord {

    public static final RecordMeta<MigratedTableRecord> META = new RecordMeta<>(
            MigratedTableRecord.class, "MIGRATED_TABLES_8_3");
    public static final StringField TableName = new StringField(META, "TableName", SFieldFlags.SPRIMARY_KEY);
    public static final LongField MigrationTimestamp = new LongField(META, "MigrationTimestamp");
    public static final LongField MigrationDuration = new LongField(META, "MigrationDuration");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
