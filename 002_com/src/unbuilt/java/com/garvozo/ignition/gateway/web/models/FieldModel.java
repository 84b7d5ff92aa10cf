/*
 * Binds a Wicket model to one field of a record, where the target is either the record itself or a
 * model that yields it. The field meta is transient, so the table and field names are kept and
 * getField looks the meta up again through the application's schema updater after deserialization.
 * getObject and setObject branch on the field type: reference fields pass through KeyValue holding
 * their foreign key values, boolean fields use setBoolean, and other fields use plain object
 * access. getObjectClass reports the Java class through getFieldClass and its SQL type table.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.IChainingModel;
import org.apache.wicket.model.IDetachable;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IObjectClassAwareModel;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * A model that resolves to a fenmevik field on some other object.
 * It is similar to PropertyModel, but does not load on the basis of reflection.
 * Like many Wicket model's there are dangers with this model's lifecycle.
 * It should be created on demand, and then forgotten about -- don't hold onto
 * it for the long-term; instead store the objects it's pointing to in a collection
 * which is subject to modification, and create a new instance of this model as
 * need be.
 */
public class FieldModel<T> implements IObjectClassAwareModel<T>, IChainingModel<T> {
    private static final long serialVersionUID = 2L;

    /**
     * Either an SRecordInstance or an IModel; getRecord, detach and getChainedModel branch on
     * which one it is.
     */
    protected Object target;
    /**
     * Null after deserialization; getField fills it again on demand.
     */
    protected transient SFieldMeta _field;
    protected String tableName;
    protected String fieldName;

    private static Logger log = Logger.getLogger(FieldModel.class);


    public FieldModel(SRecordInstance target, SFieldMeta field) {
        this.target = target;
        setField(field);
    }

    public FieldModel(IModel<?> target, SFieldMeta field) {
        this.target = target;
        setField(field);
    }

    /**
     * A null field throws, so after construction tableName and fieldName are always set for a
     * later reload.
     */
    protected void setField(SFieldMeta field) {
        _field = field;
        if (field != null) {
            tableName = field.getRecordMeta().getTableName();
            fieldName = field.getFieldName();
        } else {
            throw new WicketRuntimeException("Unable to initialize FieldModel with null field.");
        }
    }

    protected SFieldMeta getField() {
        // If we've been serialized, re-load.
        if (_field == null) {
            if (tableName != null && fieldName != null) {
                // Application.get() returns the Wicket application bound to the current thread,
                // which must be a GatewayContext for this cast to succeed.
                GatewayContext context = (GatewayContext) Application.get();
                SRecordMeta<?> meta = context.getSchemaUpdater().findRecordMeta(tableName);
                if (meta != null) {
                    _field = meta.getField(fieldName);
                } else {
                    // When the lookup fails _field stays null, so each later call tries again.
                    log.warn("Unable to find RecordMeta for " + tableName);
                }
            } else {
                log.warn("FieldModel has null values for tableName and fieldName");
            }
        }
        return _field;
    }

    @SuppressWarnings("unchecked")
    public T getObject() {
        SFieldMeta field = getField();
        // A missing field or record yields null rather than an error.
        if (field == null) return null;

        SRecordInstance record = getRecord();
        if (record == null) return null;

        if (field instanceof SFieldReference) {
            // Each call builds a new KeyValue from the record's foreign key columns, so changes to
            // it reach the record only when passed back through setObject.
            return (T) new KeyValue(record, (SFieldReference<?>) field);
        } else {
            return (T) record.getObject(field);
        }

    }

    @SuppressWarnings("unchecked")
    public void setObject(Object value) {
        SFieldMeta field = getField();
        SRecordInstance record = getRecord();

        if (field != null) {
            if (field instanceof SFieldReference) {
                // A non-null value for a reference field must be a KeyValue; null instead clears
                // every foreign key column of the reference.
                if (value != null) {
                    ((KeyValue) value).setRecordValues(record, (SFieldReference<?>) field);
                } else {
                    Set<SFieldScalar> fks = ((SFieldReference<?>) field).getForeignKeyMetas();
                    for (SFieldScalar fk : fks) {
                        record.setNull(fk);
                    }
                }
            } else if (field instanceof SFieldBoolean) {
                // The cast means a non-Boolean value throws ClassCastException here.
                record.setBoolean(field, (Boolean) value);
            } else {
                record.setObject(field, value);
            }
        } else {
            // Unlike getObject, writing with no resolvable field fails loudly.
            throw new WicketRuntimeException("Empty field setting value: " + value + " on object: " + record);
        }
    }

    /**
     * When the target is a model, its object must be a record, or the cast throws.
     */
    public SRecordInstance getRecord() {
        SRecordInstance record;
        if (target instanceof IModel) {
            record = (SRecordInstance) ((IModel<?>) target).getObject();
        } else {
            record = (SRecordInstance) target;
        }
        return record;
    }

    public void detach() {
        if (target instanceof IDetachable)
            ((IDetachable) target).detach();
    }

    @SuppressWarnings("unchecked")
    public Class<T> getObjectClass() {
        return (Class<T>) getFieldClass(getField());
    }

    /**
     * Returns null when bound directly to a record rather than to a model.
     */
    public IModel<?> getChainedModel() {
        if (target instanceof IModel) {
            return (IModel<?>) target;
        } else {
            return null;
        }
    }

    public void setChainedModel(IModel<?> model) {
        target = model;
    }

    /**
     * Enum fields are tested first and report their enum class. A scalar of a type missing from
     * the table, such as Types.DATE, yields null; Types.VARCHAR yields String.class.
     */
    public static Class<?> getFieldClass(SFieldMeta field) {
        if (field instanceof SFieldEnum<?>) {
            return ((SFieldEnum<?>) field).getEnumClass();
        } else if (field instanceof SFieldScalar) {
            return SQL_TYPES_TO_JAVA.get(((SFieldScalar) field).javaSqlType());
        } else if (field instanceof SFieldReference<?>) {
            return KeyValue.class;
        } else {
            return Object.class;
        }
    }

    /**
     * Maps java.sql.Types codes to boxed Java classes; both BIT and BOOLEAN map to Boolean, and
     * NUMERIC maps to Long.
     */
    protected static final Map<Integer, Class<?>> SQL_TYPES_TO_JAVA = new HashMap<Integer, Class<?>>();

    static {
        SQL_TYPES_TO_JAVA.put(Types.BIT, Boolean.class);
        SQL_TYPES_TO_JAVA.put(Types.BOOLEAN, Boolean.class);
        SQL_TYPES_TO_JAVA.put(Types.TINYINT, Byte.class);
        SQL_TYPES_TO_JAVA.put(Types.INTEGER, Integer.class);
        SQL_TYPES_TO_JAVA.put(Types.NUMERIC, Long.class);
        SQL_TYPES_TO_JAVA.put(Types.DOUBLE, Double.class);
        SQL_TYPES_TO_JAVA.put(Types.BLOB, byte[].class);
        SQL_TYPES_TO_JAVA.put(Types.VARCHAR, String.class);
    }
}
