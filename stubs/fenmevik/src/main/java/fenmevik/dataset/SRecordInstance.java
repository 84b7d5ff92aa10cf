// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import fenmevik.sessionjdbc.SSessionJdbc;
import fenmevik.utils.SException;

/**
 * One record. Values are kept per field together with the value first read (or defined) and
 * whether the field was changed since, so that only changed columns are written.
 * Subclasses need a no-argument constructor and return their meta from {@link #getMeta()}.
 */
public abstract class SRecordInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object[] values;
    private Object[] initialValues;
    /** The column values as the database holds them, for the optimistic lock; see {@link #storedKnown}. */
    private Object[] storedValues;
    private boolean[] storedKnown;
    /** The field's value is known: it was read from the database or set. */
    private boolean[] present;
    private boolean[] dirty;
    private boolean newRow;
    private boolean deleted;
    private boolean readOnly;
    SDataSet dataSet;
    /** References (by field index) to records whose key is not known yet; resolved when the record is written. */
    private Map<Integer, SRecordInstance> pendingReferences;

    protected SRecordInstance() {
    }

    public abstract SRecordMeta<?> getMeta();

    /** The data set holding this record, or null once the record was removed. */
    public SDataSet getDataSet() {
        return dataSet;
    }

    /** True until the record has been inserted into the database. */
    public boolean isNewRow() {
        return newRow;
    }

    /** Sets whether the record counts as not yet in the database (it is then inserted when written). */
    public void setNewRow(boolean newRow) {
        slots();
        this.newRow = newRow;
    }

    boolean isDeleted() {
        return deleted;
    }

    /** True when the record has changes that are not written yet. */
    boolean isDirty() {
        if (newRow || deleted) {
            return true;
        }
        slots();
        for (boolean d : dirty) {
            if (d) {
                return true;
            }
        }
        return pendingReferences != null && !pendingReferences.isEmpty();
    }

    // ------------------------------------------------------------------ generic access

    public Object getObject(SFieldMeta field) {
        if (field instanceof SFieldReference<?> ref) {
            return findReference(ref);
        }
        int i = index(field);
        if (!present[i] && !newRow && dataSet != null) {
            retrieve((SFieldScalar) field);
        }
        return values[i];
    }

    public void setObject(SFieldMeta field, Object value) {
        setObject(field, value, true);
    }

    /**
     * Sets a field. With validate false the field's validators are not run now (they still run
     * before the record is written).
     */
    public void setObject(SFieldMeta field, Object value, boolean validate) {
        if (field instanceof SFieldReference<?> ref) {
            setReference(ref, (SRecordInstance) value);
            return;
        }
        checkWritable();
        int i = index(field);
        Object converted = ((SFieldScalar) field).convertToDataSetFieldType(value);
        Object old = values[i];
        boolean wasPresent = present[i];
        boolean wasDirty = dirty[i];
        values[i] = converted;
        if (!present[i] || !Objects.deepEquals(old, converted)) {
            dirty[i] = true;
        }
        present[i] = true;
        if (validate) {
            try {
                field.validate(this);
            } catch (RuntimeException e) {
                // a rejected value leaves the record as it was
                values[i] = old;
                present[i] = wasPresent;
                dirty[i] = wasDirty;
                throw e;
            }
        }
        if (field.isPrimary() && dataSet != null) {
            dataSet.reindex(this);
        }
    }

    public boolean isNull(SFieldMeta field) {
        return getObject(field) == null;
    }

    public void setNull(SFieldMeta field) {
        setObject(field, null);
    }

    /** True when the field is null or an empty string. */
    public boolean isEmpty(SFieldMeta field) {
        Object v = getObject(field);
        return v == null || "".equals(v);
    }

    /** Takes the field's current value as its initial value: the field no longer counts as changed. */
    public void defineInitialValue(SFieldMeta field) {
        int i = index(field);
        initialValues[i] = values[i];
        dirty[i] = false;
    }

    // ------------------------------------------------------------------ typed access

    public String getString(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? null : v.toString();
    }

    public void setString(SFieldMeta field, String value) {
        setObject(field, value);
    }

    /** The value as an int; 0 when null. */
    public int getInt(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0 : toNumber(field, v).intValue();
    }

    public void setInt(SFieldMeta field, int value) {
        setObject(field, value);
    }

    /** The value as a long; 0 when null. */
    public long getLong(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0L : toNumber(field, v).longValue();
    }

    public void setLong(SFieldMeta field, long value) {
        setObject(field, value);
    }

    /** The value as a double; 0 when null. */
    public double getDouble(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0.0 : toNumber(field, v).doubleValue();
    }

    public void setDouble(SFieldMeta field, double value) {
        setObject(field, value);
    }

    /** The value as a boolean; false when null. */
    public boolean getBoolean(SFieldMeta field) {
        Object v = getObject(field);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        throw new SException.Error(field + " does not hold a boolean: " + v);
    }

    public void setBoolean(SFieldMeta field, boolean value) {
        setObject(field, value);
    }

    public Timestamp getTimestamp(SFieldMeta field) {
        Object v = getObject(field);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof Date d) {
            return new Timestamp(d.getTime());
        }
        throw new SException.Error(field + " does not hold a date: " + v);
    }

    public void setTimestamp(SFieldMeta field, Date value) {
        setObject(field, value);
    }

    public void setDate(SFieldMeta field, Date value) {
        setObject(field, value);
    }

    public byte[] getBytes(SFieldMeta field) {
        return (byte[]) getObject(field);
    }

    public void setBytes(SFieldMeta field, byte[] value) {
        setObject(field, value);
    }

    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E getEnum(SFieldEnum<E> field) {
        return (E) getObject(field);
    }

    public <E extends Enum<E>> void setEnum(SFieldEnum<E> field, E value) {
        setObject(field, value);
    }

    // ------------------------------------------------------------------ references

    /** The referenced record, read from the database if it is not in this record's data set; null if none. */
    public <R extends SRecordInstance> R findReference(SFieldReference<R> field) {
        return findReference(field, SQueryMode.SBASIC, SSelectMode.SNORMAL);
    }

    /** The referenced record, read in the given mode if it is not in this record's data set; null if none. */
    public <R extends SRecordInstance> R findReference(SFieldReference<R> field, SQueryMode queryMode) {
        return findReference(field, queryMode, SSelectMode.SNORMAL);
    }

    /** The referenced record, read with the given modes if it is not in this record's data set; null if none. */
    @SuppressWarnings("unchecked")
    public <R extends SRecordInstance> R findReference(SFieldReference<R> field, SQueryMode queryMode, SSelectMode selectMode) {
        if (field.getRecordMeta() != getMeta()) {
            throw new SException.Error(field + " is not a field of " + getMeta().getTableName());
        }
        if (pendingReferences != null && pendingReferences.containsKey(field.getFieldIndex())) {
            return (R) pendingReferences.get(field.getFieldIndex());
        }
        List<SFieldScalar> fks = field.foreignKeyList();
        Object[] keys = new Object[fks.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = getObject(fks.get(i));
            if (keys[i] == null) {
                return null;
            }
        }
        if (dataSet != null) {
            R found = dataSet.find(field.getReferencedRecordMeta(), keys);
            if (found != null) {
                return found.isDeleted() ? null : found;
            }
        }
        SSessionJdbc session = lookupSession();
        if (session == null) {
            throw new SException.Error("No open session to read " + field + " of " + this);
        }
        return session.getDataSet().find(session, field.getReferencedRecordMeta(), queryMode, selectMode, keys);
    }

    /** Points the reference at the given record (or at nothing) by copying its key into the foreign keys. */
    public void setReference(SFieldReference<?> field, SRecordInstance target) {
        checkWritable();
        if (field.getRecordMeta() != getMeta()) {
            throw new SException.Error(field + " is not a field of " + getMeta().getTableName());
        }
        if (target != null && target.getMeta() != field.getReferencedRecordMeta()) {
            throw new SException.Error(field + " cannot refer to a " + target.getMeta().getTableName());
        }
        if (pendingReferences != null) {
            pendingReferences.remove(field.getFieldIndex());
        }
        List<SFieldScalar> fks = field.foreignKeyList();
        List<SFieldScalar> pks = field.getReferencedPrimaryKeys();
        if (target != null && target.hasNullKey()) {
            if (pendingReferences == null) {
                pendingReferences = new HashMap<>();
            }
            pendingReferences.put(field.getFieldIndex(), target);
            return;
        }
        for (int i = 0; i < fks.size(); i++) {
            setObject(fks.get(i), target == null ? null : target.getObject(pks.get(i)));
        }
    }

    // ------------------------------------------------------------------ deletion

    /** Marks the record for deletion; a record never written is just dropped from its data set. */
    public void deleteRecord() {
        if (readOnly) {
            throw new SException.Error("Record is read only: " + this);
        }
        if (newRow) {
            if (dataSet != null) {
                dataSet.remove(this);
            }
            deleted = true;
            newRow = false;
            return;
        }
        deleted = true;
    }

    // ------------------------------------------------------------------ internals

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[").append(getClass().getSimpleName());
        SFieldScalar[] keys = getMeta().keyFields();
        slots();
        for (SFieldScalar key : keys) {
            sb.append(' ').append(key.getFieldName()).append('=').append(values[key.getFieldIndex()]);
        }
        if (newRow) {
            sb.append(" new");
        }
        if (deleted) {
            sb.append(" deleted");
        }
        return sb.append(']').toString();
    }

    private void slots() {
        if (values == null) {
            int n = getMeta().fieldCount();
            values = new Object[n];
            initialValues = new Object[n];
            storedValues = new Object[n];
            storedKnown = new boolean[n];
            present = new boolean[n];
            dirty = new boolean[n];
        }
    }

    private int index(SFieldMeta field) {
        if (field.getRecordMeta() != getMeta()) {
            throw new SException.Error(field + " is not a field of " + getMeta().getTableName());
        }
        slots();
        return field.getFieldIndex();
    }

    private Number toNumber(SFieldMeta field, Object v) {
        if (v instanceof Number n) {
            return n;
        }
        if (v instanceof Boolean b) {
            return b ? 1 : 0;
        }
        try {
            return Double.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SException.Error(field + " does not hold a number: " + v);
        }
    }

    private void checkWritable() {
        if (readOnly) {
            throw new SException.Error("Record was read in read-only mode: " + this);
        }
        if (deleted) {
            throw new SException.Error("Record is deleted: " + this);
        }
    }

    private SSessionJdbc lookupSession() {
        SSessionJdbc session = dataSet == null ? null : dataSet.getSession();
        if (session == null) {
            session = SSessionJdbc.getThreadLocalSession();
        }
        return session != null && session.hasBegun() ? session : null;
    }

    private void retrieve(SFieldScalar field) {
        SSessionJdbc session = lookupSession();
        if (session == null) {
            throw new SException.Error(field + " was not read and no session is open to read it");
        }
        dataSet.retrieveField(session, this, field);
    }

    boolean hasNullKey() {
        slots();
        for (SFieldScalar key : getMeta().keyFields()) {
            if (values[key.getFieldIndex()] == null) {
                return true;
            }
        }
        return false;
    }

    Object[] keyValues() {
        SFieldScalar[] keys = getMeta().keyFields();
        slots();
        Object[] result = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = values[keys[i].getFieldIndex()];
        }
        return result;
    }

    /** The key as it is in the database: the initial values of the key fields. */
    Object[] storedKeyValues() {
        SFieldScalar[] keys = getMeta().keyFields();
        Object[] result = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int k = keys[i].getFieldIndex();
            result[i] = dirty[k] ? initialValues[k] : values[k];
        }
        return result;
    }

    void markNew() {
        slots();
        newRow = true;
    }

    void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    boolean isPresent(SFieldScalar field) {
        return present[index(field)];
    }

    boolean isFieldDirty(SFieldScalar field) {
        return dirty[index(field)];
    }

    Object rawValue(SFieldScalar field) {
        return values[index(field)];
    }

    /** Whether the column's value in the database is known, so that an update can check it is unchanged. */
    boolean isStoredKnown(SFieldScalar field) {
        return storedKnown[index(field)];
    }

    Object storedValue(SFieldScalar field) {
        return storedValues[index(field)];
    }

    /**
     * Stores a value read from the database, with the column's raw JDBC value; fields changed in
     * memory keep their value.
     */
    void loadValue(SFieldScalar field, Object value, Object raw) {
        int i = index(field);
        if (!dirty[i]) {
            values[i] = value;
            initialValues[i] = value;
            present[i] = true;
            setStored(i, raw);
        }
    }

    private void setStored(int i, Object raw) {
        storedKnown[i] = raw == null || raw instanceof String || raw instanceof Number || raw instanceof Boolean
                || raw instanceof Date;
        storedValues[i] = storedKnown[i] ? raw : null;
    }

    /** Sets a generated key without marking it as changed. */
    void assignGenerated(SFieldScalar field, Object value) {
        int i = index(field);
        values[i] = field.convertToDataSetFieldType(value);
        present[i] = true;
    }

    Map<Integer, SRecordInstance> pendingReferences() {
        return pendingReferences;
    }

    /** Copies the keys of referenced records that have them now. */
    void resolvePendingReferences() {
        if (pendingReferences == null) {
            return;
        }
        for (Map.Entry<Integer, SRecordInstance> e : List.copyOf(pendingReferences.entrySet())) {
            if (!e.getValue().hasNullKey()) {
                setReference((SFieldReference<?>) getMeta().getFieldMetas().get(e.getKey()), e.getValue());
            }
        }
    }

    /** Runs the validators of every field of a new record, or of the changed fields of an existing one. */
    void validateAll() {
        for (SFieldMeta field : getMeta().getFieldMetas()) {
            if (field instanceof SFieldScalar scalar && (newRow || dirty[scalar.getFieldIndex()])) {
                field.validate(this);
            }
        }
    }

    /** After a successful write: the values now in the database are the initial ones. */
    void markWritten() {
        for (SFieldScalar field : getMeta().getAllScalarFields()) {
            int i = field.getFieldIndex();
            if (dirty[i] || (newRow && present[i])) {
                setStored(i, field.writeFieldValue(values[i]));
            }
            initialValues[i] = values[i];
            dirty[i] = false;
        }
        newRow = false;
    }

    Object snapshot() {
        slots();
        return new Object[]{values.clone(), initialValues.clone(), present.clone(), dirty.clone(), newRow, deleted,
                pendingReferences == null ? null : new HashMap<>(pendingReferences), storedValues.clone(),
                storedKnown.clone()};
    }

    @SuppressWarnings("unchecked")
    void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        values = (Object[]) s[0];
        initialValues = (Object[]) s[1];
        present = (boolean[]) s[2];
        dirty = (boolean[]) s[3];
        newRow = (Boolean) s[4];
        deleted = (Boolean) s[5];
        pendingReferences = (Map<Integer, SRecordInstance>) s[6];
        storedValues = (Object[]) s[7];
        storedKnown = (boolean[]) s[8];
    }
}
