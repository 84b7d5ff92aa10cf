/*
 * Provides JDBC-backed record persistence. Each operation opens a PersistenceSession on the shared
 * DataSource and driver, does its work, commits and detaches the record dataset, and closes the
 * session. getSession allows one open session per thread: it rolls back and closes any leftover
 * session on the thread before making a new one. Records are created inside an SDataSet and saved
 * by committing that dataset in a session bound to it. The notify methods pass record changes to
 * the listeners registered on the record's meta.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.sessionjdbc.SSessionJdbc;
import fenmevik.utils.SException;

/**
 * Implements the PersistenceInterface over JDBC
 */
public class PersistenceInterfaceImpl implements PersistenceInterface {
    protected DataSource datasource;
    protected DBInterface dbi;
    protected Logger log = Logger.getLogger(PersistenceInterface.class);
    LocalDBManagerImpl localDBManager;

    public PersistenceInterfaceImpl(DataSource datasource, DBInterface dbi, LocalDBManagerImpl localDBManager) {
        this.datasource = datasource;
        this.dbi = dbi;
        this.localDBManager = localDBManager;
    }

    @Override
    public PersistenceSession getSession() {
        // The cast selects the SDataSet overload; a null dataset makes the new session begin
        // without one.
        return getSession((SDataSet)null);
    }

    @Override
    public PersistenceSession getSession(SDataSet dataset) {
        PersistenceSession threadSession = PersistenceSession.getThreadLocalSession();
        if (threadSession != null) {
            // A fresh Exception is logged only to capture the calling stack trace.
            log.error("Attempting to open new session, but session already open for this thread.", new Exception());
            threadSession.rollback();
            threadSession.close();
        }
        PersistenceSession session = instantiateSession();

        // The driver is fetched from the local DB manager on each call, and the shared DataSource
        // and DBInterface are passed with it.
        session.initialize(datasource, "ClusterSession", dbi, localDBManager.getDriver());

        if(dataset != null)
            session.begin(dataset);
        else
            session.begin();

        return session;
    }

    /**
     * Overridable factory, so a subclass can supply its own session type.
     */
    protected PersistenceSession instantiateSession() {
        return new PersistenceSession();
    }

    @Override
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta) {
        return createNew(meta, new SDataSet());
    }

    @Override
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet owner) {
        // The record starts with a null key inside the owner dataset, then gets its default field
        // values. With the one-argument overload the owner is a new, empty SDataSet.
        T record = owner.createWithNullKey(meta);
        record.installDefaultValues();
        return record;
    }

    @Override
    public void save(PersistentRecord record) throws SException {
    	// Declared as SSessionJdbc, which the PersistenceSession returned by getSession must
    	// therefore extend.
    	SSessionJdbc session = null;
        try {
            // The session begins on the record's own dataset, and commitAndDetachDataSet commits
            // that dataset. On SException the session is rolled back and the error is rethrown;
            // the session is closed in every case.
            session = getSession(record.getDataSet());
            session.commitAndDetachDataSet();
        } catch (SException ex) {
            log.error("Error saving record: \"" + record + "\"", ex);
            if (session != null) {
                session.rollback();
            }
            throw ex;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... primaryKeys) {
        return find(getSession(), meta, primaryKeys);
    }

    public <T extends PersistentRecord> T find(SDataSet owner, RecordMeta<T> meta, Object... primaryKeys) {
        return find(getSession(owner), meta, primaryKeys);
    }

    /**
     * Used by both public finds. The session is closed even when the lookup throws, and
     * commitAndDetachDataSet runs only on success.
     */
    private static <T extends PersistentRecord> T find(PersistenceSession session, RecordMeta<T> meta, Object... primaryKeys) {
        try {
            T record = session.find(meta, SQueryMode.SBASIC, primaryKeys);
            session.commitAndDetachDataSet();
            return record;
        } finally {
            if (session != null) {
                session.close();
            }
        }    }

    @Override
    public <T extends PersistentRecord> List<T> query(SQuery<T> query) {
        // try-with-resources closes the session after the results are committed and detached, and
        // also when the query throws.
        try(PersistenceSession session = getSession()) {
            List<T> results = session.query(query);
            session.commitAndDetachDataSet();
            return results;
        }
    }

    @Override
    public <T extends PersistentRecord> T queryOne(SQuery<T> query) {
        try(PersistenceSession session = getSession()) {
            T record = session.queryOne(query);
            session.commitAndDetachDataSet();
            return record;
        }
    }

    @Override
    public void notifyRecordAdded(PersistentRecord record) throws Exception {
        // A null listener array means no listeners. A listener that throws stops the remaining
        // listeners, and the exception reaches the caller.
        IRecordListener<PersistentRecord>[] listeners = record.getMeta().getRecordListeners();
        if(listeners != null) {
            for (IRecordListener<PersistentRecord> listener : listeners) {
                listener.recordAdded(record);
            }
        }
    }

    @Override
    public void notifyRecordUpdated(PersistentRecord record) throws Exception {
        IRecordListener<PersistentRecord>[] listeners = record.getMeta().getRecordListeners();
        if(listeners != null) {
            for (IRecordListener<PersistentRecord> listener : listeners) {
                listener.recordUpdated(record);
            }
        }
    }

    @Override
    public void notifyRecordDeleted(RecordMeta<?> recordType, KeyValue key) throws Exception {
        // Listeners receive only the key here, taken from the record type's meta rather than from
        // a record instance.
        IRecordListener<PersistentRecord>[] listeners = recordType.getRecordListeners();
        if(listeners != null) {
            for (IRecordListener<PersistentRecord> listener : listeners) {
                listener.recordDeleted(key);
            }
        }
    }
}
