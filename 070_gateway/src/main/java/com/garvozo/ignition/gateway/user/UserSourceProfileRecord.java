/*
 * Deprecated local-database record for user source profiles, stored in the AuthProfiles table.
 * Static field descriptors, all tied to META, define each column with its flags and defaults. The
 * getters read values through the inherited typed accessors. FailoverProfile refers to another row
 * of the same table through the FailoverProfileId column.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class UserSourceProfileRecord extends PersistentRecord {
    /**
     * Shared metadata that every field descriptor below registers with, binding this class to the
     * AuthProfiles table.
     */
    public static final RecordMeta<UserSourceProfileRecord> META = new RecordMeta<>(
        UserSourceProfileRecord.class, "AuthProfiles");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and unique, so two rows cannot share a name; a new row starts as NewProfile.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setUnique(true)
        .setDefault("NewProfile");

    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
        .setDefault("");

    public static final BooleanField Enabled = new BooleanField(META, "Enabled")
        .setDefault(true);

    public static final BooleanField ScheduleRestricted = new BooleanField(META, "ScheduleRestricted")
        .setDefault(false);

    /**
     * Null by default, so a new row references no failover profile.
     */
    public static final LongField FailoverProfileId = new LongField(META, "FailoverProfileId")
        .setDefault(null);

    /**
     * Self-reference: both metadata arguments are META, so the referenced record is another
     * UserSourceProfileRecord found through FailoverProfileId.
     */
    public static final ReferenceField<UserSourceProfileRecord> FailoverProfile =
        new ReferenceField<>(META, META, "FailoverProfile", FailoverProfileId);

    /**
     * Mandatory, with HARD as the default, which matches the default in UserSourceProfileConfig.
     */
    public static final EnumField<AuthenticatorFailoverMode> FailoverMode = new EnumField<>(
        META, "FailoverMode", AuthenticatorFailoverMode.class, SFieldFlags.SMANDATORY)
        .setDefault(AuthenticatorFailoverMode.HARD);

    /**
     * Defaults to 60000 here, while UserSourceProfileConfig defaults its timeout to 15, so the two
     * defaults differ.
     */
    public static final LongField CacheValidationTimeout = new LongField(META, "CacheValidationTimeout")
        .setDefault(60_000L);

    /**
     * Same lockout defaults as UserSourceProfileConfig: enabled, 5 attempts and window 15.
     */
    public static final BooleanField LockoutEnabled = new BooleanField(META, "LockoutEnabled").setDefault(true);
    public static final LongField LockoutAttempts = new LongField(META, "LockoutAttempts").setDefault(5L);
    public static final LongField LockoutWindow = new LongField(META, "LockoutWindow").setDefault(15L);

    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);

    /**
     * Returns the shared META, so every instance maps to the AuthProfiles table and its fields.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public Long getCacheValidationTimeout() {
        return getLong(CacheValidationTimeout);
    }

    public String getName() {
        return getString(Name);
    }

    public boolean isLockoutEnabled() {
        return getBoolean(LockoutEnabled);
    }

    public long getLockoutAttempts() {
        return getLong(LockoutAttempts);
    }

    public long getLockoutWindow() {
        return getLong(LockoutWindow);
    }
}
