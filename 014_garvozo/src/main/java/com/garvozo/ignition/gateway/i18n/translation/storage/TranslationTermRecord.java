/*
 * Maps one row of the "TranslationTerms" table, which holds a single text value for a term id.
 * Many rows can share one termId: the row with a null locale holds the source text, and each other
 * row holds that term's translation in one locale. The typed getters and setters read and write
 * the fields declared as static constants.
 */
package com.garvozo.ignition.gateway.i18n.translation.storage;

import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LocaleField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Locale;

import fenmevik.dataset.SFieldFlags;

public class TranslationTermRecord extends PersistentRecord {
    public static final RecordMeta<TranslationTermRecord> META = new RecordMeta<TranslationTermRecord>(TranslationTermRecord.class, "TranslationTerms");
    /**
     * TransId is the per-row key generated on insert. TermId is separate from it and groups the
     * source row and the translation rows of one term.
     */
    public static final IdentityField TransId = new IdentityField(META);
    public static final LongField TermId = new LongField(META, "termId", SFieldFlags.SMANDATORY);
    public static final StringField TextValue = new StringField(META, "textValue", SFieldFlags.SMANDATORY);
    /**
     * Not marked mandatory, because a null locale is what marks a row as the source term rather
     * than a translation.
     */
    public static final LocaleField Locale = new LocaleField(META, "locale", new SFieldFlags[0]);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getTermId() {
        return getLong(TermId);
    }

    public void setTermId(Long termId) {
        setLong(TermId, termId);
    }

    public String getTextValue() {
        return getString(TextValue);
    }

    public void setTextValue(String value) {
        setString(TextValue, value);
    }


    /**
     * Stores Locale.toString form, for example "es_MX"; InternalTermStore writes and deletes rows
     * by the same string form. l must not be null, since toString is called on it.
     */
    public void setLocale(Locale l) {
        setString(Locale, l.toString());
    }
    
    /**
     * A null column returns null, which InternalTermStore.loadFullPackage reads as the source-term
     * row; otherwise the stored string is parsed back through LocaleWrapper.
     */
    public Locale getLocale() {
        if (getString(Locale) != null) {
            return new LocaleWrapper(getString(Locale)).getLocale();
        }
        return null;
    }
}
