/*
 * Defines the persistent settings record for a profile that combines a directory server (reached
 * over LDAP) with database queries. Each field descriptor registers itself on META, three
 * categories group the fields for the settings form, and the static block hides the legacy fields.
 * The nested AuthType loads this record by the profile's id and copies every query and connection
 * setting onto a new ADtoDBHybridAuthenticator. It also derives a search base and a username
 * suffix from Domain. convertToExpert and the two static builders turn the deprecated table and
 * column fields into SQL for RoleQuery and UserRoleQuery.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ADtoDBHybridAuthenticator;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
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

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

public class ADtoDBHybridAuthProperties extends PersistentRecord {

    /**
     * Returns the shared static META, so every instance reports the same record metadata.
     */
    @Override
    public RecordMeta<ADtoDBHybridAuthProperties> getMeta() {
        return META;
    }

    /**
     * META must stay above every field declaration. Static initializers run top to bottom and each
     * field constructor receives META, so moving it lower would hand those constructors null.
     */
    public static final RecordMeta<ADtoDBHybridAuthProperties> META = new RecordMeta<>(ADtoDBHybridAuthProperties.class,
            "AuthProfileProperties_ADtoDB");

    /**
     * Profile is keyed by this same column, which is why createNewProfile can find the settings
     * with profileRec.getId().
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<UserSourceProfileRecord> Profile =
            new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    // DB portion
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);
    /**
     * Datasource is the form-facing reference backed by DatasourceId and is also flagged
     * mandatory. createNewProfile reads the raw id through getLong(DatasourceId).
     */
    public static final ReferenceField<DatasourceRecord> Datasource =
            (ReferenceField<DatasourceRecord>) new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId).addFlag(SFieldFlags.SMANDATORY);

    /**
     * AutoCreate and Expert are hidden in the static block; Expert is only written by
     * convertToExpert.
     */
    @Deprecated
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate");
    @Deprecated
    public static final BooleanField Expert = new BooleanField(META, "ExpertMode").setDefault(true);

    /**
     * Each query is stored as a wide string and passed unchanged to one authenticator setter. Note
     * that RoleQuery goes to setListRolesQuery and UserQuery goes to setListUsersQuery.
     */
    public static final StringField UserPropsQuery = new StringField(META, "UserPropsQuery").setWide();
    public static final StringField RoleQuery = new StringField(META, "RoleQuery").setWide();
    public static final StringField UserRoleQuery = new StringField(META, "UserRoleQuery").setWide();
    public static final StringField ContactInfoQuery = new StringField(META, "ContactInfoQuery").setWide();
    public static final StringField ScheduleAdjustmentQuery = new StringField(META, "ScheduleAdjustmentQuery").setWide();
    public static final StringField ExtraPropsQuery = new StringField(META, "ExtraPropsQuery").setWide();
    public static final StringField UserQuery = new StringField(META, "UserQuery").setWide();

    /**
     * These legacy table and column names are hidden from the form and are read only by
     * createListRolesQuery and createListUserRolesQuery.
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

    // AD Portion

    public static final StringField Domain = new StringField(META, "Domain").setDefault("");
    /**
     * The primary host and port are mandatory. Both port fields accept 0 to 65535 inclusive and
     * default to 389.
     */
    public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);
    public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY)
            .setDefault(389).addValidator(new RangeValidator(0, 65535));
    /**
     * The secondary server is optional, but Port2 still defaults to 389, so createNewProfile
     * always has an int to convert.
     */
    public static final StringField Host2 = new StringField(META, "Host2");
    public static final IntField Port2 = new IntField(META, "Port2").setDefault(389)
            .addValidator(new RangeValidator(0, 65535));

    /**
     * PageSize must be at least 1 and defaults to 1000. ReadTimeout defaults to 60000 and has no
     * validator.
     */
    public static final LongField ReadTimeout = new LongField(META, "ReadTimeout")
            .setDefault(60000L);
    public static final IntField PageSize = new IntField(META, "PageSize")
            .setDefault(1000).addValidator(new RangeValidator(1, Integer.MAX_VALUE));

    public static final BooleanField ListUsersFromAD = new BooleanField(META, "ListUsersFromAD").setDefault(Boolean.TRUE);
    public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("")
            .addValidator(new CharValidator(false, "@\\-"));
    public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");
    public static final StringField UserListBase = new StringField(META, "UserListBase").setDefault("").setWide();
    /**
     * The default LDAP filter matches user objects while excluding computer objects.
     */
    public static final StringField UserListFilter = new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();
    public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");
    public static final StringField UserPrefix = new StringField(META, "UserPrefix");
    public static final StringField UserSuffix = new StringField(META, "UserSuffix");
    /**
     * When true and UserSuffix is empty, createNewProfile uses "@" plus Domain as the username
     * suffix.
     */
    public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(Boolean.TRUE);
    public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(Boolean.FALSE);
    public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(Boolean.FALSE);

    /**
     * Both LDAP enum settings default to AUTO and are passed unchanged to the authenticator.
     */
    public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol =
            new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class)
                    .setDefault(LDAPHelper.ProtocolType.AUTO);
    public static final EnumField<LDAPHelper.AuthType> AuthenticationType =
            new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class)
                    .setDefault(LDAPHelper.AuthType.AUTO);


    /**
     * ADCat holds the basic directory settings, DBCat holds Datasource plus the seven queries, and
     * ADAdv holds the remaining directory settings. The numbers 1000 to 1002 keep the categories
     * in that order.
     */
    static final Category ADCat = new Category("ADtoDBHybridAuthProperties.Category.AD.Name", 1000).include(
            Domain, Host1, Port1,
            ListUsersFromAD, ConnectionUsername, ConnectionPassword
    );

    static final Category DBCat = new Category("ADtoDBHybridAuthProperties.Category.DB.Name", 1001).include(
            Datasource, UserPropsQuery, RoleQuery, UserRoleQuery, ContactInfoQuery, ScheduleAdjustmentQuery, ExtraPropsQuery, UserQuery
    );

    static final Category ADAdv = new Category("ADtoDBHybridAuthProperties.Category.ADAdv.Name", 1002, true).include(
            Host2, Port2,
            UserListBase, UserListFilter,
            UserPrefix, UserSuffix, AutomaticSuffix, UserNameAttribute,
            AllowAnon,
            UseSSL, AuthenticationType, SecurityProtocol,
            ReadTimeout, PageSize
    );

    /**
     * Type id handed to the UserSourceProfileType constructor in AuthType.
     */
    public static final String EXTENSION_POINT_TYPE = "AD_DB_HYBRID";

    static {
        // This block follows every field declaration, so all descriptors already exist when their
        // form metadata is changed.
        Domain.getFormMeta().setShowDefault(false);

        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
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

        // These directory fields reuse the ADAuthProperties resource keys for their labels and
        // descriptions instead of keys under this class's name.
        AuthenticationType.getFormMeta().setFieldNameKey("ADAuthProperties.AuthenticationType.Name");
        SecurityProtocol.getFormMeta().setFieldNameKey("ADAuthProperties.SecurityProtocol.Name");

        UseSSL.getFormMeta().setFieldNameKey("ADAuthProperties.UseSSL.Name");
        UseSSL.getFormMeta().setFieldDescriptionKey("ADAuthProperties.UseSSL.Desc");
        AllowAnon.getFormMeta().setFieldNameKey("ADAuthProperties.AllowAnon.Name");
        AllowAnon.getFormMeta().setFieldDescriptionKey("ADAuthProperties.AllowAnon.Desc");

        // Gives ConnectionPassword the shared password editor instead of a plain text box.
        ConnectionPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

    }


    /**
     * Fills the role queries from the legacy table and column settings and switches to expert mode.
     */
    public void convertToExpert() {
        // Both queries are built from the current legacy fields, and any existing RoleQuery and
        // UserRoleQuery values are overwritten.
        setString(RoleQuery, createListRolesQuery(this));
        setString(UserRoleQuery, createListUserRolesQuery(this));
        setBoolean(Expert, true);
    }

    public static String createListRolesQuery(ADtoDBHybridAuthProperties props) {
        String roleTable = props.getString(RoleTable);
        String roleNameColumn = props.getString(RoleNameColumn);

        // Example: RoleNameColumn "name" and RoleTable "roles" give "SELECT name FROM roles".
        return "SELECT " + roleNameColumn + " FROM " + roleTable;
    }

    public static String createListUserRolesQuery(ADtoDBHybridAuthProperties props) {
        String userTable = props.getString(UserTable);
        String roleTable = props.getString(RoleTable);
        String mappingTable = props.getString(MappingTable);

        String roleIdColumn = props.getString(RoleIdColumn);
        String userIdColumn = props.getString(UserIdColumn);
        String roleNameColumn = props.getString(RoleNameColumn);
        String userNameColumn = props.getString(UserNameColumn);
        String mappingRoleIdColumn = props.getString(MappingRoleIdColumn);
        String mappingUserIdColumn = props.getString(MappingUserIdColumn);

        // A blank id column falls back to the name column, so the joins below then match on names
        // rather than ids.
        if (StringUtils.isBlank(roleIdColumn)) roleIdColumn = roleNameColumn;
        if (StringUtils.isBlank(userIdColumn)) userIdColumn = userNameColumn;

        // Example: roles/name/id, users/uname with a blank user id column, and mapping table ur
        // with columns rid and uid. These give "SELECT DISTINCT roles.name FROM roles roles, users
        // users, ur mapping WHERE mapping.rid = roles.id AND mapping.uid = users.uname AND
        // users.uname = ?". The ? is left as a parameter for the username.
        final String listUserRolesQuery = MessageFormat.format(
                "SELECT DISTINCT roles.{0} FROM {1} roles, {2} users, {3} mapping " +
                        "WHERE mapping.{4} = roles.{5} AND mapping.{6} = users.{7} AND users.{8} = ?",
                roleNameColumn, roleTable, userTable, mappingTable, mappingRoleIdColumn, roleIdColumn,
                mappingUserIdColumn, userIdColumn, userNameColumn);
        return listUserRolesQuery;
    }

    /**
     * Registers this profile type under EXTENSION_POINT_TYPE and builds its authenticator from a
     * stored settings record.
     */
    public static class AuthType extends UserSourceProfileType {

        public AuthType() {
            super(EXTENSION_POINT_TYPE, "ADtoDBHybridAuthProperties.Name", "ADtoDBHybridAuthProperties.Description");
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            // get props
            ADtoDBHybridAuthProperties props = context.getPersistenceInterface()
                    .find(ADtoDBHybridAuthProperties.META, profileRec.getId());
            // A missing settings row for the profile id fails immediately, with the profile name
            // in the message.
            if (props == null) {
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
            }

            // The authenticator gets the profile's id, name and cache validation timeout at
            // construction. Everything else is applied afterwards through setters.
            ADtoDBHybridAuthenticator profile = new ADtoDBHybridAuthenticator(context,
                    profileRec.getId(), profileRec.getName(), profileRec.getCacheValidationTimeout());

            // DBAuthenticator
            profile.setListUsersFromAD(props.getBoolean(ListUsersFromAD));

            profile.setDatasource(props.getLong(DatasourceId));
            profile.setUserPropsQuery(props.getString(UserPropsQuery));
            profile.setListRolesQuery(props.getString(RoleQuery));
            profile.setListContactInfoQuery(props.getString(ContactInfoQuery));
            profile.setListScheduleAdjustmentsQuery(props.getString(ScheduleAdjustmentQuery));
            profile.setListUserRolesQuery(props.getString(UserRoleQuery));
            profile.setListExtraPropsQuery(props.getString(ExtraPropsQuery));
            profile.setListUsersQuery(props.getString(UserQuery));

            // ADAuthenticator
            profile.setLdapHost(props.getString(Host1));
            // Ports are passed as decimal strings, e.g. 389 becomes "389".
            profile.setLdapPort(Integer.toString(props.getInt(Port1)));
            profile.setSecondaryLdapHost(props.getString(Host2));
            profile.setSecondaryLdapPort(Integer.toString(props.getInt(Port2)));
            profile.setProfileUsername(props.getString(ConnectionUsername));
            profile.setProfilePassword(props.getString(ConnectionPassword));
            // The remaining connection settings are copied as stored, with no conversion.
            profile.setReadTimeOut(props.getLong(ReadTimeout));
            profile.setPageSize(props.getInt(PageSize));
            profile.setSecurityProtocol(props.getEnum(SecurityProtocol));
            profile.setSecurityAuthentication(props.getEnum(AuthenticationType));
            profile.setUseSSL(props.getBoolean(UseSSL));
            profile.setAllowAnon(props.getBoolean(AllowAnon));

            // derive LDAP base
            String domain = props.getString(Domain);
            // Each dot-separated label of Domain becomes one DC component. For example,
            // "corp.example.com" yields "DC=corp,DC=example,DC=com", with labels trimmed and
            // joined by commas.
            String domainParts[] = domain.trim().split("\\.");

            String suffix = props.getString(UserSuffix);
            String prefix = props.getString(UserPrefix);
            boolean automaticSuffix = props.getBoolean(AutomaticSuffix);

            String ldapBase = "";

            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    sb.append(domainParts[i].trim());
                    if (i < domainParts.length - 1) {
                        sb.append(",");
                    }
                }
                ldapBase = sb.toString();
            }


            // A blank UserListBase (empty or whitespace) falls back to the base derived from
            // Domain.
            if (StringUtils.isBlank(props.getString(UserListBase))) {
                profile.setUserSearchBase(ldapBase);
            } else {
                profile.setUserSearchBase(props.getString(UserListBase));
            }
            profile.setUserListFilter(props.getString(UserListFilter));
            profile.setUserNameAttribute(props.getString(UserNameAttribute));
            profile.setUsernamePrefix(prefix);
            // With AutomaticSuffix true and an empty UserSuffix, Domain "corp.example.com" gives
            // "@corp.example.com". That value uses Domain untrimmed, unlike the search base. A
            // whitespace-only suffix is not empty, so it is kept as is.
            profile.setUsernameSuffix((automaticSuffix && StringUtils.isEmpty(suffix)) ? "@" + domain : suffix);

            return profile;
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            // Tells the profile framework that settings for this type are stored as
            // ADtoDBHybridAuthProperties records.
            return ADtoDBHybridAuthProperties.META;
        }
    }
}
