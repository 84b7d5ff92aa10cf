package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;

import java.util.function.Supplier;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordMeta;

/**
 * StringField -- used in conjunction with the SRecordMeta that describes a persistent record.
 * Includes support for user properties displayed by Wicket.
 * <p/>
 * <p/>
 * The default value for this class starts off as null.
 *
 */
public class StringField extends SFieldString {
    /**
     * Create a single line text field with a maximum size of 4096 characters.
     *
     * @param meta
     * @param fieldName
     * @param pvals
     */
    public StringField(SRecordMeta<?> meta, String fieldName, SFieldFlags... pvals) {
        // 4096 is the size given to the superclass for single-line fields.
        this(meta, fieldName, 4096, pvals);
    }

    // ctors
    // fieldName is mandatory for fields to disambiguate.
    public StringField(SRecordMeta<?> meta, String fieldName, int size, SFieldFlags... pvals) {
        super(meta, fieldName, size, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, TextFieldEditorSource.getSharedInstance()));
        // Stores null explicitly so DEFAULT_VALUE exists and installDefaultValues sets the field
        // on new records.
        setDefault(null);
        // Only these three exact names hide the default display, matching the names RecordMeta
        // looks up for record names and descriptions.
        if ("Description".equals(fieldName) || "Desc".equals(fieldName) || "Name".equals(fieldName)) {
            getFormMeta().setShowDefault(false);
        }

    }

    // normal
    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public StringField setDefault(String value) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public StringField setDefaultSupplier(Supplier<String> supplier) {
        // Stores a Supplier under the same key; getDefault then invokes it.
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, supplier);

    }
    public String getDefault() {
        Object value = getUserProperty(PersistentRecord.DEFAULT_VALUE);
        if (value instanceof Supplier) {
            return (String) ((Supplier<?>) value).get();
        }
        return (String) value;
    }

    public StringField setIndexed(boolean value) {
        return (StringField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public StringField setUnique(boolean value) {
        return (StringField) putUserProperty(PersistentRecord.UNIQUE, value);
    }

    public StringField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }

    /**
     * Causes the field to be supplied with a multiple line edit box.
     *
     * @return this field, for chaining calls
     */
    public StringField setMultiLine() {
        getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance());

        return this;
    }


    /**
     * Convenience method to set the field for "wide" text.
     *
     * @return this
     */
    public StringField setWide() {
        return setWidth(55);
    }

    /**
     * Convenience method to set the field for "short" text.
     *
     * @return this
     */
    public StringField setShort() {
        return setWidth(10);
    }

    public StringField setWidth(int columns) {
        // Width applies only to single-line editors; after setMultiLine this does nothing, so call
        // setMultiLine last.
        if (getFormMeta().getEditorSource() instanceof TextFieldEditorSource)
            getFormMeta().setEditorSource(new TextFieldEditorSource(columns));
        return this;
    }
}
