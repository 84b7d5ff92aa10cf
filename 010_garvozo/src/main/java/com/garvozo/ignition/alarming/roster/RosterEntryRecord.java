/*
 * Maps one roster membership row in the ROSTER_ENTRY table: a user id with its id type, a sort
 * position, and links to the owning roster and to a user source profile. Each static field binds
 * one column to META. The two reference fields resolve their targets through the id columns
 * declared just before them.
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

/**
 * This class represents an entry in a roster - a particular instance of a user.
 */
@Deprecated(since = "8.3.0")
public class RosterEntryRecord extends PersistentRecord {
    public static final RecordMeta<RosterEntryRecord> META = new RecordMeta<>(RosterEntryRecord.class, "ROSTER_ENTRY");
    public static final IdentityField ID = new IdentityField(META);
    public static final LongField RosterId = new LongField(META, "RosterName");
    /**
     * Resolves the RosterRecord whose id is held in RosterId.
     */
    public static final ReferenceField<RosterRecord> Roster = new ReferenceField<>(META, RosterRecord.META, "Roster", RosterId);
    public static final StringField UserId = new StringField(META, "UserId");
    public static final StringField IdType = new StringField(META, "IdType");
    public static final IntField SortOrder = new IntField(META, "SortOrder");
    public static final LongField UserSourceId =  new LongField(META, "UserSourceId");
    /**
     * Resolves the UserSourceProfileRecord whose id is held in UserSourceId.
     */
    public static final ReferenceField<UserSourceProfileRecord> UserSource = new ReferenceField<>(META, UserSourceProfileRecord.META, "UserSource", UserSourceId);

    /**
     * Returns the shared static META, so every instance maps to the same table definition.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
