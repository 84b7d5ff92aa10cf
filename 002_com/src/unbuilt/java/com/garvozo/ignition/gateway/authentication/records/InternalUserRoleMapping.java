/*
 * Join record in InternalAuthMappingTable linking a role to a user; both id columns carry the
 * primary-key flag, and each has a reference field that resolves it to the full record.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

public class InternalUserRoleMapping extends PersistentRecord {
    public static final RecordMeta<InternalUserRoleMapping> META = new RecordMeta<>(InternalUserRoleMapping.class, "InternalAuthMappingTable");

    public static final LongField RoleId = new LongField(META, "RoleId", SFieldFlags.SPRIMARY_KEY);
    /**
     * Resolves RoleId to an InternalRoleRecord.
     */
    public static final ReferenceField<InternalRoleRecord> Role = new ReferenceField<>(META, InternalRoleRecord.META, "Role", RoleId);
    public static final LongField UserId = new LongField(META, "UserId", SFieldFlags.SPRIMARY_KEY);
    /**
     * Resolves UserId to the matching InternalUserRecord.
     */
    public static final ReferenceField<InternalUserRecord> User = new ReferenceField<>(META, InternalUserRecord.META, "User", UserId);

    public RecordMeta<?> getMeta() {
        return META;
    }
}
