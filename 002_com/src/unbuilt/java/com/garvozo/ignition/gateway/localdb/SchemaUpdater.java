package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.sql.SQLException;
import java.util.List;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * A tool to verify a database matches the desired structure of our program
 * 
 */
public interface SchemaUpdater {
    /**
     * Update the schema of the database to match what it should be
     * 
     * @throws SQLException If there is an error checking and updating the database schema
     */
    void updateSchema(String lastBuild, List<? extends SchemaFeature> schemaFeatures) throws SQLException;

    /**
     * Determine if each persistent object has a table in the database and if not, create it
     * 
     * @throws SQLException If there is an error checking or creating the tables
     */
    void updatePersistentRecords(Iterable<SRecordMeta<? extends SRecordInstance>> persistentObjects)
        throws SQLException;

    /**
     * Varargs form of the table check for RecordMeta definitions.
     */
    void updatePersistentRecords(RecordMeta<?>... persistentObjects) throws SQLException;

    /**
     * Makes sure the given record is present in the database.
     */
    void ensureRecordExists(PersistentRecord record);

    /**
     * Looks up the record meta for a table name.
     */
    SRecordMeta<? extends SRecordInstance> findRecordMeta(String tableName);

    /**
     * Tells whether the database was found newly created, so callers can choose setup work over
     * upgrade work.
     */
    boolean isNewDatabase();

    /**
     * Given a SRecordInstance, find all other records that have a field that references that SRecordInstance.
     *
     * @param instance The SRecordInstance to look for in other records.
     * @return Any SRecordInstances that reference the one provided.
     */
    List<SRecordInstance> findReferencingRecords(SRecordInstance instance);

}
