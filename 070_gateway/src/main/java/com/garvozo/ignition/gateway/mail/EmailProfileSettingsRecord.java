/*
 * Defines the persistent record for the EmailProfiles table. The static field objects fix each
 * column and its flags and defaults, and the instance getters and setters read and write values
 * through those same field objects.
 */
package com.garvozo.ignition.gateway.mail;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * @deprecated  Keeping this record class around so we can properly upgrade old installations to the new
 *              'resource table' based format.
 */
@Deprecated(since = "8.3")
public class EmailProfileSettingsRecord extends PersistentRecord {

    /**
     * Binds this class to the EmailProfiles table; each field below registers itself against this
     * meta.
     */
    public static final RecordMeta<EmailProfileSettingsRecord> META = new RecordMeta<>(EmailProfileSettingsRecord.class,
        "EmailProfiles");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and unique, so no two rows can share a name; new rows start as "NewProfile".
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY,
        SFieldFlags.SDESCRIPTIVE).setUnique(true).setDefault("NewProfile");

    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY,
        SFieldFlags.SDESCRIPTIVE);

    /**
     * Optional, and defaults to an empty string instead of null.
     */
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
        .setDefault("");

    /**
     * Mandatory, and defaults to false for new rows; this class defines no typed getter or setter
     * for it.
     */
    public static final BooleanField Migrated =
        new BooleanField(META, "Migrated", SFieldFlags.SMANDATORY).setDefault(false);

    @Override
    public RecordMeta<EmailProfileSettingsRecord> getMeta() {
        return META;
    }

    public long getId() {
        // Reads the identity column as a long through the shared Id field.
        return getLong(Id);
    }

    public void setId(long id) {
        setLong(Id, id);
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public String getDescription() {
        return getString(Description);
    }

    public void setDescription(String description) {
        setString(Description, description);
    }

    public String getType() {
        return getString(Type);
    }

    public void setType(String type) {
        setString(Type, type);
    }
}
