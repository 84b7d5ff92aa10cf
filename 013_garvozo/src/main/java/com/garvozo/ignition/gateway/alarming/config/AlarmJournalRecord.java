package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * The profile row of one alarm journal in the former internal database, table "AlarmJournals":
 * its name, its type (LOCAL, DATASOURCE or REMOTE) and whether it is enabled. The settings of each
 * type stand in a table of their own that shares the profile's id. Read only to migrate journals
 * into resources.
 */
@Deprecated(since = "8.3")
public class AlarmJournalRecord extends PersistentRecord {

    public static final RecordMeta<AlarmJournalRecord> META =
        new RecordMeta<>(AlarmJournalRecord.class, "AlarmJournals")
            .setNounKey("JournalSettings.Journal.Noun")
            .setNounPluralKey("JournalSettings.Journal.Noun.Plural");

    public static final IdentityField Id = new IdentityField(META, "AlarmJournals_Id");

    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setUnique(true);

    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
        .setDefault("");

    public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);

    /** Set once the profile has been migrated to a config resource (ExtensionPointCleanupStrategy). */
    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getType() {
        return getString(Type);
    }

    public String getDescription() {
        return getString(Description);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }
}
