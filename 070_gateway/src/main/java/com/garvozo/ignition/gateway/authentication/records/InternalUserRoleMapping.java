/*
 * Links users to roles: each row joins one InternalUserRecord to one InternalRoleRecord through
 * the two reference fields, so a user can hold many roles and a role many users.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

/**
 * No Longer used as of 8.3.x, but kept here for the purpose of migration.
 */
@Deprecated(since = "8.3.0")
public class InternalUserRoleMapping extends PersistentRecord {

    public static final RecordMeta<InternalUserRoleMapping> META = new RecordMeta<>(InternalUserRoleMapping.class, "InternalAuthMappingTable");

    /**
     * RoleId and UserId both carry SPRIMARY_KEY, so a row is keyed by the pair and a given user
     * and role are joined once. Each Long column is declared before the ReferenceField that wraps
     * it.
     */
    public static final LongField RoleId = new LongField(META, "RoleId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<InternalRoleRecord> Role =
    	new ReferenceField<>(META, InternalRoleRecord.META, "Role", RoleId);

    public static final LongField UserId = new LongField(META, "UserId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<InternalUserRecord> User =
    	new ReferenceField<>(META, InternalUserRecord.META, "User", UserId);

    /**
     * Migrated is the only column that is not part of the key, and it starts false.
     */
    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);
    
    @Override
    public RecordMeta<?> getMeta() {
       return META;
    }
}
