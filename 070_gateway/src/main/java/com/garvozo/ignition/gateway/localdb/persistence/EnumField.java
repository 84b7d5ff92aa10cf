/*
 * Maps an enum column of the given enumType, edited with an enum editor and defaulting to null.
 * The default and the indexed setting are kept as user properties under the PersistentRecord keys,
 * and each setter returns the field so calls can be chained.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.EnumEditorSource;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class EnumField<T extends Enum<T>> extends SFieldEnum<T> {

    public EnumField(SRecordMeta<?> meta, String columnName, Class<T> enumType, SFieldFlags... pvals) {
        super(meta, columnName, enumType, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, EnumEditorSource.getSharedInstance()));
        setDefault(null);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public EnumField<T> setDefault(T value) {
        return (EnumField<T>) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public T getDefault() {
        // Unchecked cast: if a stored value is not a T, the failure appears only where the caller
        // uses it as a T.
        return (T) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public EnumField<T> setIndexed(boolean value) {
        return (EnumField<T>) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public String defaultSqlDataType() {
        return "VARCHAR(1024)";
    }
}
