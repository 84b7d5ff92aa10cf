/*
 * Maps a timestamp column edited with a date editor; the form hides the default, and the default
 * is null.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.DateEditorSource;

import java.util.Date;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldTimestamp;
import fenmevik.dataset.SRecordMeta;

public class DateField extends SFieldTimestamp {

    public DateField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, DateEditorSource.getSharedInstance()).setShowDefault(false));
        setDefault(null);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public DateField setDefault(Date value) {
        // Accepts null. The constructor's null default still creates the DEFAULT_VALUE key, which
        // is what installDefaultValues checks for.
        return (DateField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public DateField setIndexed(boolean value) {
        return (DateField) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
