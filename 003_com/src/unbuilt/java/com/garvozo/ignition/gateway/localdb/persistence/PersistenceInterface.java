package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;

import javax.annotation.Nonnull;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

/**
 * A common interface for persistence calls, so that implementations can be
 * interchangeable.
 */
public interface PersistenceInterface {
    /**
     * This method should return a PersistenceSession for use with fenmeVik.
     */
    public PersistenceSession getSession();

    /**
     * Provides a persistence session that uses an alternate dataset.
     * @param dataset to use
     * @return the session
     */
    public PersistenceSession getSession(SDataSet dataset);


    /**
     * Create a new record with the provided {@link RecordMeta}
     *
     * @param recordMeta description of the record.
     * @param <T>        generic type of the record
     * @return a newly created instance of the specified record type.
     */
    public <T extends PersistentRecord> T createNew(RecordMeta<T> recordMeta);

    /**
     * Create a new record with the provided {@link RecordMeta} storing the results
     * in the provided dataset.
     *
     * @param recordMeta description of the record.
     * @param dataSet    dataset to store the records in
     * @param <T>        generic type of the record
     * @return a newly created instance of the specified record type.
     */
    public <T extends PersistentRecord> T createNew(RecordMeta<T> recordMeta, SDataSet dataSet);

    /**
     * Save a persistent record.
     *
     * @param record the record to be saved.
     */
    public void save(PersistentRecord record)
            throws SException;

    /**
     * Equivalent to {@link SDataSet#find}.
     */
    public <T extends PersistentRecord> T find(RecordMeta<T> recordMeta, Object... oa);

    /**
     * Equivalent to {@link SDataSet#find}.
     */
    public <T extends PersistentRecord> T find(SDataSet dataSet, RecordMeta<T> recordMeta, Object... oa);

    /**
     * Runs the query and returns all matching records.
     */
    @Nonnull
    public <T extends PersistentRecord> List<T> query(SQuery<T> q);

    /**
     * Runs the query and returns a single matching record.
     */
    public <T extends PersistentRecord> T queryOne(SQuery<T> q);

    /**
     * Notifies record listeners of a recent creation event. This is provided for code that needs to notify record
     * editor pages of events even in cases where notifications would not be provided by callbacks in persistent
     * records.
     *
     * @param record the record involved in the operation.
     */
    public void notifyRecordAdded(PersistentRecord record)
            throws Exception;

    /**
     * Notifies record listeners of a recent change event. This is provided for code that needs to notify record
     * editor pages of events even in cases where notifications would not be provided by callbacks in persistent
     * records.
     *
     * @param record the record involved in the operation.
     */
    public void notifyRecordUpdated(PersistentRecord record)
            throws Exception;

    /**
     * Notifies record listeners of a recent delete event. This is provided for code that needs to notify record
     * editor pages of events even in cases where notifications would not be provided by callbacks in persistent
     * records.
     *
     * @param recordMeta the type of the record. This is required because the record has been deleted from persistent
     *                   storage by the time this method is called.
     * @param keyValue   the key value, in order of key column rank, for the record that was deleted. This is required
     *                   because the record has been deleted from persistent storage by the time this method is called.
     */
    public void notifyRecordDeleted(RecordMeta<?> recordMeta, KeyValue keyValue)
            throws Exception;


}
