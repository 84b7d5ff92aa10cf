/*
 * Describes the persisted columns of an authentication profile row and offers typed getters over
 * them. Each static field is bound to META, the AuthProfiles table. Static initialization runs in
 * source order, so META exists before the fields, and the static block runs after them. The Main
 * category groups the editable fields for the form but leaves out Type. FailoverProfile links a
 * profile to another row of the same table.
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
 * Schema for authentication profiles.
 */
public class UserSourceProfileRecord extends PersistentRecord {
    /**
     * Table metadata naming this record class and the AuthProfiles table; getMeta returns this
     * same instance.
     */
    public static final RecordMeta<UserSourceProfileRecord> META = new RecordMeta<UserSourceProfileRecord>(
            UserSourceProfileRecord.class, "AuthProfiles");

    // the id
    public static final IdentityField Id = new IdentityField(META);
    // the profile name
    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true).setDefault("NewProfile").addValidator(new CharValidator(false, "@\\-"));

    // the authenticator type
    public static final StringField Type =
            new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    // a description for the authenticator
    public static final StringField Description =
            new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).setDefault("").setMultiLine();

    // whether the profile is restricted by schedule
    public static final BooleanField ScheduleRestricted = new BooleanField(META, "ScheduleRestricted").setDefault(false);

    // the id of an optional failover profile
    public static final LongField FailoverProfileId = new LongField(META, "FailoverProfileId").setDefault(null);
    // a reference to the failover profile
    public static final ReferenceField<UserSourceProfileRecord> FailoverProfile =
            new ReferenceField<>(META, UserSourceProfileRecord.META, "FailoverProfile", FailoverProfileId);
    // failover mode (hard or soft)
    public static final EnumField<AuthenticatorFailoverMode> FailoverMode =
            new EnumField<>(META, "FailoverMode", AuthenticatorFailoverMode.class, SFieldFlags.SMANDATORY).setDefault(AuthenticatorFailoverMode.HARD);

    // How long to cache an authentication before we require reauthentication
    public static final LongField CacheValidationTimeout =
            new LongField(META, "CacheValidationTimeout").setDefault(60000L);

    // Category grouping the common profile fields
    static final Category Main = new Category("UserSourceProfileRecord.Category.Main", 0).include(Name, Description, ScheduleRestricted,
            FailoverProfile, FailoverMode, CacheValidationTimeout);

    static {
        // Stops the form from showing the NewProfile default value.
        Name.getFormMeta().setShowDefault(false);
        // Hides the mandatory Type field from the form; Type is also absent from the Main
        // category.
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Value of the identity field that keys the row.
     */
    public Long getId() {
        return getLong(Id);
    }

    /**
     * Defaults to 60000, which the profile classes treat as milliseconds, so one minute.
     */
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
     * Id of the row that FailoverProfile references in this same table.
     */
    public Long getFailoverProfileId() {
        return getLongObj(FailoverProfileId);
    }

    /**
     * Mandatory, and HARD unless set otherwise.
     */
    public AuthenticatorFailoverMode getFailoverMode() {
        return getEnum(FailoverMode);
    }

    /**
     * False unless set, as given by the field default.
     */
    public boolean isScheduleRestricted() {
        return getBoolean(ScheduleRestricted);
    }
}
