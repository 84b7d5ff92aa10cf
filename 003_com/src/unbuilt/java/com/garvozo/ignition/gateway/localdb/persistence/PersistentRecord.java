package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.List;
import java.util.function.Supplier;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * A normal persistent record.
 */
public abstract class PersistentRecord extends SRecordInstance {
    /**
     * User property key for a field's default value. The value is either the default itself or a supplier of it.
     */
    public static final Object DEFAULT_VALUE = new String("DEFAULT_VALUE");
    /**
     * new String gives each key a distinct identity apart from any interned literal with the same
     * text.
     */
    public static final Object INDEXED = new String("INDEXED");
    public static final Object UNIQUE = new String("UNIQUE");
    public static final Object FORM_META_KEY = new String("FORM_META");

    protected PersistentRecord() {
    }

    /**
     * Install the default provided values. This should be called when creating a new object to create an initial form
     * for the caller.
     */
    public void installDefaultValues() {
        // Only fields that have a DEFAULT_VALUE entry are touched; others keep whatever the record
        // already holds.
        List<SFieldMeta> fields = this.getMeta().getFieldMetas();
        for (SFieldMeta field : fields) {
            if (field.getUserProperties().containsKey(DEFAULT_VALUE)) {
                Object defaultValue = field.getUserProperty(DEFAULT_VALUE);
                boolean fromSupplier = defaultValue instanceof Supplier;
                if (fromSupplier)
                    defaultValue = ((Supplier) defaultValue).get();
                // A null default on a mandatory field is set through the three-argument form
                // instead of the normal setter, which mandatory checks could reject.
                if (defaultValue != null || !field.isMandatory())
                    setObject(field, defaultValue);
                else if (field.isMandatory()) {
                    setObject(field, null, false);
                }
                // Fixed defaults count as the initial value so the record is not seen as changed;
                // supplied values are not marked this way.
                if (!fromSupplier)
                    defineInitialValue(field);
            }
        }
    }

    public abstract RecordMeta<?> getMeta();

    /**
     * Gets the field as a string.
     *
     * @param fieldMeta the field to be gotten.
     * @return the value, or null.
     */
    public String getString(SFieldMeta fieldMeta) {
        Object obj = getObject(fieldMeta);
        return (obj == null) ? null : obj.toString();
    }

    public Integer getIntObj(SFieldMeta fieldMeta) {
        // Checked first so a SQL NULL comes back as null rather than a primitive zero.
        return isNull(fieldMeta) ? null : getInt(fieldMeta);
    }

    public Long getLongObj(SFieldMeta fieldMeta) {
        return isNull(fieldMeta) ? null : getLong(fieldMeta);
    }

    public Double getDoubleObj(SFieldMeta fieldMeta) {
        return isNull(fieldMeta) ? null : getDouble(fieldMeta);
    }

    public boolean getBoolean(SFieldMeta fieldMeta) {
        Object v = getObject(fieldMeta);
        // A null value is handed to TypeUtilities.toBool as is.
        return TypeUtilities.toBool(v);
    }


}
