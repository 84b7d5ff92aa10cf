/*
 * Stores a java.util.Locale in a string column. Values are written as their toString text and read
 * back by parsing the stored text through LocaleWrapper; null passes through as null in both
 * directions. The constructor attaches a FormMeta that uses the locale editor, so forms show a
 * locale picker. The setters keep the default, index and unique settings as user properties under
 * PersistentRecord keys, and return this field so calls can chain.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.gateway.web.components.editors.LocaleEditor;

import java.sql.ResultSet;
import java.util.Locale;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordMeta;

/**
 * Locale field - a string field that stores a locale.
 * Includes support for user properties displayed by Wicket.
 */
public class LocaleField extends SFieldString {
    public LocaleField(SRecordMeta meta, String fieldName, SFieldFlags... pvals) {
        // The length passed to the superclass is 1024, while defaultSqlDataType declares the
        // column as VARCHAR(128).
        super(meta, fieldName, 1024, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, LocaleEditor.LocaleEditorSource.INSTANCE));
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public Locale getDefault() {
        return (Locale) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public LocaleField setDefault(Locale value) {
        return (LocaleField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public LocaleField setIndexed(boolean value) {
        return (LocaleField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public LocaleField setUnique(boolean value) {
        return (LocaleField) putUserProperty(PersistentRecord.UNIQUE, value);
    }

    public LocaleField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }

    public String defaultSqlDataType() {
        return "VARCHAR(128)";
    }

    public int javaSqlType() {
        return  java.sql.Types.VARCHAR;
    }

    /**
     * Foreign keys may only pair this field with another LocaleField, since the column holds
     * locale text rather than a plain string.
     */
    public boolean isFKeyCompatible(SFieldScalar field) {
        if (!(field instanceof LocaleField))
            return false;
        return true;
    }

    /**
     * A SQL NULL column yields a null locale. Any other text is parsed by LocaleWrapper into a
     * Locale.
     */
    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        String result = rs.getString(sqlIndex);
        if (result != null) {
            LocaleWrapper lw = new LocaleWrapper(result);
            return lw.getLocale();
        }
        return null;
    }

    /**
     * Uses the same LocaleWrapper parsing as queryFieldValue, applied to the toString of whatever
     * raw value the dataset holds.
     */
    protected Object convertToDataSetFieldType(Object raw) {
        return (raw == null) ? null : new LocaleWrapper(raw.toString()).getLocale();
    }

    /**
     * Writes Locale.toString, for example "en_US", which is the text the read paths above parse
     * back.
     */
    public Object writeFieldValue(Object value) {
        if (value == null)
            return null;
        return value.toString();
    }

}
