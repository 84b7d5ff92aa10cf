/*
 * Defines the stored settings for one database-backed user source profile, keyed by the owning
 * profile's id, and an AuthType that reads those settings to build the runtime profile. Mode picks
 * the path. Manual hands the stored SQL query strings to a DatabaseExpertUserSource. Any other
 * mode builds a DatabaseAutomaticUserSource from the datasource id and table prefix, then
 * validates its tables. The deprecated table and column fields are hidden from the form, and
 * convertToExpert turns them into query strings through the static create*Query builders, then
 * switches Mode to Manual.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.DatabaseAutomaticUserSource;
import com.garvozo.ignition.gateway.authentication.impl.DatabaseExpertUserSource;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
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

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

/**
 * Persisted settings for a single Database authentication profile.
 */
public class DBAuthProperties extends PersistentRecord {

    /**
     * Every field below registers against this META, and both getMeta and
     * AuthType.getSettingsRecordType return it, so they all describe the same
     * "AuthProfileProperties_DB" record.
     */
    public static final RecordMeta<DBAuthProperties> META = new RecordMeta<DBAuthProperties>(DBAuthProperties.class, "AuthProfileProperties_DB");

    /**
     * The primary key is the owning profile's id, so each profile has at most one row here, and
     * createNewProfile finds it with profileRec.getId().
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

    /**
     * The id column is mandatory but defaults to null, so a new record has no datasource until one
     * is chosen.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);
    /**
     * The mandatory flag is added to the reference field as well as to the id column behind it.
     */
    public static final ReferenceField<DatasourceRecord> Datasource = (ReferenceField<DatasourceRecord>) new ReferenceField<DatasourceRecord>(META, DatasourceRecord.META, "Datasource", DatasourceId).addFlag(SFieldFlags.SMANDATORY);

    /**
     * A record with no stored Mode counts as Automatic, and createNewProfile takes the expert path
     * only when Mode is exactly Manual.
     */
    public static final EnumField<DBAuthMode> Mode = new EnumField<DBAuthMode>(META, "Mode", DBAuthMode.class).setDefault(DBAuthMode.Automatic);

    @Deprecated
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate").setDefault(true);

    /**
     * convertToExpert sets this flag to true, but createNewProfile chooses its path from Mode, not
     * from Expert.
     */
    @Deprecated
    public static final BooleanField Expert = new BooleanField(META, "ExpertMode").setDefault(true);

    /**
     * Each query field holds full SQL text. In Manual mode each one is passed unchanged to the
     * matching setter on DatabaseExpertUserSource.
     */
    public static final StringField AuthQuery = new StringField(META, "AuthQuery").setWide();
    public static final StringField BadgeAuthQuery = new StringField(META, "BadgeAuthQuery").setWide();
    public static final StringField RoleQuery = new StringField(META, "RoleQuery").setWide();
    public static final StringField UserRoleQuery = new StringField(META, "UserRoleQuery").setWide();
    public static final StringField UserQuery = new StringField(META, "UserQuery").setWide();
    public static final StringField ContactInfoQuery = new StringField(META, "ContactInfoQuery").setWide();
    public static final StringField ScheduleAdjustmentQuery = new StringField(META, "ScheduleAdjustmentQuery").setWide();
    public static final StringField ExtraPropsQuery = new StringField(META, "ExtraPropsQuery").setWide();

    /**
     * This prefix is read only in Automatic mode, where it goes to setPrefix.
     */
    public static final StringField TableNamePrefix = new StringField(META, "TableNamePrefix").setDefault("scada_");

    // Expert table/field stuff

    @Deprecated
    public static final StringField UserTable = new StringField(META, "UserTable");
    @Deprecated
    public static final StringField UserIdColumn = new StringField(META, "UserIdColumn");
    @Deprecated
    public static final StringField UserNameColumn = new StringField(META, "UserNameColumn");
    @Deprecated
    public static final StringField UserPasswordColumn = new StringField(META, "UserPasswordColumn");
    @Deprecated
    public static final StringField HashFunction = new StringField(META, "HashFunction");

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

    static {
        // Hide these from the form
        Profile.getFormMeta().setVisible(false);
        // Profile, Expert and the legacy table and column fields are hidden, while Datasource,
        // Mode, the prefix and the query fields stay visible through the categories below.
        Expert.getFormMeta().setVisible(false);

        UserTable.getFormMeta().setVisible(false);
        RoleTable.getFormMeta().setVisible(false);
        MappingTable.getFormMeta().setVisible(false);

        AutoCreate.getFormMeta().setVisible(false);
        UserIdColumn.getFormMeta().setVisible(false);
        UserNameColumn.getFormMeta().setVisible(false);
        UserPasswordColumn.getFormMeta().setVisible(false);
        HashFunction.getFormMeta().setVisible(false);

        RoleIdColumn.getFormMeta().setVisible(false);
        RoleNameColumn.getFormMeta().setVisible(false);

        MappingRoleIdColumn.getFormMeta().setVisible(false);
        MappingUserIdColumn.getFormMeta().setVisible(false);
    }

    /**
     * This value is passed to UserSourceProfileType's constructor as the type id for profiles
     * built by AuthType.
     */
    public static final String EXTENSION_POINT_TYPE = "DATASOURCE";

    /**
     * Return a listRoles query for this database configuration, using the classic table/column pairs.
     */
    public static String createListRolesQuery(DBAuthProperties props) {
        // Values are pasted in as they are. With RoleTable "roles" and RoleNameColumn "name", the
        // result is "SELECT name FROM roles". A null value appears as the text "null".
        String roleTable = props.getString(RoleTable);
        String roleNameColumn = props.getString(RoleNameColumn);
        return "SELECT " + roleNameColumn + " FROM " + roleTable;
    }

    public static String createAuthQuery(DBAuthProperties props) {
        String userNameColumn = props.getString(UserNameColumn);
        String userTable = props.getString(UserTable);
        String passwordColumn = props.getString(UserPasswordColumn);
        String hashFunction = props.getString(HashFunction);

        // {0} and {2} are both the user name column. With "uname" and table "users", this gives
        // "SELECT uname FROM users WHERE uname = ? AND ".
        String authenticateQuery = MessageFormat.format("SELECT {0} FROM {1} WHERE {2} = ? AND ", userNameColumn, userTable, userNameColumn);

        // With no hash function the clause is "password = ?". A function name such as MD5 gives
        // "password = MD5(?)". Either way the query binds two parameters, the user name first and
        // then the password.
        if (hashFunction == null) {
            authenticateQuery += passwordColumn + " = ?";
        } else {
            authenticateQuery += passwordColumn + " = " + hashFunction + "(?)";
        }

        return authenticateQuery;
    }

    public static String createListUserRolesQuery(DBAuthProperties props) {
        String userTable = props.getString(UserTable);
        String roleTable = props.getString(RoleTable);
        String mappingTable = props.getString(MappingTable);

        String roleIdColumn = props.getString(RoleIdColumn);
        String userIdColumn = props.getString(UserIdColumn);

        String roleNameColumn = props.getString(RoleNameColumn);
        String userNameColumn = props.getString(UserNameColumn);

        String mappingRoleIdColumn = props.getString(MappingRoleIdColumn);
        String mappingUserIdColumn = props.getString(MappingUserIdColumn);

        // If there aren't any roleId and userId columns defined, just use the role and user names
        // since we only need an identifier, not the actual role/user IDs.
        if (StringUtils.isBlank(roleIdColumn)) {
            roleIdColumn = roleNameColumn;
        }
        if (StringUtils.isBlank(userIdColumn)) {
            userIdColumn = userNameColumn;
        }

        // Example: role name "name", roles "r", users "u", mapping "m", mapping columns "rid" and
        // "uid", id columns "id" and "uid", and user name "uname". This gives "SELECT DISTINCT
        // roles.name FROM r roles, u users, m mapping WHERE mapping.rid = roles.id AND mapping.uid
        // = users.uid AND users.uname = ?". The only "?" is the user name.
        String listUserRolesQuery = MessageFormat.format(
            "SELECT DISTINCT roles.{0} FROM {1} roles, {2} users, {3} mapping " +
                "WHERE mapping.{4} = roles.{5} " +
                "AND mapping.{6} = users.{7} " +
                "AND users.{8} = ?",
            roleNameColumn, roleTable,
            userTable, mappingTable,
            mappingRoleIdColumn, roleIdColumn,
            mappingUserIdColumn, userIdColumn,
            userNameColumn);

        return listUserRolesQuery;
    }

    @Override
    public RecordMeta<DBAuthProperties> getMeta() {
        return META;
    }

    /**
     * Converts this configuration into an Expert mode configuration.
     * Adds pre-made queries for authentication query, role query, user-role query, and user query.
     */
    public void convertToExpert() {
        // The builders read the legacy table and column fields from this same record, so those
        // fields must be filled in before this call, or the queries will contain "null".
        setString(AuthQuery, createAuthQuery(DBAuthProperties.this));
        setString(RoleQuery, createListRolesQuery(DBAuthProperties.this));
        setString(UserRoleQuery, createListUserRolesQuery(DBAuthProperties.this));
        // This user query lists every name in the user name column of the user table.
        setString(UserQuery, "SELECT " + getString(UserNameColumn) + " FROM " + getString(UserTable));
        // The flags are set after the queries are stored. Setting Mode to Manual is what makes
        // createNewProfile use the expert source with these queries the next time the profile is
        // built.
        setBoolean(Expert, true);
        setEnum(Mode, DBAuthMode.Manual);
    }

    public static class AuthType extends UserSourceProfileType {

        public AuthType() {
            super(EXTENSION_POINT_TYPE);
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return META;
        }

        @Override
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            // The settings row shares the profile's id as its primary key. If no row exists, this
            // throws instead of falling back to defaults.
            DBAuthProperties props = context.getPersistenceInterface().find(META, profileRec.getId());
            if (props == null)
                throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());

            // The kernel is created once, before the branch, and passed to whichever source is
            // built.
            UserSourceProfileKernel kernel = createKernel(profileRec, context);
            // Only Manual gives the expert source. Automatic, or any other mode, falls through to
            // the automatic source.
            if (props.getEnum(Mode) == DBAuthMode.Manual) {
                DatabaseExpertUserSource profile = new DatabaseExpertUserSource(kernel);
                profile.setDatasource(props.getLong(DatasourceId));
                profile.setAuthenticateQuery(props.getString(AuthQuery));
                profile.setAuthenticateBadgeQuery(props.getString(BadgeAuthQuery));
                profile.setListRolesQuery(props.getString(RoleQuery));
                profile.setListContactInfoQuery(props.getString(ContactInfoQuery));
                profile.setListScheduleAdjustmentsQuery(props.getString(ScheduleAdjustmentQuery));
                profile.setListUserRolesQuery(props.getString(UserRoleQuery));
                profile.setListUsersQuery(props.getString(UserQuery));
                profile.setListExtraPropsQuery(props.getString(ExtraPropsQuery));
                // Each of the eight query fields, including any left empty, is handed to its
                // setter without checks here.
                return profile;
            } else { // Automatic mode
                // Create the Auto Database Auth object
                DatabaseAutomaticUserSource auto = new DatabaseAutomaticUserSource(kernel);
                auto.setDatabaseId(props.getLong(DatasourceId));
                auto.setPrefix(props.getString(TableNamePrefix));
                // The tables are validated before the profile is returned, so an exception from
                // validateTables leaves the caller with no profile.
                auto.validateTables();
                return auto;
            }
        }
    }

    /**
     * Main holds the two fields shared by both modes. AutoMode and ManualMode hold exactly the
     * fields that each Mode branch of createNewProfile reads, apart from the datasource.
     */
    static final Category Main = new Category("DBAuthProperties.Category.Main.Name", 1000)
        .include(Datasource, Mode);

    static final Category AutoMode = new Category("DBAuthProperties.Category.AutoMode.Name", 1001)
        .include(TableNamePrefix);

    /**
     * This list names the same eight query fields that the Manual branch passes to
     * DatabaseExpertUserSource.
     */
    static final Category ManualMode = new Category("DBAuthProperties.Category.ManualMode.Name", 1002)
        .include(
            AuthQuery,
            BadgeAuthQuery,
            UserQuery,
            RoleQuery,
            UserRoleQuery,
            ContactInfoQuery,
            ScheduleAdjustmentQuery,
            ExtraPropsQuery);

}
