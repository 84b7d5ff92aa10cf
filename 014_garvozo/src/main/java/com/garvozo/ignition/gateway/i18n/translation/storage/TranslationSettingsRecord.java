/*
 * Persists the translation matching options as a single database row with four boolean columns,
 * each defaulting to false. META ties the class to the "TranslationSettings" table, and the static
 * field objects define its columns. getSettings copies the stored flags into a TranslationSettings
 * value, and setFrom copies them back the other way. InternalTermStore keeps exactly one such row,
 * with Id 0, and builds its key hashing rule from it.
 */
package com.garvozo.ignition.gateway.i18n.translation.storage;

import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import fenmevik.dataset.SFieldFlags;

public class TranslationSettingsRecord extends PersistentRecord {
    /**
     * META links this record class to its table; getMeta returns it so the persistence layer knows
     * which table and columns each instance uses.
     */
    public static final RecordMeta<TranslationSettingsRecord> META = new RecordMeta<TranslationSettingsRecord>(TranslationSettingsRecord.class, "TranslationSettings");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Each flag column defaults to false, so a freshly created settings row has every matching
     * option switched off until values are saved.
     */
    public static final BooleanField IsCaseInsensative = new BooleanField(META, "IsCaseInsensative", new SFieldFlags[0]).setDefault(false);
    public static final BooleanField IgnoreWhitespace = new BooleanField(META, "IgnoreWhitespace", new SFieldFlags[0]).setDefault(false);
    public static final BooleanField IgnorePunctuation = new BooleanField(META, "IgnorePunctuation", new SFieldFlags[0]).setDefault(false);
    public static final BooleanField IgnoreTags = new BooleanField(META, "IgnoreTags", new SFieldFlags[0]).setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public boolean isCaseInsensative() {
        return getBoolean(IsCaseInsensative);
    }

    public boolean ignoreWhiteSpace() {
        return getBoolean(IgnoreWhitespace);
    }

    public boolean ignorePunctuation() {
        return getBoolean(IgnorePunctuation);
    }

    public boolean ignoreTags() {
        return getBoolean(IgnoreTags);
    }

    /**
     * Builds a new TranslationSettings on every call, so editing the returned object does not
     * change this record; use setFrom and then save the record to persist a change.
     */
    public TranslationSettings getSettings() {
        TranslationSettings ret = new TranslationSettings();
        ret.setCaseInsensitive(isCaseInsensative());
        ret.setIgnorePunctuation(ignorePunctuation());
        ret.setIgnoreWhitespace(ignoreWhiteSpace());
        ret.setIgnoreTags(ignoreTags());
        return ret;
    }

    /**
     * Only sets the field values on this record in memory; the caller must still save the record,
     * as InternalTermStore.saveSettings does. The settings argument must not be null.
     */
    public void setFrom(TranslationSettings settings) {
        setBoolean(IsCaseInsensative, settings.getCaseInsensitive());
        setBoolean(IgnoreWhitespace, settings.getIgnoreWhitespace());
        setBoolean(IgnorePunctuation, settings.getIgnorePunctuation());
        setBoolean(IgnoreTags, settings.getIgnoreTags());
    }
}
