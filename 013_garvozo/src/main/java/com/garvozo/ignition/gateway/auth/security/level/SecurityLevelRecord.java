/*
 * Deprecated persistent record type named SECURITY_LEVELS, with an identity ID field and a CONFIG
 * blob field, both declared against its META.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

/**
 * Legacy persistent record holding the security levels configuration.
 */
@Deprecated(since = "8.3.0")
public class SecurityLevelRecord extends PersistentRecord {
    /**
     * getMeta returns this same META, which links the class to its record name.
     */
    public static final RecordMeta<SecurityLevelRecord> META =
        new RecordMeta<>(SecurityLevelRecord.class, "SECURITY_LEVELS");
    public static final IdentityField ID = new IdentityField(META);
    public static final BlobField CONFIG = new BlobField(META, "CONFIG");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
