/*
 * Defines the persisted settings for a database-backed user source and turns them into a running
 * source. Every field is registered against the shared META descriptor. The three categories and
 * the static block decide which fields the settings form shows. convertToExpert reads the
 * deprecated table and column fields, writes equivalent SQL into the query fields and switches the
 * record to Manual. AuthType loads the record for a profile and builds either a query-driven
 * source or a table-prefix source from it.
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
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

/**
 * Represents the properties for the database authentication source.
 */
public class DBAuthProperties extends PersistentRecord {
    
	/**
	 * Must stay above every field below, because static initializers run in textual order and each
	 * field constructor is handed META.
	 */
	public static final RecordMeta<DBAuthProperties> META = new RecordMeta<DBAuthProperties>(DBAuthProperties.class, "AuthProfileProperties_DB");
    
    /**
     * Primary key that holds the owning profile's id, which is why createNewProfile can find this
     * record with profileRec.getId().
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    /**
     * Links this record to its profile through ProfileId. The static block hides it from the form.
     */
    public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<UserSourceProfileRecord>(
        META, UserSourceProfileRecord.META, "Profile", ProfileId);
    
    /**
     * Flagged mandatory but given no default value, so a new record has no datasource until one is
     * picked.
     */
    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);
    /**
     * Also flagged mandatory. Both user source kinds receive the id stored in DatasourceId, not
     * this reference.
     */
    public static final ReferenceField<DatasourceRecord> Datasource = (ReferenceField) new ReferenceField<DatasourceRecord>(
    	META, DatasourceRecord.META, "Datasource", DatasourceId).addFlag(SFieldFlags.SMANDATORY);

    /**
     * Defaults to Automatic. createNewProfile builds the query-driven source only for Manual and
     * the table-prefix source for every other value.
     */
    public static final EnumField<DBAuthMode> Mode = new EnumField<DBAuthMode>(META, "Mode", DBAuthMode.class).setDefault(DBAuthMode.Automatic);

    /**
     * Deprecated and hidden from the form. No shown code here reads it.
     */
    @Deprecated
    public static final BooleanField AutoCreate = new BooleanField(META, "AutoCreate").setDefault(true);
    
    /**
     * Stored under the column name "ExpertMode". convertToExpert sets it, but createNewProfile
     * branches on Mode alone.
     */
    @Deprecated
    public static final BooleanField Expert = new BooleanField(META, "ExpertMode").setDefault(true);

    /**
     * The seven query fields are wide strings. Only the Manual branch of createNewProfile reads
     * them, copying each one into the matching setter.
     */
    public static final StringField AuthQuery = new StringField(META, "AuthQuery").setWide();
    public static final StringField RoleQuery = new StringField(META, "RoleQuery").setWide();
    public static final StringField UserRoleQuery = new StringField(META, "UserRoleQuery").setWide();
    public static final StringField UserQuery = new StringField(META, "UserQuery").setWide();
    public static final StringField ContactInfoQuery = new StringField(META, "ContactInfoQuery").setWide();
    public static final StringField ScheduleAdjustmentQuery = new StringField(META, "ScheduleAdjustmentQuery").setWide();
    public static final StringField ExtraPropsQuery = new StringField(META, "ExtraPropsQuery").setWide();

    /**
     * Used only by the automatic source. With the default value, table names there start with
     * "scada_".
     */
    public static final StringField TableNamePrefix = new StringField(META, "TableNamePrefix").setDefault("scada_");

    /**
     * UserTable and the deprecated fields below are hidden from the form. Here they are read only
     * by the query builders and convertToExpert.
     */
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
    

    /**
     * Main shows the datasource and mode. AutoMode and ManualMode group the fields that matter for
     * each mode.
     */
    static final Category Main = new Category("DBAuthProperties.Category.Main.Name", 1000).include(Datasource, Mode);
    static final Category AutoMode = new Category("DBAuthProperties.Category.AutoMode.Name", 1001).include(
        TableNamePrefix);
    static final Category ManualMode = new Category("DBAuthProperties.Category.ManualMode.Name", 1002).include(
        AuthQuery, UserQuery, RoleQuery, UserRoleQuery, ContactInfoQuery, ScheduleAdjustmentQuery, ExtraPropsQuery); 
    
    static {
        // Runs after every field above exists, so each getFormMeta call finds its field already
        // built.
        Profile.getFormMeta().setVisible(false);
        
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
	 * Every instance returns the one shared descriptor.
	 */
	public RecordMeta<DBAuthProperties> getMeta() {
		return META;
	}
    
    /**
     * Converts the record from auto mode to manual mode. Note: old fields are not cleared.
     */
    public void convertToExpert() {
        // The queries are built before Mode changes, and the deprecated fields are left in place,
        // so those builders still see the old values.
        setString(AuthQuery, createAuthQuery(this));
        setString(RoleQuery, createListRolesQuery(this));
        setString(UserRoleQuery, createListUserRolesQuery(this));
        // The user list query is built from the legacy UserTable and UserNameColumn settings.
        setString(UserQuery, "SELECT " + getString(UserNameColumn) + " FROM " + getString(UserTable));
        
        // Mode is the value that actually moves the profile to DatabaseExpertUserSource the next
        // time it is created.
        setBoolean(Expert, true);
        setEnum(Mode, DBAuthMode.Manual);
    }
    
    
    /**
     * Generates a roles query from the legacy table settings.
     * @param props an auth properties object
     * @return a SQL query that lists all roles
     */
    public static String createListRolesQuery(DBAuthProperties props) {
        // Example: RoleTable "roles" and RoleNameColumn "rname" give "SELECT rname FROM roles". A
        // null setting is joined in as the text "null".
        String roleTable = props.getString(DBAuthProperties.RoleTable);
        String roleNameColumn = props.getString(DBAuthProperties.RoleNameColumn);

        return "SELECT " + roleNameColumn + " FROM " + roleTable;
    }
    
    /**
     * Builds a query with two placeholders, user name first and password second. The name column
     * is used both as the result column and as the match column.
     */
    public static String createAuthQuery(DBAuthProperties props) {
        String userNameColumn = props.getString(DBAuthProperties.UserNameColumn);
        String userTable = props.getString(DBAuthProperties.UserTable);
        String passwordColumn = props.getString(DBAuthProperties.UserPasswordColumn);
        String hashFunction = props.getString(DBAuthProperties.HashFunction);

        // SELECT {UserName} FROM {usertable} WHERE {nameColumn} = ? AND {passwordcolumn} {hashfc}=?

        String authenticateQuery = MessageFormat.format(
            "SELECT {0} FROM {1} WHERE {2} = ? AND ", userNameColumn, userTable, userNameColumn);
        // Only null gives a plain comparison. Example: with column "pw" and hash "MD5" the tail is
        // "pw = MD5(?)", and without a hash it is "pw = ?".
        if (hashFunction == null) {
            authenticateQuery += passwordColumn + " = ?";
        } else {
            authenticateQuery += passwordColumn + " = " + hashFunction + "(?)";
        }
        return authenticateQuery;
    }
    
    /**
     * Joins the role, user and mapping tables, using the aliases roles, users and mapping. The
     * result has one placeholder, for the user name, and lists each matching role name once.
     */
    public static String createListUserRolesQuery(DBAuthProperties props) {
        String userTable = props.getString(DBAuthProperties.UserTable);
        String roleTable = props.getString(DBAuthProperties.RoleTable);
        String mappingTable = props.getString(DBAuthProperties.MappingTable);
        String roleIdColumn = props.getString(DBAuthProperties.RoleIdColumn);
        String userIdColumn = props.getString(DBAuthProperties.UserIdColumn);
        String roleNameColumn = props.getString(DBAuthProperties.RoleNameColumn);
        String userNameColumn = props.getString(DBAuthProperties.UserNameColumn);
        String mappingRoleIdColumn = props.getString(DBAuthProperties.MappingRoleIdColumn);
        String mappingUserIdColumn = props.getString(DBAuthProperties.MappingUserIdColumn);

        // A blank or whitespace-only id column falls back to the name column. Example: with
        // RoleIdColumn "" and RoleNameColumn "rname", the join becomes mapping.{role id} =
        // roles.rname.
        if (StringUtils.isBlank(roleIdColumn)) {
            roleIdColumn = roleNameColumn;
        }
        if (StringUtils.isBlank(userIdColumn)) {
            userIdColumn = userNameColumn;
        }

        // Arguments 0 to 8 fill the placeholders in this order: role name column, the three
        // tables, mapping role id, role id, mapping user id, user id, and user name column.
        String listUserRolesQuery = MessageFormat.format(
            "SELECT DISTINCT roles.{0} FROM {1} roles, {2} users, {3} mapping "
                + "WHERE mapping.{4} = roles.{5} AND mapping.{6} = users.{7} "
                + "AND users.{8} = ?",
            roleNameColumn, roleTable, userTable, mappingTable,
            mappingRoleIdColumn, roleIdColumn, mappingUserIdColumn, userIdColumn, userNameColumn
        );
        return listUserRolesQuery;
	
    }
    
    
    
    /**
     * The type key that AuthType passes to UserSourceProfileType.
     */
    public static final String EXTENSION_POINT_TYPE = "DATASOURCE";
    
    
    
    
    /**
     * A type that instantiates a database user source, in manual or automatic mode.
     */
    public static class AuthType extends UserSourceProfileType {
        
        public AuthType() {
            super(EXTENSION_POINT_TYPE);
        }
        
        /**
         * Builds a fresh source each call from the stored settings. The profile's cache timeout is
         * passed to both kinds.
         */
        public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {
            // A profile has at most one settings record, because the profile id is its primary
            // key.
            DBAuthProperties props = context.getPersistenceInterface().find(DBAuthProperties.META, profileRec.getId());
            // A missing record is reported as a NullPointerException naming the profile, not as a
            // null return.
            if (props == null) throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
            // Any mode except Manual, including a null value, takes the else branch.
            if (props.getEnum(DBAuthProperties.Mode) == DBAuthMode.Manual) {
	            DatabaseExpertUserSource profile = new DatabaseExpertUserSource(context, profileRec.getId(), profileRec.getName(),
	                profileRec.getCacheValidationTimeout());
	            // In this branch the datasource id and all seven query strings are copied as
	            // stored, with no check for blank values.
	            profile.setDatasource(props.getLong(DatasourceId));
	            profile.setAuthenticateQuery(props.getString(AuthQuery));
	            profile.setListRolesQuery(props.getString(RoleQuery));
	            profile.setListContactInfoQuery(props.getString(ContactInfoQuery));
	            profile.setListScheduleAdjustmentsQuery(props.getString(ScheduleAdjustmentQuery));
	            profile.setListUserRolesQuery(props.getString(UserRoleQuery));
	            profile.setListUsersQuery(props.getString(UserQuery));
	            profile.setListExtraPropsQuery(props.getString(ExtraPropsQuery));
	            return profile;
            } else {
                DatabaseAutomaticUserSource auto = new DatabaseAutomaticUserSource(context, profileRec.getId(), profileRec.getName(),
                    profileRec.getCacheValidationTimeout());
                
                auto.setDatabaseId(props.getLong(DatasourceId));
                auto.setPrefix(props.getString(TableNamePrefix));
                // Runs before the source is returned. Any exception it throws leaves
                // createNewProfile through its throws clause, and no source is returned.
                auto.validateTables();
                
                return auto;
            }
        }
        
    
        /**
         * Tells the profile framework that DBAuthProperties rows hold this type's settings.
         */
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return DBAuthProperties.META;
        }
    }
    
}
