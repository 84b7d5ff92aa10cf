/*
 * Reads users, roles and per-user details from a database datasource through configurable SQL
 * queries, for gateway authentication and user listing. The setters store a datasource id and the
 * query strings. authenticate and getUsers each open one connection and run their main query on
 * it. They then call findRoles, findExtraProps, findContactInfo and findScheduleAdjustment on that
 * same connection, and close it in a finally block. Any query left blank disables its feature: the
 * step logs a message and yields null or an empty result instead of querying.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * User source whose behaviour is driven entirely by query strings; a query field never set stays
 * null, which StringUtils.isBlank treats as blank. The source reports no edit capabilities.
 */
public class DatabaseExpertUserSource extends AbstractUserSourceProfile {

    /**
     * Datasource id that getConnection passes to the gateway's datasource manager.
     */
    long datasource;
    
    /**
     * Run as a prepared query with username then password as parameters; any returned row means
     * success, and row 0 may carry firstname, lastname, schedule, language and notes columns.
     */
    String authenticateQuery;
    /**
     * Prepared query taking the username as its only parameter; role names are read from column 1.
     */
    String listUserRolesQuery;
    /**
     * Plain query with no parameters; column 1 of each row is a role name.
     */
    String listRolesQuery;
    /**
     * Plain query with no parameters; user fields are found by column name, with column 1 used as
     * the username if none is named "username".
     */
    String listUsersQuery;
    /**
     * Each of the next three is a prepared query taking the username: extra props return key and
     * value, contact info returns type and value, and schedule adjustments return start, end,
     * available and note, all by column position.
     */
    String listExtraPropsQuery;
    String listContactInfoQuery;
    String listScheduleAdjustmentsQuery;
    /**
     * Created through the overridable newLogger, so a subclass can supply a different logger.
     */
    LoggerEx log = newLogger();

    public DatabaseExpertUserSource(GatewayContext context, long profileId, String name, long cacheUpdateTimeout) {
        super(context, profileId, name, cacheUpdateTimeout);
        // Gives the logger an anonymous object whose public field holds this profile's name.
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
    }

    protected LoggerEx newLogger() {
        return LogUtil.getLogger("UserSource.DB_ManualMode");
    }

    // Columns missing from the dataset are silently skipped.
    protected void set(User user, Property<String> prop, Dataset dataset, String colName) {
        // Only row 0 is read, so when the authenticate query returns several rows, the first row
        // supplies these fields.
        try {
            user.set(prop, TypeUtilities.toString(dataset.getValueAt(0, colName)));
        } catch (ArrayIndexOutOfBoundsException ignored) {}
    }
    
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // A challenge without username and password throws, rather than returning null as an
        // ordinary failed login does.
        if(!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        // With no authenticate query every login fails: null is returned without touching the
        // database.
        if (StringUtils.isBlank(authenticateQuery)) {
            log.warn("Authentication query not specified.");
            return null;
        }

        String uname = (String) challenge.get(User.Username);
        String pwd = (String) challenge.get(User.Password);

        SRConnection con = null;
        
        try {
            con = getConnection();
            // The query's first placeholder must be the username and its second the password, in
            // that order.
            Dataset authDataset = con.runPrepQuery(authenticateQuery, uname, pwd);
            // Success means at least one row; for example, 2 matching rows still log the user in,
            // and row 0's columns are used.
            boolean loggedIn = authDataset.getRowCount() > 0;

            if (loggedIn) {
                log.tracef("User %s authenticated, fetching roles...", uname);

                // All follow-up lookups reuse this connection, which the finally block closes
                // after the user is built.
                List<String> roles = findRoles(con, uname);
                log.trace("Found roles for " + uname + ": " + roles);

                log.trace("Fetching extended properties...");
                // May be null when no extra-props query is configured; merge below then receives
                // null.
                PropertySet extendedProps = findExtraProps(con, uname);

                log.trace("Fetching contact info...");
                List<ContactInfo> contactInfo = findContactInfo(con, uname);

                log.trace("Fetching schedule adjustments");
                List<ScheduleAdjustment> scheduleAdjust = findScheduleAdjustment(con, uname);

                BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles)
                        .setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjust);

                set(user, User.FirstName, authDataset, "firstname");
                set(user, User.LastName, authDataset, "lastname");
                
                set(user, User.Schedule, authDataset, "schedule");
                set(user, User.Language, authDataset, "language");
                set(user, User.Notes, authDataset, "notes");
                // Extra properties are merged after the fields from the authenticate row have been
                // set.
                user.merge(extendedProps);
                
                return user;
            } else {
                log.tracef("User %s authentication query returned zero rows: authentication failed.", uname);
                return null;
            }
        } catch (SQLException e) {
            // Only SQLException is logged and wrapped here; other exceptions from the lookups
            // propagate unchanged.
            log.error("SQL exception during authentication", e);
            throw new Exception("SQL exception during authentication", e);
        } finally {
            // Runs on every path, including both returns above, so the connection is released
            // after success, failure or error.
            DBUtilities.close(con);
        }
    }

    /**
     * Uses plain JDBC with one string parameter; the statement and result set are closed after
     * every row has been read.
     */
    protected List<String> findRoles(Connection con, String uname) throws Exception {
        if(StringUtils.isBlank(listUserRolesQuery)) {
            log.warn("User role listing query not specified.");
            return Collections.emptyList();
        }
        
        List<String> roles = new ArrayList<String>();
        PreparedStatement stmt = con.prepareStatement(listUserRolesQuery);
        stmt.setString(1, uname);
        ResultSet rs = stmt.executeQuery();
        while(rs.next()) roles.add(rs.getString(1));
        rs.close();
        stmt.close();
        
        // Roles keep the order the query returned them in, duplicates included.
        return roles;
    }

    protected List<ContactInfo> findContactInfo(SRConnection con, String uname) throws Exception {
        if (StringUtils.isBlank(listContactInfoQuery)) {
                log.debug("User contact info listing query not specified.");
                return Collections.emptyList();
        }
        
        Dataset ds = con.runPrepQuery(listContactInfoQuery, uname);

        // Extra columns are ignored; a one-column result logs a warning and gives an empty list
        // rather than failing.
        if (ds.getColumnCount() >= 2) {
                List<ContactInfo> list = new ArrayList<ContactInfo>(ds.getRowCount());
                for (int r = 0; r < ds.getRowCount(); r++) {
                    // Type and value are read by position, so column names in the query do not
                    // matter.
                    String type = TypeUtilities.toString(ds.getValueAt(r, 0));
                    String value = TypeUtilities.toString(ds.getValueAt(r, 1));
                    list.add(new ContactInfo(type, value));
                }
                return list;
        } else {
                log.warn("Contact info query didn't return enough columns. "
                        + "Expected: Type (string), Value (string)");
                return Collections.emptyList();
        }
    }

    protected List<ScheduleAdjustment> findScheduleAdjustment(SRConnection con, String uname) throws Exception {
        if (StringUtils.isBlank(listScheduleAdjustmentsQuery)) {
                log.debug("User schedule adjustment listing query not specified.");
                return Collections.emptyList();
        }
        
        Dataset ds = con.runPrepQuery(listScheduleAdjustmentsQuery, uname);

        // Fewer than four columns yields an empty list with a warning; columns past the fourth are
        // ignored.
        if (ds.getColumnCount() >= 4) {
                List<ScheduleAdjustment> list = new ArrayList<ScheduleAdjustment>(ds.getRowCount());
                for (int r = 0; r < ds.getRowCount(); r++) {
                    // Each row becomes one adjustment built from columns 0 to 3, converted with
                    // TypeUtilities to date, date, boolean and string.
                    Date start = TypeUtilities.toDate(ds.getValueAt(r, 0));
                    Date end = TypeUtilities.toDate(ds.getValueAt(r, 1));
                    Boolean available = TypeUtilities.toBool(ds.getValueAt(r, 2));
                    String note = TypeUtilities.toString(ds.getValueAt(r, 3));
                    list.add(new ScheduleAdjustment(start, end, available, note));
                }
                return list;
        } else {
                log.warn("Schedule adjustment query didn't return enough columns. "
                            + "Expected: Start (date), End (date), Available (boolean), Note (string)");
                return Collections.emptyList();
        }
    }
    
    /**
     * Returns null when no query is set, but an empty set when the query returns too few columns.
     */
    protected PropertySet findExtraProps(SRConnection con, String uname) throws Exception {
        if(StringUtils.isBlank(listExtraPropsQuery)) {
            log.debug("User extra prop listing query not specified.");
            return null;
        }
        
        PropertySet ps = new BasicPropertySet();
        Dataset ds = con.runPrepQuery(listExtraPropsQuery, uname);
        
        if(ds.getColumnCount() >= 2) {
            for(int r = 0; r < ds.getRowCount(); r++) {
                String key = TypeUtilities.toString(ds.getValueAt(r, 0));
                // The key must name a user property known to the gateway's user source manager;
                // unknown keys are logged at debug level and skipped.
                Property<?> prop = context.getUserSourceManager().findUserProperty(key);

                if (prop != null) {
                    try {
                        Object obj = ds.getValueAt(r, 1);
                        // The raw value is coerced to the property's declared type; if one row
                        // fails, only that row is logged and dropped, and the remaining rows are
                        // still processed.
                        Object coerced = TypeUtilities.coerceNullSafe(obj, prop.getType());
                        ps.set(new PropertyValue((Property) prop, coerced));
                    } catch (Exception ex) {
                        log.warnf("Unable to cast property \"%s\" for user \"%s\" into a %s",
                                new Object[]{key, uname, prop.getType()}, ex);
                    }
                } else {
                    log.debugf("Found property \"%s\" that doesn't exist for user \"%s\"", key, uname);
                }
            }
        } else {
            // The empty property set created above is returned in this case.
            log.warn("Extra props query didn't return enough columns"); 
        }
           
        return ps;
    }
    
    @Override
    public Collection<User> getUsers() throws Exception {
        // Unlike getRoles, a missing listing query yields an empty collection, not null.
        if (StringUtils.isBlank(listUsersQuery)) {
            log.warn("User listing query not specified.");
            return Collections.emptyList();
        }

        SRConnection con = null;

        try {
            con = getConnection();
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(listUsersQuery);

            // The username falls back to column 1; the optional columns default to -1, which the
            // checks below treat as absent because valid JDBC indexes start at 1.
            int usernameCol = findColumn(rs, "username", 1);
            int firstnameCol = findColumn(rs, "firstname", -1);
            int lastnameCol = findColumn(rs, "lastname", -1);

            int scheduleCol = findColumn(rs, "schedule", -1);
            int languageCol = findColumn(rs, "language", -1);
            int notesCol = findColumn(rs, "notes", -1);

            List<User> users = new ArrayList<User>();

            // First pass: build every user from the listing rows, then close the result set before
            // any per-user query runs on the same connection.
            while (rs.next()) {
                String username = rs.getString(usernameCol);
                List<String> roles = new ArrayList<String>();
                List<ContactInfo> ci = new ArrayList<ContactInfo>();

                User user = new BasicUser(profileName, username, roles, ci);
                // The username is stored as a property because the second pass reads it back with
                // user.get.
                user.set(User.Username, username);

                if (firstnameCol > 0) {
                    user.set(User.FirstName, rs.getString(firstnameCol));
                }
                if (lastnameCol > 0) {
                    user.set(User.LastName, rs.getString(lastnameCol));
                }

                if (notesCol > 0) {
                    user.set(User.Notes, rs.getString(notesCol));
                }
                if (scheduleCol > 0) {
                    user.set(User.Schedule, rs.getString(scheduleCol));
                }
                if (languageCol > 0) {
                    user.set(User.Language, rs.getString(languageCol));
                }

                users.add(user);
            }

            rs.close();
            stmt.close();

            // Second pass: up to four queries per user, one for each configured helper. For
            // example, 10 users with all four helper queries set cost 40 extra round trips.
            for (User user : users) {
                List<String> roles = findRoles(con, (String) user.get(User.Username));
                user.getRoles().addAll(roles);

                PropertySet extraProps = findExtraProps(con, (String) user.get(User.Username));
                user.merge(extraProps);

                List<ContactInfo> ci = findContactInfo(con, (String) user.get(User.Username));
                ((BasicUser) user).setContactInfo(ci);

                List<ScheduleAdjustment> sa = findScheduleAdjustment(con, (String) user.get(User.Username));
                ((BasicUser) user).setScheduleAdjustments(sa);
            }

            return users;

        } catch (SQLException e) {
            log.error("SQL exception during user listing", e);
            throw new Exception("SQL exception during user listing", e);
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Returns the 1-based index of the named column, or def when the result set has no such
     * column.
     */
    private int findColumn(ResultSet rs, String columnName, int def) {
        try {
            return rs.findColumn(columnName);
        } catch (SQLException ignored) {
            return def;
        }
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // An empty set means the source offers no way to add, edit or remove users or roles.
        return EnumSet.noneOf(UserSourceEditCapability.class);
    }

    @Override
    public Collection<String> getRoles() throws Exception {
        // A missing role query yields null here, not an empty collection.
        if (StringUtils.isBlank(listRolesQuery)) {
            log.warn("Role listing query not specified.");
            return null;
        }
        
        Connection con = null;
        Statement stmt = null;

        try {
            log.tracef("Listing roles with query: %s", listRolesQuery);
            con = getConnection();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(listRolesQuery);
            ArrayList<String> list = new ArrayList<String>();
            while (rs.next()) {
                // Only column 1 is read; the list keeps the order the query returned rows in.
                list.add(rs.getString(1));
            }
            return list;
        } finally {
            // Closes the connection and the statement on both normal return and exception.
            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Each call asks the datasource manager for a connection by the stored id; the caller must
     * close it.
     */
    protected SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }

    /**
     * The setters only store values; a query set to blank or null disables the feature that uses
     * it.
     */
    public void setDatasource(long id) {
        this.datasource = id;
    }

    public void setAuthenticateQuery(String authenticateQuery) {
        this.authenticateQuery = authenticateQuery;
    }

    public void setListRolesQuery(String listRolesQuery) {
        this.listRolesQuery = listRolesQuery;
    }

    public void setListUserRolesQuery(String listUserRolesQuery) {
        this.listUserRolesQuery = listUserRolesQuery;
    }

    public void setListExtraPropsQuery(String listExtraPropsQuery) {
        this.listExtraPropsQuery = listExtraPropsQuery;
    }

    public void setListContactInfoQuery(String listContactInfoQuery) {
        this.listContactInfoQuery = listContactInfoQuery;
    }

    public void setListScheduleAdjustmentsQuery(String listScheduleAdjustmentsQuery) {
        this.listScheduleAdjustmentsQuery = listScheduleAdjustmentsQuery;
    }

    public void setListUsersQuery(String listUsersQuery) {
        this.listUsersQuery = listUsersQuery;
    }

    @Override
    public String toString() {
        // Fixed description, the same for every profile name.
        return "Manual-mode DB User Source";
    }
}
