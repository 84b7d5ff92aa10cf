package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.function.Supplier;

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
        // Clears any default in the DEFAULT_VALUE property, so a field reads back null until
        // setDefault or setDefaultSupplier is called.
        setDefault(null);
    }


    /**
     * Sets the default property of this field
     */
    public StringField setDefault(String defaultVal) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, defaultVal);
    }

    /**
     * Stores a Supplier under the same DEFAULT_VALUE key as setDefault, so whichever was called
     * last wins. After this call, getDefault's String cast fails, because the stored value is not
     * a String.
     */
    public StringField setDefaultSupplier(Supplier<String> defaultValueSupplier) {
        return (StringField) putUserProperty(PersistentRecord.DEFAULT_VALUE, defaultValueSupplier);
    }

    /**
     * Gets the default property of this field
     */
    public String getDefault() {
        return (String) getUserProperty(PersistentRecord.DEFAULT_VALUE);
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
}
