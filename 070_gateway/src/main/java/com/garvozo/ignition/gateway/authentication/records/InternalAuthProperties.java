/*
 * Declares the stored password policy of an internal user source profile, keyed one row per
 * profile id, with integer limits and boolean checks that each carry a default.
 * InternalAuthenticationType returns this class's META as its settings record type.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * PersistentRecord representing the password policy settings of an internal user source profile.
 */
@Deprecated(since = "8.3.0")
public class InternalAuthProperties extends PersistentRecord {
    /**
     * META is declared ahead of the fields that are constructed with it, because static
     * initializers run in order.
     */
    public static final RecordMeta<InternalAuthProperties> META =
            new RecordMeta<>(InternalAuthProperties.class, "AuthProfileProperties_Internal");

    public static final LongField ProfileId =
            new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Profile links through ProfileId, so the policy row and its profile share one id.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile =
            new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    /**
     * PwdMaxAge and PwdHistory default to 0, while the minimum length, the complexity and the
     * maximum repeated characters default to 8, 3 and 3.
     */
    public static final IntField PwdMaxAge =
            new IntField(META, "PwdMaxAge").setDefault(0);

    public static final IntField PwdMinLength =
            new IntField(META, "PwdMinLength").setDefault(8);

    public static final IntField PwdComplexity =
            new IntField(META, "PwdComplexity").setDefault(3);

    public static final IntField PwdHistory =
            new IntField(META, "PwdHistory").setDefault(0);

    /**
     * Both containment checks default to true.
     */
    public static final BooleanField PwdContainsPassword =
            new BooleanField(META, "PwdContainsPassword").setDefault(true);

    public static final BooleanField PwdContainsUserName =
            new BooleanField(META, "PwdContainsUserName").setDefault(true);

    public static final IntField PwdMaxRepeatedChars =
            new IntField(META, "PwdMaxRepeatedChars").setDefault(3);

    /**
     * Every instance returns the same static META.
     */
    @Override
    public RecordMeta<InternalAuthProperties> getMeta() {
        return META;
    }
}
