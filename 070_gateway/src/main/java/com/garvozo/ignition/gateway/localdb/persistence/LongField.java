/*
 * Maps a long column edited with a numeric editor; it serves primary keys as well as ordinary
 * values.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SRecordMeta;

public class LongField extends SFieldLong {
    public LongField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        // Primary key fields get no DEFAULT_VALUE property, so
        // PersistentRecord.installDefaultValues skips them and never writes null into a key; other
        // fields default to null.
        if (!isPrimary()) {
            setDefault(null);
        }
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public LongField setDefault(Long value) {
        return (LongField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Long getDefault() {
        // Null when no default is stored, which is the case for primary key fields unless
        // setDefault is called.
        return (Long) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public LongField setIndexed(boolean value) {
        return (LongField) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
