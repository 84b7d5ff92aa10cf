/*
 * Maps a persisted DeviceSettings record: static field descriptors registered on META define its
 * columns, and the getters and setters read and write those fields through the PersistentRecord
 * base methods.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class DeviceSettingsRecord extends PersistentRecord {

    /**
     * Every field below is built with META, so it must be declared before them; otherwise static
     * initialization would hand them a null META.
     */
    public static final RecordMeta<DeviceSettingsRecord> META = new RecordMeta<>(DeviceSettingsRecord.class, "DeviceSettings");

    public static final IdentityField ID = new IdentityField(META);
    /**
     * Name and Type are mandatory, and Name, Type, Description and Enabled all carry the
     * descriptive flag.
     */
    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField TYPE = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField DESCRIPTION = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField ENABLED = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE);
    /**
     * Migrated is the only field built with no flags.
     */
    public static final BooleanField MIGRATED = new BooleanField(META, "Migrated");

    static {
        // Runs once at class load and declares Name unique, so device names are meant not to
        // repeat across records.
        NAME.setUnique(true);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the identity value as a boxed Long from getLong.
     */
    public Long getId() {
        return getLong(ID);
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        setString(NAME, name);
    }

    public String getType() {
        return getString(TYPE);
    }

    public void setType(String type) {
        setString(TYPE, type);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public void setDescription(String description) {
        setString(DESCRIPTION, description);
    }

    public boolean isEnabled() {
        return getBoolean(ENABLED);
    }

    public void setEnabled(boolean enabled) {
        setBoolean(ENABLED, enabled);
    }

    public boolean isMigrated() {
        return getBoolean(MIGRATED);
    }

    public void setMigrated(boolean migrated) {
        setBoolean(MIGRATED, migrated);
    }
}
