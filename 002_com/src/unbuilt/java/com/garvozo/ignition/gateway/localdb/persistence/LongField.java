/*
 * Defines a long column with the shared numeric editor, keeping default and index settings as user
 * properties; only non-key columns get an explicit null default, so a primary key keeps whatever
 * the superclass set.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SRecordMeta;

public class LongField extends SFieldLong {

    /**
     * Intelligent constructor for a long field.
     */
    public LongField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        // isPrimary reflects the flags passed to super, so passing SPRIMARY_KEY in pvals skips the
        // null default.
        if (!isPrimary()) {
        	// This removes the not-null constraint added by the superclass
        	setDefault(null);
        }
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public LongField setDefault(Long value) {
        return (LongField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }
    
    public LongField setIndexed(boolean value) {
        return (LongField) putUserProperty(PersistentRecord.INDEXED, value);
    }

}
