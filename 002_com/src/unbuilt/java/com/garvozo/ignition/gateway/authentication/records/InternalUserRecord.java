/*
 * Maps user rows of InternalUserTable. Each static field is built against META with a column name
 * and optional flags, and instances read their values through PersistentRecord getters keyed by
 * those field objects.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

public class InternalUserRecord extends PersistentRecord {
    public static final RecordMeta<InternalUserRecord> META = new RecordMeta<>(InternalUserRecord.class, "InternalUserTable");

    /**
     * Identity column; getUserId reads it as a long.
     */
    public static final IdentityField UserId = new IdentityField(META, "UserId");

    public static final LongField ProfileId = new LongField(META, "ProfileId");
    /**
     * Resolves the ProfileId column to a UserSourceProfileRecord, so both describe the same stored
     * value.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);
    
    /**
     * Marked mandatory and descriptive, with a default so a new record starts with a value.
     */
    public static final StringField Username = new StringField(META, "Username", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                                               .setDefault("");
    public static final StringField FirstName = new StringField(META, "FirstName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField LastName = new StringField(META, "LastName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    /**
     * New records default to the schedule named "Always".
     */
    public static final StringField Schedule = new StringField(META, "Schedule").setDefault("Always");
    /**
     * Has neither flags nor a default, unlike the other text columns.
     */
    public static final StringField Language = new StringField(META, "Language");
    /**
     * Mandatory and without a default, so a value must be supplied before saving.
     */
    public static final StringField Password = new StringField(META, "Password", SFieldFlags.SMANDATORY);
    /**
     * Descriptive text that is also marked multi-line.
     */
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("")
                                              .setMultiLine();


    public RecordMeta<?> getMeta() {
        return META;
    }
    
    public long getUserId() {
        return getLong(UserId);
    }

    public String getUsername() {
        return getString(Username);
    }
}
