/*
 * Declares schema maintenance for the local database. Callers can apply required schema features
 * for a named database product and version, and bring tables in line with record metadata. Callers
 * can also look up metadata by source name, check whether a table exists or needs altering, and
 * find foreign keys that refer to a record.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;

import java.sql.SQLException;
import java.util.List;

import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public interface SchemaUpdater {
    void updateSchema(String dbProductNameVersion, List<? extends SchemaFeature> reqdFeatures) throws SQLException;

    void updatePersistentRecords(Iterable<SRecordMeta<? extends SRecordInstance>> persistentRecords) throws SQLException;

    void updatePersistentRecords(RecordMeta<?>... records) throws SQLException;

    void ensureRecordExists(PersistentRecord record);

    /**
     * Returns null when no metadata matches the given source name.
     */
    @Nullable SRecordMeta<? extends SRecordInstance> findRecordMeta(String srcName);

    boolean isNewDatabase();

    boolean tableExists(RecordMeta<?> recordMeta);

    /**
     * Returns the foreign keys held by other records that point at the given record instance.
     */
    List<RecordInstanceForeignKey> findReferencingRecords(SRecordInstance detail);

    boolean needsAlterDdl(RecordMeta<?> recordMeta);
}
