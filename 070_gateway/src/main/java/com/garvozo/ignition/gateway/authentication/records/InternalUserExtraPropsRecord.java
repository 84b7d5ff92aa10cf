/*
 * Stores extra user properties as key and value pairs, one row per property, each linked to a user
 * record through UserId and the User reference.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Table for storing extra user properties associated with an {@link InternalUserRecord}. Unused as of Ignition 8.3.0
 */
@Deprecated(since = "8.3.0")
public class InternalUserExtraPropsRecord extends PersistentRecord {
	public static final RecordMeta<InternalUserExtraPropsRecord> META =
	    new RecordMeta<>(InternalUserExtraPropsRecord.class, "InternalUserExtraProps");

	/**
	 * There is no IdentityField here. UserId and PropertyKey both carry SPRIMARY_KEY, so a row is
	 * identified by the user and property key together, and one user may hold many keys.
	 */
	public static final LongField UserId = new LongField(META, "UserId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<InternalUserRecord> User =
	    new ReferenceField<>(META, InternalUserRecord.META, "User", UserId);

	public static final StringField PropertyKey =
	    new StringField(META, "PropertyKey", SFieldFlags.SPRIMARY_KEY);
	public static final StringField PropertyValue = new StringField(META, "PropertyValue");

	/**
	 * Migrated starts false on new rows, like the same column on the other records in this
	 * package.
	 */
	public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);
	
	@Override
    public RecordMeta<?> getMeta() {
        return META;
    }

}
