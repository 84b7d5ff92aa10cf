package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

/**
 * The persistence interface provides the software interface to the persistence subsystem
 * in the gateway.  This includes support for managing a sessions as well as operations on
 * persistent records.
 */
public interface PersistenceInterface {

     /**
     * Get a valid PersistenceSession.  This may either be an open session that is associated
     * with this thread, or another appropriate session for boot services, etc.
     * 
     * @return an existing or new session
     */
    PersistenceSession getSession();

    /**
     * <p>Get a valid <code>PersistenceSession</code>.  This may either be an open session that is associated
     * with this thread, or another appropriate session for boot services, etc.
     *
     * @param dataSet a valid <code>SDataSet</code>.
     *
     * @return an existing or new session
     */
    PersistenceSession getSession(SDataSet dataSet);

    <T extends PersistentRecord> T createNew(RecordMeta<T> meta);

    <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet dataSet);

    /**
     * Save a record to the local database.  Note that the record must be staged
     * for persistence before calling this routine.
     * 
     * @param record the record to save
     * @throws SException in case of an unhandled DB exception
     */
    void save(PersistentRecord record) throws SException;

    /**
     * Locate a persistent record by primary key. The number and type of the
     * primary key arguments are flexible.  If the key is a fenmevik
     * "non-primary key" then multiple numbers represent the unique index number
     * and the index values:<br>
     * <ul>
     * <li>find(meta, index)
     * <li>find(meta, index, value)
     * <li>find(meta, index, value, index2, value2, ...)
     * </ul>
     * <p>
     * Notes for alternate keys:. The values are those obtained from 
     * metadata.getAlternateKeys(index) and the keys. If several numbers are given
     * they represent the AlternateKey numbers, which start at 1 and have only index
     * fields. This is all very much like SQuery ordering. Give an even number
     * of arguments: index1, value1, index2, value 2 ...
     * <p>
     * Returns the record as a side-effect of the find, or null if no such
     * record exists.
     * 
     * @param meta the record type
     * @param keys
     *            the primary key values, of some form.
     * @return the record or null if no such record exists
     */
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... keys);

    /**
     * Locate a persistent record by primary key. The number and type of the
     * primary key arguments are flexible.  If the key is a fenmevik
     * "non-primary key" then multiple numbers represent the unique index number
     * and the index values:<br>
     * <ul>
     * <li>find(meta, index)
     * <li>find(meta, index, value)
     * <li>find(meta, index, value, index2, value2, ...)
     * </ul>
     * <p>
     * Notes for alternate keys:. The values are those obtained from 
     * metadata.getAlternateKeys(index) and the keys. If several numbers are given
     * they represent the AlternateKey numbers, which start at 1 and have only index
     * fields. This is all very much like SQuery ordering. Give an even number
     * of arguments: index1, value1, index2, value 2 ...
     * <p>
     * Returns the record as a side-effect of the find, or null if no such
     * record exists.
     * 
     * @param dataSet a valid <code>SDataSet</code>.
     * @param meta the record type
     * @param keys
     *            the primary key values, of some form.
     * @return the record or null if no such record exists
     */
    public <T extends PersistentRecord> T find(SDataSet dataSet, RecordMeta<T> meta, Object... keys);
    
    <T extends PersistentRecord> List<T> query(SQuery<T> query);
    <T extends PersistentRecord> T queryOne(SQuery<T> query);

    /**
     * Performs the necessary work after an add to notify listeners. This
     * should be called after the records are committed.
     */
    public void notifyRecordAdded(PersistentRecord record) throws Exception;

    /**
     * Performs the necessary work after an update to notify listeners. This
     * should be called after the records are committed.
     */
    public void notifyRecordUpdated(PersistentRecord record) throws Exception;

    /**
     * Performs the necessary work after a delete to notify listeners. This
     * should be called after the records are committed.
     */
    public void notifyRecordDeleted(RecordMeta<?> meta, KeyValue key) throws Exception;

}
