/*
 * Maps an integer column edited with a numeric editor; it defaults to null and exposes the default
 * as a nullable Integer.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldInteger;
import fenmevik.dataset.SRecordMeta;

public class IntField extends SFieldInteger {

    public IntField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        setDefault(null);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public IntField setDefault(Integer value) {
        // Chaining relies on putUserProperty returning this field.
        return (IntField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Integer getDefault() {
        // Returns null both when the default is null and when no default is stored.
        return (Integer) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public IntField setIndexed(boolean value) {
        return (IntField) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
