/*
 * Long column field for forms. It registers a FormMeta with the shared numeric editor and keeps
 * its default and index settings as user properties. Wicket validators are added to that FormMeta,
 * and the setters return this field so calls can chain.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SRecordMeta;

/**
 * Normal Long field with support for user properties displayed by Wicket.
 * This field starts with a null value.
 */
public class LongField extends SFieldLong {
    // ctors
    public LongField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
        super(meta, columnName, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
        // Primary keys get no DEFAULT_VALUE entry, so PersistentRecord.installDefaultValues skips
        // them. Every other field gets a null default, which that method installs as its initial
        // value.
        if (!isPrimary()) // don't mess with primaries!
            setDefault(null);
    }

    // normal
    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public LongField setDefault(Long value) {
        return (LongField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Long getDefault() {
        return (Long) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public LongField setIndexed(boolean value) {
        return (LongField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    /**
     * The validator goes to the FormMeta, so it checks form input rather than values set directly
     * on a record.
     */
    public LongField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }
}
