/*
 * Defines the stored settings for a hybrid Active Directory user source profile and the profile
 * type that turns those settings into a live user source. Each static field describes one column
 * with its default, mandatory flag or range validator, and the two categories group the columns
 * into a basic and an advanced form section. When the gateway creates a profile, the nested
 * AuthType loads the settings row whose key equals the profile record's id and copies every value
 * into a new ADInternalHybridUserSource. It also derives an LDAP search base and a username suffix
 * from the domain.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ADInternalHybridUserSource;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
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

public class ADHybridProperties extends PersistentRecord {
    public static final RecordMeta<ADHybridProperties> META = new RecordMeta<ADHybridProperties>(ADHybridProperties.class, "AuthProfileProperties_ADHybrid");

    /**
     * ProfileId is the primary key, and Profile references the profile record through it, so a
     * settings row shares its id with its profile record; createNewProfile relies on this when it
     * calls find with profileRec.getId().
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    public static final StringField Domain = new StringField(META, "Domain").setDefault("");

    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

    /**
     * The 0 to 65535 range matches the span of TCP port numbers; 389 is the standard LDAP port.
     */
    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389).addValidator(new RangeValidator<>(0, 65535));

    public static final StringField Host2 = new StringField(META, "Host2");

    /**
     * Unlike Host1/Port1, the secondary server is optional, yet Port2 still defaults to 389 so a
     * filled-in Host2 gets a usable port.
     */
    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389).addValidator(new RangeValidator<>(0, 65535));

    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60000L);

    /**
     * A page size of at least 1 is enforced; zero or negative values fail validation before they
     * reach setPageSize.
     */
    public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000).addValidator(new RangeValidator<>(1, Integer.MAX_VALUE));

    public static final BooleanField ListUsersFromAD = new BooleanField(META, "ListUsersFromAD").setDefault(Boolean.TRUE);

    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("")
            .addValidator(new CharValidator(false, "@\\-"));

    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");

    public static final StringField UserListBase = new StringField(META, "UserListBase").setDefault("").setWide();

    /**
     * The default LDAP filter matches objects of class user while excluding those also of class
     * computer, since computer accounts carry the user class too.
     */
    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();

    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

    public static final StringField UserPrefix = new StringField(META, "UserPrefix");

    public static final StringField UserSuffix = new StringField(META, "UserSuffix");

    /**
     * Only consulted in createNewProfile when UserSuffix is empty; it then makes the suffix "@"
     * plus the domain.
     */
    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);

    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol =
            new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);

    public static final EnumField<LDAPHelper.AuthType> AuthenticationType =
            new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

    /**
     * ProfileId and Profile belong to neither category; the static block hides both from the form.
     */
    static final Category Main = new Category("ADHybridProperties.Category.Basic.Name", 1000).include(
            Domain,
            Host1,
            Port1,
            ListUsersFromAD,
            ConnectionUsername,
            ConnectionPassword
    );

    /**
     * Holds every remaining optional setting, so the basic section needs only the domain, the
     * primary server and the connection account.
     */
    static final Category Adv = new Category("ADHybridProperties.Category.Adv.Name", 1001, true).include(
            Host2,
            Port2,
            UserListBase,
            UserListFilter,
            UserPrefix,
            UserSuffix,
            AutomaticSuffix,
            UserNameAttribute,
            AllowAnon,
            UseSSL,
            AuthenticationType,
            SecurityProtocol,
            ReadTimeout,
            PageSize
    );


    static {
        // Domain defaults to an empty string, so showing that default on the form would display
        // nothing useful.
        Domain.getFormMeta().setShowDefault(false);
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);

        // These labels reuse the ADAuthProperties message keys, so the shared options read the
        // same on both profile types' forms.
        AuthenticationType.getFormMeta().setFieldNameKey("ADAuthProperties.AuthenticationType.Name");
        SecurityProtocol.getFormMeta().setFieldNameKey("ADAuthProperties.SecurityProtocol.Name");
        UseSSL.getFormMeta().setFieldNameKey("ADAuthProperties.UseSSL.Name");
        UseSSL.getFormMeta().setFieldDescriptionKey("ADAuthProperties.UseSSL.Desc");
        AllowAnon.getFormMeta().setFieldNameKey("ADAuthProperties.AllowAnon.Name");
        AllowAnon.getFormMeta().setFieldDescriptionKey("ADAuthProperties.AllowAnon.Desc");

        // The password column gets the shared password editor rather than a plain text field.
        ConnectionPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
    }

    /**
     * AuthType passes this key to its superclass, tying the profile type to this settings table.
     */
    public static final String EXTENSION_POINT_TYPE = "ADHYBRID";

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public static class AuthType extends UserSourceProfileType {
        public AuthType() {
            super(EXTENSION_POINT_TYPE);
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            ADHybridProperties props = context.getPersistenceInterface().find(META, profileRec.getId());
            // A profile record with no settings row cannot be built, so creation fails with the
            // profile's name in the message.
            if (props == null) {
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
            }
            ADInternalHybridUserSource profile = new ADInternalHybridUserSource(context, profileRec.getId(), profileRec.getName(), profileRec.getCacheValidationTimeout());

            profile.setLdapHost(props.getString(Host1));
            // The ports are stored as integers but handed to the user source as strings.
            profile.setLdapPort(Integer.toString(props.getInt(Port1)));
            profile.setSecondaryLdapHost(props.getString(Host2));
            profile.setSecondaryLdapPort(Integer.toString(props.getInt(Port2)));
            profile.setProfileUsername(props.getString(ConnectionUsername));
            profile.setProfilePassword(props.getString(ConnectionPassword));
            profile.setReadTimeout(props.getLong(ReadTimeout));
            profile.setPageSize(props.getInt(PageSize));
            profile.setSecurityProtocol(props.getEnum(SecurityProtocol));

            profile.setSecurityAuthentication(props.getEnum(AuthenticationType));
            profile.setUseSSL(props.getBoolean(UseSSL));
            profile.setAllowAnon(props.getBoolean(AllowAnon));

            String domain = props.getString(Domain);
            // The domain is trimmed and split on literal dots, so "corp.example.com" gives the
            // parts corp, example and com.
            String domainParts[] = domain.trim().split("\\.");

            String suffix = props.getString(UserSuffix);
            String prefix = props.getString(UserPrefix);
            boolean automaticSuffix = props.getBoolean(AutomaticSuffix);

            // Default search base built from the domain parts, e.g. DC=corp,DC=example
            String ldapBase = "";
            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Each part is trimmed again, so "corp . example" still yields
                // "DC=corp,DC=example".
                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    sb.append(domainParts[i].trim());
                    // The comma goes only between parts, never after the last one; three parts
                    // give "DC=corp,DC=example,DC=com".
                    if (i < domainParts.length - 1) {
                        sb.append(",");
                    }
                }
                ldapBase = sb.toString();
            }

            // A blank base (empty or whitespace only) falls back to the base derived from the
            // domain; any other value is used exactly as entered.
            if (StringUtils.isBlank(props.getString(UserListBase))) {
                profile.setUserSearchBase(ldapBase);
            } else {
                profile.setUserSearchBase(props.getString(UserListBase));
            }
            profile.setListUsersFromAD(props.getBoolean(ListUsersFromAD));
            profile.setUserListFilter(props.getString(UserListFilter));
            profile.setUserNameAttribute(props.getString(UserNameAttribute));
            profile.setUsernamePrefix(prefix);
            // With domain "corp.example.com", an empty suffix and AutomaticSuffix true, the suffix
            // becomes "@corp.example.com". A non-empty suffix always wins. With AutomaticSuffix
            // false, the stored suffix is passed through unchanged even when it is empty. Here the
            // untrimmed domain is used, not the trimmed parts.
            profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? ("@" + domain) : (suffix));

            return profile;
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return META;
        }

        @Override
        public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord, PersistentRecord subRecord) {
            // Deleting the profile runs the same cleanup as an internal profile, passing the main
            // profile record rather than this settings record.
            InternalAuthenticationType.cleanupInternalAuth(session, mainRecord);
        }
    }
}
