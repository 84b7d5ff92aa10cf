/*
 * Authenticates users and lists users and roles from a database, where each lookup is a
 * configurable SQL query set through the setters. Authentication dispatches on the challenge type.
 * A username/password challenge runs the authenticate query with the name and password. A badge
 * challenge runs the badge query, then either accepts the single matched user or re-checks a
 * supplied secret through the password path. Each authenticated or found user is then enriched by
 * setUserAttributes, which runs the role, extra-property, contact and schedule-adjustment queries
 * on the same connection. A blank or unset query disables its feature with a log message, and the
 * datasource name must be set before any connection is opened.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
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
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;

public class DatabaseExpertUserSource extends AbstractUserSourceProfile {

    /**
     * Column labels are looked up by name in user result sets and authentication datasets, so
     * queries may omit any of them. Only the username column has a positional fallback, to column
     * 1, and that fallback applies only in UserColumns.
     */
    protected static final String COL_USERNAME = "username";
    protected static final String COL_FIRST_NAME = "firstname";
    protected static final String COL_LAST_NAME = "lastname";
    protected static final String COL_SCHEDULE = "schedule";
    protected static final String COL_LANGUAGE = "language";
    protected static final String COL_NOTES = "notes";
    protected static final String COL_BADGE = "badge";
    protected static final String COL_USER_UUID = "useruuid";

    /**
     * Datasource name passed to the datasource manager in getConnection. Each public operation
     * opens one connection from it and closes it before returning.
     */
    String datasource;
    /**
     * Each query stays null until its setter runs, and every method treats null or blank as not
     * configured. The authenticate query takes username then password as parameters, and the badge
     * query takes the badge. The per-user queries take the username as their only parameter, while
     * the user and role listing queries take none.
     */
    String authenticateQuery;
    String authenticateBadgeQuery;
    String listUserRolesQuery;
    String listRolesQuery;
    String findUserQuery;
    String listUsersQuery;
    String listExtraPropsQuery;
    String listContactInfoQuery;
    String listScheduleAdjustmentsQuery;

    LoggerEx log;

    public DatabaseExpertUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        String name = getName();
        // The logger carries the profile name under the MDC key userSource, so log lines from
        // several profiles of this type can be told apart.
        log = LoggerEx.newBuilder()
            .mdcContext("userSource", name)
            .build("UserSource.DB_ManualMode");
    }

    /**
     * Copies row 0 of the named column into a user property as a string, so the caller must
     * already know the dataset has a row. An ArrayIndexOutOfBoundsException from the lookup is
     * treated as the column being absent and leaves the property unset.
     */
    protected void set(User user, Property<String> prop, Dataset dataset, String colName) {
        try {
            user.set(prop, TypeUtilities.toString(dataset.getValueAt(0, colName)));
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Punt, nothing to set.
        }
    }

    /**
     * Any returned row counts as success, and row 0 supplies the optional user columns. Zero rows
     * records a failed attempt, and when notifyFailedAttempt returns true a lockout message is
     * logged at most once per minute. Failure returns null rather than throwing. The connection
     * belongs to the caller because the badge path shares it.
     */
    private AuthenticatedUser authenticateUsernamePassword(SRConnection con, String uname, String pwd)
        throws Exception
    {
        Dataset authDataset = con.runPrepQuery(authenticateQuery, uname, pwd);

        boolean loggedIn = authDataset.getRowCount() > 0;
        if (loggedIn) {
            return createBasicAuthenticatedUser(con, authDataset, uname);
        }

        log.tracef("User %s authentication query returned zero rows: authentication failed.", uname);
        if (notifyFailedAttempt(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
        }

        return null;
    }

    /**
     * Configuration and lockout are checked before a connection is opened, so a locked-out user
     * never reaches the database. The connection is closed in finally whether the call succeeds,
     * fails or throws, and an SQLException is logged and rethrown wrapped.
     */
    private AuthenticatedUser authenticateUsernamePassword(SimpleAuthChallenge challenge)
        throws Exception
    {
        if (StringUtils.isBlank(authenticateQuery)) {
            log.warn("Authentication query not specified.");
            return null;
        }

        String uname = challenge.username();

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        }

        SRConnection con = null;
        try {
            con = getConnection();
            String pwd = challenge.password();
            return authenticateUsernamePassword( con, uname, pwd );
        }
        catch (SQLException e) {
            log.error("SQL exception during authentication", e);
            throw new Exception("SQL exception during authentication", e);
        }
        finally {
            DBUtilities.close(con);
        }
    }

    /**
     * The badge query must return a username column. Exactly one row identifies the user: with a
     * secret, the password path re-authenticates that username on the same connection; without
     * one, the badge row itself builds the user. Two or more rows are ambiguous and fail after
     * logging the candidates, and zero rows fail with only a trace message.
     */
    private AuthenticatedUser authenticateBadge(BadgeAuthChallenge challenge)
        throws Exception
    {
        if (StringUtils.isBlank(authenticateBadgeQuery)) {
            log.warn("Badge authentication query not specified.");
            return null;
        }

        boolean containsPassword = challenge.hasSecret();
        // A badge-plus-secret challenge needs the authenticate query, so without it the attempt
        // fails before any query runs, even when the badge query is set.
        if (containsPassword && StringUtils.isBlank(authenticateQuery)) {
            log.warn("Authentication query not specified.");
            return null;
        }

        String badge = challenge.badge();

        SRConnection con = null;
        try {
            con = getConnection();
            Dataset authDataset = con.runPrepQuery(authenticateBadgeQuery, badge);

            int count = authDataset.getRowCount();

            if (count == 1) {
                String uname = TypeUtilities.toString(authDataset.getValueAt(0, "username"));

                // Lockout can only be checked once the badge has resolved to a username, because
                // the lockout state is keyed by username.
                if (isLockedOut(uname)) {
                    LogUtil.logOncePerMinute(
                        log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname)
                    );
                    return null;
                }

                if (containsPassword) {
                    String pwd = challenge.secret();
                    return authenticateUsernamePassword( con, uname, pwd );
                }
                else {
                    // Badge-only login builds the user from row 0 of the badge dataset, so only
                    // the optional columns that the badge query selects get filled in.
                    return createBasicAuthenticatedUser( con, authDataset, uname );
                }
            }
            else if (count > 1) {
                // The prefix and suffix quote the whole joined list, not each name. For rows
                // alice, bob and carol the message ends with 'alice, bob, carol'.
                LogUtil.logOncePerMinute(
                    log,
                    Level.WARN,
                    Level.DEBUG,
                    String.format(
                        "User with badge '%s' is ambiguous - could be one of: %s",
                        badge,
                        IntStream
                            .range(0, count)
                            .mapToObj(i -> authDataset.getValueAt(i, "username"))
                            .map(TypeUtilities::toString)
                            .collect(Collectors.joining(", ", "'", "'"))
                    )
                );
                return null;
            }
            else {
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
                return null;
            }
        }
        catch (SQLException e) {
            log.error("SQL exception during authentication", e);
            throw new Exception("SQL exception during authentication", e);
        }
        finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Any other challenge type throws instead of returning null, so callers can tell an
     * unsupported challenge apart from a failed login.
     */
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        if (challenge instanceof SimpleAuthChallenge usernameAndPassword) {
            return authenticateUsernamePassword( usernameAndPassword );
        } else if (challenge instanceof BadgeAuthChallenge badgeChallenge) {
            return authenticateBadge( badgeChallenge );
        }
        // Otherwise, we don't know what this challenge type is...
        throw new Exception("Authentication using username and password or badge is required.");
    }

    /**
     * Uses plain JDBC on the shared connection and takes each row's first column as a role name,
     * in query order, keeping any duplicates. A blank query gives an empty list and a warning at
     * most once per minute.
     */
    protected @NonNull List<String> findRoles(Connection con, String uname) throws Exception {
        if (StringUtils.isBlank(listUserRolesQuery)) {
            LogUtil.logOncePerMinute(log, Level.WARN, "User role listing query not specified.");
            return Collections.emptyList();
        }

        List<String> roles = new ArrayList<>();
        try (PreparedStatement stmt = con.prepareStatement(listUserRolesQuery)) {
            stmt.setString(1, uname);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return roles;
    }

    /**
     * Reads type from column 0 and value from column 1 by position, ignoring any extra columns.
     * Unlike the other per-user lookups, an SQLException here is logged and swallowed and an empty
     * list is returned, so a failing contact query does not abort authentication or user lookup.
     */
    protected @NonNull List<ContactInfo> findContactInfo(SRConnection con, String uname) {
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
            }

            LogUtil.logOncePerMinute(log, Level.WARN, "Contact info query didn't return enough columns. "
                    + "Expected: Type (string), Value (string)");
        }
        catch (SQLException e) {
            LogUtil.logOncePerMinute(log, Level.WARN, "Error in contact info SQL query." + e.getMessage());
        }

        return Collections.emptyList();
    }

    /**
     * Columns are read by position as start date, end date, available flag and note. With fewer
     * than four columns a warning is logged and an empty list returned. SQL errors propagate, so a
     * failing query fails the whole user load.
     */
    protected List<ScheduleAdjustment> findScheduleAdjustment(SRConnection con, String uname)
        throws Exception
    {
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
        }

        log.warn("Schedule adjustment query didn't return enough columns. "
            + "Expected: Start (date), End (date), Available (boolean), Note (string)");

        return Collections.emptyList();
    }

    /**
     * Returns null rather than an empty set when the query is blank. Otherwise each row is a pair:
     * column 0 names a user property registered with the user source manager, and column 1 holds
     * its value, coerced to that property's type. Unknown keys are skipped with a debug message,
     * and a value that fails coercion is logged and skipped without stopping the remaining rows.
     */
    protected PropertySet findExtraProps(SRConnection con, String uname) throws Exception {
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


                Property<?> prop = context.getUserSourceManager().findUserProperty(key);
                if (prop != null) {
                    try {
                        Object obj = ds.getValueAt(r, 1);
                        Object coerced = TypeUtilities.coerceNullSafe(obj, prop.getType());
                        ps.set(new PropertyValue(prop, coerced));
                    }
                    catch (Exception ex) {
                        log.warnf("Unable to cast property \"%s\" for user \"%s\" into a %s",
                                  new Object[]{key, uname, prop.getType()},
                                  ex);
                    }
                }
                else {
                    log.debugf("Found property \"%s\" that doesn't exist for user \"%s\"", key, uname);
                }
            }
        }
        else {
            log.warn("Extra props query didn't return enough columns");
        }

        return ps;
    }

    /**
     * Runs in two passes. First every row is mapped to a user while the listing result set is
     * open; the per-user queries then run only after that result set is closed. With all per-user
     * queries set, 10 users cost 1 + 4×10 = 41 queries on one connection. SQL errors are logged
     * and rethrown wrapped.
     */
    protected @NonNull Collection<User> getUsers(SRConnection con) throws Exception {
        if (StringUtils.isBlank(listUsersQuery)) {
            log.warn("User listing query not specified.");
            return Collections.emptyList();
        }

        try {
            List<User> users = new ArrayList<>();
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery(listUsersQuery))
            {
                // Column positions are resolved once from the result set, not for every row.
                UserColumns userColumns = UserColumns.of(rs);
                while (rs.next()) {
                    users.add(createBasicUser(rs, userColumns));
                }
            }
            for (User user : users) {
                setUserAttributes(con, (BasicUser) user);
            }
            return users;
        }
        catch (SQLException e) {
            log.error("SQL exception during user listing", e);
            throw new Exception("SQL exception during user listing", e);
        }
    }

    @Override
    public @NonNull Collection<User> getUsers() throws Exception {
        // The connection is closed by try-with-resources after the users and all their attributes
        // are loaded.
        try (SRConnection con = getConnection()) {
            return getUsers(con);
        }
    }

    /**
     * When no find-user query is set (null or blank, like the other queries), this falls
     * back to loading every user and matching the username case-insensitively.
     */
    protected @NonNull Optional<User> getUser(String userName, SRConnection con) throws Exception {
        if (StringUtils.isBlank(findUserQuery)) {
            log.warn("Find user query not specified.");
            return getUsers(con)
                .stream()
                .filter(user ->StringUtils.equalsIgnoreCase(user.get(User.Username), userName))
                .findFirst();
        }

        try {

            BasicUser user = null;
            try (PreparedStatement ps = con.prepareStatement(findUserQuery)) {

                ps.setString(1, userName);
                try (ResultSet rs = ps.executeQuery()) {
                    UserColumns userColumns = UserColumns.of(rs);
                    // Only the first row is used, and any further rows returned for the name are
                    // ignored.
                    if (rs.next()) {
                        user = createBasicUser(rs, userColumns);
                    }
                }
            }

            // setUserAttributes does nothing for null, so an unknown name yields an empty Optional
            // without running the per-user queries.
            setUserAttributes(con, user);

            return Optional.ofNullable(user);
        }
        catch (SQLException e) {
            String message = String.format("SQL exception during find user [userName='%s']", userName);
            log.error(message, e);
            throw new Exception(message, e);
        }
    }

    @Override
    public @NonNull Optional<User> getUser(String userName) throws Exception {
        try (SRConnection con = getConnection()) {
            return getUser(userName, con);
        }
    }

    /**
     * Returns the 1-based JDBC index of a column label, or def when the driver reports the label
     * missing with an SQLException. Callers pass 1 to fall back to the first column, or -1 to mark
     * an optional column as absent, which the later checks for values greater than 0 skip.
     */
    private static int findColumn(ResultSet rs, String columnName, int def) {
        try {
            return rs.findColumn(columnName);
        }
        catch (SQLException ignored) { return def; }
    }

    @Override
    public @NonNull Collection<Role> getRoles() throws Exception {
        // Unlike the user methods, a failure past this check propagates unwrapped, and roles are
        // returned without any per-role lookups.
        if (StringUtils.isBlank(listRolesQuery)) {
            LogUtil.logOncePerMinute(log, Level.WARN, "Role listing query not specified.");
            return Collections.emptyList();
        }

        Connection con = null;
        Statement stmt = null;
        try {
            log.tracef("Listing roles with query: %s",listRolesQuery);
            con = getConnection();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(listRolesQuery);

            List<Role> list = new ArrayList<>();

            while (rs.next()) {
                list.add(createBasicRole(rs));
            }

            return list;
        }
        finally {
            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Callers own the returned connection and must close it, either through try-with-resources or
     * DBUtilities.close.
     */
    protected SRConnection getConnection() throws SQLException {
        return getContext().getDatasourceManager().getConnection(datasource);
    }

    /**
     * The setters store their values as given and do no checking here. A blank value is only
     * noticed when the matching operation runs and logs that its query is not specified.
     */
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setAuthenticateQuery(String authenticateQuery) {
        this.authenticateQuery = authenticateQuery;
    }

    public void setAuthenticateBadgeQuery(String authenticateBadgeQuery) {
        this.authenticateBadgeQuery = authenticateBadgeQuery;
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

    public void setFindUserQuery(String findUserQuery) {
        this.findUserQuery = findUserQuery;
    }

    public void setListUsersQuery(String listUsersQuery) {
        this.listUsersQuery = listUsersQuery;
    }

    @Override
    public String toString() {
        return "Manual-mode DB User Source";
    }

    /**
     * Fills roles, extra properties, contact info and schedule adjustments, in that order, all on
     * the caller's connection. Roles are appended to the user's existing list, while contact info
     * and schedule adjustments replace whatever was set before. A null user is ignored.
     */
    private void setUserAttributes(SRConnection con, BasicUser user) throws Exception {
        if (user != null) {
            String username = user.get(User.Username);
            log.trace("Fetching roles...");
            List<String> roles = findRoles(con, username);
            user.getRoles().addAll(roles);
            log.tracef("Found roles for %s: %s", username, roles);

            log.trace("Fetching extended properties...");
            PropertySet extraProps = findExtraProps(con, username);
            user.merge(extraProps);
            log.tracef("Found extended properties for %s: %s", username, extraProps);

            log.trace("Fetching contact info...");
            List<ContactInfo> ci = findContactInfo(con, username);
            user.setContactInfo(ci);
            log.tracef("Found contact info for %s: %s", username, ci);

            log.trace("Fetching schedule adjustments...");
            List<ScheduleAdjustment> sa = findScheduleAdjustment(con, username);
            user.setScheduleAdjustments(sa);
            log.tracef("Found schedule adjustments for %s: %s", username, sa);
        }
    }

    /**
     * The name comes from a rolename column, or column 1 when there is none. The id is the
     * roleuuid column when present, otherwise the name. For example, a row with rolename Operators
     * and no roleuuid gives a role whose id and name are both Operators.
     */
    private BasicRole createBasicRole(ResultSet rs) throws SQLException {
        int rolenameCol = findColumn(rs, "rolename", 1);
        int roleuuidCol = findColumn(rs, "roleuuid", -1);

        String rolename = rs.getString(rolenameCol);
        String roleId;
        if (roleuuidCol > 0) {
            roleId = rs.getString(roleuuidCol);
        } else {
            roleId = rolename;
        }

        BasicRole role = new BasicRole(getProfileName(), roleId);
        role.setName(rolename);

        return role;
    }

    /**
     * Holds column indexes resolved once per result set. Username falls back to column 1, and
     * every other field is -1 when its column is absent.
     */
    private record UserColumns(
        int usernameCol,
        int firstnameCol,
        int lastnameCol,
        int scheduleCol,
        int languageCol,
        int notesCol,
        int badgeCol,
        int useruuidCol
    ) {
        public static UserColumns of(ResultSet rs) throws SQLException {
            return new UserColumns(
                findColumn(rs, COL_USERNAME, 1),
                findColumn(rs, COL_FIRST_NAME, -1),
                findColumn(rs, COL_LAST_NAME, -1),
                findColumn(rs, COL_SCHEDULE, -1),
                findColumn(rs, COL_LANGUAGE, -1),
                findColumn(rs, COL_NOTES, -1),
                findColumn(rs, COL_BADGE, -1),
                findColumn(rs, COL_USER_UUID, -1)
            );
        }
    }

    /**
     * The id is the useruuid value when that column exists, otherwise the username, so a query
     * returning only usernames gives users whose id equals their name. Optional columns are copied
     * only when found, and roles and the other attributes are added later by setUserAttributes.
     */
    private BasicUser createBasicUser(ResultSet rs, UserColumns userColumns) throws SQLException {
        String username = rs.getString(userColumns.usernameCol);
        String userId;
        if (userColumns.useruuidCol > 0) {
            userId = rs.getString(userColumns.useruuidCol);
        } else {
            userId = username;
        }

        BasicUser user = new BasicUser(getProfileName(), userId, new ArrayList<>(), new ArrayList<>());
        user.set(User.Username, username);

        if (userColumns.firstnameCol > 0) {
            user.set(User.FirstName, rs.getString(userColumns.firstnameCol));
        }
        if (userColumns.lastnameCol > 0) {
            user.set(User.LastName, rs.getString(userColumns.lastnameCol));
        }
        if (userColumns.notesCol > 0) {
            user.set(User.Notes, rs.getString(userColumns.notesCol));
        }
        if (userColumns.scheduleCol > 0) {
            user.set(User.Schedule, rs.getString(userColumns.scheduleCol));
        }
        if (userColumns.languageCol > 0) {
            user.set(User.Language, rs.getString(userColumns.languageCol));
        }
        if (userColumns.badgeCol > 0) {
            user.set(User.Badge, rs.getString(userColumns.badgeCol));
        }

        return user;
    }

    /**
     * Builds the user from row 0 of an authentication dataset, taking the username from the
     * argument rather than from the dataset.
     */
    private BasicAuthenticatedUser createBasicAuthenticatedUser(SRConnection con, Dataset dataset, String uname)
        throws Exception
    {
        String userId = uname;
        try {
            // A missing useruuid column leaves userId equal to uname. When the column is present,
            // its row-0 value is converted with TypeUtilities.toString.
            userId = TypeUtilities.toString(dataset.getValueAt(0, COL_USER_UUID));
        }
        catch (ArrayIndexOutOfBoundsException e) { /* So... the 'useruuid' column wasn't present */ }

        String profileName = getProfileName();
        BasicAuthenticatedUser user = new BasicAuthenticatedUser( profileName, userId, uname, new ArrayList<>());

        set(user, User.FirstName, dataset, COL_FIRST_NAME);
        set(user, User.LastName,  dataset, COL_LAST_NAME);
        set(user, User.Schedule,  dataset, COL_SCHEDULE);
        set(user, User.Language,  dataset, COL_LANGUAGE);
        set(user, User.Notes,     dataset, COL_NOTES);
        set(user, User.Badge,     dataset, COL_BADGE);

        // The roles and other per-user data are loaded on the authentication connection, so they
        // reflect the database at the moment of login.
        setUserAttributes(con, user);

        return user;
    }
}
