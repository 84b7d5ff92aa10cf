// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenmevik.utils.SException;

/**
 * Describes one kind of record: the user class, the table it is stored in and its fields.
 * Fields register themselves here when they are constructed.
 */
public class SRecordMeta<T extends SRecordInstance> {
    private final Class<T> userClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new ArrayList<>();
    private final Map<String, SFieldMeta> fieldsByName = new LinkedHashMap<>();
    private final Map<Object, Object> userProperties = new HashMap<>();
    private volatile SFieldScalar[] primaryKeys;
    private volatile List<SFieldScalar> scalarFields;

    public SRecordMeta(Class<T> userClass, String tableName) {
        this.userClass = userClass;
        this.tableName = tableName;
    }

    public Class<T> getUserClass() {
        return userClass;
    }

    public String getTableName() {
        return tableName;
    }

    /** The field of that name, or null. */
    public SFieldMeta getField(String fieldName) {
        return fieldsByName.get(fieldName);
    }

    /** All fields, in the order they were declared. */
    public List<SFieldMeta> getFieldMetas() {
        return Collections.unmodifiableList(fields);
    }

    /** The field names, in declaration order. */
    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fieldsByName.keySet());
    }

    public SFieldScalar[] getPrimaryKeys() {
        return keyFields().clone();
    }

    /** The key fields, computed once (the flags are settled when the meta is used). */
    SFieldScalar[] keyFields() {
        SFieldScalar[] keys = primaryKeys;
        if (keys == null) {
            List<SFieldScalar> list = new ArrayList<>();
            for (SFieldScalar scalar : getAllScalarFields()) {
                if (scalar.isPrimary()) {
                    list.add(scalar);
                }
            }
            keys = list.toArray(new SFieldScalar[0]);
            primaryKeys = keys;
        }
        return keys;
    }

    /** Scalar fields flagged descriptive, in declaration order. */
    public SFieldScalar[] getDescriptiveScalarFields() {
        List<SFieldScalar> result = new ArrayList<>();
        for (SFieldMeta field : fields) {
            if (field instanceof SFieldScalar scalar && scalar.getFlags().contains(SFieldFlags.SDESCRIPTIVE)) {
                result.add(scalar);
            }
        }
        return result.toArray(new SFieldScalar[0]);
    }

    public Object getUserProperty(Object key) {
        return userProperties.get(key);
    }

    public SRecordMeta<T> putUserProperty(Object key, Object value) {
        userProperties.put(key, value);
        return this;
    }

    /** Scalar fields (the table's columns), in declaration order. */
    public List<SFieldScalar> getAllScalarFields() {
        List<SFieldScalar> result = scalarFields;
        if (result == null) {
            List<SFieldScalar> list = new ArrayList<>();
            for (SFieldMeta field : fields) {
                if (field instanceof SFieldScalar scalar) {
                    list.add(scalar);
                }
            }
            result = Collections.unmodifiableList(list);
            scalarFields = result;
        }
        return result;
    }

    int fieldCount() {
        return fields.size();
    }

    int addField(SFieldMeta field) {
        if (fieldsByName.containsKey(field.getFieldName())) {
            throw new SException.Error("Duplicate field " + field.getFieldName() + " in " + tableName);
        }
        fields.add(field);
        fieldsByName.put(field.getFieldName(), field);
        primaryKeys = null;
        scalarFields = null;
        return fields.size() - 1;
    }

    /** A new, empty instance of the user class (which needs a no-argument constructor). */
    T newInstance() {
        try {
            Constructor<T> ctor = userClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            T instance = ctor.newInstance();
            if (instance.getMeta() != this) {
                throw new SException.Error(userClass.getName() + ".getMeta() does not return the meta of " + tableName);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new SException.Error("Cannot create a " + userClass.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "[SRecordMeta " + tableName + "]";
    }
}
