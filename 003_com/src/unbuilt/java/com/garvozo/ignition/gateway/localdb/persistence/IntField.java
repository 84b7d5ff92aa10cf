package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldInteger;
import fenmevik.dataset.SRecordMeta;

/**
 * Int field.
 * Includes support for user properties displayed by Wicket.
 * <p>
 * The default value is null. Use setDefault to change to a non-null value.
 */
public class IntField extends SFieldInteger {
    // ctors
    // Column name is mandatory for fields to disambiguate.
    public IntField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        // Every int field carries a FormMeta under FORM_META_KEY, so getFormMeta and addValidator
        // never find it missing.
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        // Stores null explicitly so DEFAULT_VALUE is present, which makes installDefaultValues set
        // the field to null on a new record.
        setDefault(null);
    }

    // normal
    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public IntField setDefault(Integer value) {
        // The cast relies on putUserProperty returning this field.
        return (IntField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Integer getDefault() {
        return (Integer) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public IntField setIndexed(boolean value) {
        return (IntField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public IntField addValidator(IValidator wicketValidator) {
        // Validators go to the form editor, not to the database layer.
        getFormMeta().addValidator(wicketValidator);
        return this;
    }

}
