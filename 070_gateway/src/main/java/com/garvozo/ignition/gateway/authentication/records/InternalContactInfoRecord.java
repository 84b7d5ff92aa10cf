/*
 * Declares a table of contact entries for internal users. Each row has its own identity key, a
 * link to an InternalUserRecord through UserId, a contact type, a value, a sort position and a
 * Migrated flag that defaults to false. Entries for many users share this one table and are told
 * apart by UserId.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

/**
 * Contact information for internal users.
 */
@Deprecated(since = "8.3")
public class InternalContactInfoRecord extends PersistentRecord {
    public static final RecordMeta<InternalContactInfoRecord> META =
            new RecordMeta<>(InternalContactInfoRecord.class, "InternalContactInfoTable");

    /**
     * The row key is an identity column separate from UserId, which lets a single user own several
     * contact rows.
     */
    public static final IdentityField ContactInfoId =
            new IdentityField(META, "ContactInfoId");

    public static final LongField UserId =
            new LongField(META, "UserId");

    /**
     * The User reference resolves through the UserId column declared just above.
     */
    public static final ReferenceField<InternalUserRecord> User =
            new ReferenceField<>(META, InternalUserRecord.META, "User", UserId);

    public static final StringField ContactType =
            new StringField(META, "ContactType");

    /**
     * The Java names Value and Order differ from their column names ContactValue and SortOrder.
     * Anything that addresses columns by name must use the strings.
     */
    public static final StringField Value =
            new StringField(META, "ContactValue");

    public static final IntField Order =
            new IntField(META, "SortOrder");

    /**
     * Migrated defaults to false.
     */
    public static final BooleanField Migrated =
            new BooleanField(META, "Migrated").setDefault(false);

    /**
     * This returns the shared static META.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
