/*
 * Persistent record for the "TagProviderSettings" layout. The static field descriptors declare the
 * columns with their flags and defaults, and each getter reads one value through PersistentRecord
 * by passing the matching descriptor. getMeta hands the shared META to the base class, tying every
 * instance to that one layout.
 */
package com.garvozo.ignition.gateway.tags.api;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.UUID;

import fenmevik.dataset.SFieldFlags;

public class TagProviderSettingsRecord extends PersistentRecord {

    public static final RecordMeta<TagProviderSettingsRecord> META =
        new RecordMeta<>(TagProviderSettingsRecord.class, "TagProviderSettings");

    public static final IdentityField ID = new IdentityField(META);

    /**
     * Marked unique and defaulting to the single fixed value "NewProvider", so two records both
     * left at the default name collide.
     */
    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setUnique(true)
        .setDefault("NewProvider");

    /**
     * Unlike NAME, the default comes from a supplier, so each new record gets its own random UUID
     * string.
     */
    public static final StringField PROVIDER_ID = new StringField(META, "ProviderId", SFieldFlags.SMANDATORY)
        .setDefaultSupplier(() -> UUID.randomUUID().toString());

    public static final StringField DESCRIPTION = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
        .setDefault("");

    public static final BooleanField ENABLED = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE)
        .setDefault(true);

    /**
     * Mandatory with no default, so the type id has to be set explicitly on every record.
     */
    public static final StringField TYPE_ID = new StringField(META, "TypeId", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    /**
     * This field and ENABLE_TAG_REFERENCE_STORE default to the same values that
     * TagProviderProfileConfig declares for its flags.
     */
    public static final BooleanField ALLOW_BACKFILL = new BooleanField(META, "AllowBackfill")
        .setDefault(false);

    public static final BooleanField ENABLE_TAG_REFERENCE_STORE = new BooleanField(META, "EnableTagReferenceStore")
        .setDefault(true);

    public static final BooleanField Migrated = new BooleanField(META, "Migrated")
        .setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(ID);
    }

    public String getName() {
        return getString(NAME);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public boolean isEnabled() {
        return getBoolean(ENABLED);
    }

    public String getTypeId() {
        return getString(TYPE_ID);
    }

    public boolean getAllowBackfill() {
        return getBoolean(ALLOW_BACKFILL);
    }

    public boolean getEnableTagReferenceStore(){
        return getBoolean(ENABLE_TAG_REFERENCE_STORE);
    }

}
