package com.garvozo.ignition.gateway.localdb.persistence;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldInteger;
import fenmevik.dataset.SRecordMeta;

public class IntField extends SFieldInteger {

    public IntField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        // The default is null unless set. getDefault returns the stored Integer unchanged.
        setDefault(null);
    }

    public IntField setDefault(Integer value) {
        return (IntField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Integer getDefault() {
        return (Integer) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public IntField setIndexed(boolean value) {
        // Each setter returns the field, so calls can be chained at declaration.
        return (IntField) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
