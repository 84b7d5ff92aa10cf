package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldReference;

/**
 * Delegate for encoding a user source profile resource during migration.
 *
 * @param <T> the settings record type.
 */
public interface UserSourceResourceEncodingDelegate<T extends PersistentRecord> {

    /**
     * Obtains the {@link RecordMeta}.
     *
     * @return the settings {@link RecordMeta record meta}.
     */
    RecordMeta<T> settingsRecordMeta();

    /**
     * Obtains the settings {@link fenmevik.dataset.SFieldReference foreign key field}.
     *
     * @return the settings {@link fenmevik.dataset.SFieldReference foreign key field}.
     */
    SFieldReference<?> settingsRecordForeignKeyField();

    /**
     * Obtains the settings record {@link fenmevik.dataset.SFieldLong foreign key ID field}.
     *
     * @return the settings record's {@link fenmevik.dataset.SFieldLong foreign key ID field}.
     */
    SFieldLong settingsRecordForeignKeyIdField();

    /**
     * Encodes the user source settings into the provided {@link ResourceBuilder resource builder}.
     *
     * @param context        the {@link MigrationContext context}.
     * @param profileRecord  the {@link UserSourceProfileRecord}.
     * @param settingsRecord the settings {@link PersistentRecord}.
     * @param builder        the {@link ResourceBuilder resource builder} to be encoded.
     */
    void encodeResource(
        MigrationContext context,
        UserSourceProfileRecord profileRecord,
        T settingsRecord,
        ResourceBuilder builder
    );
}
