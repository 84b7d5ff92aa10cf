/*
 * Describes the columns of a user table row: identity, the owning user source profile via
 * ProfileId and Profile, name fields, schedule, language, password data, description and badge,
 * plus migration tracking columns. Each static field hands itself to META during class
 * initialization, in declaration order, so META must come first. Other records in this package
 * point at this one through InternalUserRecord.META.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * No longer used as of 8.3.x, but kept for migration purposes.
 */
@Deprecated(since = "8.3.0")
public class InternalUserRecord extends PersistentRecord {

    public static final RecordMeta<InternalUserRecord> META = new RecordMeta<>(InternalUserRecord.class, "InternalUserTable");

    public static final IdentityField UserId = new IdentityField(META, "UserId");
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<UserSourceProfileRecord> Profile =
    	new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);
    /**
     * Username is flagged SMANDATORY and SDESCRIPTIVE yet also gets a default, so a new row has a
     * value for it before any is set.
     */
    public static final StringField Username = new StringField(META, "Username", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField FirstName = new StringField(META, "FirstName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField LastName = new StringField(META, "LastName", SFieldFlags.SDESCRIPTIVE).setDefault("");
    /**
     * Schedule defaults to the string "Always", while Language below has no default.
     */
    public static final StringField Schedule = new StringField(META, "Schedule").setDefault("Always");
    public static final StringField Language = new StringField(META, "Language");
    /**
     * Password carries SMANDATORY but, unlike Username, no default. PasswordDate is stored as a
     * long and PasswordHistory as a string, and neither carries a flag or a default.
     */
    public static final StringField Password = new StringField(META, "Password", SFieldFlags.SMANDATORY);
    public static final LongField PasswordDate = new LongField(META, "PasswordDate");
    public static final StringField PasswordHistory = new StringField(META, "PasswordHistory");
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("");
    public static final StringField Badge = new StringField(META, "Badge").setDefault("");

    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);
    public static final StringField MigratedUuid = new StringField(META, "MigratedUuid").setDefault("");
    
    @Override
    public RecordMeta<?> getMeta() {
       return META;
    }
}
