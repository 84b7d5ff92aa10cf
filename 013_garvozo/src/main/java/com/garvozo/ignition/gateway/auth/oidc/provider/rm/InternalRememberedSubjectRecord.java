/*
 * Declares the column layout of a persistent table of remembered subjects through static field
 * descriptors bound to one RecordMeta. The class holds no logic beyond returning that metadata,
 * and it is marked for removal.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Legacy persistent record of remembered subjects, stored in the "REMEMBERED_SUBJECTS" table.
 */
@Deprecated(forRemoval = true, since = "8.3.0")
public class InternalRememberedSubjectRecord extends PersistentRecord {

    public static final RecordMeta<InternalRememberedSubjectRecord> META = new RecordMeta<>(InternalRememberedSubjectRecord.class, "REMEMBERED_SUBJECTS");

    /**
     * IDP_NAME and ID both carry SPRIMARY_KEY, making the pair the record's key. This is the same
     * two-part key the in-memory table uses as row and column.
     */
    public static final StringField IDP_NAME = new StringField(META, "IDP_NAME", SFieldFlags.SPRIMARY_KEY);

    /**
     * ID is the only string column given an explicit length, 64.
     */
    public static final StringField ID = new StringField(META, "ID", 64, SFieldFlags.SPRIMARY_KEY);

    // User object parts
    public static final StringField USER_SOURCE_PROFILE_NAME = new StringField(META, "USER_SOURCE_PROFILE_NAME", SFieldFlags.SMANDATORY);
    public static final StringField USER_NAME = new StringField(META, "USER_NAME", SFieldFlags.SMANDATORY);

    public static final StringField AUTH_METHODS = new StringField(META, "AUTH_METHODS", SFieldFlags.SMANDATORY);

    public static final LongField IAT = new LongField(META, "IAT", SFieldFlags.SMANDATORY);
    public static final LongField EXP = new LongField(META, "EXP", SFieldFlags.SMANDATORY);

    @Override
    public RecordMeta<InternalRememberedSubjectRecord> getMeta() {
        return META;
    }
}
