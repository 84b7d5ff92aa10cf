package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;

import java.util.function.Supplier;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SRecordMeta;

/**
 * A StringField is a field subclassed
 * off a {@link SFieldString}. Standard behavior should be
 * identical to the superclass, with the exception of some
 * added utilities, such as default value management.
 */
public class StringField extends SFieldString {

    /**
     * Create a new StringField with a maximum length of 4096.
     *
     * @param meta        the parent SRecordMeta
     * @param fieldName   the field name
     * @param pvals       modifying SFieldFlags
     */
    public StringField(SRecordMeta<?> meta, String fieldName, SFieldFlags... pvals) {
        this(meta, fieldName, 4096, pvals);

    }


    /**
     * Create a new StringField with the given maximum length.
     *
     * @param meta        the parent SRecordMeta
     * @param fieldName   the field name
     * @param maximumSize the maximum length of this field
     * @param pvals       modifying SFieldFlags
     */
    public StringField(SRecordMeta<?> meta, String fieldName, int maximumSize, SFieldFlags... pvals) {
        super(meta, fieldName, maximumSize, pvals);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, TextFieldEditorSource.getSharedInstance()));
        // Clears any default in the DEFAULT_VALUE property, so a field reads back null until
        // setDefault or setDefaultSupplier is called.
        setDefault(null);
        if ("Description".equals(fieldName) || "Desc".equals(fieldName) || "Name".equals(fieldName)) {
            getFormMeta().setShowDefault(false);
        }
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }


    /**
     * Sets the default property of this field
     */
    public StringField setDefault(String defaultVal) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, defaultVal);
    }

    /**
     * Stores a Supplier under the same DEFAULT_VALUE key as setDefault, so whichever was called
     * last wins. After this call, getDefault invokes the supplier to produce the default value.
     */
    public StringField setDefaultSupplier(Supplier<String> defaultValueSupplier) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, defaultValueSupplier);
    }

    /**
     * Gets the default property of this field
     */
    public String getDefault() {
        Object value = getUserProperty(PersistentRecord.DEFAULT_VALUE);
        if (value instanceof Supplier) {
            return (String) ((Supplier<?>) value).get();
        }
        return (String) value;
    }

    /**
     * Like the other setters, this returns the field so calls can be chained while the field is
     * being declared.
     */
    public StringField setIndexed(boolean indexed) {
        return (StringField) putUserProperty(PersistentRecord.INDEXED, indexed);
    }

    public StringField setUnique(boolean unique) {
        return (StringField) putUserProperty(PersistentRecord.UNIQUE, unique);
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
