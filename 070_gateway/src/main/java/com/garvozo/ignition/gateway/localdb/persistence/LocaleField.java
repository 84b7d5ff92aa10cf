package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.gateway.web.components.editors.LocaleEditor;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Locale;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordMeta;

public class LocaleField extends SFieldString {

    public LocaleField(SRecordMeta meta, String fieldName, SFieldFlags... pvals) {
        // The field length passed here is 1024, but the column is declared as VARCHAR(128) below.
        super(meta, fieldName, 1024, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, LocaleEditor.LocaleEditorSource.INSTANCE));
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    /**
     * Retrieves the default value of the field as specified by the "DEFAULT_VALUE" user property.
     *
     * @return the default value of the field
     * @see #setDefault(Locale)
     */
    public Locale getDefault() {
        return (Locale) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    /**
     * Sets the default value of the field guaranteeing that {@link #getDefault()} will return this value.
     *
     * @param value the new default value
     * @return the field
     * @see #getDefault()
     */
    public LocaleField setDefault(Locale value) {
        return (LocaleField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    /**
     * Sets whether or not this field is to be indexed, stored in the "INDEXED" user property.
     *
     * @param value True if the field is indexed
     * @return The LocaleField
     */
    public LocaleField setIndexed(boolean value) {
        return (LocaleField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public LocaleField setUnique(boolean value) {
        return (LocaleField) putUserProperty(PersistentRecord.UNIQUE, value);
    }

    public String defaultSqlDataType() {
        return "VARCHAR(128)";
    }

    @Override
    public int javaSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public boolean isFKeyCompatible(SFieldScalar field) {
        // Foreign keys may only join to another locale column.
        if (!(field instanceof LocaleField)) {
            return false;
        }
        return true;
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        String result = rs.getString(sqlIndex);
        if(result != null) {
            // The stored text is parsed back into a Locale. SQL NULL stays null.
            LocaleWrapper wrapper = new LocaleWrapper(result);
            return wrapper.getLocale();
        } else {
            return null;
        }
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        // Any value is turned into text and parsed, so both strings and Locales are accepted.
        return raw == null ? null : new LocaleWrapper(raw.toString()).getLocale();
    }

    @Override
    public Object writeFieldValue(Object value) {
        // Locales are written using their toString form, the same text that is parsed on read.
        return (value == null) ? null : value.toString();
    }
}
