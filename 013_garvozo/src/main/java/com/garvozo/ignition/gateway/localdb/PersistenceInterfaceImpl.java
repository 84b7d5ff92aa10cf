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
import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.sessionjdbc.SSessionJdbc;
import fenmevik.utils.SException;

/**
 * Hands out sessions bound to the local DB and runs one-shot find/query/save calls, each in its
 * own session that is closed before returning.
 */
@SuppressWarnings("deprecation")
public class PersistenceInterfaceImpl implements PersistenceInterface
{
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
        return getSession(null);
    }

    @Override
    public PersistenceSession getSession(SDataSet dataset) {
        // Only one session per thread is allowed. An already open one is logged with a stack
        // trace, rolled back and closed, so any uncommitted work in it is lost.
        PersistenceSession threadSession = PersistenceSession.getThreadLocalSession();
        if (threadSession != null) {
            log.error("Attempting to open new session, but session already open for this thread.",
                new Exception());
            threadSession.rollback();
            threadSession.close();
        }

        PersistenceSession session = instantiateSession();
        // Every session is initialized under the name "ClusterSession" with the local DB manager's
        // current driver.
        session.initialize(datasource, "ClusterSession", dbi, localDBManager.getDriver());
        // With a dataset, the session works on that dataset's records, which is how save commits
        // records created through createNew.
        if (dataset != null) {
            session.begin(dataset);
        } else {
            session.begin();
        }

        return session;
    }

    /**
     * Overridable factory so subclasses can supply a different PersistenceSession type.
     */
    protected PersistenceSession instantiateSession() {
        return new PersistenceSession();
    }

    /**
     * Create a new instance of the given type of PersistentRecord.
     * This method asks Simple-ORM (the underlying persistence library) to create the new record.
     * This method is independent of any database session.
     *
     * @param meta The RecordMeta for the type of record to create.
     * @param <T>  The type of persistent record to create.
     * @return The newly created instance of T.
     */
    public  <T extends PersistentRecord> T createNew(RecordMeta<T> meta)
    {
        return createNew(meta, new SDataSet());
    }


    /**
     * Create a new instance of the given type of PersistentRecord.
     * This method asks Simple-ORM (the underlying persistence library) to create the new record.
     * This method is independent of any database session.
     *
     * @param meta The RecordMeta for the type of record to create.
     * @param <T>  The type of persistent record to create.
     * @param owner The dataset owner for this record
     * @return The newly created instance of T.
     */
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet owner) {
        // The record gets a null key and defaults and is not written until save is called with it.
        T recordInstance = owner.createWithNullKey(meta);
        recordInstance.installDefaultValues();
        return recordInstance;
    }

    /**
     * Save the provided record to the DB without finding any listeners to notify.
     */
    @Override
    public void save(PersistentRecord persistentRecord) throws SException {
        SSessionJdbc session = null;
        try
        {
            session = getSession(persistentRecord.getDataSet());
            session.commitAndDetachDataSet();
        }
        catch (SException ex)
        {
            log.error("Error saving record: \"" + persistentRecord + "\"", ex);
            if (session != null)
                session.rollback();
            throw ex;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    @Override
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... primaryKeys) {
        return find(getSession(), meta, primaryKeys);
    }

    /**
     * Find the given record in the DB, using a session bound to the given dataset.
     */

    public <T extends PersistentRecord> T find(SDataSet owner, RecordMeta<T> meta, Object... primaryKeys) {
        return find(getSession(owner), meta, primaryKeys);
    }

    /**
     * try-with-resources closes the session even when find throws. Committing and detaching lets
     * the returned record be used after the session is closed.
     */
    private static <T extends PersistentRecord> T find(PersistenceSession session, RecordMeta<T> meta, Object... primaryKeys) {
        try (session) {

            T recordInstance = session.find(meta, SQueryMode.SBASIC, primaryKeys);
            session.commitAndDetachDataSet();
            return recordInstance;
        }
    }

    /**
     * Runs the query in a new session and detaches the results from it.
     */
    public <T extends PersistentRecord> @NonNull List<T> query(SQuery<T> query ) {
        try (var session = getSession()) {
            List<T> results = session.query(query);
            session.commitAndDetachDataSet();
            return results;
        }
    }

    /**
     * Same session handling as query, for a single result.
     */
    public <T extends PersistentRecord> T queryOne(SQuery<T> query) {
        try (var session = getSession()) {
            T result = session.queryOne(query);
            session.commitAndDetachDataSet();
            return result;
        }
    }

    /**
     * Listeners are called in array order, and the first exception stops the rest and propagates.
     * Nothing here calls these notify methods; save notifies no one.
     */
    public void notifyRecordAdded(PersistentRecord persistentRecord) throws Exception {
        @SuppressWarnings("unchecked")
        IRecordListener<PersistentRecord>[] listeners =
            (IRecordListener<PersistentRecord>[]) persistentRecord.getMeta().getRecordListeners();
        if (listeners != null) {
            for (IRecordListener<PersistentRecord> listener : listeners) {
                listener.recordAdded(persistentRecord);
            }
        }
    }

    public void notifyRecordUpdated(PersistentRecord persistentRecord) throws Exception {
        @SuppressWarnings("unchecked")
        IRecordListener<PersistentRecord>[] listeners =
            (IRecordListener<PersistentRecord>[]) persistentRecord.getMeta().getRecordListeners();
        if (listeners != null) {
            for (IRecordListener<PersistentRecord> headListener : listeners) {
                headListener.recordUpdated(persistentRecord);
            }
        }
    }

    /**
     * Deletion listeners receive only the key, since the record itself is gone.
     */
    public void notifyRecordDeleted(RecordMeta<?> recordType, KeyValue key) throws Exception {
        @SuppressWarnings("unchecked")
        IRecordListener<PersistentRecord>[] listeners =
            (IRecordListener<PersistentRecord>[]) recordType.getRecordListeners();
        if (listeners != null) {
            for (IRecordListener<PersistentRecord> headListener : listeners){
                headListener.recordDeleted(key);
            }
        }
    }
}
