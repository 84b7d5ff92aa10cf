package com.garvozo.ignition.gateway.localdb.persistence;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class EnumField<T extends Enum<T>> extends SFieldEnum<T> {

    public EnumField(SRecordMeta<?> meta, String columnName, Class<T> enumType, SFieldFlags... pvals) {
        super(meta, columnName, enumType, pvals);
        setDefault(null);
    }

    public EnumField<T> setDefault(T value) {
        return (EnumField<T>) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public T getDefault() {
        // This is an unchecked cast; a default of another type fails only at the caller.
        return (T) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public EnumField<T> setIndexed(boolean value) {
        return (EnumField<T>) putUserProperty(PersistentRecord.INDEXED, value);
    }

    /**
     * Enums are stored as text up to 1024 characters.
     */
    public String defaultSqlDataType() {
        return "VARCHAR(1024)";
    }
}
