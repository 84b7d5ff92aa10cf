package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

public interface PersistenceInterface {
    /**
     * Get a thread local session.
     *
     * @return the persistence session
     */
    public PersistenceSession getSession();

    /**
     * Get a thread local session from the dataset, opening the dataset if needed.
     *
     * @param dataSet the dataset whose session is needed
     * @return the persistence session
     */
    public PersistenceSession getSession(SDataSet dataSet);

    /**
     * Create a new record instance in a new dataset
     *
     * @param meta the meta for the instance
     * @param <T> the type of the instance
     * @return the new instance, saved in a new dataset
     */
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta);

    /**
     * Create a new record instance in the context of the given dataset
     *
     * @param meta the meta for the instance
     * @param dataSet the dataset to decorate
     * @param <T> the type of the instance
     * @return the new instance, saved in the context of the supplied dataset
     */
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet dataSet);

    /**
     * Save the record using a new or existing persistence session.
     *
     * @param record the record instance to save
     * @throws SException
     */
    public void save(PersistentRecord record) throws SException;

    /**
     * Find the record in the database.
     *
     * @param meta the record meta
     * @param keyValues the optional key values
     * @param <T> the type of the record
     * @return the record found
     */
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... keyValues);

    /**
     * Find the record in the database.
     *
     * @param dataSet  the dataset to search
     * @param meta the record meta
     * @param keyValues the optional key values
     * @param <T> the type of the record
     * @return the record found
     */
    public <T extends PersistentRecord> T find(SDataSet dataSet, RecordMeta<T> meta, Object... keyValues);

    /**
     * Query for a list of persistent records.
     *
     * @param query the query to execute
     * @param <T> the type of the records
     * @return non-null list of results
     */
    public <T extends PersistentRecord> @NonNull List<T> query(SQuery<T> query);

    /**
     * Query for a single persistent record
     *
     * @param query the query to execute
     * @param <T> the type of the record
     * @return a single result
     */
    public <T extends PersistentRecord> T queryOne(SQuery<T> query);

    /**
     * This reports a newly added record; the method may throw.
     */
    public void notifyRecordAdded(PersistentRecord record) throws Exception;

    /**
     * This reports a changed record; the method may throw.
     */
    public void notifyRecordUpdated(PersistentRecord record) throws Exception;

    /**
     * Deleted records are identified by meta and key only, because the record itself is gone.
     */
    public void notifyRecordDeleted(RecordMeta<?> meta, KeyValue key) throws Exception;
}
