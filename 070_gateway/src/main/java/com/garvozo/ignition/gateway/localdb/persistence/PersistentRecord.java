package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.List;
import java.util.function.Supplier;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * The base class for records being used in the datastore. Use {@link RecordMeta} for meta instances.
 */
public abstract class PersistentRecord extends SRecordInstance {
    /**
     * Distinct String instances are used as keys, so user property lookups compare identity-unique
     * objects rather than plain text.
     */
    public static final Object DEFAULT_VALUE = new String("DEFAULT_VALUE");
    public static final Object INDEXED = new String("INDEXED");
    public static final Object UNIQUE = new String("UNIQUE");
    public static final Object FORM_META_KEY = new String("FORM_META");

    protected PersistentRecord() {
    }

    /**
     * Should be called explicitly when you create a new record. Used
     * to set fields to their defined default values.
     */
    public void installDefaultValues() {
        // Defaults are applied only to fields that carry a DEFAULT_VALUE entry; other fields are
        // left untouched.
        List<SFieldMeta> fields = getMeta().getFieldMetas();
        for (SFieldMeta field : fields) {
            if (field.getUserProperties().containsKey(PersistentRecord.DEFAULT_VALUE)) {
                Object defaultValue = field.getUserProperty(PersistentRecord.DEFAULT_VALUE);
                boolean fromSupplier = defaultValue instanceof Supplier;
                if (fromSupplier) {
                    // A Supplier is called anew for each record, so each one gets a fresh value.
                    defaultValue = ((Supplier)defaultValue).get();
                }
                // null values are only set normally when the field is not mandatory;
                // mandatory fields get null without the mandatory check
                if (defaultValue != null || !field.isMandatory()) {
                    setObject(field, defaultValue);
                }
                else if (defaultValue == null && field.isMandatory()) {
                    // The third argument skips the check that would reject null on a mandatory
                    // field.
                    setObject(field, null, false);
                }
                // values produced by a supplier are not defined as initial values
                if (!fromSupplier) {
                    defineInitialValue(field);
                }
            }
        }
    }

    @Override
    public abstract RecordMeta<?> getMeta();

    @Override
    public String getString(SFieldMeta field) {
        Object obj = getObject(field);
        // Any stored type is turned into text through toString; null stays null.
        return obj == null ? null : obj.toString();
    }

    public Integer getIntObj(SFieldMeta field) {
        // These return null for SQL NULL rather than the primitive's zero.
        return isNull(field) ? null: getInt(field);
    }

    public Long getLongObj(SFieldMeta field) {
        return isNull(field) ? null: getLong(field);
    }

    public Double getDoubleObj(SFieldMeta field) {
        return isNull(field) ? null: getDouble(field);
    }

    public boolean getBoolean(SFieldMeta field) {
        Object v = getObject(field);
        // The value is normalised, so non-Boolean stored values still read as booleans.
        return TypeUtilities.toBool(v);
    }
}
