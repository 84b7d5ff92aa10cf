/*
 * Defines the stored settings for an Active Directory user source and the profile type that builds
 * a live ActiveDirectoryUserSource from them. The static fields declare the record's columns, with
 * their defaults and validators. The static block then groups the columns into three form
 * categories and hides or customises some of them. AuthType.createNewProfile looks up the record
 * by the profile's id and copies each setting onto the new source. Along the way it derives an
 * LDAP base from the domain, a username suffix, an SSO domain fallback and a SASL configuration.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ActiveDirectoryUserSource;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.authentication.impl.SASLConfig;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

public class ADAuthProperties extends PersistentRecord {

    /**
     * One row per user source profile, keyed by ProfileId; createNewProfile finds the row using
     * the UserSourceProfileRecord's id, so both must hold the same value.
     */
    public static final RecordMeta<ADAuthProperties> META = new RecordMeta<>(ADAuthProperties.class, "AuthProfileProperties_AD");
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    /**
     * Links the row to its UserSourceProfileRecord through ProfileId; the static block hides it,
     * along with ProfileId, from the form.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    public static final StringField Domain = new StringField(META, "Domain").setDefault("");
    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("").addValidator(new CharValidator(false, "@\\-"));

    /**
     * Plain-text column kept on the record but hidden in the form; createNewProfile reads only
     * ConnectionPasswordE.
     */
    @Deprecated
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");
    /**
     * Password column edited through the shared password editor set in the static block; its
     * string value is passed directly to setProfilePassword.
     */
    public static final EncodedStringField ConnectionPasswordE = new EncodedStringField(META, "ConnectionPasswordE");
    /**
     * Primary host is mandatory, whereas Host2 is optional.
     */
    public static final StringField Host1 = new StringField(META, "Host1", new SFieldFlags[]{SFieldFlags.SMANDATORY});
    /**
     * Port validators accept 0 through 65535, and both ports default to 389.
     */
    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389).addValidator(new RangeValidator(0, 65535));
    public static final StringField Host2 = new StringField(META, "Host2");
    /**
     * Port2 keeps its default and is passed to the source even when Host2 is empty.
     */
    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389).addValidator(new RangeValidator(0, 65535));
    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);
    public static final BooleanField SSOEnabled = new BooleanField(META, "SSOEnabled").setDefault(false);
    /**
     * A blank value here makes createNewProfile fall back to Domain.
     */
    public static final StringField SSODomain = new StringField(META, "SSODomain").setDefault("");
    public static final StringField UserPrefix = new StringField(META, "UserPrefix").setDefault("");
    public static final StringField UserSuffix = new StringField(META, "UserSuffix").setDefault("");
    /**
     * Defaults to true: when UserSuffix is empty, the suffix becomes "@" plus Domain.
     */
    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);
    /**
     * When blank, createNewProfile uses a base built from Domain; RoleSearchBase follows the same
     * rule.
     */
    public static final StringField UserSearchBase = new StringField(META, "UserSearchBase").setDefault("").setWide();
    /**
     * Passed to the source unchanged; any placeholder such as {0} is left for the source to fill.
     */
    public static final StringField UserSearchFilter = new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))").setWide();
    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();
    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");
    public static final StringField UserRoleAttribute = new StringField(META, "UserRoleAttribute").setDefault("memberOf");
    public static final StringField RoleNameAttribute = new StringField(META, "RoleNameAttribute").setDefault("cn");
    public static final StringField FullNameAttribute = new StringField(META, "FullNameAttribute").setDefault("name");
    public static final StringField PhoneAttribute = new StringField(META, "PhoneAttribute").setDefault("telephoneNumber");
    public static final StringField EmailAttribute = new StringField(META, "EmailAttribute").setDefault("mail");
    public static final StringField SmsAttribute = new StringField(META, "SmsAttribute").setDefault("mobile");
    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60000L);
    /**
     * Validator rejects values below 1.
     */
    public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000).addValidator(new RangeValidator(1, Integer.MAX_VALUE));
    public static final StringField RoleSearchBase = new StringField(META, "RoleSearchBase").setDefault("").setWide();
    public static final StringField RoleSearchFilter = new StringField(META, "RoleSearchFilter").setDefault("(objectClass=group)").setWide();
    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);
    /**
     * Both enum settings default to AUTO and are cast back to their LDAPHelper enum types when
     * read.
     */
    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol = new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);
    public static final EnumField<LDAPHelper.AuthType> AuthenticationType = new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);
    /**
     * A space-separated mechanism list, while the quality-of-protection and strength values below
     * are comma-separated; all five SASL settings go to SASLConfig as stored.
     */
    public static final StringField SaslMechanism = new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5").setWide();
    public static final StringField SaslRealm = new StringField(META, "SaslRealm").setDefault("").setWide();
    public static final StringField SaslQualityOfProtection = new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth").setWide();
    public static final StringField SaslProtectionStrength = new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low").setWide();
    public static final BooleanField SaslMutualAuthentication = new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);
    public static final EnumField<LDAPHelper.ReferralType> Referral = new EnumField<>(META, "Referral", LDAPHelper.ReferralType.class).setDefault(LDAPHelper.ReferralType.FOLLOW);
    /**
     * Assigned in the static block, which must follow the field initialisers so that every
     * included field is already non-null.
     */
    static final Category Main;
    static final Category Adv;
    static final Category Sasl;
    /**
     * Matches the id that AuthType passes to its superclass.
     */
    public static final String EXTENSION_POINT_TYPE = "ADEASY";

    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Falls back to the field's default ("cn") when the stored value is null; createNewProfile
     * uses this instead of a raw getString for this one attribute.
     */
    public String getRoleNameAttribute() {
        String role = this.getString(RoleNameAttribute);
        return role != null ? role : (String)RoleNameAttribute.getDefault();
    }

    static {
        // Main lists the connection settings; Adv and Sasl hold the LDAP tuning and SASL settings,
        // each created with an extra true argument that Main lacks.
        Main = new Category("ADAuthProperties.Category.Basic.Name", 1000).include(Domain, SSOEnabled, SSODomain, ConnectionUsername, ConnectionPasswordE, Host1, Port1, Host2, Port2, UseSSL);
        Adv = (new Category("ADAuthProperties.Category.LDAP.Name", 1001, true)).include(UserPrefix, UserSuffix, AutomaticSuffix, UserSearchBase, UserSearchFilter, UserListFilter, UserNameAttribute, UserRoleAttribute, PhoneAttribute, EmailAttribute, SmsAttribute, RoleNameAttribute, FullNameAttribute, RoleSearchBase, RoleSearchFilter, AllowAnon, AuthenticationType, SecurityProtocol, ReadTimeout, PageSize, Referral);
        Sasl = (new Category("ADAuthProperties.Category.Sasl.Name", 1002, true)).include(SaslMechanism, SaslRealm, SaslQualityOfProtection, SaslProtectionStrength, SaslMutualAuthentication);
        // Stops the form from showing the empty default for Domain.
        Domain.getFormMeta().setShowDefault(false);
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
        ConnectionPasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        ConnectionPassword.getFormMeta().setVisible(false);
    }

    /**
     * Profile type registered under "ADEASY", which also serves as EXTENSION_POINT_TYPE.
     */
    public static class AuthType extends UserSourceProfileType {
        public AuthType() {
            super("ADEASY");
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            // A missing settings row ends the call with a NullPointerException that names the
            // profile, before any kernel or source is created.
            ADAuthProperties props = context.getPersistenceInterface().find(ADAuthProperties.META, profileRec.getId());
            if (props == null) {
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
            }
            else {
                // The kernel is built first because the ActiveDirectoryUserSource constructor
                // takes it.
                UserSourceProfileKernel kernel = this.createKernel(profileRec, context);
                ActiveDirectoryUserSource profile = new ActiveDirectoryUserSource(kernel);
                profile.setProfileUsername(props.getString(ADAuthProperties.ConnectionUsername));
                profile.setProfilePassword(props.getString(ADAuthProperties.ConnectionPasswordE));
                profile.setLdapHost(props.getString(ADAuthProperties.Host1));
                // The source takes ports as strings, so the stored ints are converted here; Port2
                // is converted the same way.
                profile.setLdapPort(Integer.toString(props.getInt(ADAuthProperties.Port1)));
                profile.setSecondaryLdapHost(props.getString(ADAuthProperties.Host2));
                profile.setSecondaryLdapPort(Integer.toString(props.getInt(ADAuthProperties.Port2)));
                profile.setSecurityProtocol((LDAPHelper.ProtocolType)props.getEnum(ADAuthProperties.SecurityProtocol));
                profile.setSecurityAuthentication((LDAPHelper.AuthType)props.getEnum(ADAuthProperties.AuthenticationType));
                profile.setUseSSL(props.getBoolean(ADAuthProperties.UseSSL));
                profile.setAllowAnon(props.getBoolean(ADAuthProperties.AllowAnon));
                profile.setReadTimeout((long)props.getLong(ADAuthProperties.ReadTimeout));
                profile.setPageSize(props.getInt(ADAuthProperties.PageSize));
                profile.setReferral((LDAPHelper.ReferralType)props.getEnum(ADAuthProperties.Referral));
                String domain = props.getString(ADAuthProperties.Domain);
                // Splits on literal dots after trimming; for example, "corp.example.com" gives
                // three parts and " corp.example.com " gives the same three parts.
                String[] domainParts = domain.trim().split("\\.");
                String suffix = props.getString(ADAuthProperties.UserSuffix);
                String prefix = props.getString(ADAuthProperties.UserPrefix);
                boolean automaticSuffix = props.getBoolean(ADAuthProperties.AutomaticSuffix);
                String ldapBase = "";
                // split never returns an empty array for an empty Domain: "" yields one empty
                // part, so the base built below is "DC=".
                if (domainParts != null && domainParts.length > 0) {
                    StringBuilder sb = new StringBuilder();

                    // Each part is trimmed and prefixed with "DC=", so "corp.example.com" becomes
                    // "DC=corp,DC=example,DC=com"; trailing empty parts are dropped by split, so
                    // "corp.example." gives "DC=corp,DC=example".
                    for(int i = 0; i < domainParts.length; ++i) {
                        sb.append("DC=");
                        sb.append(domainParts[i].trim());
                        // The comma goes only between parts, never after the last one.
                        if (i < domainParts.length - 1) {
                            sb.append(",");
                        }
                    }

                    ldapBase = sb.toString();
                }

                profile.setUsernamePrefix(prefix);
                // The automatic suffix applies only when UserSuffix is empty: with Domain
                // "corp.example.com" it yields "@corp.example.com", while a set suffix such as
                // "@other" is kept. Domain is used here without trimming, unlike the base built
                // above.
                profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);
                // isEmpty treats whitespace-only text as blank, so a base of "   " is also
                // replaced by the derived one.
                if (this.isEmpty(props, ADAuthProperties.UserSearchBase)) {
                    profile.setUserSearchBase(ldapBase);
                } else {
                    profile.setUserSearchBase(props.getString(ADAuthProperties.UserSearchBase));
                }

                if (this.isEmpty(props, ADAuthProperties.RoleSearchBase)) {
                    profile.setRoleSearchBase(ldapBase);
                } else {
                    profile.setRoleSearchBase(props.getString(ADAuthProperties.RoleSearchBase));
                }

                // The search filter and the attribute settings below are passed on as stored, with
                // no fallback to their defaults.
                profile.setUserSearchFilter(props.getString(ADAuthProperties.UserSearchFilter));
                profile.setUserListFilter(props.getString(ADAuthProperties.UserListFilter));
                profile.setUserNameAttribute(props.getString(ADAuthProperties.UserNameAttribute));
                profile.setPhoneAttribute(props.getString(ADAuthProperties.PhoneAttribute));
                profile.setEmailAttribute(props.getString(ADAuthProperties.EmailAttribute));
                profile.setSmsAttribute(props.getString(ADAuthProperties.SmsAttribute));
                profile.setUserRoleAttribute(props.getString(ADAuthProperties.UserRoleAttribute));
                profile.setRoleNameAttribute(props.getRoleNameAttribute());
                profile.setFullNameAttribute(props.getString(ADAuthProperties.FullNameAttribute));
                profile.setRoleSearchFilter(props.getString(ADAuthProperties.RoleSearchFilter));
                profile.setSSOEnabled(props.getBoolean(ADAuthProperties.SSOEnabled));
                String ssoDomain = props.getString(ADAuthProperties.SSODomain);
                // isBlank also covers null and whitespace, so any of these takes Domain as the SSO
                // domain.
                if (StringUtils.isBlank(ssoDomain)) {
                    ssoDomain = domain;
                }

                profile.setSSODomain(ssoDomain);
                // Builds one immutable configuration from the five SASL fields and sets it on the
                // source as the last step before returning.
                SASLConfig saslConfig = SASLConfig.builder().setMechanism(props.getString(ADAuthProperties.SaslMechanism)).setRealm(props.getString(ADAuthProperties.SaslRealm)).setQualityOfProtection(props.getString(ADAuthProperties.SaslQualityOfProtection)).setProtectionStrength(props.getString(ADAuthProperties.SaslProtectionStrength)).setMutualAuthentication(props.getBoolean(ADAuthProperties.SaslMutualAuthentication)).build();
                profile.setSaslConfig(saslConfig);
                return profile;
            }
        }

        /**
         * Returns true for null, empty or whitespace-only values of the given string field.
         */
        boolean isEmpty(ADAuthProperties props, StringField field) {
            return StringUtils.isBlank(props.getString(field));
        }

        /**
         * Returns the same META that createNewProfile queries, linking this type to
         * ADAuthProperties rows.
         */
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return ADAuthProperties.META;
        }
    }
}
