/*
 * Persisted period of one internal user's schedule, marked by a start date, an end date, an
 * availability flag and a note. Rows link to their user through UserId, and cleanupInternalAuth
 * deletes them before that user.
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

public class InternalScheduleAdjustmentRecord extends PersistentRecord {

    /**
     * Stored in the table "InternalScheduleAdjustmentTable".
     */
    public static final RecordMeta<InternalScheduleAdjustmentRecord> META = new RecordMeta<InternalScheduleAdjustmentRecord>(InternalScheduleAdjustmentRecord.class, "InternalScheduleAdjustmentTable");

    /**
     * Generated identity, so one user can have many adjustments.
     */
    public static final IdentityField ScheduleAdjustmentId = new IdentityField(META, "ScheduleAdjustmentId");
    /**
     * The value cleanupInternalAuth matches against InternalUserRecord's user id.
     */
    public static final LongField UserId = new LongField(META, "UserId");
    public static final ReferenceField<InternalUserRecord> User = new ReferenceField<InternalUserRecord>(META, InternalUserRecord.META, "User", UserId);

    /**
     * The start and end dates are separate fields. Nothing shown checks that the start comes
     * before the end.
     */
    public static final DateField StartDate = new DateField(META, "StartDate");
    public static final DateField EndDate = new DateField(META, "EndDate");
    /**
     * A flag stored with each adjustment period.
     */
    public static final BooleanField Available = new BooleanField(META, "Available");
    public static final StringField Note = new StringField(META, "Note");
    
    public RecordMeta<?> getMeta() {
        return META;
    }

}
