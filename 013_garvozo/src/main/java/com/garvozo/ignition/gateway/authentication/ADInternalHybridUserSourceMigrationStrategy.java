/*
 * Keeps the internal user source migration and its typeId and resource encoder, but getUuid
 * returns an empty Optional for every user record, so no UUID is supplied for any migrated user.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Optional;

public class ADInternalHybridUserSourceMigrationStrategy<T extends PersistentRecord> extends InternalUserSourceMigrationStrategy<T> {
    public ADInternalHybridUserSourceMigrationStrategy(String typeId, UserSourceResourceEncodingDelegate<T> resourceEncoder) {
        super(typeId, resourceEncoder);
    }

    @Override
    protected Optional<String> getUuid(InternalUserRecord userRecord) {
        return Optional.empty();
    }
}
