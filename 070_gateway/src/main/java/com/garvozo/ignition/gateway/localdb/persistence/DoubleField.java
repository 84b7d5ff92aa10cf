/*
 * Maps a double column edited with a numeric editor, with null as its default.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import fenmevik.dataset.SFieldDouble;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class DoubleField extends SFieldDouble {

    public DoubleField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        setDefault(null);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public DoubleField setDefault(Double value) {
        // Casting through Object lets this compile whatever putUserProperty's declared return type
        // is; at run time the cast still needs that call to return this field.
        return (DoubleField) (Object) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public DoubleField setIndexed(boolean value) {
        return (DoubleField) (Object) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
