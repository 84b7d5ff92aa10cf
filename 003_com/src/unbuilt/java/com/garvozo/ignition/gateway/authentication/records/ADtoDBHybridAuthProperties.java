/*
 * Stores the settings of a user source that signs users in against Active Directory over LDAP and
 * reads users, roles, contact info, schedule adjustments, extra properties and badge logins
 * through SQL queries on a chosen datasource. Each static field registers one column with META.
 * Static initializers run in textual order, so the fields exist before the form categories and the
 * form tweaks further down use them. The nested AuthType loads the record for a profile id and
 * copies every setting onto an ADtoDBHybridAuthenticator. Along the way it derives the LDAP search
 * base, the username suffix and the SSO domain from Domain. The static query builders turn the
 * deprecated table and column fields into SQL for convertToExpert.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ADtoDBHybridAuthenticator;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.authentication.impl.SASLConfig;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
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

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * One record per user source profile, keyed by the same id as its UserSourceProfileRecord, which
 * createNewProfile uses to look it up.
 */
public class ADtoDBHybridAuthProperties extends PersistentRecord {

    /**
     * Shared metadata that every field below registers against; getMeta and
     * AuthType.getSettingsRecordType both return it, tying this record type to the table name
     * given here.
     */
    public static final RecordMeta<ADtoDBHybridAuthProperties> META = new RecordMeta<>(ADtoDBHybridAuthProperties.class, "AuthProfileProperties_ADtoDB");

    /**
     * Primary key; it holds the owning profile's id rather than a separate id, so the Profile
     * reference and the lookup by profileRec.getId() rely on it.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile",
            ProfileId);

    /**
     * Defaults to null, so a new record has no datasource selected; both the id column and the
     * Datasource reference carry the mandatory flag, and createNewProfile passes the raw id to
     * setDatasource.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);
    public static final ReferenceField<DatasourceRecord> Datasource = (ReferenceField<DatasourceRecord>) new ReferenceField<>(META, DatasourceRecord.META, "Datasource",
            DatasourceId).addFlag(SFieldFlags.SMANDATORY);

    /**
     * Kept only for stored data: hidden in the static block below, placed in no category, and not
     * read by createNewProfile.
     */
    @Deprecated
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate");
    /**
     * Default true; convertToExpert also sets it to true after generating the role queries.
     */
    @Deprecated
    public static final BooleanField Expert = new BooleanField(META, "ExpertMode").setDefault(true);

    /**
     * Declared blank final and assigned in the following static block, which runs before DBCat is
     * built, so DBCat includes real field objects rather than nulls.
     */
    public static final StringField UserPropsQuery;
    public static final StringField RoleQuery;
    public static final StringField UserRoleQuery;
    public static final StringField ContactInfoQuery;
    public static final StringField ScheduleAdjustmentQuery;
    public static final StringField ExtraPropsQuery;
    public static final StringField UserQuery;
    public static final StringField BadgeAuthQuery;

    static { // Fix formatting on these guys, I just want to keep them all together.
        UserPropsQuery = new StringField(META, "UserPropsQuery").setWide();
        RoleQuery = new StringField(META, "RoleQuery").setWide();
        UserRoleQuery = new StringField(META, "UserRoleQuery").setWide();
        ContactInfoQuery = new StringField(META, "ContactInfoQuery").setWide();
        ScheduleAdjustmentQuery = new StringField(META, "ScheduleAdjustmentQuery").setWide();
        ExtraPropsQuery = new StringField(META, "ExtraPropsQuery").setWide();
        UserQuery = new StringField(META, "UserQuery").setWide();
        BadgeAuthQuery = new StringField(META, "BadgeAuthQuery").setWide();

    }

    /**
     * The legacy table and column names are read only by createListRolesQuery and
     * createListUserRolesQuery. They are hidden in the form and belong to no category.
     */
    @Deprecated
    public static final StringField UserTable = new StringField(META, "UserTable");
    @Deprecated
    public static final StringField UserIdColumn = new StringField(META, "UserIdColumn");
    @Deprecated
    public static final StringField UserNameColumn = new StringField(META, "UserNameColumn");
    @Deprecated
    public static final StringField RoleTable = new StringField(META, "RoleTable");
    @Deprecated
    public static final StringField RoleIdColumn = new StringField(META, "RoleIdColumn");
    @Deprecated
    public static final StringField RoleNameColumn = new StringField(META, "RoleNameColumn");
    @Deprecated
    public static final StringField MappingTable = new StringField(META, "MappingTable");
    @Deprecated
    public static final StringField MappingRoleIdColumn = new StringField(META, "MappingRoleIdColumn");
    @Deprecated
    public static final StringField MappingUserIdColumn = new StringField(META, "MappingUserIdColumn");

    /**
     * Drives three derived values in createNewProfile: the default LDAP search base, the automatic
     * username suffix and the fallback SSO domain.
     */
    public static final StringField Domain =  new StringField(META, "Domain").setDefault("");

    /**
     * Primary LDAP host, required; its port defaults to 389 and the validator limits it to 0
     * through 65535.
     */
    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY)
            .setDefault(389)
            .addValidator(new RangeValidator<>(0, 65535));

    /**
     * Optional secondary host shown with the advanced settings; its port has the same default and
     * range as the primary one.
     */
    public static final StringField Host2 = new StringField(META, "Host2");

    public static final IntField Port2 = new IntField(META, "Port2")
            .setDefault(389)
            .addValidator(new RangeValidator<>(0, 65535));

    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);

    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault(60000L);

    /**
     * The validator rejects zero and negative page sizes, so createNewProfile always hands
     * setPageSize at least 1.
     */
    public static final IntField PageSize = new IntField(META, "PageSize")
            .setDefault(1000)
            .addValidator(new RangeValidator<>(1, Integer.MAX_VALUE));

    /**
     * Defaults to true and is passed directly to setListUsersFromAD.
     */
    public static final BooleanField ListUsersFromAD = new BooleanField(META, "ListUsersFromAD").setDefault(Boolean.TRUE);

    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("").addValidator(new CharValidator(false,"@\\-"));

    /**
     * Superseded by ConnectionPasswordE. It is hidden in the form, and createNewProfile reads only
     * the encoded field.
     */
    @Deprecated
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");
    public static final EncodedStringField ConnectionPasswordE = new EncodedStringField(META, "ConnectionPasswordE");

    /**
     * A blank SSODomain does not disable SSO; createNewProfile substitutes Domain for it.
     */
    public static final BooleanField SSOEnabled = new BooleanField(META, "SSOEnabled").setDefault(false);
    public static final StringField SSODomain = new StringField(META, "SSODomain").setDefault("");

    /**
     * When blank, createNewProfile uses the search base built from Domain instead.
     */
    public static final StringField UserListBase = new StringField(META, "UserListBase").setDefault("").setWide();

    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();

    /**
     * The {0} placeholder in this default is passed through unchanged to setUserSearchFilter;
     * nothing in this record fills it in.
     */
    public static final StringField UserSearchFilter = new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))").setWide();

    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

    /**
     * Prefix goes to the authenticator as stored, with no default; the suffix may be replaced by
     * one derived from Domain, as described at setUsernameSuffix.
     */
    public static final StringField UserPrefix = new StringField(META, "UserPrefix");

    public static final StringField UserSuffix = new StringField(META, "UserSuffix");

    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);

    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

    /**
     * Both enums default to AUTO and are copied as-is to setSecurityProtocol and
     * setSecurityAuthentication.
     */
    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol = new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);

    public static final EnumField<LDAPHelper.AuthType> AuthenticationType = new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

    /**
     * The SASL strings hold a space-separated mechanism list and comma-separated preference lists.
     * They are handed unaltered to the SASLConfig builder in createNewProfile.
     */
    public static final StringField SaslMechanism = new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5").setWide();

    public static final StringField SaslRealm = new StringField(META, "SaslRealm").setDefault("").setWide();

    public static final StringField SaslQualityOfProtection = new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth").setWide();

    public static final StringField SaslProtectionStrength = new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low").setWide();

    public static final BooleanField SaslMutualAuthentication = new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);

    public static final EnumField<LDAPHelper.ReferralType> Referral = new EnumField<>(META, "Referral", LDAPHelper.ReferralType.class)
            .setDefault(LDAPHelper.ReferralType.FOLLOW);

    /**
     * Groups the visible fields into form sections ordered by the numbers given. Fields left out
     * of every category, such as the deprecated ones and the key fields, are also hidden
     * explicitly below.
     */
    static final Category ADCat = new Category("ADtoDBHybridAuthProperties.Category.AD.Name", 1000)
            .include(Domain, SSOEnabled, SSODomain, Host1, Port1, UseSSL,
                     ListUsersFromAD, ConnectionUsername, ConnectionPasswordE);

    static final Category DBCat = new Category("ADtoDBHybridAuthProperties.Category.DB.Name", 1001)
            .include(Datasource, UserPropsQuery, RoleQuery, UserRoleQuery, ContactInfoQuery, ScheduleAdjustmentQuery, ExtraPropsQuery, UserQuery, BadgeAuthQuery);

    static final Category ADAdv = new Category("ADtoDBHybridAuthProperties.Category.ADAdv.Name", 1002, true).include(Host2, Port2,
            UserListBase, UserListFilter, UserSearchFilter, UserPrefix, UserSuffix,
            AutomaticSuffix, UserNameAttribute, AllowAnon, AuthenticationType, SecurityProtocol, ReadTimeout,
            PageSize, Referral);

    static final Category Sasl = new Category("ADtoDBHybridAuthProperties.Category.Sasl.Name", 1003, true).include(SaslMechanism, SaslRealm,
            SaslQualityOfProtection, SaslProtectionStrength, SaslMutualAuthentication);


    static {
        // Runs after all fields and categories exist, adjusting only how the form shows them;
        // stored values and defaults are unchanged.
        Domain.getFormMeta().setShowDefault(false);

        // Hide different (new) system fields
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);

        // Hide old fields
        AutoCreate.getFormMeta().setVisible(false);
        Expert.getFormMeta().setVisible(false);
        UserTable.getFormMeta().setVisible(false);
        UserIdColumn.getFormMeta().setVisible(false);
        UserNameColumn.getFormMeta().setVisible(false);
        RoleTable.getFormMeta().setVisible(false);
        RoleIdColumn.getFormMeta().setVisible(false);
        RoleNameColumn.getFormMeta().setVisible(false);
        MappingTable.getFormMeta().setVisible(false);
        MappingRoleIdColumn.getFormMeta().setVisible(false);
        MappingUserIdColumn.getFormMeta().setVisible(false);

        // These labels use keys with the ADAuthProperties prefix instead of this record's own
        // prefix.
        AuthenticationType.getFormMeta().setFieldNameKey("ADAuthProperties.AuthenticationType.Name");
        SecurityProtocol.getFormMeta().setFieldNameKey("ADAuthProperties.SecurityProtocol.Name");

        UseSSL.getFormMeta().setFieldNameKey("ADAuthProperties.UseSSL.Name");
        UseSSL.getFormMeta().setFieldDescriptionKey("ADAuthProperties.UseSSL.Desc");

        AllowAnon.getFormMeta().setFieldNameKey("ADAuthProperties.AllowAnon.Name");
        AllowAnon.getFormMeta().setFieldDescriptionKey("ADAuthProperties.AllowAnon.Desc");

        // Setup for secure password in form
        ConnectionPasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
        // Only the encoded password gets the shared password editor, and the plain column is
        // hidden, so the form edits just ConnectionPasswordE.
        ConnectionPassword.getFormMeta().setVisible(false);
    }

    /**
     * Returns the shared metadata so the persistence layer maps this instance to the table above.
     */
    @Override
    public RecordMeta<ADtoDBHybridAuthProperties> getMeta() {
        return META;
    }

    /**
     * Create and set basic queries based on field values, for Basic mode users.
     */
    public void convertToExpert() {
        // Overwrites any existing RoleQuery and UserRoleQuery with SQL built from the legacy table
        // and column fields; the other query fields are left untouched.
        setString(RoleQuery, createListRolesQuery(this));
        setString(UserRoleQuery, createListUserRolesQuery(this));
        setBoolean(Expert, true);
    }

    /**
     * Plain concatenation of two stored names; for example, RoleTable ROLES and RoleNameColumn
     * RNAME give SELECT RNAME FROM ROLES. A null value appears as the text null.
     */
    public static String createListRolesQuery(ADtoDBHybridAuthProperties props) {
        final String roleTable = props.getString(RoleTable);
        final String roleNameColumn = props.getString(RoleNameColumn);

        return "SELECT " + roleNameColumn + " FROM " + roleTable;
    }

    /**
     * Builds a three-table join that lists one user's role names, with the user name left as a ?
     * parameter for the caller to bind.
     */
    public static String createListUserRolesQuery(ADtoDBHybridAuthProperties props) {
        final String userTable = props.getString(UserTable);
        final String roleTable = props.getString(RoleTable);
        final String mappingTable = props.getString(MappingTable);

        String roleIdColumn = props.getString(RoleIdColumn);
        String userIdColumn = props.getString(UserIdColumn);
        final String roleNameColumn = props.getString(RoleNameColumn);
        final String userNameColumn = props.getString(UserNameColumn);
        final String mappingRoleIdColumn = props.getString(MappingRoleIdColumn);
        final String mappingUserIdColumn = props.getString(MappingUserIdColumn);


        // A blank id column falls back to the name column, so schemas that join on names instead
        // of numeric ids still produce a valid join condition.
        if (StringUtils.isBlank(roleIdColumn)) {
            roleIdColumn = roleNameColumn;
        }

        if (StringUtils.isBlank(userIdColumn)) {
            userIdColumn = userNameColumn;
        }

        // Worked example: ROLES/RNAME with a blank RoleIdColumn, USERS/UID/UNAME, and MAP with
        // MRID/MUID yield SELECT DISTINCT roles.RNAME FROM ROLES roles, USERS users, MAP mapping
        // WHERE mapping.MRID = roles.RNAME AND mapping.MUID = users.UID AND users.UNAME = ?;
        // DISTINCT drops repeated role rows.
        String listUserRolesQuery = MessageFormat
                .format("SELECT DISTINCT roles.{0} FROM {1} roles, {2} users, {3} mapping WHERE mapping.{4} = roles.{5} AND mapping.{6} = users.{7} AND users.{8} = ?",
                        roleNameColumn,
                        roleTable,
                        userTable,
                        mappingTable,
                        mappingRoleIdColumn,
                        roleIdColumn,
                        mappingUserIdColumn,
                        userIdColumn,
                        userNameColumn);
        return listUserRolesQuery;
    }


    /**
     * Type id passed to UserSourceProfileType by AuthType; it identifies profiles of this kind.
     */
    public static final String EXTENSION_POINT_TYPE = "AD_DB_HYBRID";



    /**
     * Registers the profile type and acts as its factory, turning a stored profile record plus
     * this settings record into a configured authenticator.
     */
    public static class AuthType extends UserSourceProfileType {


        public AuthType() {
            super(EXTENSION_POINT_TYPE,
                    "ADtoDBHybridAuthProperties.Name",
                    "ADtoDBHybridAuthProperties.Description");
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {

            // Settings share the profile's id, so the lookup is by profileRec.getId(); a missing
            // record stops creation with an exception naming the profile.
            ADtoDBHybridAuthProperties props = context.getPersistenceInterface().find(ADtoDBHybridAuthProperties.META,
                    profileRec.getId());

            if (props == null)
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());

            // The kernel comes from the inherited createKernel and is the only constructor
            // argument; everything else is set through setters afterwards.
            UserSourceProfileKernel kernel = createKernel(profileRec, context);
            ADtoDBHybridAuthenticator profile = new ADtoDBHybridAuthenticator(kernel);

            profile.setListUsersFromAD(props.getBoolean(ADtoDBHybridAuthProperties.ListUsersFromAD));

            profile.setDatasource(props.getLong(ADtoDBHybridAuthProperties.DatasourceId));
            profile.setUserPropsQuery(props.getString(ADtoDBHybridAuthProperties.UserPropsQuery));
            profile.setListRolesQuery(props.getString(ADtoDBHybridAuthProperties.RoleQuery));
            profile.setListContactInfoQuery(props.getString(ADtoDBHybridAuthProperties.ContactInfoQuery));
            profile.setListScheduleAdjustmentsQuery(props.getString(ADtoDBHybridAuthProperties.ScheduleAdjustmentQuery));
            profile.setListUserRolesQuery(props.getString(ADtoDBHybridAuthProperties.UserRoleQuery));
            profile.setListExtraPropsQuery(props.getString(ADtoDBHybridAuthProperties.ExtraPropsQuery));
            profile.setListUsersQuery(props.getString(ADtoDBHybridAuthProperties.UserQuery));
            profile.setAuthenticateBadgeQuery(props.getString(ADtoDBHybridAuthProperties.BadgeAuthQuery));

            profile.setLdapHost(props.getString(ADtoDBHybridAuthProperties.Host1));
            // Ports are stored as ints but handed over as decimal text, e.g. 389 becomes "389";
            // Port2 keeps its default even when Host2 is empty.
            profile.setLdapPort(Integer.toString(props.getInt(ADtoDBHybridAuthProperties.Port1)));
            profile.setSecondaryLdapHost(props.getString(ADtoDBHybridAuthProperties.Host2));
            profile.setSecondaryLdapPort(Integer.toString(props.getInt(ADtoDBHybridAuthProperties.Port2)));

            profile.setProfileUsername(props.getString(ADtoDBHybridAuthProperties.ConnectionUsername));
            profile.setProfilePassword(props.getString(ADtoDBHybridAuthProperties.ConnectionPasswordE));
            profile.setReadTimeOut(props.getLong(ADtoDBHybridAuthProperties.ReadTimeout));
            profile.setPageSize(props.getInt(ADtoDBHybridAuthProperties.PageSize));
            profile.setReferral(props.getEnum(ADtoDBHybridAuthProperties.Referral));
            profile.setSecurityProtocol(props.getEnum(ADtoDBHybridAuthProperties.SecurityProtocol));
            profile.setSecurityAuthentication(props.getEnum(ADtoDBHybridAuthProperties.AuthenticationType));
            profile.setUseSSL(props.getBoolean(ADtoDBHybridAuthProperties.UseSSL));
            profile.setAllowAnon(props.getBoolean(ADtoDBHybridAuthProperties.AllowAnon));


            String domain = props.getString(ADtoDBHybridAuthProperties.Domain);
            // The dot is escaped because String.split takes a regular expression, and an unescaped
            // dot would match every character.
            String[] domainParts = domain.trim().split("\\.");

            String suffix = props.getString(ADtoDBHybridAuthProperties.UserSuffix);
            String prefix = props.getString(ADtoDBHybridAuthProperties.UserPrefix);
            boolean automaticSuffix = props.getBoolean(ADtoDBHybridAuthProperties.AutomaticSuffix);

            // The derived base is used only when UserListBase is blank.
            String ldapBase = "";
            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    // Each label is trimmed, so " dom . lan " becomes DC=dom,DC=lan, with commas
                    // only between labels.
                    sb.append(domainParts[i].trim());

                    if (i < domainParts.length - 1) {
                        sb.append(",");
                    }
                }

                ldapBase = sb.toString();
            }

            // An explicitly configured UserListBase always wins over the base derived from Domain.
            if (StringUtils.isBlank(props.getString(ADtoDBHybridAuthProperties.UserListBase))) {
                profile.setUserSearchBase(ldapBase);
            } else {
                profile.setUserSearchBase(props.getString(ADtoDBHybridAuthProperties.UserListBase));
            }

            profile.setUserListFilter(props.getString(ADtoDBHybridAuthProperties.UserListFilter));
            profile.setUserSearchFilter(props.getString(ADtoDBHybridAuthProperties.UserSearchFilter));


            profile.setUserNameAttribute(props.getString(ADtoDBHybridAuthProperties.UserNameAttribute));
            profile.setUsernamePrefix(prefix);
            // When AutomaticSuffix is on and UserSuffix is null or empty, the suffix becomes "@"
            // plus the untrimmed Domain, e.g. @dom.lan. A suffix of spaces is not empty and is
            // kept. With AutomaticSuffix off, the stored suffix passes through even when empty.
            profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);
            profile.setSSOEnabled(props.getBoolean(ADtoDBHybridAuthProperties.SSOEnabled));
            String ssoDomain = props.getString(ADtoDBHybridAuthProperties.SSODomain);
            // Blank means null, empty or whitespace, so any of these falls back to Domain.
            if (StringUtils.isBlank(ssoDomain))
                ssoDomain = domain;
            profile.setSSODomain(ssoDomain);


            // Gathers the five SASL fields into one immutable-style config via the builder,
            // attached after all LDAP settings are in place.
            SASLConfig saslConfig = SASLConfig.builder()
                    .setMechanism(props.getString(ADtoDBHybridAuthProperties.SaslMechanism))
                    .setRealm(props.getString(ADtoDBHybridAuthProperties.SaslRealm))
                    .setQualityOfProtection(props.getString(ADtoDBHybridAuthProperties.SaslQualityOfProtection))
                    .setProtectionStrength(props.getString(ADtoDBHybridAuthProperties.SaslProtectionStrength))
                    .setMutualAuthentication(props.getBoolean(ADtoDBHybridAuthProperties.SaslMutualAuthentication)).build();

            profile.setSaslConfig(saslConfig);
            return profile;
        }


        /**
         * Tells the framework that this profile type keeps its settings in records described by
         * META.
         */
        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return META;
        }
    }

}
