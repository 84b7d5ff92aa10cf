/*
 * Declares the stored password-policy settings row for one internal authentication profile, keyed
 * by ProfileId, which is also the key the Profile reference resolves through, so each profile id
 * has at most one such row. The static block runs once at class load: it hides the profile
 * reference from forms and attaches inclusive range validators to the four integer policy fields.
 * The PasswordPolicy category groups those four fields under a resource-key name.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * Persisted settings for a single Internal authentication profile.
 */
public class InternalAuthProperties extends PersistentRecord {

    public static final RecordMeta<InternalAuthProperties> META = new RecordMeta<InternalAuthProperties>(InternalAuthProperties.class, "AuthProfileProperties_Internal");

    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    /**
     * The reference reuses ProfileId as its key column, tying this row's primary key to the
     * referenced profile record.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    /**
     * Each default equals the lowest value its validator below allows, so a new row passes
     * validation unchanged.
     */
    public static final IntField PwdMaxAge = new IntField(META, "PwdMaxAge").setDefault(0);
    public static final IntField PwdMinLength = new IntField(META, "PwdMinLength").setDefault(1);
    public static final IntField PwdComplexity = new IntField(META, "PwdComplexity").setDefault(1);
    public static final IntField PwdHistory = new IntField(META, "PwdHistory").setDefault(0);

    static {
        // Hidden so forms built from this record do not offer the profile link for editing.
        Profile.getFormMeta().setVisible(false);

        // Max age accepts any non-negative int, while min length is capped at 20, complexity at 4
        // and history at 20, all inclusive.
        PwdMaxAge.addValidator((IValidator) new RangeValidator<Integer>(0, Integer.MAX_VALUE));
        PwdMinLength.addValidator((IValidator) new RangeValidator<Integer>(1, 20));
        PwdComplexity.addValidator((IValidator) new RangeValidator<Integer>(1, 4));
        PwdHistory.addValidator((IValidator) new RangeValidator<Integer>(0, 20));
    }

    public InternalAuthProperties() {

    }

    @Override
    public RecordMeta<InternalAuthProperties> getMeta() {
        return META;
    }

    /**
     * Groups the four policy fields, and the string is a lookup key rather than display text.
     */
    static final Category PasswordPolicy = new Category("InternalAuthProperties.Category.PasswordPolicy.Name", 1000)
        .include(PwdMaxAge, PwdMinLength, PwdComplexity, PwdHistory);
}
