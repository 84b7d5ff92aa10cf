/*
 * Maps rows of the AlarmNotificationProfiles table to persistent records. The column definitions
 * are declared once as static fields bound to META, and the instance getters read this record's
 * values through those fields.
 */
package com.garvozo.ignition.alarming.notification;

import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

@Deprecated(since = "8.3.0")
public class AlarmNotificationProfileRecord extends PersistentRecord {
    public static final RecordMeta<AlarmNotificationProfileRecord> META =
        new RecordMeta<>(AlarmNotificationProfileRecord.class, "AlarmNotificationProfiles");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Name is mandatory and unique across rows, so each profile can be found by name as well as by
     * its generated Id.
     */
    public static final StringField Name = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE)
        .setUnique(true);

    public static final StringField Description = new StringField(META, "Description", SDESCRIPTIVE)
        .setDefault("");

    /**
     * Defaults to true, so a row saved without an explicit value reads as enabled through
     * isEnabled.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SDESCRIPTIVE)
        .setDefault(true);

    /**
     * Type is mandatory but not unique, so several profiles may share one type.
     */
    public static final StringField Type = new StringField(META, "Type", SMANDATORY, SDESCRIPTIVE);

    public static final BooleanField Migrated = new BooleanField(META, "Migrated")
        .setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLongObj(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getType() {
        return getString(Type);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }
}
