/*
 * Defines the stored settings record for an Active Directory user source and the profile type that
 * turns one stored record into a working ActiveDirectoryUserSource. The static field declarations
 * set the record's columns, defaults and validators. The static block and the two categories
 * decide how the settings form shows those fields. createNewProfile loads the record that shares
 * the profile's id and copies the connection settings onto the new source. It then derives the
 * search bases and the user name suffix from the domain, and last copies the filters and attribute
 * names.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ActiveDirectoryUserSource;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * Configuration properties for the Active Directory user source.
 * <p/>
 * When no search base is configured, one is built from the domain by splitting it on ".",
 * e.g. "example.com" becomes "DC=example,DC=com". With automatic suffix enabled and no
 * suffix configured, "@" + domain is appended to user names.
 */
public class ADAuthProperties extends PersistentRecord {
    public static final RecordMeta<ADAuthProperties> META = new RecordMeta<ADAuthProperties>(
            ADAuthProperties.class, "AuthProfileProperties_AD");

    /**
     * Primary key, equal to the owning profile record's id; createNewProfile relies on this by
     * looking the record up with profileRec.getId().
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Ties this record to its UserSourceProfileRecord through the ProfileId column rather than a
     * separate key.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile =
            new ReferenceField<UserSourceProfileRecord>(META,
                    UserSourceProfileRecord.META, "Profile", ProfileId);

    public static final StringField Domain =
            new StringField(META, "Domain").setDefault("");

    public static final StringField ConnectionUsername =
            new StringField(META, "ConnectionUsername").setDefault("")
                    .addValidator(new CharValidator(false, "@\\-")) ;

    /**
     * Kept as a plain string field; only its form editor changes, to the shared password editor
     * set in the static block.
     */
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");

    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

    /**
     * Stored as an int limited to 0..65535 and turned into a string before reaching the LDAP
     * helper, which builds the URL as protocol + host + ":" + port.
     */
    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389)
            .addValidator(new RangeValidator<Integer>(0, 65535));

    /**
     * Optional; the LDAP helper only falls back to this host when the primary connection fails for
     * a reason other than rejected credentials, and only if this host is not blank and differs
     * from Host1.
     */
    public static final StringField Host2 = new StringField(META, "Host2");

    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389)
            .addValidator(new RangeValidator<Integer>(0, 65535));

    public static final StringField UserPrefix = new StringField(META, "UserPrefix").setDefault("");

    public static final StringField UserSuffix = new StringField(META, "UserSuffix").setDefault("");

    /**
     * Only applies when UserSuffix is empty; any explicit suffix is used as is, whatever this flag
     * says.
     */
    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);

    /**
     * A blank value, including whitespace only, makes createNewProfile use the base derived from
     * the domain instead.
     */
    public static final StringField UserSearchBase = new StringField(META, "UserSearchBase").setDefault("").setWide();

    /**
     * The {0} is a DirContext.search placeholder, filled from the filter arguments passed with the
     * search.
     */
    public static final StringField UserSearchFilter =
            new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))").setWide();

    public static final StringField UserListFilter =
            new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();

    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

    public static final StringField UserRoleAttribute = new StringField(META, "UserRoleAttribute").setDefault("memberOf");

    public static final StringField RoleNameAttribute = new StringField(META, "RoleNameAttribute").setDefault("cn");

    public static final StringField FullNameAttribute = new StringField(META, "FullNameAttribute").setDefault("name");

    public static final StringField PhoneAttribute = new StringField(META, "PhoneAttribute").setDefault("telephoneNumber");

    public static final StringField EmailAttribute = new StringField(META, "EmailAttribute").setDefault("mail");

    public static final StringField SmsAttribute = new StringField(META, "SmsAttribute").setDefault("mobile");

    /**
     * Milliseconds; the default 60 * 1000 gives 60000, which reaches the JNDI property
     * com.sun.jndi.ldap.read.timeout as the string "60000".
     */
    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60 * 1000L);

    /**
     * At least 1; each search request sends this as the size of a PagedResultsControl, and pages
     * keep being requested while the server returns a cookie.
     */
    public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000)
            .addValidator(new RangeValidator<Integer>(1, Integer.MAX_VALUE));

    public static final StringField RoleSearchBase = new StringField(META, "RoleSearchBase").setDefault("").setWide();

    public static final StringField RoleSearchFilter =
            new StringField(META, "RoleSearchFilter").setDefault("(objectClass=group)").setWide();

    /**
     * When false, a blank user name or password is refused with an AuthenticationException before
     * any connection is tried.
     */
    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol =
            new EnumField<LDAPHelper.ProtocolType>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class)
                    .setDefault(LDAPHelper.ProtocolType.AUTO);

    /**
     * AUTO adds no security authentication entry to the JNDI environment, leaving the provider's
     * default in place.
     */
    public static final EnumField<LDAPHelper.AuthType> AuthenticationType =
            new EnumField<LDAPHelper.AuthType>(META, "AuthenticationType", LDAPHelper.AuthType.class)
                    .setDefault(LDAPHelper.AuthType.AUTO);

    static {
        // The key and reference fields are hidden because they are filled from the owning profile,
        // not typed by the user.
        Domain.getFormMeta().setShowDefault(false);
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
        ConnectionPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
    }

    /**
     * Basic connection fields shown in the first category; every remaining field goes into the
     * second one below.
     */
    static final Category Main = new Category("ADAuthProperties.Category.Basic.Name", 1000).include(
            Domain, ConnectionUsername, ConnectionPassword,
            Host1, Port1, Host2, Port2);

    static final Category Adv = new Category("ADAuthProperties.Category.LDAP.Name", 1001, true).include(
        UserPrefix, UserSuffix, AutomaticSuffix, UserSearchBase, UserSearchFilter, UserListFilter,
        UserNameAttribute, UserRoleAttribute, PhoneAttribute, EmailAttribute, SmsAttribute,
        RoleNameAttribute, FullNameAttribute, RoleSearchBase, RoleSearchFilter,
        AllowAnon, UseSSL, AuthenticationType, SecurityProtocol, ReadTimeout, PageSize
    );

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Type id handed to the UserSourceProfileType constructor, which links stored profiles to this
     * settings record.
     */
    public static final String EXTENSION_POINT_TYPE = "ADEASY";

    public static class AuthType extends UserSourceProfileType {
        public AuthType() {
            super(ADAuthProperties.EXTENSION_POINT_TYPE);
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            // A profile with no matching settings record fails with an exception naming the
            // profile instead of returning a half-configured source.
            ADAuthProperties props = context.getPersistenceInterface().find(META, profileRec.getId());
            if (props == null) {
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
            } else {
                final ActiveDirectoryUserSource profile = new ActiveDirectoryUserSource(context,
                        profileRec.getId(),
                        profileRec.getName(),
                        profileRec.getCacheValidationTimeout());
                profile.setProfileUsername(props.getString(ConnectionUsername));
                profile.setProfilePassword(props.getString(ConnectionPassword));
                profile.setLdapHost(props.getString(Host1));
                // Ports are converted to strings because the helper stores them as strings and
                // places them directly in the connection URL.
                profile.setLdapPort(Integer.toString(props.getInt(Port1)));
                profile.setSecondaryLdapHost(props.getString(Host2));
                profile.setSecondaryLdapPort(Integer.toString(props.getInt(Port2)));
                profile.setSecurityProtocol(props.getEnum(SecurityProtocol));
                profile.setSecurityAuthentication(props.getEnum(AuthenticationType));
                profile.setUseSSL(props.getBoolean(UseSSL));
                profile.setAllowAnon(props.getBoolean(AllowAnon));
                profile.setReadTimeout(props.getLong(ReadTimeout));
                profile.setPageSize(props.getInt(PageSize));

                final String domain = props.getString(Domain);
                // Example: " corp.example.com " is trimmed and split into three parts, each
                // trimmed again, giving "DC=corp,DC=example,DC=com"; the comma is only added
                // between parts, never after the last one.
                final String domainParts[] = domain.trim().split("\\.");
                final String suffix = props.getString(UserSuffix);
                final String prefix = props.getString(UserPrefix);
                final boolean automaticSuffix = props.getBoolean(AutomaticSuffix);

                String ldapBase = "";
                if (domainParts != null && domainParts.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < domainParts.length; i++) {
                        sb.append("DC=").append(domainParts[i].trim());
                        if (i < domainParts.length - 1) {
                            sb.append(",");
                        }
                    }
                    ldapBase = sb.toString();
                }
                profile.setUsernamePrefix(prefix);
                // Example: domain "example.com", empty suffix and automatic suffix on gives
                // "@example.com", so a login as "jsmith" is sent as prefix + "jsmith" +
                // "@example.com".
                profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);
                // User and role bases each fall back to the domain-derived base on their own, so
                // one can be set explicitly while the other stays derived.
                if (isEmpty(props, UserSearchBase)) {
                    profile.setUserSearchBase(ldapBase);
                } else {
                    profile.setUserSearchBase(props.getString(UserSearchBase));
                }

                if (isEmpty(props, RoleSearchBase)) {
                    profile.setRoleSearchBase(ldapBase);
                } else {
                    profile.setRoleSearchBase(props.getString(RoleSearchBase));
                }

                profile.setUserSearchFilter(props.getString(UserSearchFilter));
                profile.setUserListFilter(props.getString(UserListFilter));
                profile.setUserNameAttribute(props.getString(UserNameAttribute));
                profile.setPhoneAttribute(props.getString(PhoneAttribute));
                profile.setEmailAttribute(props.getString(EmailAttribute));
                profile.setSmsAttribute(props.getString(SmsAttribute));
                profile.setUserRoleAttribute(props.getString(UserRoleAttribute));
                profile.setRoleNameAttribute(props.getString(RoleNameAttribute));
                profile.setFullNameAttribute(props.getString(FullNameAttribute));
                profile.setRoleSearchFilter(props.getString(RoleSearchFilter));
                return profile;
            }
        }

        /**
         * Treats null, empty and whitespace-only values alike, so a field holding only spaces
         * still falls back to the derived base.
         */
        boolean isEmpty(ADAuthProperties props, StringField field) {
            return StringUtils.isBlank(props.getString(field));
        }

        /**
         * Tells the framework which record type holds the settings for profiles of this type.
         */
        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return ADAuthProperties.META;
        }
    }
}
