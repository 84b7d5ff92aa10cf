package com.garvozo.ignition.gateway.audit.records;

import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

/**
 * The settings row of an internal (local) audit profile, keyed by the id of its
 * {@link AuditProfileRecord}. Such a profile keeps its events in {@link PersistentAuditRecord}s and
 * has no settings of its own besides the profile's.
 */
@Deprecated(since = "8.3.0")
public class LocalAuditProfileProperties extends PersistentRecord {

    /**
     * META has to come first, since the field below passes it to its constructor.
     */
    public static final RecordMeta<LocalAuditProfileProperties> META =
        new RecordMeta<>(LocalAuditProfileProperties.class, "LocalAuditProfileProperties");

    /**
     * The key is the only column. The row records only that the profile is internal, and a profile
     * has at most one.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AuditProfileRecord> Profile =
        new ReferenceField<>(META, AuditProfileRecord.META, "Profile", ProfileId);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
