/*
 * Declares the stored schema of a hybrid Active Directory user source profile in the
 * AuthProfileProperties_ADHybrid table. It binds each static field to META in the same way as
 * ADAuthProperties. It keeps the connection, SSO, SASL and user attribute settings but has no
 * role, group or badge fields. It adds ListUsersFromAD and PopulateUsersOnDemand, and uses
 * UserListBase where the other record has UserSearchBase.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent hybrid Active Directory user source profile properties.
 */
@SuppressWarnings("unused")
@Deprecated(since = "8.3")
public class ADHybridProperties extends PersistentRecord {

    /**
     * Every field below is built with this META, so it must stay above them; static initializers
     * run in source order.
     */
    public static final RecordMeta<ADHybridProperties> META = new RecordMeta<>(
        ADHybridProperties.class,
        "AuthProfileProperties_ADHybrid"
    );

    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Shares its key column with ProfileId, which links each row to exactly one
     * UserSourceProfileRecord.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    public static final StringField Domain = new StringField(META, "Domain").setDefault("");

    /**
     * Only the first host and port are flagged mandatory; Port2 still defaults to 389 even when
     * Host2 is empty.
     */
    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389);

    public static final StringField Host2 = new StringField(META, "Host2");

    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389);

    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    /**
     * ReadTimeout is a LongField with default 60000L, and PageSize is an IntField with default
     * 1000, the same as in ADAuthProperties.
     */
    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60000L);

    public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000);

    /**
     * Defaults to Boolean.TRUE, while PopulateUsersOnDemand below defaults to Boolean.FALSE.
     */
    public static final BooleanField ListUsersFromAD = new BooleanField(META, "ListUsersFromAD").setDefault(Boolean.TRUE);

    public static final BooleanField PopulateUsersOnDemand = new BooleanField(META, "PopulateUsersOnDemand").setDefault(Boolean.FALSE);

    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("");

    /** @deprecated use a {@link EncodedStringField} instead */
    @Deprecated
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");

    /**
     * A separate column from the deprecated ConnectionPassword above; this class copies no value
     * between them.
     */
    public static final EncodedStringField ConnectionPasswordE = new EncodedStringField(META, "ConnectionPasswordE");

    /**
     * SSO defaults to off with an empty domain, so the SSO path in SsoHelper is not taken on these
     * defaults alone.
     */
    public static final BooleanField SSOEnabled = new BooleanField(META, "SSOEnabled").setDefault(false);

    public static final StringField SSODomain = new StringField(META, "SSODomain").setDefault("");

    /**
     * Unlike ADAuthProperties, UserPrefix and UserSuffix have no default here, while
     * AutomaticSuffix and UsePrefixAndSuffixForGatewayUser still default to true.
     */
    public static final StringField UserPrefix = new StringField(META, "UserPrefix");

    public static final StringField UserSuffix = new StringField(META, "UserSuffix");

    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);

    public static final BooleanField UsePrefixAndSuffixForGatewayUser = new BooleanField(META, "UsePrefixAndSuffixForGatewayUser").setDefault(true);

    /**
     * Defaults to an empty string.
     */
    public static final StringField UserListBase = new StringField(META, "UserListBase").setDefault("");

    /**
     * The default lists user objects and excludes computer objects, which in Active Directory also
     * carry the user object class.
     */
    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))");

    /**
     * The default selects the user whose sAMAccountName equals the {0} placeholder.
     */
    public static final StringField UserSearchFilter = new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))");

    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

    public static final StringField FullNameAttribute = new StringField(META, "FullNameAttribute").setDefault("name");

    public static final StringField PhoneAttribute = new StringField(META, "PhoneAttribute").setDefault("telephoneNumber");

    public static final StringField EmailAttribute = new StringField(META, "EmailAttribute").setDefault("mail");

    public static final StringField SmsAttribute = new StringField(META, "SmsAttribute").setDefault("mobile");

    /**
     * Anonymous access defaults to false.
     */
    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

    /**
     * Both this field and AuthenticationType default to AUTO from their LDAPHelper enum types.
     */
    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol = new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);

    public static final EnumField<LDAPHelper.AuthType> AuthenticationType = new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

    /**
     * The SASL defaults match those in ADAuthProperties: mechanisms separated by a space,
     * protection levels and strengths separated by commas.
     */
    public static final StringField SaslMechanism = new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5");

    public static final StringField SaslRealm = new StringField(META, "SaslRealm").setDefault("");

    public static final StringField SaslQualityOfProtection = new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth");

    public static final StringField SaslProtectionStrength = new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low");

    public static final BooleanField SaslMutualAuthentication = new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);

    /**
     * Defaults to FOLLOW, and ExtraUserAttributes below defaults to an empty string.
     */
    public static final EnumField<LDAPHelper.ReferralType> Referral = new EnumField<>(META, "Referral", LDAPHelper.ReferralType.class).setDefault(LDAPHelper.ReferralType.FOLLOW);

    public static final StringField ExtraUserAttributes = new StringField(META, "ExtraUserAttributes").setDefault("");


    /**
     * Returns the shared static META, so every instance reports the same table schema.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
