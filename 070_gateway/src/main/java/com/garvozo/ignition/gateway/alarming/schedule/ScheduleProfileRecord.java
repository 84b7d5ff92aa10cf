/*
 * Maps a SCHEDULE_PROFILES row, the table that BASIC_SCHEDULES and COMPOSITE_SCHEDULES both
 * reference. Each row holds a generated id, a unique name, a type, a description and a migrated
 * flag, and the getters read those columns.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class ScheduleProfileRecord extends PersistentRecord {
    public static final RecordMeta<ScheduleProfileRecord> META = new RecordMeta<>(
        ScheduleProfileRecord.class, "SCHEDULE_PROFILES");

    public static final IdentityField ID =
        new IdentityField(META);

    public static final StringField Name =
        new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .setUnique(true);

    /**
     * Defaults to "basic schedule", and getType falls back to that same default when the stored
     * value is null.
     */
    public static final StringField Type =
        new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .setDefault("basic schedule");

    public static final StringField Description =
        new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);

    public static final BooleanField Migrated =
        new BooleanField(META, "Migrated")
            .setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the stored type, or the field's default when the column holds null, so callers get
     * "basic schedule" rather than null.
     */
    public String getType() {
        String stringField = getString(Type);
        if (stringField != null) {
            return stringField;
        }

        return Type.getDefault();
    }

    public String getName() {
        return getString(Name);
    }

    public String getDescription() {
        return getString(Description);
    }

    /**
     * Reads the identity column as a primitive long.
     */
    public long getId() {
        return getLong(ID);
    }
}
