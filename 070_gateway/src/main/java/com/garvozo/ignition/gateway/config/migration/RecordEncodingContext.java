/*
 * Immutable pair of the MigrationContext and the one record being encoded, handed to a
 * RecordEncodingDelegate so it can read both.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class RecordEncodingContext {

    private final MigrationContext migrationContext;
    private final PersistentRecord persistentRecord;

    public RecordEncodingContext(
        MigrationContext migrationContext,
        PersistentRecord persistentRecord) {

        this.migrationContext = migrationContext;
        this.persistentRecord = persistentRecord;
    }

    public MigrationContext getMigrationContext() {
        return migrationContext;
    }

    public PersistentRecord getPersistentRecord() {
        return persistentRecord;
    }

}
