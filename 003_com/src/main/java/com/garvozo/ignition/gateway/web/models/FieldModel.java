/*
 * Wicket model that reads and writes one field of a record, where the record is either held
 * directly or taken from another model on each access. The field meta is transient, but its table
 * and field names are kept so getField can find the meta again through the application's schema
 * updater after deserialization. Reads and writes take a path by field kind: reference fields go
 * through KeyValue, boolean fields through setBoolean, and all others through generic get and set.
 * getObjectClass maps the field kind, and for scalar fields the SQL type, to a Java class.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;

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

public class FieldModel<T> implements IObjectClassAwareModel<T>, IChainingModel<T>
{
    /**
     * Only these SQL types map to a class, and NUMERIC maps to Long. Any other scalar type, such
     * as Types.BIGINT or Types.TIMESTAMP, gives null from getFieldClass.
     */
    protected final static Map<Integer, Class<?>> SQL_TYPES_TO_JAVA;

    static
    {
        SQL_TYPES_TO_JAVA = new HashMap<>();
        SQL_TYPES_TO_JAVA.put(Types.BOOLEAN, Boolean.class);
        SQL_TYPES_TO_JAVA.put(Types.BIT, Boolean.class);
        SQL_TYPES_TO_JAVA.put(Types.TINYINT, Byte.class);

        SQL_TYPES_TO_JAVA.put(Types.INTEGER, Integer.class);
        SQL_TYPES_TO_JAVA.put(Types.NUMERIC, Long.class);

        SQL_TYPES_TO_JAVA.put(Types.DOUBLE, Double.class);

        SQL_TYPES_TO_JAVA.put(Types.BLOB, byte[].class);

        SQL_TYPES_TO_JAVA.put(Types.VARCHAR, String.class);
    }

    private static final long serialVersionUID = 2L;

    private static Logger log = Logger.getLogger(FieldModel.class);

    /**
     * Holds either an SRecordInstance or an IModel that yields one; getRecord, detach and
     * getChainedModel test which it is on each call.
     */
    protected Object target;
    /**
     * Because it is transient, this is null after deserialization until getField rebuilds it from
     * tableName and fieldName.
     */
    protected transient SFieldMeta field;
    protected String tableName, fieldName;

    public FieldModel(SRecordInstance target, SFieldMeta field)
    {
        this.target = target;
        setField(field);
    }

    public FieldModel(IModel<?> target, SFieldMeta field)
    {
        this.target = target;
        setField(field);
    }

    public static Class<?> getFieldClass(SFieldMeta field)
    {
        // The enum check comes first, so an enum field reports its enum class even if it is also a
        // scalar.
        if (field instanceof SFieldEnum)
        {
            return ((SFieldEnum) field).getEnumClass();
        }
        else if (field instanceof SFieldScalar)
        {
            return SQL_TYPES_TO_JAVA.get(((SFieldScalar) field).javaSqlType());
        }
        else if (field instanceof SFieldReference)
        {
            return KeyValue.class;
        }
        else
        {
            return Object.class;
        }
    }

    protected SFieldMeta getField()
    {
        if (field == null) 
        {
            if (tableName != null && fieldName != null)
            {
                // Application.get reads the application bound to the current thread, so this
                // lookup only works during a request of the running IgnitionWebApp.
                IgnitionWebApp app = ((IgnitionWebApp) Application.get());
                SRecordMeta<?> meta = app.getContext().getSchemaUpdater().findRecordMeta(tableName);
                if (meta != null)
                {
                    // The result is cached; a null result leaves field null, so the lookup runs
                    // again on the next call.
                    field = meta.getField(fieldName);                    
                }
                else
                {
                    log.warn("Unable to find RecordMeta for " + tableName);
                }
            }
            else
            {
                log.warn("FieldModel has null values for tableName and fieldName");
            }
        }

        return field;
    }

    protected void setField(SFieldMeta field)
    {
        this.field = field;

        // Names are captured only for a non-null field, and a null field is rejected, so every
        // constructed model can rebuild its field later.
        if (field != null)
        {
            tableName = field.getRecordMeta().getTableName();
            fieldName = field.getFieldName();
        }
        else
            throw new WicketRuntimeException("Unable to initialize FieldModel with null field.");
    }

    @Override
    public T getObject()
    {
        SFieldMeta field = getField();

        // A missing field or record reads as null instead of failing, so bound components show no
        // value.
        if (field == null)
            return null;

        SRecordInstance record = getRecord();

        if (record == null)
            return null;

        if (field instanceof SFieldReference)
        {
            // Each read builds a fresh KeyValue from the record and the reference field rather
            // than returning a stored value.
            return (T) new KeyValue(record, (SFieldReference) field);
        }
        else
        {
            return (T) record.getObject(field);
        }
    }

    @Override
    public void setObject(Object value)
    {
        SFieldMeta field = getField();

        SRecordInstance record = getRecord();
        if (field != null)
        {
            if (field instanceof SFieldReference)
            {
                // A non-null value must be a KeyValue, or the cast throws. Clearing a reference
                // sets each of its foreign key columns to null.
                if( value != null ) {
                    KeyValue kv = (KeyValue) value;
                    kv.setRecordValues(record, (SFieldReference) field);
                }
                else {
                   Set<SFieldScalar> fks = ((SFieldReference) field).getForeignKeyMetas();
                   for(SFieldScalar fk : fks) {
                      record.setNull(fk);
                   }
                }
            }
            else if (field instanceof SFieldBoolean)
            {
                // The cast throws ClassCastException for any value that is neither a Boolean nor
                // null.
                record.setBoolean(field, (Boolean) value);
            }
            else
            {
                record.setObject(field, value);
            }
        }
        else
        {
            // Unlike getObject, which returns null for an unresolved field, a write to one throws.
            throw new WicketRuntimeException("Empty field setting value: " + value + " on object: " + record);
        }

    }

    public SRecordInstance getRecord()
    {
        SRecordInstance record;
        if (target instanceof IModel)
        {
            record = (SRecordInstance) ((IModel<?>) target).getObject();
        }
        else
        {
            record = (SRecordInstance) target;
        }

        return record;
    }

    @Override
    public void detach()
    {
        if (target instanceof IDetachable)
        {
            ((IDetachable) target).detach();
        }
    }

    @SuppressWarnings("unchecked")
    public Class<T> getObjectClass()
    {
        return (Class<T>) getFieldClass(getField());
    }

    public IModel<?> getChainedModel()
    {
        // When the target is a plain record, this returns null, so chaining code sees no inner
        // model.
        if (target instanceof IModel)
            return (IModel<?>) target;
        else
            return null;
    }

    public void setChainedModel(IModel<?> model)
    {
        target = model;
    }
}
