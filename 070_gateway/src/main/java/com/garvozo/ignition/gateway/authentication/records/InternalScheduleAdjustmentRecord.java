/*
 * Describes rows of a schedule adjustment table, each tied to one user record through UserId and
 * the User reference. A row holds a StartDate and EndDate pair, an Available flag and a free Note.
 * No column here carries SMANDATORY, and only Migrated gets a default.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

/**
 * No Longer used as of 8.3.x, but kept here for the purpose of migration.
 */
@Deprecated(since = "8.3.0")
public class InternalScheduleAdjustmentRecord extends PersistentRecord {
	public static final RecordMeta<InternalScheduleAdjustmentRecord> META =
	    new RecordMeta<>(InternalScheduleAdjustmentRecord.class, "InternalScheduleAdjustmentTable");

	public static final IdentityField ScheduleAdjustmentId =
	    new IdentityField(META, "ScheduleAdjustmentId");
	public static final LongField UserId = new LongField(META, "UserId");
	/**
	 * The reference reuses the UserId column declared just above, so UserId must be initialized
	 * first. It points at the user table's META, tying each adjustment to a row of
	 * InternalUserRecord.
	 */
	public static final ReferenceField<InternalUserRecord> User =
	    new ReferenceField<>(META, InternalUserRecord.META, "User", UserId);

	public static final DateField StartDate = new DateField(META, "StartDate");
	public static final DateField EndDate = new DateField(META, "EndDate");
	public static final BooleanField Available = new BooleanField(META, "Available");

	public static final StringField Note = new StringField(META, "Note");

	public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);

	@Override
	public RecordMeta<?> getMeta() {
        return META;
    }
}
