/*
 * Declares the stored schema of an Active Directory user source profile. Each static field binds
 * one column of the AuthProfileProperties_AD table, through META, to a value type, optional flags
 * and an optional default. ProfileId is the primary key and also backs the Profile reference,
 * which ties each row to one UserSourceProfileRecord. The class declares no instance fields, and
 * getMeta hands the shared META to the persistence layer.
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
 * Persistent Active Directory user source profile properties.
 */
@SuppressWarnings("unused")
@Deprecated(since = "8.3")
public class ADAuthProperties extends PersistentRecord {

    /**
     * Every field below is built with this META, so it must stay above them: static initializers
     * run in source order, and a field declared earlier could not refer to it.
     */
    public static final RecordMeta<ADAuthProperties> META = new RecordMeta<>(
        ADAuthProperties.class,
        "AuthProfileProperties_AD");

    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Reuses ProfileId as its key column, so the reference and the primary key hold the same
     * value.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    /**
     * Defaults to an empty string rather than null, unlike Host2 or BadgeAttribute, which have no
     * default set.
     */
    public static final StringField Domain = new StringField(META, "Domain").setDefault("");

    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("");

    /** @deprecated use a {@link EncodedStringField} instead */
    @Deprecated
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");

    /**
     * A separate column from the deprecated ConnectionPassword; this class copies no value between
     * them, and neither has a default.
     */
    public static final EncodedStringField ConnectionPasswordE = new EncodedStringField(META, "ConnectionPasswordE");

    /**
     * Host1 and Port1 carry the mandatory flag, while Host2 and Port2 do not, so only the first
     * server is required.
     */
    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

    /**
     * 389 is the standard LDAP port. Port2 uses the same default, and neither default changes when
     * UseSSL is true, because the defaults are independent of each other.
     */
    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389);

    public static final StringField Host2 = new StringField(META, "Host2");

    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389);

    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    /**
     * These defaults, false and an empty string, match a fresh SsoHelper: its isEnabled is false
     * and its domain fails isNotBlank.
     */
    public static final BooleanField SSOEnabled = new BooleanField(META, "SSOEnabled").setDefault(false);

    public static final StringField SSODomain = new StringField(META, "SSODomain").setDefault("");

    public static final StringField UserPrefix = new StringField(META, "UserPrefix").setDefault("");

    public static final StringField UserSuffix = new StringField(META, "UserSuffix").setDefault("");

    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);

    public static final BooleanField UsePrefixAndSuffixForGatewayUser = new BooleanField(META, "UsePrefixAndSuffixForGatewayUser").setDefault(true);

    public static final StringField UserSearchBase = new StringField(META, "UserSearchBase").setDefault("");

    /**
     * The default filter selects user objects whose sAMAccountName equals the {0} placeholder.
     */
    public static final StringField UserSearchFilter = new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))");

    /**
     * The default lists user objects but excludes computer objects; in Active Directory, computer
     * objects also carry the user object class.
     */
    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))");

    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

    /**
     * UserRoleAttribute and GroupRoleAttribute both default to memberOf, and NestedGroups defaults
     * to true.
     */
    public static final StringField UserRoleAttribute = new StringField(META, "UserRoleAttribute").setDefault("memberOf");

    public static final BooleanField NestedGroups = new BooleanField(META, "NestedGroups").setDefault(true);

    public static final StringField GroupRoleAttribute = new StringField(META, "GroupRoleAttribute").setDefault("memberOf");

    public static final StringField RoleNameAttribute = new StringField(META, "RoleNameAttribute").setDefault("cn");

    public static final StringField FullNameAttribute = new StringField(META, "FullNameAttribute").setDefault("name");

    public static final StringField PhoneAttribute = new StringField(META, "PhoneAttribute").setDefault("telephoneNumber");

    public static final StringField EmailAttribute = new StringField(META, "EmailAttribute").setDefault("mail");

    public static final StringField SmsAttribute = new StringField(META, "SmsAttribute").setDefault("mobile");

    /**
     * No default is set, and the same holds for BadgeSearchFilter.
     */
    public static final StringField BadgeAttribute = new StringField(META, "BadgeAttribute");

    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60000L);

    /**
     * PageSize is an IntField with default 1000, while ReadTimeout above is a LongField with
     * default 60000L.
     */
    public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000);

    //Role Query Properties
    public static final StringField RoleSearchBase = new StringField(META, "RoleSearchBase").setDefault("");

    /**
     * The default filter matches group objects, and RoleSearchBase defaults to an empty string.
     */
    public static final StringField RoleSearchFilter = new StringField(META, "RoleSearchFilter").setDefault("(objectClass=group)");

    public static final StringField BadgeSearchFilter = new StringField(META, "BadgeSearchFilter");

    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

    /**
     * Both this field and AuthenticationType default to the AUTO constant of their LDAPHelper enum
     * type.
     */
    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol = new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);

    public static final EnumField<LDAPHelper.AuthType> AuthenticationType = new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

    /**
     * The default separates its two SASL mechanism names with a space, whereas the
     * quality-of-protection and strength defaults below use commas.
     */
    public static final StringField SaslMechanism = new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5");

    public static final StringField SaslRealm = new StringField(META, "SaslRealm").setDefault("");

    /**
     * The three values are the SASL quality-of-protection levels, ordered from confidentiality,
     * through integrity, to authentication only.
     */
    public static final StringField SaslQualityOfProtection = new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth");

    public static final StringField SaslProtectionStrength = new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low");

    public static final BooleanField SaslMutualAuthentication = new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);

    /**
     * Defaults to FOLLOW from LDAPHelper.ReferralType.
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
