// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import fenmevik.sessionjdbc.SGenerator;
import fenmevik.sessionjdbc.SSessionJdbc;
import fenmevik.utils.SException;

/**
 * The records a unit of work deals with, each record once per key. A data set can be used
 * detached from any session (records stay readable and can be changed) and be attached to a
 * session again to write the changes.
 * <p>
 * The methods taking an {@link SSessionJdbc} are the session's access to the database and are
 * called by it; callers use the session's methods instead.
 * <p>
 * A data set is serializable together with its records (not with its session), so that its
 * pending changes can be written by a session elsewhere.
 */
public class SDataSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<SRecordInstance> records = new ArrayList<>();
    /** Records by key, rebuilt from {@link #records} when needed (after deserialization). */
    private transient Map<Key, SRecordInstance> index;
    /** Each record's key in {@link #index}; records are compared by identity, whatever their equals does. */
    private transient Map<SRecordInstance, Key> keys;
    private transient SSessionJdbc session;
    /** State of the records before the current transaction touched them, for rollback. */
    private transient Map<SRecordInstance, Object> journal;
    private transient List<SRecordInstance> journalRemoved;

    public SDataSet() {
    }

    /** The session this data set is attached to, or null. */
    @SuppressWarnings("unchecked")
    public <S extends SSessionJdbc> S getSession() {
        return (S) session;
    }

    /** Whether a session has begun a transaction on this data set. */
    public boolean isAttached() {
        return session != null;
    }

    /** A new record whose key is set later, or generated when the record is first written. */
    public <T extends SRecordInstance> T createWithNullKey(SRecordMeta<T> meta) {
        T record = meta.newInstance();
        record.markNew();
        add(record);
        return record;
    }

    /** A new record with the given key; fails if the data set already holds one with that key. */
    public <T extends SRecordInstance> T create(SRecordMeta<T> meta, Object... keys) {
        SFieldScalar[] pks = checkKeys(meta, keys);
        if (find(meta, keys) != null) {
            throw new SException.Error("Record already exists: " + meta.getTableName() + " " + Arrays.toString(keys));
        }
        T record = meta.newInstance();
        record.markNew();
        for (int i = 0; i < pks.length; i++) {
            record.setObject(pks[i], keys[i]);
        }
        add(record);
        return record;
    }

    /** The record with that key held by this data set, or null (this does not read the database). */
    @SuppressWarnings("unchecked")
    <T extends SRecordInstance> T find(SRecordMeta<T> meta, Object... keys) {
        checkKeys(meta, keys);
        return (T) index().get(new Key(meta, keys));
    }

    /** Records that have changes not yet written. */
    public List<SRecordInstance> getDirtyRecords() {
        List<SRecordInstance> result = new ArrayList<>();
        for (SRecordInstance record : records) {
            if (record.isDirty()) {
                result.add(record);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ session side

    /** Attaches this data set to a session; a data set belongs to one session at a time. */
    public void attach(SSessionJdbc session) {
        if (this.session != null && this.session != session) {
            throw new SException.Error("Data set is already attached to " + this.session);
        }
        this.session = session;
        journal().clear();
        journalRemoved().clear();
    }

    public void detach() {
        session = null;
        journal().clear();
        journalRemoved().clear();
    }

    /** Forgets the state kept for rollback: the writes so far are committed. */
    public void committed() {
        journal().clear();
        journalRemoved().clear();
    }

    /** Puts every record back into the state it had before the current transaction wrote it. */
    public void rolledBack() {
        for (Map.Entry<SRecordInstance, Object> e : journal().entrySet()) {
            e.getKey().restore(e.getValue());
        }
        for (SRecordInstance record : journalRemoved()) {
            add(record);
        }
        index = null;
        keys = null;
        committed();
    }

    /** Writes all changes: generates missing keys, then inserts, updates and deletes. */
    public void flush(SSessionJdbc session) {
        List<SRecordInstance> dirty = getDirtyRecords();
        if (dirty.isEmpty()) {
            return;
        }
        for (SRecordInstance record : dirty) {
            if (record.isNewRow()) {
                generateKeys(session, record);
            }
        }
        for (SRecordInstance record : dirty) {
            record.resolvePendingReferences();
        }
        try {
            Connection con = session.getJdbcConnection();
            for (SRecordInstance record : insertOrder(dirty)) {
                journal(record);
                insert(con, record);
            }
            for (SRecordInstance record : dirty) {
                if (!record.isNewRow() && !record.isDeleted() && record.isDirty()) {
                    journal(record);
                    update(con, record);
                }
            }
            for (int i = dirty.size() - 1; i >= 0; i--) {
                SRecordInstance record = dirty.get(i);
                if (record.isDeleted() && record.dataSet == this) {
                    journal(record);
                    delete(con, record);
                }
            }
        } catch (SQLException e) {
            throw new SException.Jdbc("Writing records failed", e);
        }
    }

    /** Runs the query and returns its records, taking those already in this data set from it. */
    public <T extends SRecordInstance> List<T> query(SSessionJdbc session, SQuery<T> query) {
        StringBuilder sql = new StringBuilder(SSql.select(query));
        if (query.queryMode == SQueryMode.SFOR_UPDATE && session.getDriver().supportsLocking()) {
            sql.append(" FOR UPDATE");
        }
        return read(session, query.meta, query.queryMode, SSql.selected(query), sql.toString(), query.parameters);
    }

    /** The record with that key, from this data set or else read from the database; null if there is none. */
    public <T extends SRecordInstance> T find(SSessionJdbc session, SRecordMeta<T> meta, SQueryMode queryMode,
                                              SSelectMode selectMode, Object... keys) {
        SFieldScalar[] pks = checkKeys(meta, keys);
        T found = find(meta, keys);
        if (found != null) {
            if (queryMode != SQueryMode.SREAD_ONLY) {
                found.setReadOnly(false);
            }
            return found.isDeleted() ? null : found;
        }
        List<SFieldScalar> keyFields = List.of(pks);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < pks.length; i++) {
            params.add(pks[i].writeFieldValue(pks[i].convertToDataSetFieldType(keys[i])));
        }
        String sql = "SELECT " + SSql.columnList(SSql.selected(meta, selectMode)) + " FROM " + SSql.table(meta)
                + " WHERE " + SSql.whereEquals(keyFields);
        List<T> result = read(session, meta, queryMode, SSql.selected(meta, selectMode), sql, params);
        return result.isEmpty() ? null : result.get(0);
    }

    /** A new record whose key is generated now. */
    public <T extends SRecordInstance> T createWithGeneratedKey(SSessionJdbc session, SRecordMeta<T> meta) {
        T record = meta.newInstance();
        record.markNew();
        generateKeys(session, record);
        if (record.hasNullKey()) {
            throw new SException.Error(meta.getTableName() + " has key fields that are not generated");
        }
        add(record);
        return record;
    }

    // ------------------------------------------------------------------ internals

    void reindex(SRecordInstance record) {
        Key old = keys().remove(record);
        if (old != null) {
            index().remove(old);
        }
        if (record.dataSet == this && !record.hasNullKey()) {
            Key key = new Key(record.getMeta(), record.keyValues());
            SRecordInstance other = index().putIfAbsent(key, record);
            if (other != null && other != record) {
                throw new SException.Error("Two records with the same key in one data set: " + record);
            }
            keys().put(record, key);
        }
    }

    void remove(SRecordInstance record) {
        if (record.dataSet == this) {
            records.removeIf(r -> r == record);
            Key old = keys().remove(record);
            if (old != null) {
                index().remove(old);
            }
            if (session != null) {
                journalRemoved().add(record);
            }
        }
        record.dataSet = null;
    }

    /** Reads one field that the query which read the record left out. */
    void retrieveField(SSessionJdbc session, SRecordInstance record, SFieldScalar field) {
        SRecordMeta<?> meta = record.getMeta();
        List<SFieldScalar> keyFields = List.of(meta.keyFields());
        String sql = "SELECT " + SSql.column(field) + " FROM " + SSql.table(meta) + " WHERE " + SSql.whereEquals(keyFields);
        try (PreparedStatement ps = SSql.prepare(session.getJdbcConnection(), sql, keyParams(record, keyFields), keyFields);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SException.Error("Record no longer in the database: " + record);
            }
            record.loadValue(field, field.queryFieldValue(rs, 1), rawValue(field, rs, 1));
        } catch (SException e) {
            throw e;
        } catch (Exception e) {
            throw new SException.Jdbc("Reading " + field + " failed", e);
        }
    }

    private void add(SRecordInstance record) {
        if (record.dataSet != null && record.dataSet != this) {
            throw new SException.Error("Record belongs to another data set: " + record);
        }
        record.dataSet = this;
        records.add(record);
        reindex(record);
    }

    private <T extends SRecordInstance> List<T> read(SSessionJdbc session, SRecordMeta<T> meta, SQueryMode queryMode,
                                                     List<SFieldScalar> fields, String sql, List<Object> params) {
        int keyCount = meta.keyFields().length;
        List<T> result = new ArrayList<>();
        try (PreparedStatement ps = SSql.prepare(session.getJdbcConnection(), sql, params, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] values = new Object[fields.size()];
                Object[] raws = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = fields.get(i).queryFieldValue(rs, i + 1);
                    raws[i] = rawValue(fields.get(i), rs, i + 1);
                }
                Object[] keys = Arrays.copyOf(values, keyCount);
                T record = keyCount == 0 ? null : find(meta, keys);
                if (record == null) {
                    record = meta.newInstance();
                    record.setReadOnly(queryMode == SQueryMode.SREAD_ONLY);
                    for (int i = 0; i < values.length; i++) {
                        record.loadValue(fields.get(i), values[i], raws[i]);
                    }
                    add(record);
                } else if (record.isDeleted()) {
                    continue;
                } else {
                    if (queryMode != SQueryMode.SREAD_ONLY) {
                        record.setReadOnly(false);
                    }
                    for (int i = 0; i < values.length; i++) {
                        record.loadValue(fields.get(i), values[i], raws[i]);
                    }
                }
                result.add(record);
            }
        } catch (SException e) {
            throw e;
        } catch (Exception e) {
            throw new SException.Jdbc("Query failed: " + sql, e);
        }
        return result;
    }

    private void generateKeys(SSessionJdbc session, SRecordInstance record) {
        for (SFieldScalar key : record.getMeta().keyFields()) {
            if (record.rawValue(key) == null && key.getTheGenerator() instanceof SGenerator generator) {
                journal(record);
                record.assignGenerated(key, generator.generateKey(session, record.getMeta()));
            }
        }
        if (record.dataSet == this) {
            reindex(record);
        }
    }

    /** New records, those referenced by other new records first. */
    private List<SRecordInstance> insertOrder(List<SRecordInstance> dirty) {
        List<SRecordInstance> pending = new ArrayList<>();
        for (SRecordInstance record : dirty) {
            if (record.isNewRow() && !record.isDeleted()) {
                pending.add(record);
            }
        }
        List<SRecordInstance> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            SRecordInstance next = null;
            for (SRecordInstance candidate : pending) {
                if (!referencesPending(candidate, pending)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                // a cycle (or a record referring to itself): keep the creation order
                next = pending.get(0);
            }
            SRecordInstance chosen = next;
            pending.removeIf(r -> r == chosen);
            ordered.add(next);
        }
        return ordered;
    }

    private boolean referencesPending(SRecordInstance record, List<SRecordInstance> pending) {
        for (SFieldMeta field : record.getMeta().getFieldMetas()) {
            if (field instanceof SFieldReference<?> ref) {
                List<SFieldScalar> fks = ref.foreignKeyList();
                Object[] keys = new Object[fks.size()];
                boolean complete = true;
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = record.rawValue(fks.get(i));
                    complete &= keys[i] != null;
                }
                if (complete) {
                    SRecordInstance target = index().get(new Key(ref.getReferencedRecordMeta(), keys));
                    if (target != null && target != record && pending.stream().anyMatch(p -> p == target)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void insert(Connection con, SRecordInstance record) throws SQLException {
        checkReferences(record);
        record.validateAll();
        SRecordMeta<?> meta = record.getMeta();
        List<SFieldScalar> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (SFieldScalar field : meta.getAllScalarFields()) {
            if (record.isPresent(field) || field.isPrimary()) {
                fields.add(field);
                values.add(field.writeFieldValue(record.rawValue(field)));
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        String sql = "INSERT INTO " + SSql.table(meta) + " (" + SSql.columnList(fields) + ") VALUES (" + marks + ")";
        try (PreparedStatement ps = SSql.prepare(con, sql, values, fields)) {
            ps.executeUpdate();
        }
        record.markWritten();
    }

    private void update(Connection con, SRecordInstance record) throws SQLException {
        checkReferences(record);
        record.validateAll();
        SRecordMeta<?> meta = record.getMeta();
        List<SFieldScalar> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        for (SFieldScalar field : meta.getAllScalarFields()) {
            if (record.isFieldDirty(field)) {
                set.append(set.length() == 0 ? "" : ", ").append(SSql.column(field)).append(" = ?");
                fields.add(field);
                values.add(field.writeFieldValue(record.rawValue(field)));
            }
        }
        if (set.length() > 0) {
            List<SFieldScalar> keyFields = List.of(meta.keyFields());
            StringBuilder where = new StringBuilder(SSql.whereEquals(keyFields));
            fields.addAll(keyFields);
            values.addAll(storedKeyParams(record, keyFields));
            // optimistic lock: a changed column must still hold the value this record read
            for (SFieldScalar field : meta.getAllScalarFields()) {
                if (record.isFieldDirty(field) && !field.isPrimary() && record.isStoredKnown(field)
                        && !field.getFlags().contains(SFieldFlags.SNOT_OPTIMISTIC_LOCKED)) {
                    Object stored = record.storedValue(field);
                    where.append(" AND ").append(SSql.column(field));
                    if (stored == null) {
                        where.append(" IS NULL");
                    } else {
                        where.append(" = ?");
                        fields.add(field);
                        values.add(stored);
                    }
                }
            }
            String sql = "UPDATE " + SSql.table(meta) + " SET " + set + " WHERE " + where;
            try (PreparedStatement ps = SSql.prepare(con, sql, values, fields)) {
                if (ps.executeUpdate() != 1) {
                    throw new SException.Error("Record was changed or deleted by someone else: " + record);
                }
            }
        }
        record.markWritten();
    }

    private void checkReferences(SRecordInstance record) {
        if (record.pendingReferences() != null && !record.pendingReferences().isEmpty()) {
            throw new SException.Error(record + " refers to a record without a key: "
                    + record.pendingReferences().values());
        }
    }

    private void delete(Connection con, SRecordInstance record) throws SQLException {
        SRecordMeta<?> meta = record.getMeta();
        List<SFieldScalar> keyFields = List.of(meta.keyFields());
        String sql = "DELETE FROM " + SSql.table(meta) + " WHERE " + SSql.whereEquals(keyFields);
        try (PreparedStatement ps = SSql.prepare(con, sql, storedKeyParams(record, keyFields), keyFields)) {
            ps.executeUpdate();
        }
        remove(record);
    }

    /** The column's value as JDBC returns it, for the optimistic lock (not read for unlocked fields and blobs). */
    private static Object rawValue(SFieldScalar field, ResultSet rs, int index) throws SQLException {
        if (field instanceof SFieldBlob || field.getFlags().contains(SFieldFlags.SNOT_OPTIMISTIC_LOCKED)) {
            return new Object();
        }
        return rs.getObject(index);
    }

    private List<Object> keyParams(SRecordInstance record, List<SFieldScalar> keyFields) {
        List<Object> params = new ArrayList<>();
        for (SFieldScalar key : keyFields) {
            params.add(key.writeFieldValue(record.rawValue(key)));
        }
        return params;
    }

    private List<Object> storedKeyParams(SRecordInstance record, List<SFieldScalar> keyFields) {
        Object[] stored = record.storedKeyValues();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < stored.length; i++) {
            params.add(keyFields.get(i).writeFieldValue(stored[i]));
        }
        return params;
    }

    private void journal(SRecordInstance record) {
        if (session != null && !journal().containsKey(record)) {
            journal().put(record, record.snapshot());
        }
    }

    private Map<Key, SRecordInstance> index() {
        if (index == null) {
            index = new HashMap<>();
            keys = new IdentityHashMap<>();
            for (SRecordInstance record : records) {
                if (!record.hasNullKey()) {
                    Key key = new Key(record.getMeta(), record.keyValues());
                    index.put(key, record);
                    keys.put(record, key);
                }
            }
        }
        return index;
    }

    private Map<SRecordInstance, Key> keys() {
        index();
        return keys;
    }

    private Map<SRecordInstance, Object> journal() {
        if (journal == null) {
            journal = new IdentityHashMap<>();
        }
        return journal;
    }

    private List<SRecordInstance> journalRemoved() {
        if (journalRemoved == null) {
            journalRemoved = new ArrayList<>();
        }
        return journalRemoved;
    }

    private static SFieldScalar[] checkKeys(SRecordMeta<?> meta, Object[] keys) {
        SFieldScalar[] pks = meta.keyFields();
        if (pks.length != keys.length) {
            throw new SException.Error(meta.getTableName() + " has " + pks.length + " key fields, "
                    + keys.length + " values given");
        }
        return pks;
    }

    /** A record's identity: its meta and its key values, converted to the key fields' types. */
    private static final class Key {
        private final SRecordMeta<?> meta;
        private final List<Object> values;

        Key(SRecordMeta<?> meta, Object[] keys) {
            this.meta = meta;
            SFieldScalar[] pks = meta.keyFields();
            Object[] converted = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                converted[i] = pks[i].convertToDataSetFieldType(keys[i]);
            }
            this.values = Arrays.asList(converted);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.meta == meta && k.values.equals(values);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(meta) * 31 + values.hashCode();
        }
    }
}
