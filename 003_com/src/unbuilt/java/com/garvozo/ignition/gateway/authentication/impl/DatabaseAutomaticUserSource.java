/*
 * Provides a user source whose users, roles and per-user details live in six database tables that
 * it creates or verifies itself, all named with a configurable prefix. validateTables hands
 * createTablesTask to the execution manager. The public query and edit methods reach the database
 * through ds(), which blocks in waitForTables until that task has cleared the validating flag
 * under the createTablesTask monitor. Authentication matches a SecurityUtils.sha1String hash of
 * the supplied password, or a badge, against the users table. It then fills in roles, contact
 * info, schedule adjustments and extra properties with one prepared statement per child table.
 * User edits run with auto-commit off, so a user row and its child rows are committed together.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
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
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * <p>
 * User source based on a database. This user source builds the schema for the user
 * source.
 */
public class DatabaseAutomaticUserSource extends AbstractUserSourceProfile {

    /**
     * Logger whose ident object is set in the constructor to an object carrying this profile's
     * name.
     */
    LoggerEx log = LogUtil.getLogger("UserSource.DB_AutomaticMode");

    /**
     * Id of the Datasource, looked up again through the datasource manager on every ds() call and
     * during table creation.
     */
    private long databaseId;

    /**
     * Prepended to every table name, so a prefix of "app_" gives tables such as "app_users" and
     * "app_user_rl". setPrefix keeps "" unless it is given a non-blank value.
     */
    private String prefix = "";

    /**
     * Starts true so that callers block until createTables has run. It is cleared only in the
     * outermost finally of createTables, and no shown code sets it back to true.
     */
    private boolean validating = true;
    /**
     * True only after all six tables were verified; written before validating is cleared.
     */
    private boolean validated = false;
    /**
     * Cause reported by waitForTables when validation finished without success.
     */
    private Throwable validationError = null;

    /**
     * The same Runnable serves as the job handed to the execution manager and as the monitor for
     * wait/notifyAll. This way the waiters and the task always synchronize on one object.
     */
    private final Runnable createTablesTask;

    public DatabaseAutomaticUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        // Copied into a final local so the anonymous ident object below can capture the profile
        // name as it is at construction time.
        final String name = getName();
        createTablesTask = this::createTables;
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
    }


    /**
     * Block the current calling thread while our tables are validated.
     *
     * @throws IllegalStateException if the tables are still being validated after two minutes, or
     * 	                             if the table validation encountered an unrecoverable error
     */
    private void waitForTables() throws Exception {
        // The check of validating and the wait must happen under the same lock that createTables
        // takes before notifying. Otherwise a notify could fall between the check and the wait,
        // and Object.wait would throw IllegalMonitorStateException without the lock.
        synchronized (createTablesTask) {
            if (validating) {
                try {
                    log.trace("Waiting for table creation");
                    // A single timed wait of 120000 ms (two minutes), not a loop. After it
                    // returns, the flags below decide the outcome, whether it ended by notify,
                    // timeout or interruption.
                    createTablesTask.wait(120000L);
                } catch(InterruptedException ie) {
                    // Ignored
                }
                // Still validating after the wait means createTables has not reached its final
                // block within two minutes.
                if (validating) {
                    throw new IllegalStateException("Timeout, validating tables taking too long.");
                }
                // Validation finished but did not succeed; the stored validationError becomes the
                // cause.
                if (!validated) {
                    throw new IllegalStateException("Unable to successfully validate table structure", validationError);
                }
            }
        }
    }

    /**
     * Kick off table validation
     */
    public void validateTables() {
        // Schedules createTablesTask on the gateway execution manager. Until it completes, every
        // ds() caller waits in waitForTables. createTables reads prefix and databaseId when it
        // runs, so both setters must be called before this.
        getContext().getExecutionManager().executeOnce(createTablesTask);
    }

    /**
     * Create/verify the tables in the db, then wake up any threads waiting for validation.
     */
    private void createTables() {
        // The two nested finally blocks split the work. The inner one records whether validation
        // succeeded. The outer one always clears validating and wakes waiters, even after an early
        // return or an exception.
        try {
            // Repeat runs after a success do nothing, but the outer finally still clears the flag
            // and notifies.
            if (validated)
                return;

            // Becomes true only after every verifyAndUpdate call below returns normally.
            boolean valid = false;
            try {
                Datasource ds = getContext().getDatasourceManager().getDatasource(databaseId);
                // With no datasource for the id, the error is stored and the method returns. The
                // inner finally then leaves validated false, so waiters get an
                // IllegalStateException with this cause.
                if (ds == null) {
                    validationError = new Exception("Error verifying database user source, database \"" + databaseId + "\" doesn't exist.");
                    log.error(validationError.getMessage());
                    return;
                }

                // Main user row. Its auto-increment id is the value every child table stores in
                // user_id, and the indexed username is what the login and badge queries select on.
                DBTableSchema userTable = new DBTableSchema(prefix + "users", ds.getTranslator());
                userTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                userTable.addRequiredColumn("username", DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
                userTable.addRequiredColumn("passwd", DataType.String, EnumSet.of(ColumnProperty.NotNull));
                userTable.addRequiredColumn("fname", DataType.String);
                userTable.addRequiredColumn("lname", DataType.String);
                userTable.addRequiredColumn("notes", DataType.String);
                userTable.addRequiredColumn("schedule", DataType.String);
                userTable.addRequiredColumn("language", DataType.String);
                userTable.addRequiredColumn("badge", DataType.String);

                // Role names keyed by auto-increment id; user_rl links them to users by id.
                DBTableSchema rolesTable = new DBTableSchema(prefix + "roles", ds.getTranslator());
                rolesTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                rolesTable.addRequiredColumn("role_name", DataType.String, EnumSet.of(ColumnProperty.NotNull));

                // Pure join table: one row per user-role pair, without a key column of its own.
                DBTableSchema mapTable = new DBTableSchema(prefix + "user_rl", ds.getTranslator());
                mapTable.addRequiredColumn("user_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
                mapTable.addRequiredColumn("role_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));

                // sort_order keeps contact entries in the order of the user's list;
                // insertExtraRows writes it and the contact query orders by it.
                DBTableSchema ciTable = new DBTableSchema(prefix + "user_ci", ds.getTranslator());
                ciTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                ciTable.addRequiredColumn("user_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
                ciTable.addRequiredColumn("contact_type", DataType.String, EnumSet.of(ColumnProperty.NotNull));
                ciTable.addRequiredColumn("contact_value", DataType.String);
                ciTable.addRequiredColumn("sort_order", DataType.Int4);

                // Schedule adjustments: a date range, an availability flag and a note per row.
                DBTableSchema saTable = new DBTableSchema(prefix + "user_sa", ds.getTranslator());
                saTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                saTable.addRequiredColumn("user_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
                saTable.addRequiredColumn("start_date", DataType.DateTime);
                saTable.addRequiredColumn("end_date", DataType.DateTime);
                saTable.addRequiredColumn("is_available", DataType.Boolean);
                saTable.addRequiredColumn("entry_note", DataType.String);

                // Extra user properties stored as name/value strings; loadExtraProps maps names
                // back to registered properties.
                DBTableSchema exTable = new DBTableSchema(prefix + "user_ex", ds.getTranslator());
                exTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                exTable.addRequiredColumn("user_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
                exTable.addRequiredColumn("prop_name", DataType.String, EnumSet.of(ColumnProperty.NotNull));
                exTable.addRequiredColumn("prop_value", DataType.String);

                Connection con = null;
                try {
                    con = ds.getConnection();

                    log.debug("Attempting to created tables");
                    // Tables are verified in this order on one connection. The first exception
                    // skips the rest and leaves valid false.
                    userTable.verifyAndUpdate(con);
                    rolesTable.verifyAndUpdate(con);
                    mapTable.verifyAndUpdate(con);
                    ciTable.verifyAndUpdate(con);
                    saTable.verifyAndUpdate(con);
                    exTable.verifyAndUpdate(con);
                    log.debug("Successfully created tables");
                    valid = true;
                } catch (Exception ex) {
                    log.error("Unable to create tables for automatic database user source.", ex);
                    // Kept so waitForTables can attach it as the cause of its
                    // IllegalStateException.
                    this.validationError = ex;
                } finally {
                    // Closes the connection whether verification succeeded or failed.
                    DBUtilities.close(con);
                }
            } finally {
                // Written before the outer finally releases the lock. A thread woken from the wait
                // then sees this value through the monitor's happens-before ordering.
                validated = valid;
            }
        } finally {
            // Taking the monitor is required for notifyAll. Waking all waiters lets every thread
            // blocked in waitForTables re-check the flags.
            synchronized (createTablesTask) {
                validating = false;
                createTablesTask.notifyAll();
            }
        } 
    }


    /**
     * Selects eight user columns in exactly the order UserCreator reads them by position (1 to 8).
     * Reordering these calls would shift fields into the wrong User properties.
     */
    private DBQuery createAuthQuery(String q) {
        DBQuery query = new DBQuery(q);
        query.addTable(prefix + "users");
        query.addReturnColumn("id", SQLType.INTEGER);
        query.addReturnColumn("username", SQLType.VARCHAR);
        query.addReturnColumn("fname", SQLType.VARCHAR);
        query.addReturnColumn("lname", SQLType.VARCHAR);
        query.addReturnColumn("notes", SQLType.VARCHAR);
        query.addReturnColumn("schedule", SQLType.VARCHAR);
        query.addReturnColumn("language", SQLType.VARCHAR);
        query.addReturnColumn("badge", SQLType.VARCHAR);
        return query;
    }

    /**
     * Runs the four child-table queries in turn with the quote character q. Each prepared
     * statement fills one part of the given user before it is closed. The result is stamped with
     * the current time.
     */
    private AuthenticatedUser createAuthenticatedUser(String q, Connection con, User user) throws SQLException {
        PreparedStatement stmt = con.prepareStatement(createRoleQuery(q));
        loadRoles(user, stmt);
        stmt.close();

        stmt = con.prepareStatement(createContactInfoQuery(q));
        loadContactInfo(user, stmt);
        stmt.close();

        stmt = con.prepareStatement(createScheduleAdjustmentQuery(q));
        loadScheduleAdjustments(user, stmt);
        stmt.close();

        stmt = con.prepareStatement(createExtraPropsQuery(q));
        loadExtraProps(user, stmt);
        stmt.close();

        return new BasicAuthenticatedUser(user, new Date());
    }


    /**
     * Succeeds only when a row matches both the username and the stored hash. An empty result
     * counts as a failed attempt through notifyFailedAttempt, and a true return from that call is
     * logged as a new lockout.
     */
    @Nullable
    private AuthenticatedUser authenticate(Datasource ds, Connection con, String username, String sha1Pwd) throws SQLException {
        // Quote character supplied by the datasource's translator, used both by DBQuery and by the
        // hand-written child queries.
        String q = ds.getTranslator().getColumnQuoteChar();

        DBQuery query = createAuthQuery(q);
        query.addWhereClause(query.equal("username", username));
        // The hash is compared as a VARCHAR against the passwd column, which addUser and alterUser
        // fill with the same sha1String hashing.
        query.addWhereClause(query.equal("passwd", sha1Pwd, SQLType.VARCHAR));

        List<User> ret = query.execute(con, false, new UserCreator());
        if (ret.isEmpty()) {
            log.debugf("Authentication query for user %s returned zero rows.", username);

            if (notifyFailedAttempt(username)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                                         String.format("User '%s' is now locked out", username));
            }
            return null;
        }

        // When more than one row matches, only the first is used.
        User user = ret.get(0);
        return createAuthenticatedUser(q, con, user);
    }

    /**
     * The lockout check comes before any query, so a locked-out user gets null without touching
     * the users table and without another failed attempt being recorded. ds() is still called
     * first and may block on table validation.
     */
    @Nullable
    private AuthenticatedUser authenticateUsernamePassword(AuthChallenge challenge) throws Exception {
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        Datasource ds = ds();
        String username = challenge.get(User.Username);

        if (isLockedOut(username)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                                     String.format("User '%s' is locked out", username));
            return null;
        }

        // The plain password is hashed here so that only the hash reaches the query.
        String sha1Pwd = SecurityUtils.sha1String(challenge.get(User.Password));
        // try-with-resources closes the connection after authenticate and its child queries
        // finish.
        try (Connection con = ds.getConnection()) {
            return authenticate(ds, con, username, sha1Pwd);
        }
    }

    /**
     * Looks the user up by badge alone, then applies the lockout check and, if a password was also
     * supplied, the full password check.
     */
    @Nullable
    private AuthenticatedUser authenticateBadge(AuthChallenge challenge) throws Exception {
        if (!BadgeAuthChallenge.containsBadge(challenge)) {
            throw new Exception("Authentication using badge is required.");
        }

        Datasource ds = ds();
        String badge = challenge.get(User.Badge);
        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = createAuthQuery(q);
        // The badge is the only filter, so several users sharing a badge all come back.
        query.addWhereClause(query.equal("badge", badge));

        Connection con = null;
        try {
            con = ds.getConnection();
            List<User> ret = query.execute(con, false, new UserCreator());
            if (ret.isEmpty()) {
                log.debug("Authentication query for user with badge returned zero rows.");
                return null;
            }

            // An ambiguous badge is refused. joining(", ", "'", "'") quotes the whole list once,
            // so users a and b are logged as 'a, b'.
            if (ret.size() > 1) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                                         String.format("User badge is ambiguous - could be one of: %s",
                                                       ret.stream()
                                                          .map(u -> u.get(User.Username))
                                                          .collect(Collectors.joining(", ", "'", "'"))));
                return null;
            }

            User user = ret.get(0);

            String username = user.get(User.Username);
            // The lockout check must come after the lookup, because the username is only known
            // from the matched row.
            if (isLockedOut(username)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                                         String.format("User '%s' is locked out", username));
                return null;
            }

            // With a password present, the normal username-and-password check reruns over the same
            // connection, so a wrong password counts as a failed attempt. Without one, the badge
            // match alone authenticates.
            if (challenge.contains(User.Password)) {
                String sha1Pwd = SecurityUtils.sha1String(challenge.get(User.Password));
                return authenticate(ds, con, username, sha1Pwd);
            } else {
                return createAuthenticatedUser(q, con, user);
            }
        } finally {
            DBUtilities.close(con);
        }
    }


    /**
     * Username and password take precedence: a challenge carrying both those and a badge goes
     * through the password path. A badge plus a password without a username goes to the badge
     * path.
     */
    @Nullable
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {

        if (challenge.containsUsernameAndPassword()) {
            return authenticateUsernamePassword(challenge);
        }

        if (BadgeAuthChallenge.containsBadge(challenge)) {
            return authenticateBadge(challenge);
        }

        throw new Exception("Authentication using username and password or badge is required.");
    }

    /**
     * Each of the four child queries is prepared once and reused for every user. N users therefore
     * cost 1 + 4N queries, so 10 users run 41.
     */
    @Nonnull
    @Override
    public Collection<User> getUsers() throws Exception {
        Datasource ds = ds();

        String q = ds.getTranslator().getColumnQuoteChar();
        // Same eight columns in the same order as createAuthQuery, because UserCreator reads them
        // by position.
        DBQuery query = new DBQuery(q);
        query.addTable(prefix + "users");
        query.addReturnColumn("id", SQLType.INTEGER);
        query.addReturnColumn("username", SQLType.VARCHAR);
        query.addReturnColumn("fname", SQLType.VARCHAR);
        query.addReturnColumn("lname", SQLType.VARCHAR);
        query.addReturnColumn("notes", SQLType.VARCHAR);
        query.addReturnColumn("schedule", SQLType.VARCHAR);
        query.addReturnColumn("language", SQLType.VARCHAR);
        query.addReturnColumn("badge", SQLType.VARCHAR);
        // Results are ordered by username.
        query.addOrderBy("username", true);

        Connection con = null;
        PreparedStatement stmt;

        try {
            con = ds.getConnection();

            List<User> users = query.execute(con, false, new UserCreator());

            stmt = con.prepareStatement(createRoleQuery(q));
            for (User user : users) {
                loadRoles(user, stmt);
            }
            stmt.close();

            stmt = con.prepareStatement(createContactInfoQuery(q));
            for (User user : users) {
                loadContactInfo(user, stmt);
            }
            stmt.close();

            stmt = con.prepareStatement(createScheduleAdjustmentQuery(q));
            for (User user : users) {
                loadScheduleAdjustments(user, stmt);
            }
            stmt.close();

            stmt = con.prepareStatement(createExtraPropsQuery(q));
            for (User user : users) {
                loadExtraProps(user, stmt);
            }
            stmt.close();

            return users;
        } finally {
            DBUtilities.close(con);
        }
    }


    /**
     * Binds the user's id as the single parameter and casts it to Integer, so it expects the id
     * type UserCreator assigns. Roles are appended to the user's existing list, which UserCreator
     * creates empty.
     */
    private void loadRoles(User user, PreparedStatement stmt) throws SQLException {
        // Unboxing to int requires a non-null id.
        int id = (Integer) user.getId();
        stmt.setInt(1, id);

        try (ResultSet rs = stmt.executeQuery()) {

	        while (rs.next()) {
	            String s = rs.getString(1);
	            user.getRoles().add(s);
	        }
        }
    }


    /**
     * Replaces the user's contact list with rows in sort_order order. The cast requires a
     * BasicUser, which is what UserCreator builds.
     */
    private void loadContactInfo(User user, PreparedStatement stmt) throws SQLException {
        int id = (Integer) user.getId();
        stmt.setInt(1, id);

        try (ResultSet rs = stmt.executeQuery()) {
        	
            List<ContactInfo> list = new ArrayList<>();

            while (rs.next()) {
                String type = rs.getString(1);
                String value = rs.getString(2);
                list.add(new ContactInfo(type, value));
            }

            ((BasicUser) user).setContactInfo(list);
        }
    }


    /**
     * Replaces the user's schedule adjustments, ordered by start date. getTimestamp yields null
     * for SQL NULL dates, and getBoolean yields false for a NULL flag.
     */
    private static void loadScheduleAdjustments(User user, PreparedStatement stmt) throws SQLException {
        int id = (Integer) user.getId();
        stmt.setInt(1, id);

        try (ResultSet rs = stmt.executeQuery()) {
        	
            List<ScheduleAdjustment> list = new ArrayList<>();

            while (rs.next()) {
                Date start = rs.getTimestamp(1);
                Date end = rs.getTimestamp(2);
                Boolean isAvailable = rs.getBoolean(3);
                String note = rs.getString(4);
                list.add(new ScheduleAdjustment(start, end, isAvailable, note));
            }

            ((BasicUser) user).setScheduleAdjustments(list);
        }
    }


    /**
     * A property name not found among the user source manager's registered properties is skipped.
     * Matching values are set as raw strings inside a PropertyValue.
     */
    private void loadExtraProps(User user, PreparedStatement stmt) throws SQLException {
        int id = (Integer) user.getId();
        stmt.setInt(1, id);

        try (ResultSet rs = stmt.executeQuery()) {
        	
            while (rs.next()) {
                String name = rs.getString(1);
                String value = rs.getString(2);

                Property<?> prop = getContext().getUserSourceManager().findUserProperty(name);
                if (prop != null) {
                    //noinspection GenericTypeMayBeInferred
                    user.set(new PropertyValue(prop, value));
                }
            }
        }
    }


    /**
     * Formats the template first, then replaces every backtick in the result with q. For example,
     * q "\"" and prefix "p_" turn `%susers` into "p_users" wrapped in double quotes. Backticks
     * inside the arguments are replaced too.
     */
    private static String query(String q, String base, Object... args) {
        String ret = String.format(base, args);
        return ret.replace("`", q);
    }

    /**
     * Waits for table validation, then resolves the datasource anew so a missing database is
     * reported on each call.
     */
    private Datasource ds() throws Exception {
        waitForTables();

        Datasource ds = getContext().getDatasourceManager().getDatasource(databaseId);
        if (ds == null) {
            throw new Exception("Database " + databaseId + " doesn't exist");
        }
        return ds;
    }


    /**
     * Finds a user's role names by joining roles to the mapping rows for that user id. %1$s reuses
     * the single prefix argument for all three table names.
     */
    private String createRoleQuery(String q) {
        return query(q, "SELECT g.`role_name` FROM `%1$sroles` g " +
                        "JOIN `%1$suser_rl` ug ON g.`id`=ug.`role_id` " +
                        "JOIN `%1$susers` u ON u.`id`=ug.`user_id` WHERE u.`id`=?", prefix);
    }

    /**
     * Ordered by sort_order, so contacts come back in the order insertExtraRows stored them.
     */
    private String createContactInfoQuery(String q) {
        return query(q, "SELECT `contact_type`, `contact_value` FROM `%suser_ci` WHERE `user_id`=? ORDER BY `sort_order`", prefix);
    }

    /**
     * Ordered by start_date, so adjustments come back chronologically.
     */
    private String createScheduleAdjustmentQuery(String q) {
        return query(q, "SELECT `start_date`, `end_date`, `is_available`, `entry_note` FROM `%suser_sa` WHERE `user_id`=? ORDER BY `start_date`", prefix);
    }

    /**
     * Unordered; loadExtraProps applies each row as it arrives.
     */
    private String createExtraPropsQuery(String q) {
        return query(q, "SELECT `prop_name`, `prop_value` FROM `%suser_ex` WHERE `user_id`=?", prefix);
    }


    /**
     * Returns all role names, sorted by name.
     */
    @Nonnull
    @Override
    public Collection<String> getRoles() throws Exception {
        Datasource ds = ds();

        DBQuery query = new DBQuery(ds.getTranslator().getColumnQuoteChar());
        query.addTable(prefix + "roles");
        query.addReturnColumn("role_name", SQLType.VARCHAR);
        query.addOrderBy("role_name", true);

        Connection con = ds.getConnection();
        return query.execute(con, true, DBQuery.TO_STRING);
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // Advertises every edit capability, matching the add, alter and remove methods below.
        return EnumSet.allOf(UserSourceEditCapability.class);
    }

    /**
     * Loads every username and checks the list with String equality, which is case-sensitive. It
     * calls ds() and opens a connection of its own, apart from any caller's connection.
     */
    private boolean nameAvailable(String userName) throws Exception {
        Datasource ds = ds();

        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = new DBQuery(q);

        Connection con = null;
        try {
            con = ds.getConnection();
            query.addTable(prefix + "users");
            query.addReturnColumn("username", SQLType.VARCHAR);
            List<String> names = query.execute(con, true, new UserFinder());
            return !names.contains(userName);
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Adds the user only if the name is unused. Otherwise it warns through the UI callback and the
     * log and inserts nothing.
     */
    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        Datasource ds = ds();

        String q = ds.getTranslator().getColumnQuoteChar();

        SRConnection con = null;
        try {
            con = ds.getConnection();
            // Auto-commit is off so that the user row and its child rows become visible together
            // at commit.
            con.setAutoCommit(false);

            String newUsername = user.get(User.Username);
            if (nameAvailable(newUsername)) {
                String query = query(q, "INSERT INTO `%susers` (`username`, `passwd`, `fname`, `lname`, `notes`, " +
                                        "`schedule`, `language`, `badge`) VALUES (?,?,?,?,?,?,?,?)", prefix);

                String username = user.get(User.Username);
                String rawPassword = user.get(User.Password);
                // A null password is replaced by "" before hashing, so the passwd column is never
                // null.
                String password = SecurityUtils.sha1String(StringUtils.defaultString(rawPassword, ""));
                String firstName = user.get(User.FirstName);
                String lastName = user.get(User.LastName);
                String notes = user.get(User.Notes);
                // Schedule, language and badge fall back to their property defaults; the name and
                // notes fields are stored as given.
                String schedule = user.getOrDefault(User.Schedule);
                String language = user.getOrDefault(User.Language);
                String badge = user.getOrDefault(User.Badge);

                // The generated id of the new user row becomes the user_id of every child row
                // inserted next.
                int userId = con.runPrepInsertGetKey(query, prefix + "users", "id", username, password, firstName,
                                                     lastName, notes, schedule, language, badge);
                insertExtraRows(con, q, user, userId, ui);

                con.commit();
            } else {
                ui.warn("Unable to add username %s. Reason: Already exists.", newUsername);
                log.warnf("Unable to add username %s. Reason: Already exists.", newUsername);
            }
        } finally {
            DBUtilities.close(con);
        }
    }


    /**
     * Requires an existing id. A blank or null password keeps the stored hash by using an UPDATE
     * that omits passwd. All child rows are deleted and rewritten from the User object before the
     * single commit.
     */
    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        Integer userId = (Integer) user.getId();
        if (userId == null) {
            throw new NullPointerException("User doesn't have an id.");
        }

        Datasource ds = ds();

        String q = ds.getTranslator().getColumnQuoteChar();

        SRConnection con = null;
        try {
            con = ds.getConnection();
            con.setAutoCommit(false);

            String username = user.get(User.Username);
            String password = user.get(User.Password);
            String firstName = user.get(User.FirstName);
            String lastName = user.get(User.LastName);
            String notes = user.get(User.Notes);
            String schedule = user.get(User.Schedule);
            String language = user.get(User.Language);
            String badge = user.get(User.Badge);

            // Hashing happens only for a non-blank password, so editing other fields never
            // overwrites the stored hash with the hash of an empty string.
            if (StringUtils.isNotBlank(password)) {
                String query = query(q, "UPDATE `%susers` SET `username`=?, `passwd`=?, `fname`=?, `lname`=?," +
                                        " `notes`=?, `schedule`=?, `language`=?, `badge`=? WHERE `id`=?", prefix);
                con.runPrepUpdate(query, username, SecurityUtils.sha1String(password), firstName, lastName, notes,
                                  schedule, language, badge, userId);
            } else {
                String query = query(q, "UPDATE `%susers` SET `username`=?, `fname`=?, `lname`=?," +
                                        " `notes`=?, `schedule`=?, `language`=?, `badge`=? WHERE `id`=?", prefix);
                con.runPrepUpdate(query, username, firstName, lastName, notes, schedule, language, badge, userId);
            }

            // Deleting first means roles, contacts, adjustments and extra properties end up
            // exactly as listed on the User, with none left over from before.
            deleteExtraRows(con, q, userId);
            insertExtraRows(con, q, user, userId, ui);

            con.commit();

            ui.info(BundleUtil.i18n(ui.getLocale(), "Authentication.UserEdited",
                            user.get(User.Username)));
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Inserts one row into the roles table with the connection's default commit behaviour; its id
     * is generated by the database.
     */
    @Override
    public void addRole(String roleName, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();

        try (SRConnection con = ds.getConnection()) {
            String insertRole = query(q, "INSERT INTO `%sroles` (`role_name`) VALUES (?)", prefix);
            con.runPrepUpdate(insertRole, roleName);
        }
    }


    /**
     * Mapping rows are removed before the role row, so no user_rl row is left pointing at the
     * deleted role id. An unknown name only produces a warning.
     */
    @Override
    public void removeRole(String roleName, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();

        SRConnection con = null;
        try {
            con = ds.getConnection();
            Integer roleId = getRoleId(con, roleName);

            if (roleId != null) {
                String deleteMappings = query(q, "DELETE FROM `%suser_rl` WHERE `role_id`=?", prefix);
                con.runPrepUpdate(deleteMappings, roleId);

                String deleteQuery = query(q, "DELETE FROM `%sroles` WHERE `id`=?", prefix);
                con.runPrepUpdate(deleteQuery, roleId);
            } else {
                ui.warn("Unable to remove role %s: not found.", roleName);
                log.warnf("Unable to remove role %s: not found.", roleName);
            }
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Renames by id, so existing user_rl mappings keep pointing at the same role.
     */
    @Override
    public void renameRole(String oldName, String newName, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();

        SRConnection con = null;

        try {
            con = ds.getConnection();
            Integer id = getRoleId(con, oldName);

            if (id != null) {
                String updateQuery = query(q, "UPDATE `%sroles` SET `role_name`=? WHERE `id`=?", prefix);
                con.runPrepUpdate(updateQuery, newName, id);
            } else {
                ui.warn("Unable to rename role %s: not found.", oldName);
                log.warnf("Unable to rename role %s: not found.", oldName);
            }
        } finally {
            DBUtilities.close(con);
        }
    }


    /**
     * Child rows go first and the user row last, all under one commit.
     */
    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();

        SRConnection con = null;

        try {
            con = ds.getConnection();
            con.setAutoCommit(false);

            Integer userId = (Integer) user.getId();
            // The null check runs after the connection is opened; the finally block still closes
            // it.
            if (userId == null) {
                throw new NullPointerException("User doesn't have an id.");
            }

            deleteExtraRows(con, q, userId);

            String deleteUser = query(q, "DELETE FROM `%susers` WHERE `id`=?", prefix);
            con.runPrepUpdate(deleteUser, userId);

            con.commit();
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Returns the id of the first row whose role_name matches, or null when none does.
     */
    private Integer getRoleId(SRConnection con, String roleName) throws SQLException {
        DBQuery q = new DBQuery(con.getParentDatasource().getTranslator().getColumnQuoteChar());
        q.addTable(prefix + "roles");
        q.addReturnColumn("id", SQLType.INTEGER);
        q.addWhereClause(q.equal("role_name", roleName, SQLType.VARCHAR));

        List<Integer> ret = q.execute(con, false, DBQuery.TO_INT);

        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Writes all child rows for userId. Roles unknown to the roles table are warned about and
     * skipped. Contacts get sort_order 0, 1, 2 and so on in list order, so three entries get 0
     * through 2. Only registered properties present on the user are stored, as strings from
     * TypeUtilities.toString.
     */
    private void insertExtraRows(SRConnection con, String q, User user, int userId, UICallback ui) throws SQLException {
        String username = user.get(User.Username);

        String insertMapping = query(q, "INSERT INTO `%suser_rl` (`user_id`, `role_id`) VALUES (?,?)", prefix);
        for (String role : user.getRoles()) {
            Integer roleId = getRoleId(con, role);
            if (roleId != null) {
                con.runPrepUpdate(insertMapping, userId, roleId);
            } else {
                ui.warn("Unable to insert role %s for user %s, role doesn't exist.", role, username);
                log.warnf("Unable to insert role %s for user %s, role doesn't exist.", role, username);
            }
        }

        String insertContactInfo = query(q, "INSERT INTO `%suser_ci` (`user_id`, `contact_type`, `contact_value`, " +
                                            "`sort_order`) VALUES (?,?,?,?)", prefix);

        int sortOrder = 0;
        for (ContactInfo ci : user.getContactInfo()) {
            con.runPrepUpdate(insertContactInfo, userId, ci.getContactType(), ci.getValue(), sortOrder++);
        }

        String insertScheduleAdjustments = query(q, "INSERT INTO `%suser_sa` (`user_id`, `start_date`, `end_date`, " +
                                                    "`is_available`, `entry_note`) VALUES (?,?,?,?,?)", prefix);

        for (ScheduleAdjustment sa : user.getScheduleAdjustments()) {
            con.runPrepUpdate(insertScheduleAdjustments, userId, sa.getStart(), sa.getEnd(),
                              sa.isAvailable(), sa.getNote());
        }

        String insertExtraProps = query(q, "INSERT INTO `%suser_ex` (`user_id`, `prop_name`, `prop_value`) " +
                                           "VALUES (?,?,?)", prefix);

        for (Property<?> prop : getContext().getUserSourceManager().getRegisteredUserProperties()) {
            if (user.contains(prop)) {
                String strVal = TypeUtilities.toString(user.get(prop));
                con.runPrepUpdate(insertExtraProps, userId, prop.getName(), strVal);
            }
        }
    }


    /**
     * Clears the four child tables for one user and leaves the users row in place; alterUser and
     * removeUser both rely on this.
     */
    private void deleteExtraRows(SRConnection con, String q, int userId) throws SQLException {
        String deleteMappings = query(q, "DELETE FROM `%suser_rl` WHERE `user_id`=?", prefix);
        con.runPrepUpdate(deleteMappings, userId);

        String deleteContactInfo = query(q, "DELETE FROM `%suser_ci` WHERE `user_id`=?", prefix);
        con.runPrepUpdate(deleteContactInfo, userId);

        String deleteScheduleAdjustments = query(q, "DELETE FROM `%suser_sa` WHERE `user_id`=?", prefix);
        con.runPrepUpdate(deleteScheduleAdjustments, userId);

        String deleteExtraProps = query(q, "DELETE FROM `%suser_ex` WHERE `user_id`=?", prefix);
        con.runPrepUpdate(deleteExtraProps, userId);
    }

    /**
     * Read by createTables and ds(); it should be set before validateTables runs.
     */
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * A blank or null prefix is ignored, so "  " keeps the previous prefix, which is "" by
     * default.
     */
    public void setPrefix(String prefix) {
        if (StringUtils.isNotBlank(prefix))
            this.prefix = prefix;
    }
    
    /**
     * Non-static inner class because it needs getName() for the profile name. It maps the eight
     * positional columns of the user queries into a BasicUser.
     */
    private class UserCreator implements DBQuery.RowToObject<User> {
        @Override
        public User createObject(int rowIndex, ResultSet rs) throws SQLException {
            int id = rs.getInt(1);
            String username = rs.getString(2);
            String fname = rs.getString(3);
            String lname = rs.getString(4);
            String notes = rs.getString(5);
            String schedule = rs.getString(6);
            String language = rs.getString(7);
            String badge = rs.getString(8);

            // Roles are filled in later by loadRoles
            List<String> roles = new ArrayList<>();

            String profileName = getName();
            // The user is tagged with this profile's name and its integer id, which the load
            // methods later cast back to Integer.
            User user = new BasicUser(profileName, id, roles);

            user.set(User.Username, username);
            user.set(User.FirstName, fname);
            user.set(User.LastName, lname);
            user.set(User.Notes, notes);
            user.set(User.Schedule, schedule);
            user.set(User.Language, language);
            user.set(User.Badge, badge);

            return user;
        }
    }
    
    /**
     * Returns the first column as a string; nameAvailable uses it to collect usernames.
     */
    private static final class UserFinder implements DBQuery.RowToObject<String> {
        @Override
        public String createObject(int rowIndex, ResultSet rs) throws SQLException {
            return rs.getString(1);
        }
    }
}
