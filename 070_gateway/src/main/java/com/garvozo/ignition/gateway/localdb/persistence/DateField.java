package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.Date;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldTimestamp;
import fenmevik.dataset.SRecordMeta;

public class DateField extends SFieldTimestamp {

    public DateField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        // Timestamps default to null, so installDefaultValues writes null unless a default is
        // given.
        setDefault(null);
    }

    public DateField setDefault(Date value) {
        return (DateField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public DateField setIndexed(boolean value) {
        return (DateField) putUserProperty(PersistentRecord.INDEXED, value);
    }
}
