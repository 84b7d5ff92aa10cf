/*
 * Defines an integer column whose form uses the shared numeric editor, with its default value,
 * index setting and form validators kept as user properties keyed by PersistentRecord constants;
 * setters return the field so calls can be chained.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldInteger;
import fenmevik.dataset.SRecordMeta;

public class IntField extends SFieldInteger {

    /**
     * Intelligent constructor for an int field.
     */
    public IntField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        // addValidator reads this entry back through getFormMeta, so without it that call would
        // throw a NullPointerException.
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        // This removes the not-null constraint added by the superclass
        setDefault(null);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public IntField setDefault(Integer value) {
        return (IntField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }
    
    public IntField setIndexed(boolean value) {
        return (IntField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public IntField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }
}
