/*
 * Authenticates users and lists users and roles by running administrator-configured SQL queries
 * against one datasource, selected by numeric id. authenticate sends a challenge down the
 * username/password path or the badge path. Each path opens a connection and runs its
 * authentication query. On success it builds a BasicAuthenticatedUser from the first row and from
 * the results of the role, extra-property, contact-info and schedule-adjustment queries, then
 * closes the connection in a finally block. The queries live in fields filled by setters, and a
 * blank query turns its step into a log message plus an empty or null result. getUsers reads every
 * row of the user listing query, closes that result set, then runs the per-user queries on the
 * same connection.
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
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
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
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * A "manual mode" user source that runs queries specified by the user to
 * authenticate users and fetch roles.
 */
public class DatabaseExpertUserSource extends AbstractUserSourceProfile {
    /**
     * Id handed to the gateway datasource manager in getConnection; it is only stored by
     * setDatasource and never validated here.
     */
    long datasource;
    /**
     * Run as a prepared query with the username bound first and the password second; any returned
     * row counts as a successful login.
     */
    String authenticateQuery;
    /**
     * Bound to the badge only; must return a "username" column, and exactly one row is accepted.
     */
    String authenticateBadgeQuery;
    /**
     * Gets the username as parameter 1; the first column of each row is a role name.
     * listRolesQuery and listUsersQuery run as plain statements with no parameters.
     */
    String listUserRolesQuery;
    String listRolesQuery;
    String listUsersQuery;
    String listExtraPropsQuery;
    String listContactInfoQuery;
    String listScheduleAdjustmentsQuery;

    /**
     * Created in the constructor through newLogger, so a subclass override decides which logger is
     * used.
     */
    LoggerEx log;

    /**
     * The profile name is read once here and exposed to the logger through an anonymous object's
     * public field.
     */
    public DatabaseExpertUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        log = newLogger();
        final String name = getName();
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
    }

    /**
     * Called from the superclass-side constructor, so an override runs before any subclass field
     * initializers and must not depend on them.
     */
    protected LoggerEx newLogger() {
        return LogUtil.getLogger("UserSource.DB_ManualMode");
    }

    /**
     * Copies one column of row 0 into the user as a string. If reading it throws
     * ArrayIndexOutOfBoundsException, the property is simply left unset, which makes these result
     * columns optional.
     */
    protected void set(User user, Property<String> prop, Dataset dataset, String colName) {
        try {
            user.set(prop, TypeUtilities.toString(dataset.getValueAt(0, colName)));
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }
    }

    /**
     * Shared by the password path and the badge-plus-password path. The caller owns con and closes
     * it. Returns null, not an exception, on failure.
     */
    private AuthenticatedUser authenticateUsernamePassword(
            SRConnection con,
            String uname,
            String pwd)
            throws Exception {
        Dataset authDataset = con.runPrepQuery(authenticateQuery,uname,pwd);
            // Success only needs at least one row; with two matching rows the user still logs in
            // and the name columns come from row 0.
            boolean loggedIn = authDataset.getRowCount() > 0;
            if (loggedIn) {
                // Authentication succeeded.  Run the role listing query.
                log.tracef("User %s authenticated, fetching roles...", uname);
                // All four lookups run on the caller's connection before the user object is built,
                // so any SQLException they throw ends the whole authentication.
                List<String> roles = findRoles(con, uname);
                log.trace("Found roles for " + uname + ": " + roles);

                log.trace("Fetching extended properties...");
                PropertySet extendedProps = findExtraProps(con, uname);

                log.trace("Fetching contact info...");
                List<ContactInfo> contactInfo = findContactInfo(con, uname);

                log.trace("Fetching schedule adjustments");
                List<ScheduleAdjustment> scheduleAdjust = findScheduleAdjustment(con, uname);


                String profileName = getProfileName();
                // The profile name here comes from getProfileName, whereas getUsers uses getName.
                BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles)
                        .setContactInfo(contactInfo)
                        .setScheduleAdjustments(scheduleAdjust);

                set(user, User.FirstName, authDataset, "firstname");
                set(user, User.LastName, authDataset, "lastname");
                set(user, User.Schedule, authDataset, "schedule");
                set(user, User.Language, authDataset, "language");
                set(user, User.Notes, authDataset, "notes");
                set(user, User.Badge, authDataset, "badge");

                user.merge(extendedProps);

                return user;
            } else {
                // Authentication failed.
                log.tracef("User %s authentication query returned zero rows: authentication failed.", uname);
                // A true result from notifyFailedAttempt produces a lockout message, logged
                // through the once-per-minute limiter so repeated failures do not flood the log.
                if (notifyFailedAttempt(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                            String.format("User '%s' is now locked out", uname));
                }
                // Null tells the caller the credentials were rejected; exceptions are kept for
                // configuration or database errors.
                return null;
            }
    }

    /**
     * Order matters: the lockout check runs before a connection is opened, so a locked-out user
     * causes no query at all. A blank authenticate query yields null rather than an error.
     * SQLExceptions are logged and rewrapped; any other exception from the helper passes through
     * unchanged.
     */
    private AuthenticatedUser authenticateUsernamePassword(AuthChallenge challenge) throws Exception {
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        if (StringUtils.isBlank(authenticateQuery)) {
            log.warn("Authentication query not specified.");
            return null;
        }
        // The challenge values are cast straight to String, so a non-string username or password
        // fails here with ClassCastException.
        String uname = (String) challenge.get(User.Username);

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is locked out", uname));
            return null;
        }

        SRConnection con = null;
        try {
            con = getConnection();

            String pwd = (String) challenge.get(User.Password);

            return authenticateUsernamePassword(con, uname, pwd);
        } catch (SQLException e) {
            log.error("SQL exception during authentication", e);
            throw new Exception("SQL exception during authentication", e);
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Resolves a badge to exactly one username, checks that user's lockout state, then either
     * accepts the badge alone or also verifies a supplied password. Failures on the badge-only
     * path do not call notifyFailedAttempt; only the password check inside the shared helper does.
     */
    private AuthenticatedUser authenticateBadge(AuthChallenge challenge) throws Exception {
        if (!BadgeAuthChallenge.containsBadge(challenge)) {
            throw new Exception("Authentication using badge is required.");
        }

        if (StringUtils.isBlank(authenticateBadgeQuery)) {
            log.warn("Badge authentication query not specified.");
            return null;
        }

        // A password supplied along with the badge is verified with the authentication query
        boolean containsPassword = challenge.contains(User.Password);
        // Without an authenticate query a supplied password cannot be checked, so the whole
        // attempt returns null instead of ignoring the password.
        if (containsPassword && StringUtils.isBlank(authenticateQuery)) {
            log.warn("Authentication query not specified.");
            return null;
        }

        String badge = (String) challenge.get(User.Badge);

        SRConnection con = null;
        try {
            con = getConnection();

            // The badge is the only bound parameter of this query.
            Dataset authDataset = con.runPrepQuery(authenticateBadgeQuery, badge);
            int count = authDataset.getRowCount();
            // Exactly one row is a match; zero rows is a plain failure, and more than one row is
            // treated as ambiguous and rejected.
            if (count == 1) {
                // Lockout can only be checked here, after the badge row has produced a username.
                String uname = TypeUtilities.toString(authDataset.getValueAt(0, "username"));
                if (isLockedOut(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                            String.format("User '%s' is locked out", uname));
                    return null;
                }
                // With a password, the user is rebuilt from the authenticate query's row, so the
                // name, schedule and badge properties come from that query rather than from the
                // badge query.
                if (containsPassword) {
                    String pwd = (String) challenge.get(User.Password);
                    return authenticateUsernamePassword(con, uname, pwd);
                } else {
                    // Authentication succeeded.  Run the role listing query.
                    log.tracef("User %s authenticated, fetching roles...", uname);
                    List<String> roles = findRoles(con, uname);
                    log.trace("Found roles for " + uname + ": " + roles);

                    log.trace("Fetching extended properties...");
                    PropertySet extendedProps = findExtraProps(con, uname);

                    log.trace("Fetching contact info...");
                    List<ContactInfo> contactInfo = findContactInfo(con, uname);

                    log.trace("Fetching schedule adjustments");
                    List<ScheduleAdjustment> scheduleAdjust = findScheduleAdjustment(con, uname);


                    String profileName = getProfileName();
                    // The same assembly as the password path, but the optional columns are read
                    // from the badge query's single row.
                    BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles)
                            .setContactInfo(contactInfo)
                            .setScheduleAdjustments(scheduleAdjust);

                    set(user, User.FirstName, authDataset, "firstname");
                    set(user, User.LastName, authDataset, "lastname");
                    set(user, User.Schedule, authDataset, "schedule");
                    set(user, User.Language, authDataset, "language");
                    set(user, User.Notes, authDataset, "notes");
                    set(user, User.Badge, authDataset, "badge");

                    user.merge(extendedProps);

                    return user;
                }
            } else if (count > 1){
                // The badge matches several users, so it is rejected.
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format("User with badge '%s' is ambiguous - could be one of: %s", badge,
                        IntStream.range(0, count)
                                .mapToObj(i -> authDataset.getValueAt(i, "username"))
                                .map(TypeUtilities::toString)
                                .collect(Collectors.joining(", ", "'", "'"))
                ));
                // The joining collector quotes the whole list once. For example, two matching
                // users alice and bob are logged as 'alice, bob', not 'alice', 'bob'.
                return null;
            } else {
                // Authentication failed.
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
                return null;
            }
        } catch (SQLException e) {
            log.error("SQL exception during authentication", e);
            throw new Exception("SQL exception during authentication", e);
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * The username/password check comes first, so a challenge carrying a username, a password and
     * a badge takes the password path and the badge is ignored.
     */
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        if (challenge.containsUsernameAndPassword()) {
            return authenticateUsernamePassword(challenge);
        } else if (BadgeAuthChallenge.containsBadge(challenge)) {
            return authenticateBadge(challenge);
        } else {
            throw new Exception("Authentication using username and password or badge is required.");
        }
    }

    /**
     * Accepts any Connection, and the SRConnection callers satisfy it. Reads only the first column
     * of each row and keeps duplicates in query order; a blank query gives an empty list with a
     * rate-limited warning.
     */
    @Nonnull
    protected List<String> findRoles(Connection con, String uname)
            throws Exception {

        if (StringUtils.isBlank(listUserRolesQuery)) {
            LogUtil.logOncePerMinute(log, Level.WARN, "User role listing query not specified.");
            return Collections.emptyList();
        }

        List<String> roles = new ArrayList<>();
        PreparedStatement stmt = con.prepareStatement(listUserRolesQuery);
        stmt.setString(1, uname);
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
            roles.add(rs.getString(1));
        }

        rs.close();
        stmt.close();

        return roles;
    }

    /**
     * Column 0 is the type and column 1 the value; extra columns are ignored. Fewer than two
     * columns, or a failing SQL query, logs a warning and returns an empty list. A broken contact
     * query therefore never blocks a login, unlike the role and schedule queries, whose errors
     * propagate.
     */
    @Nonnull
    protected List<ContactInfo> findContactInfo(SRConnection con, String uname) throws Exception {
        if (StringUtils.isBlank(listContactInfoQuery)) {
            LogUtil.logOncePerMinute(log, Level.TRACE, "User contact info listing query not specified.");
            return Collections.emptyList();
        }

        try {
            Dataset ds = con.runPrepQuery(listContactInfoQuery, uname);
            if (ds.getColumnCount() >= 2) {
                List<ContactInfo> list = new ArrayList<>(ds.getRowCount());
                for (int r = 0; r < ds.getRowCount(); r++) {
                    String type = TypeUtilities.toString(ds.getValueAt(r, 0));
                    String value = TypeUtilities.toString(ds.getValueAt(r, 1));
                    list.add(new ContactInfo(type, value));
                }
                return list;
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, "Contact info query didn't return enough columns. Expected: Type (string), Value (string)");
            }
        } catch (SQLException e) {
            LogUtil.logOncePerMinute(log, Level.WARN, "Error in contact info SQL query." + e.getMessage());
        }

        return Collections.emptyList();
    }

    /**
     * Expects the columns in the order start, end, available, note, and reads them by position,
     * not by name. Extra columns are ignored, and fewer than four gives an empty list with a
     * warning. SQLExceptions propagate to the caller.
     */
    protected List<ScheduleAdjustment> findScheduleAdjustment(SRConnection con, String uname) throws Exception {
        if (StringUtils.isBlank(listScheduleAdjustmentsQuery)) {
            log.debug("User schedule adjustment listing query not specified.");
            return Collections.emptyList();
        }

        Dataset ds = con.runPrepQuery(listScheduleAdjustmentsQuery, uname);
        if (ds.getColumnCount() >= 4) {
            List<ScheduleAdjustment> list = new ArrayList<>(ds.getRowCount());
            for (int r = 0; r < ds.getRowCount(); r++) {
                Date start = TypeUtilities.toDate(ds.getValueAt(r, 0));
                Date end = TypeUtilities.toDate(ds.getValueAt(r, 1));
                Boolean available = TypeUtilities.toBool(ds.getValueAt(r, 2));
                String note = TypeUtilities.toString(ds.getValueAt(r, 3));
                list.add(new ScheduleAdjustment(start, end, available, note));
            }
            return list;
        } else {
            log.warn("Schedule adjustment query didn't return enough columns. " +
                    "Expected: Start (date), End (date), Available (boolean), Note (string)");
        }
        return Collections.emptyList();
    }

    /**
     * Each row pairs a property name (column 0) with a value (column 1). When no query is
     * configured this returns null, not an empty set.
     */
    protected PropertySet findExtraProps(SRConnection con, String uname)
            throws Exception {
        if (StringUtils.isBlank(listExtraPropsQuery)) {
            log.debug("User extra prop listing query not specified.");
            return null;
        }

        PropertySet ps = new BasicPropertySet();

        Dataset ds = con.runPrepQuery(listExtraPropsQuery, uname);
        if (ds.getColumnCount() >= 2) {
            for (int r = 0; r < ds.getRowCount(); r++) {
                String key = TypeUtilities.toString(ds.getValueAt(r, 0));
                GatewayContext context = getContext();
                // Only names known to the user source manager are kept; unknown names are skipped
                // with a debug message.
                Property<?> prop = context.getUserSourceManager().findUserProperty(key);
                if (prop != null) {
                    try {
                        Object obj = ds.getValueAt(r, 1);
                        // The raw value is coerced to the property's declared type. If the
                        // coercion or the set fails, only this row is dropped, with a warning, and
                        // the other rows still apply.
                        obj = TypeUtilities.coerceNullSafe(obj, prop.getType());
                        //noinspection unchecked
                        ps.set(new PropertyValue((Property) prop, obj));
                    } catch (Exception ex) {
                        log.warnf("Unable to cast property \"%s\" for user \"%s\" into a %s",
                                new Object[]{key, uname, prop.getType()}, ex);
                    }
                } else {
                    log.debugf("Found property \"%s\" that doesn't exist for user \"%s\"", key, uname);
                }
            }
        } else {
            log.warn("Extra props query didn't return enough columns");
        }

        return ps;
    }

    /**
     * Works in two phases: it first collects base users from the listing query's columns, then
     * enriches each user with roles, extra properties, contact info and schedule adjustments. With
     * N users this issues up to 4N further queries on one connection.
     */
    @Override
    @NotNull
    public Collection<User> getUsers() throws Exception {
        if (StringUtils.isBlank(listUsersQuery)) {
            log.warn("User listing query not specified.");
            return Collections.emptyList();
        }

        SRConnection con = null;
        try {
            con = getConnection();

            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(listUsersQuery);

            // Columns are found by name; the username falls back to column 1. The others use -1,
            // meaning absent, which the "> 0" checks below skip because JDBC columns start at 1.
            int usernameCol = findColumn(rs, "username", 1);
            int firstnameCol = findColumn(rs, "firstname", -1);
            int lastnameCol = findColumn(rs, "lastname", -1);
            int scheduleCol = findColumn(rs, "schedule", -1);
            int languageCol = findColumn(rs, "language", -1);
            int notesCol = findColumn(rs, "notes", -1);
            int badgeCol = findColumn(rs, "badge", -1);

            List<User> users = new ArrayList<>();

            while (rs.next()) {
                String username = rs.getString(usernameCol);

                List<String> roles = new ArrayList<>();
                List<ContactInfo> ci = new ArrayList<>();

                // Roles and contact info start as fresh mutable lists and are filled in the second
                // phase.
                String profileName = getName();
                User user = new BasicUser(profileName, username, roles, ci);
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

                if (badgeCol > 0) {
                    user.set(User.Badge, rs.getString(badgeCol));
                }

                users.add(user);
            }

            // The listing result set is closed before the per-user queries reuse the same
            // connection.
            rs.close();
            stmt.close();

            for (User user : users) {
                // Roles are appended to the collection returned by getRoles, which here is the
                // list passed to the constructor.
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
     * Returns def when the result set has no column of that name, which is what lets most listing
     * columns be optional.
     */
    private int findColumn(ResultSet rs, String columnName, int def) {
        try {
            return rs.findColumn(columnName);
        } catch (SQLException ignored) {
            return def;
        }
    }

    /**
     * An empty set: this source offers no edit operations, so users and roles can only change in
     * the database itself.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        return EnumSet.noneOf(UserSourceEditCapability.class);
    }

    /**
     * Returns the first column of every row, duplicates included. Unlike getUsers, SQLExceptions
     * propagate here unwrapped.
     */
    @Override
    @Nonnull
    @NotNull
    public Collection<String> getRoles() throws Exception {
        if (StringUtils.isBlank(listRolesQuery)) {
            LogUtil.logOncePerMinute(log, Level.WARN, "Role listing query not specified.");
            return Collections.emptyList();
        }

        Connection con = null;
        Statement stmt = null;
        try {
            log.tracef("Listing roles with query: %s", listRolesQuery);

            con = getConnection();

            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(listRolesQuery);
            ArrayList<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        } finally {
            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Each call fetches a new connection by datasource id; callers close it in their finally
     * blocks.
     */
    protected SRConnection getConnection()
            throws SQLException {
        return getContext().getDatasourceManager().getConnection(datasource);
    }

    /**
     * Like the other setters, this only stores the value; it takes effect on the next
     * authentication or listing call.
     */
    public void setDatasource(long id) {
        this.datasource = id;
    }

    public void setAuthenticateQuery(String query) {
        this.authenticateQuery = query;
    }
    
    public void setAuthenticateBadgeQuery(String authenticateBadgeQuery) {
		this.authenticateBadgeQuery = authenticateBadgeQuery;
	}
    
    public void setListRolesQuery(String query) {
        this.listRolesQuery = query;
    }

    public void setListUserRolesQuery(String query) {
        this.listUserRolesQuery = query;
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

    /**
     * A fixed label, independent of the profile name.
     */
    @Override
    public String toString() {
        return "Manual-mode DB User Source";
    }
}
