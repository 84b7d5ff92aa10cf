/*
 * Maps a byte-array column with a maximum length of Integer.MAX_VALUE, flagged
 * SNOT_OPTIMISTIC_LOCKED, with a form editor that hides the default and an empty array as the
 * default value.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.ResultSet;

import fenmevik.dataset.SFieldBlob;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class BlobField extends SFieldBlob {

    public BlobField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, Integer.MAX_VALUE, pvals);
        this.getFlags().add(SFieldFlags.SNOT_OPTIMISTIC_LOCKED);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this).setShowDefault(false));
        setDefault(new byte[0]);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public byte[] getDefault() {
        byte[] ret = (byte[]) getUserProperty(PersistentRecord.DEFAULT_VALUE);
        // Returns a copy so callers cannot change the stored default array; a null default stays
        // null.
        return ret == null ? null : ret.clone();
    }

    public BlobField setDefault(byte[] value) {
        return (BlobField)putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        byte[] ret = rs.getBytes(sqlIndex);
        // A SQL NULL reads as null rather than as an array.
        return (ret == null || rs.wasNull()) ? null : ret;
    }
}
