/*
 * Declares the persistent schema of a user source profile, stored under the AuthProfiles record
 * name. Static field descriptors fix column names, defaults, validation and form layout, and the
 * instance getters read the current record's values through those descriptors. The lockout getters
 * feed UserSourceProfileType.createKernel, which adds lockout tracking only when lockout is
 * enabled and both attempts and window are positive.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * A record that stores persistent authenticator profile info.
 */
public class UserSourceProfileRecord extends PersistentRecord
{
    public static final RecordMeta<UserSourceProfileRecord> META = new RecordMeta<>(UserSourceProfileRecord.class, "AuthProfiles");
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Names are mandatory and must be unique across profiles; they default to NewProfile and are
     * also checked by the attached CharValidator.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true).setDefault("NewProfile").addValidator(new CharValidator(false, "@\\-"));
    /**
     * Type is mandatory but hidden from the edit form by the static block below, so it must be
     * filled in by code rather than by the user.
     */
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("").setMultiLine();

    /**
     * Whether the profile is restricted by schedule.
     */
    public static final BooleanField ScheduleRestricted = new BooleanField(META, "ScheduleRestricted")
        .setDefault(Boolean.FALSE);

    /**
     * Defaults to null, meaning no failover profile; FailoverProfile below is a reference field
     * over this same column that points back at this record type.
     */
    public static final LongField FailoverProfileId = new LongField(META, "FailoverProfileId")
        .setDefault(null);

    public static final ReferenceField<UserSourceProfileRecord> FailoverProfile = new ReferenceField<>(
        META, META, "FailoverProfile", FailoverProfileId
    );

    public static final EnumField<AuthenticatorFailoverMode> FailoverMode = new EnumField<>(META, "FailoverMode", AuthenticatorFailoverMode.class, SFieldFlags.SMANDATORY)
        .setDefault(AuthenticatorFailoverMode.HARD);

    /**
     * Defaults to 60000 and is passed to the kernel by createKernel.
     */
    public static final LongField CacheValidationTimeout = new LongField(META, "CacheValidationTimeout").setDefault(60000L);

    // Lockout settings.
    public static final BooleanField LockoutEnabled = new BooleanField(META, "LockoutEnabled")
        .setDefault(true);
    /**
     * With the defaults, lockout is on with 5 attempts and a window of 15, so createKernel wraps
     * the kernel in lockout tracking; setting either number to 0 turns tracking off even when
     * LockoutEnabled is true.
     */
    public static final LongField LockoutAttempts = new LongField(META, "LockoutAttempts")
        .setDefault(5L);
    public static final LongField LockoutWindow = new LongField(META, "LockoutWindow")
        .setDefault(15L);

    static {
        Name.getFormMeta().setShowDefault(false);
        Type.getFormMeta().setVisible(false);
    }

    static final Category Main = new Category("UserSourceProfileRecord.Category.Main", 0).include(Name, Description, ScheduleRestricted, FailoverProfile, FailoverMode, CacheValidationTimeout, LockoutEnabled, LockoutAttempts, LockoutWindow);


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


    public String getType() {
        return getString(Type);
    }


    /**
     * Uses getLongObj, so an unset failover id comes back as null instead of being unboxed.
     */
    public Long getFailoverProfileId() {
        return getLongObj(FailoverProfileId);
    }

    public AuthenticatorFailoverMode getFailoverMode() {
        return (AuthenticatorFailoverMode) getEnum(FailoverMode);
    }


    public boolean isScheduleRestricted() {
        return getBoolean(ScheduleRestricted);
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
