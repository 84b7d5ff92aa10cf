/*
 * Maps a bit column to a boolean shown with a checkbox editor, with FALSE as the default. Defaults
 * and form settings live in user properties under the PersistentRecord keys, and values pass
 * through TypeUtilities.toBool both when read from a result set and when converted.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.web.components.editors.CheckboxEditorSource;

import java.sql.ResultSet;

import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class BooleanField extends SFieldBooleanBit {

    public BooleanField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, CheckboxEditorSource.getSharedInstance()));
        setDefault(Boolean.FALSE);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public boolean getDefault() {
        // Unboxes the stored Boolean, so the default must be non-null when this is called, even
        // though setDefault accepts null.
        return (Boolean) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public BooleanField setDefault(Boolean value) {
        // The cast assumes putUserProperty returns this field, which lets setters chain.
        return (BooleanField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public BooleanField setIndexed(boolean value) {
        return (BooleanField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        // Normalizes the raw value to a boolean before the superclass conversion runs.
        return super.convertToDataSetFieldType(TypeUtilities.toBool(raw));
    }

    /**
     * Reads the value at the given index of the result set and converts it to a boolean.
     *
     * @throws Exception
     */
    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return TypeUtilities.toBool(rs.getObject(sqlIndex));
    }
}
