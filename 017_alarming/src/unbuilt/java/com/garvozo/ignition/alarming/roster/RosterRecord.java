/*
 * Declares the persisted ROSTER record: a named group of users for alarm notification, with an
 * identity id, a mandatory unique Name and an optional Description. Roster entries refer back to
 * it by id. The manager finds rosters by Name and depends on uniqueness so that queryOne returns
 * at most one row. Both text fields are grouped into one main category.
 */
package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;

public class RosterRecord extends PersistentRecord
{
    public static final RecordMeta<RosterRecord> META = new RecordMeta(RosterRecord.class, "ROSTER");
    public static final IdentityField ID;
    public static final StringField Name;
    public static final StringField Description;
    public static final Category Main;

    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return this.getLong(RosterRecord.ID);
    }

    public String getName() {
        return this.getString(RosterRecord.Name);
    }

    static {
        ID = new IdentityField(RosterRecord.META);
        // Mandatory and unique: createRoster refuses an existing name, and every lookup by name
        // expects a single match.
        Name = new StringField(RosterRecord.META, "Name", new SFieldFlags[] { SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE }).setUnique(true);
        Description = new StringField(RosterRecord.META, "Description", new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE });
        // Places Name and Description together in a single category with order 1.
        Main = new Category("RosterRecord.MainCat", 1).include(new SFieldMeta[] { RosterRecord.Name, RosterRecord.Description });
    }
}
