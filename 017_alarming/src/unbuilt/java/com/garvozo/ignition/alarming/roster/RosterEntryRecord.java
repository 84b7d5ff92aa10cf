/*
 * Declares the persisted ROSTER_ENTRY row that places one user on a roster. The row holds the
 * owning roster's id, the user's id as a string plus the class name needed to rebuild it, a sort
 * position, and the id of the user source profile the user belongs to. The two reference fields
 * sit on top of the RosterId and UserSourceId columns, so setting a reference and filtering on the
 * plain id use the same stored value.
 */
package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldScalar;

public class RosterEntryRecord extends PersistentRecord
{
    public static final RecordMeta<RosterEntryRecord> META = new RecordMeta(RosterEntryRecord.class, "ROSTER_ENTRY");
    public static final IdentityField ID;
    public static final LongField RosterId;
    public static final ReferenceField<RosterRecord> Roster;
    public static final StringField UserId;
    public static final StringField IdType;
    public static final IntField SortOrder;
    public static final LongField UserSourceId;
    public static final ReferenceField<UserSourceProfileRecord> UserSource;

    public RecordMeta<?> getMeta() {
        return META;
    }

    static {
        ID = new IdentityField(RosterEntryRecord.META);
        // The column for the roster's numeric id is declared under the name "RosterName"; the
        // setup conversion in the roster manager writes roster ids into it by way of this field.
        RosterId = new LongField(RosterEntryRecord.META, "RosterName");
        // Built on RosterId, so setReference(Roster, r) in addUsers and eq(RosterId, id) in
        // getRoster address the same column.
        Roster = new ReferenceField(RosterEntryRecord.META, RosterRecord.META, "Roster", new SFieldScalar[] { RosterEntryRecord.RosterId });
        UserId = new StringField(RosterEntryRecord.META, "UserId");
        IdType = new StringField(RosterEntryRecord.META, "IdType");
        SortOrder = new IntField(RosterEntryRecord.META, "SortOrder");
        UserSourceId = new LongField(RosterEntryRecord.META, "UserSourceId");
        UserSource = new ReferenceField(RosterEntryRecord.META, UserSourceProfileRecord.META, "UserSource", new SFieldScalar[] { RosterEntryRecord.UserSourceId });
    }
}
