/*
 * Keeps the users and roles of one user source in six prefixed database tables: users, roles, a
 * user-to-role map, contact info, schedule adjustments and extra properties. It serves
 * authentication, lookups and edits from those tables. validateTables schedules createTables to
 * run once; that task verifies or updates each schema, fills in missing user and role UUIDs, and
 * probes how is_available is stored. User and role operations first pass through ds(), which
 * blocks in waitForTables until the task signals on the shared createTablesTask monitor. Reads
 * build a base user row with UserCreator and then fill in roles, contacts, schedule adjustments
 * and extra properties through loadUsers, while writes insert or update the user row and then
 * replace the dependent rows through deleteExtraRows and insertExtraRows.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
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
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * db user source in "automatic" mode
 */
@SuppressWarnings({"CStyleArrayDeclaration", "WeakerAccess"})
public class DatabaseAutomaticUserSource extends AbstractUserSourceProfile {

    // Carries the integer primary key of the users row on each User built by UserCreator.
    // getUserPrimaryKey can then return it directly instead of querying by UUID.
    private static final Property<Integer> CACHED_PRIMARY_KEY =
        new BasicProperty<>("db-auto-primary-key", Integer.class);

    // Built in the constructor with the profile name as MDC context, so every log line from this
    // source can be told apart from the lines of other user sources.
    LoggerEx log;

    // Name of the datasource, resolved again through the datasource manager in both createTables
    // and ds(). An unknown name makes validation fail in createTables and makes ds() throw.
    private String datasource;
    // Prepended to every table name, both in the schemas and in the SQL. It stays "" unless
    // setPrefix gets a non-blank value; for example, prefix "app_" makes the users table
    // "app_users".
    private String prefix = "";
    // When true, external user and role ids are the user_uuid and role_uuid strings, and rows
    // whose UUID is null are filtered out of reads. When false, ids are the decimal string of the
    // integer id column.
    private boolean enableUuids = true;

    // Starts true, so a ds() call made before createTables finishes has to wait. createTables sets
    // it to false in its outermost finally and nothing sets it back, so after the first run
    // waitForTables never blocks again.
    private boolean validating = true;
    // Set to true only when a createTables run reached its end without an exception; a later run
    // returns at once if it is already true. waitForTables checks it only for callers that were
    // waiting while validation was in progress.
    private boolean validated = false;
    // Holds the exception from a failed run, or the one built when the datasource is missing.
    // waitForTables passes it as the cause of the IllegalStateException it throws.
    private Throwable validationError = null;

    /**
     * Whether {@code user_sa}.{@code is_available} is a native BOOL column. When it is not, values are written
     * as 1/0 ints.
     * <p>
     * Resolution order:
     * </p>
     * <ul>
     *     <li>Determined by probing an empty {@code SELECT}
     *     ({@link DefaultDBTranslator#probeNativeBooleanColumns(Connection, String, LoggerEx)})</li>
     *     <li>When that probe cannot determine a value, the translator's default is used
     *     ({@link DefaultDBTranslator#usesNativeBooleanType(DBTranslator)}).</li>
     * </ul>
     *
     * <p>
     * {@code null} denotes an unresolved state: either no value has been determined yet, or the value was
     * reset by {@link #insertExtraRows(SRConnection, String, User, int, UICallback)} after a column type mismatch.
     * </p>
     */
    private volatile Boolean isAvailableNativeBoolean;

    // The same Runnable instance is both the task handed to executeOnce and the monitor for wait
    // and notifyAll. Waiters and the task must therefore synchronize on this exact object.
    private final Runnable createTablesTask = this::createTables;

    // Read once in the constructor. When true, getTableForQuery wraps names in backticks, which
    // query() then replaces with the datasource's quote char. This affects only SQL built through
    // getTableForQuery, since DBQuery builders and DBTableSchema receive prefix plus the table
    // name directly.
    private final boolean quoteTablesInQueries;

    // Base table names; every use adds the prefix in front.
    private static final String TABLE_USERS = "users";
    private static final String TABLE_ROLES = "roles";
    private static final String TABLE_USER_RL = "user_rl";
    private static final String TABLE_USER_CI = "user_ci";
    private static final String TABLE_USER_SA = "user_sa";
    private static final String TABLE_USER_EX = "user_ex";

    // Column names shared by the schema definitions in createTables, the hand-written SQL and the
    // DBQuery builders. Renaming one changes the created schema and every query that uses it.
    private static final String COL_USERNAME = "username";
    private static final String COL_PASSWD = "passwd";
    private static final String COL_FNAME = "fname";
    private static final String COL_LNAME = "lname";
    private static final String COL_NOTES = "notes";
    private static final String COL_SCHEDULE = "schedule";
    private static final String COL_LANGUAGE = "language";
    private static final String COL_BADGE = "badge";
    private static final String COL_ROLE_NAME = "role_name";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_ROLE_ID = "role_id";
    private static final String COL_USER_UUID = "user_uuid";
    private static final String COL_ROLE_UUID = "role_uuid";
    private static final String COL_CONTACT_TYPE = "contact_type";
    private static final String COL_CONTACT_VALUE = "contact_value";
    private static final String COL_SORT_ORDER = "sort_order";
    private static final String COL_START_DATE = "start_date";
    private static final String COL_END_DATE = "end_date";
    private static final String COL_IS_AVAILABLE = "is_available";
    private static final String COL_ENTRY_NOTE = "entry_note";
    private static final String COL_PROP_NAME = "prop_name";
    private static final String COL_PROP_VALUE = "prop_value";
    private static final String COL_ID = "id";

    public DatabaseAutomaticUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        // The profile name keys both the per-source quoting system property and the logger
        // context. Boolean.getBoolean is true only when that property exists and equals "true"
        // ignoring case, so quoting is off by default.
        String name = getName();

        // Table names are quoted only when enabled for this user source by system property, e.g.
        // -Dignition.gateway.userSource.autodb.quoteTablesInQueries.name=true
        quoteTablesInQueries = Boolean.getBoolean("ignition.gateway.userSource.autodb.quoteTablesInQueries." + name);

        log = LoggerEx.newBuilder()
                .mdcContext("userSource", name)
                .build("UserSource.DB_AutomaticMode");
    }

    // =======================================
    // ============ Validation ===============
    // =======================================

    private void waitForTables() {
        // The check of validating and the wait happen under the same monitor that createTables
        // holds when it clears the flag and calls notifyAll. Without this, a notify could land
        // between the check and the wait, and the caller would sleep through the whole timeout.
        synchronized (createTablesTask) {
            if (validating) {
                try {
                    log.trace("Waiting for table creation");
                    // wait releases the monitor and returns on notifyAll, on timeout, or on a
                    // spurious wakeup. It isn't looped, so a wakeup while validation is still
                    // running is reported below as a timeout.
                    createTablesTask.wait(120000); // bail after 2 minutes
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and falls through to the checks. An interrupted
                    // caller therefore gets the timeout exception if validation is still running.
                    Thread.currentThread().interrupt();
                }

                if (validating) {
                    throw new IllegalStateException("Timeout, validating tables taking too long.");
                } else if (!validated) {
                    // A caller that arrives after validating is already false skips both checks,
                    // so ds() goes on to look up the datasource whatever the outcome of
                    // validation.
                    throw new IllegalStateException("Unable to successfully validate table structure", validationError);
                }
            }
        }
    }

    // Hands the task to the execution manager's executeOnce and returns without waiting for it;
    // the waiting happens later in ds().
    public void validateTables() {
        getContext().getExecutionManager().executeOnce(createTablesTask);
    }

    // Uses three nested levels: the inner finally copies valid into validated, and the outer
    // finally clears validating and wakes waiters. Waiters are therefore released on every path,
    // including the early returns and unexpected errors.
    private void createTables() {
        try {
            // This early return still passes through the outer finally, so waiters are released
            // even when nothing is done.
            if (validated) return;

            boolean valid = false;
            try {
                Datasource ds = getContext().getDatasourceManager().getDatasource(datasource);
                // A missing datasource is recorded as the validation error and the method returns.
                // valid stays false, so validated ends up false.
                if (ds == null) {
                    validationError = new Exception("Error verifying database user source, database \"" + datasource
                            + "\" doesn't exist.");
                    log.error(validationError.getMessage());
                    return;
                }

                // Each schema uses the datasource's translator, so column types follow the vendor.
                // The table name is the prefix plus the base name, without the optional quoting.
                DBTableSchema userTable = new DBTableSchema(prefix + TABLE_USERS, ds.getTranslator());
                // The auto-increment primary key is what addUser reads back as the generated key.
                // It is also the integer that the map, contact, schedule and extra-property tables
                // store in user_id.
                userTable.addRequiredColumn(COL_ID, DataType.Int4, EnumSet.of(ColumnProperty.PrimaryKey,
                        ColumnProperty.AutoIncrement));
                userTable.addRequiredColumn(COL_USERNAME, DataType.String, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));
                userTable.addRequiredColumn(COL_PASSWD, DataType.String, EnumSet.of(ColumnProperty.NotNull));
                userTable.addRequiredColumn(COL_FNAME, DataType.String);
                userTable.addRequiredColumn(COL_LNAME, DataType.String);
                userTable.addRequiredColumn(COL_NOTES, DataType.String);
                userTable.addRequiredColumn(COL_SCHEDULE, DataType.String);
                userTable.addRequiredColumn(COL_LANGUAGE, DataType.String);
                userTable.addRequiredColumn(COL_BADGE, DataType.String);
                // Nullable in the schema; the UUID backfill below and addUser fill it in.
                userTable.addRequiredColumn(COL_USER_UUID, DataType.String);

                DBTableSchema rolesTable = new DBTableSchema(prefix + TABLE_ROLES, ds.getTranslator());
                rolesTable.addRequiredColumn(COL_ID, DataType.Int4,
                        EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                rolesTable.addRequiredColumn(COL_ROLE_NAME, DataType.String, EnumSet.of(ColumnProperty.NotNull));
                rolesTable.addRequiredColumn(COL_ROLE_UUID, DataType.String);

                // The map table has no id column; a row is just a user_id and role_id pair, and
                // removeRole and deleteExtraRows remove rows by one side of the pair.
                DBTableSchema mapTable = new DBTableSchema(prefix + TABLE_USER_RL, ds.getTranslator());
                mapTable.addRequiredColumn(COL_USER_ID, DataType.Int4, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));
                mapTable.addRequiredColumn(COL_ROLE_ID, DataType.Int4, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));

                DBTableSchema ciTable = new DBTableSchema(prefix + TABLE_USER_CI, ds.getTranslator());
                ciTable.addRequiredColumn(COL_ID, DataType.Int4,
                        EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                ciTable.addRequiredColumn(COL_USER_ID, DataType.Int4, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));
                ciTable.addRequiredColumn(COL_CONTACT_TYPE, DataType.String, EnumSet.of(ColumnProperty.NotNull));
                ciTable.addRequiredColumn(COL_CONTACT_VALUE, DataType.String);
                // Holds each contact's position. insertExtraRows writes it and the contact query
                // orders by it.
                ciTable.addRequiredColumn(COL_SORT_ORDER, DataType.Int4);

                DBTableSchema saTable = new DBTableSchema(prefix + TABLE_USER_SA, ds.getTranslator());
                saTable.addRequiredColumn(COL_ID, DataType.Int4,
                        EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                saTable.addRequiredColumn(COL_USER_ID, DataType.Int4, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));
                saTable.addRequiredColumn(COL_START_DATE, DataType.DateTime);
                saTable.addRequiredColumn(COL_END_DATE, DataType.DateTime);
                // Because this column may end up as a native boolean or as a numeric type,
                // isAvailableNativeBoolean is probed after validation.
                saTable.addRequiredColumn(COL_IS_AVAILABLE, DataType.Boolean); // boolean/bit/int as bool
                saTable.addRequiredColumn(COL_ENTRY_NOTE, DataType.String);

                DBTableSchema exTable = new DBTableSchema(prefix + TABLE_USER_EX, ds.getTranslator());
                exTable.addRequiredColumn(COL_ID, DataType.Int4,
                        EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));
                exTable.addRequiredColumn(COL_USER_ID, DataType.Int4, EnumSet.of(ColumnProperty.NotNull,
                        ColumnProperty.Indexed));
                exTable.addRequiredColumn(COL_PROP_NAME, DataType.String, EnumSet.of(ColumnProperty.NotNull));
                exTable.addRequiredColumn(COL_PROP_VALUE, DataType.String);

                Connection con = null;
                try {
                    con = ds.getConnection();
                    log.debug("Attempting to create tables");
                    // All six schemas are verified on one connection in this order. The first
                    // failure skips the rest and lands in the catch below, which marks validation
                    // as failed.
                    userTable.verifyAndUpdate(con);
                    rolesTable.verifyAndUpdate(con);
                    mapTable.verifyAndUpdate(con);
                    ciTable.verifyAndUpdate(con);
                    saTable.verifyAndUpdate(con);
                    exTable.verifyAndUpdate(con);

                    // The column quote char for this vendor, passed to every query builder so that
                    // query() can swap backticks for it.
                    String q = ds.getTranslator().getColumnQuoteChar();
                    // Backfills user UUIDs. The select lists the ids whose user_uuid is null, and
                    // each row adds one batched update with a fresh random UUID. The batch runs
                    // after the select's result set and statement are closed. For example, ids 3
                    // and 7 without a UUID give two batched updates; no such rows give an empty
                    // batch.
                    try (PreparedStatement update = con.prepareStatement(createUsersMissingUuidUpdate(q))) {
                        try (PreparedStatement query = con.prepareStatement(createUsersMissingUuidQuery(q))) {
                            try (ResultSet results = query.executeQuery()) {
                                while (results.next()) {
                                    update.setString(1, UUID.randomUUID().toString());
                                    update.setInt(2, results.getInt(1));
                                    update.addBatch();
                                }
                            }
                        }
                        update.executeBatch();
                    }

                    // Does the same backfill for roles, with the select statement and its result
                    // set opened in one try-with-resources.
                    try (PreparedStatement update = con.prepareStatement(createRolesMissingUuidUpdate(q))) {
                        try (PreparedStatement query = con.prepareStatement(createRolesMissingUuidQuery(q));
                             ResultSet results = query.executeQuery()) {
                            while (results.next()) {
                                update.setString(1, UUID.randomUUID().toString());
                                update.setInt(2, results.getInt(1));
                                update.addBatch();
                            }
                        }
                        update.executeBatch();
                    }

                    // Probed only once the schema is in place. insertExtraRows reads the cached
                    // value and probes again itself if it has been reset to null.
                    isAvailableNativeBoolean = isAvailableColumnNativeBoolean(con, q, ds.getTranslator());
                    log.debug("Successfully created tables");
                    valid = true;
                } catch (Exception ex) {
                    // Failures are logged and stored but not rethrown, so they reach callers only
                    // through waitForTables.
                    log.error("Unable to create tables for automatic database user source.", ex);
                    validationError = ex;
                } finally {
                    DBUtilities.close(con);
                }
            } finally {
                // Runs on every path, including the early return for a missing datasource, so
                // validated always reflects this run.
                validated = valid;
            }
        } finally {
            // Clears the flag and calls notifyAll under the monitor, waking every thread blocked
            // in waitForTables.
            synchronized (createTablesTask) {
                validating = false;
                createTablesTask.notifyAll();
            }
        }
    }

    // =======================================
    // =========== Authentication ============
    // =======================================

    private DBQuery createGetUserDataQuery(String q) {
        // Selects nine columns in a fixed order that UserCreator reads by position 1 to 9; a new
        // column must go in the same position in both places. With UUIDs enabled, users whose
        // user_uuid is null are excluded from login, listing and lookup.
        DBQuery query = new DBQuery(q);
        query.addTable(prefix + TABLE_USERS);
        query.addReturnColumn(COL_ID, SQLType.INTEGER);
        query.addReturnColumn(COL_USERNAME, SQLType.VARCHAR);
        query.addReturnColumn(COL_FNAME, SQLType.VARCHAR);
        query.addReturnColumn(COL_LNAME, SQLType.VARCHAR);
        query.addReturnColumn(COL_NOTES, SQLType.VARCHAR);
        query.addReturnColumn(COL_SCHEDULE, SQLType.VARCHAR);
        query.addReturnColumn(COL_LANGUAGE, SQLType.VARCHAR);
        query.addReturnColumn(COL_BADGE, SQLType.VARCHAR);
        query.addReturnColumn(COL_USER_UUID, SQLType.VARCHAR);
        if (enableUuids) {
            query.addWhereClause(query.isnotnull(COL_USER_UUID));
        }
        return query;
    }

    // Fills in roles, contacts, schedule adjustments and extra properties for the single user,
    // then stamps the result with the current time.
    private AuthenticatedUser createAuthenticatedUser(String q, Connection con, User user)
            throws Exception {

        loadUsers(con, q, List.of(user));
        return new BasicAuthenticatedUser(user, new Date());
    }

    // Matches the username and the hashed password together in the WHERE clause, so the password
    // is compared by the database and never read back. An empty result counts as a failed attempt
    // for the lockout logic.
    private @Nullable AuthenticatedUser authenticate(Datasource ds, Connection con, String username, String sha1Pwd)
            throws Exception {

        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = createGetUserDataQuery(q);
        query.addWhereClause(query.equal(COL_USERNAME, username));
        query.addWhereClause(query.equal(COL_PASSWD, sha1Pwd, SQLType.VARCHAR));
        List<User> ret = query.execute(con, false, new UserCreator());

        if (ret.isEmpty()) {
            log.debugf("Authentication query for user %s returned zero rows.", username);
            // The "now locked out" message is logged only when notifyFailedAttempt returns true;
            // the log helper limits it to once per minute at INFO.
            if (notifyFailedAttempt(username)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is now locked out", username)
                );
            }
            return null;
        }

        // If several rows match, the first one is used.
        User user = ret.get(0);
        return createAuthenticatedUser(q, con, user);
    }

    // Calls ds() first, so it waits for validation. The lockout check happens before hashing or
    // any database access, so a locked-out user costs no query.
    private @Nullable AuthenticatedUser authenticateUsernamePassword(SimpleAuthChallenge challenge) throws Exception {
        Datasource ds = ds();
        String username = challenge.username();
        if (isLockedOut(username)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                String.format("User '%s' is locked out", username)
            );
            return null;
        }


        String pwd = challenge.password();
        // Hashed with the same SecurityUtils.sha1String that addUser and alterUser use, so stored
        // and compared values line up.
        String sha1Pwd = SecurityUtils.sha1String(pwd);

        try(Connection con = ds.getConnection()) {
            return authenticate(ds, con, username, sha1Pwd);
        }
    }

    // Looks the user up by badge alone, then either accepts the badge by itself or checks the
    // secret that came with it.
    private @Nullable AuthenticatedUser authenticateBadge(BadgeAuthChallenge challenge) throws Exception {
        Datasource ds = ds();
        String badge = challenge.badge();

        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = createGetUserDataQuery(q);
        // The badge match is also subject to the UUID filter from createGetUserDataQuery.
        query.addWhereClause(query.equal(COL_BADGE, badge));

        Connection con = null;

        try {
            con = ds.getConnection();

            List<User> ret = query.execute(con, false, new UserCreator());
            if (ret.isEmpty()) {
                log.debugf("Authentication query for user with badge %s returned zero rows.", badge);
                return null;
            } else if(ret.size() > 1) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                    String.format(
                            "User with badge '%s' is ambiguous - could be one of: %s",
                            badge,
                            ret.stream()
                                    .map(user -> user.get(User.Username))
                                    .collect(Collectors.joining(", ", "'", "'"))
                        )
                );
                return null;
            }

            User user = ret.get(0);

            String username = user.get(User.Username);
            // Lockout can only be checked here, after the badge has been resolved to a username.
            if (isLockedOut(username)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is locked out", username)
                );
                return null;
            }

            // A challenge that claims a secret but carries null returns null without counting a
            // failed attempt. With a secret, the username-and-password path runs on the same
            // connection and does count failures.
            if (challenge.hasSecret()) {
                String pwd = challenge.secret();
                if (pwd == null) {
                    return null;
                }
                String sha1Pwd = SecurityUtils.sha1String(pwd);
                return authenticate(ds, con, username, sha1Pwd);
            } else {
                // Without a secret, the badge alone authenticates. A badge with no match returns
                // null above without calling notifyFailedAttempt.
                return createAuthenticatedUser(q, con, user);
            }

        } finally {
            DBUtilities.close(con);
        }
    }

    @Override
    public @Nullable AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // Dispatches on the challenge type with pattern matching; any other type throws instead of
        // returning null.
        if (challenge instanceof SimpleAuthChallenge usernameAndPassword) {
            return authenticateUsernamePassword(usernameAndPassword);
        } else if (challenge instanceof BadgeAuthChallenge badge) {
            return authenticateBadge(badge);
        } else {
            throw new Exception("Authentication using username and password or badge is required.");
        }
    }

    // =======================================
    // ============= Load Users ==============
    // =======================================

    @Override
    public @NonNull Collection<User> getUsers() throws Exception {
        // Sorted by username ascending. loadUsers then runs four queries per user on prepared
        // statements, so ten users cost one list query plus forty detail queries.
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = createGetUserDataQuery(q);
        query.addOrderBy(COL_USERNAME, true);

        Connection con = null;
        try {
            con = ds.getConnection();
            List<User> users = query.execute(con, false, new UserCreator());
            loadUsers(con, q, users);
            return users;
        } finally {
            DBUtilities.close(con);
        }
    }

    // Returns an empty Optional when no row matches, and only the first row when several do.
    // Details are loaded only for the user that is returned.
    @Override
    public @NonNull Optional<User> getUser(String userName) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = createGetUserDataQuery(q);
        query.addWhereClause(query.equal(COL_USERNAME, userName));

        Connection con = null;
        try {
            con = ds.getConnection();

            List<User> users = query.execute(con, false, new UserCreator());

            User user;
            if (users.isEmpty()) {
                user = null;
            } else {
                user = users.get(0);
                loadUsers(con, q, List.of(user));
            }

            return Optional.ofNullable(user);
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Loads roles, contact info, schedule adjustments, and extra properties for the given users by
     * reusing prepared statements across all users in the collection.
     */
    private void loadUsers(Connection con, String q, Collection<User> users) throws Exception {
        // Prepares the four detail statements once and reuses them for every user, closing them in
        // reverse order. Roles are appended to the user's existing role list, contacts and
        // schedule adjustments are replaced with new lists, and extra properties are set one by
        // one.
        try (PreparedStatement rolesStmt = con.prepareStatement(createRoleQuery(q))) {
            try (PreparedStatement contactInfoStmt = con.prepareStatement(createContactInfoQuery(q))) {
                try (PreparedStatement scheduleAdjustmentStmt =
                             con.prepareStatement(createScheduleAdjustmentQuery(q))) {
                    try (PreparedStatement extraPropsStmt = con.prepareStatement(createExtraPropsQuery(q))) {
                        for (User user : users) {
                            // Users built by UserCreator carry CACHED_PRIMARY_KEY, so this usually
                            // costs no extra query; user.getId() is only needed when the key isn't
                            // cached.
                            Integer userKey = getUserPrimaryKey(con, user, user.getId());
                            loadRoles(user, userKey, rolesStmt);
                            loadContactInfo(user, userKey, contactInfoStmt);
                            loadScheduleAdjustments(user, userKey, scheduleAdjustmentStmt);
                            loadExtraProps(user, userKey, extraPropsStmt);
                        }
                    }
                }
            }
        }
    }

    // Binds the integer primary key as parameter 1 of the role join and adds each role name to the
    // user's role list.
    private void loadRoles(User user, int userKey, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, userKey);
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Appends to the list that UserCreator created empty, so calling this twice for
                // the same user would list roles twice.
                user.getRoles().add(rs.getString(1));
            }
        }
    }

    // Rows arrive ordered by sort_order, so the list matches the order in which insertExtraRows
    // wrote them. The cast requires the user to be a BasicUser.
    private void loadContactInfo(User user, int userKey, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, userKey);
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

    // Static because it uses nothing from the instance. The cast to BasicUser has the same
    // requirement as in loadContactInfo.
    private static void loadScheduleAdjustments(User user, int userKey, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, userKey);
        try (ResultSet rs = stmt.executeQuery()) {
            List<ScheduleAdjustment> list = new ArrayList<>();
            while (rs.next()) {
                Date start = rs.getTimestamp(1);
                Date end = rs.getTimestamp(2);
                // getBoolean reads both a native boolean and a 1/0 numeric column, since JDBC maps
                // 0 to false and 1 to true.
                boolean isAvailable = rs.getBoolean(3);
                String note = rs.getString(4);
                list.add(new ScheduleAdjustment(start, end, isAvailable, note));
            }
            ((BasicUser) user).setScheduleAdjustments(list);
        }
    }

    // Stored values stay the strings read from prop_value. Names that findUserProperty doesn't
    // know are skipped.
    private void loadExtraProps(User user, int userKey, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, userKey);
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                String value = rs.getString(2);
                Property<?> prop = getContext().getUserSourceManager().findUserProperty(name);
                if (prop != null) {
                    // The raw cast is what lets a string value be attached to a Property<?> of any
                    // declared type.
                    user.set(new PropertyValue((Property) prop, value));
                }
            }
        }
    }

    /**
     * Shorthand alias to {@link String#format(String, Object...)} while also replacing occurrences of
     * "`" with the query character provided.
     */
    private static String query(String q, String base, Object... args) {
        // Formats first and replaces backticks afterwards, so backticks inside arguments, such as
        // the ones getTableForQuery adds, are converted too. For example, with q = "\"" the text
        // `username` becomes "username". A %% in the base pattern comes out as a single %.
        String ret = String.format(base, args);
        return ret.replace("`", q);
    }

    /**
     * Waits for table validation to finish, then returns the configured datasource.
     */
    private Datasource ds() throws Exception {
        // Every call waits for validation and then looks up the datasource again, throwing when
        // the name doesn't resolve.
        waitForTables();
        Datasource ds = getContext().getDatasourceManager().getDatasource(datasource);
        if (ds == null) {
            throw new Exception("Database " + datasource + " doesn't exist");
        }
        return ds;
    }

    private String createRoleQuery(String q) {
        // Joins roles (g), the map (ug) and users (u), and filters on u.id. loadRoles binds the
        // integer primary key, not the external id. With UUIDs on, roles whose role_uuid is null
        // are also dropped, matching the filter in getRoles.
        String base = "SELECT g.`%s` FROM %s g JOIN %s ug ON g.`%s`=ug.`%s` JOIN %s u ON u.`%s`=ug.`%s` WHERE u.`%s`=?";
        if (enableUuids) {
            return query(q, base + " AND g.`%s` IS NOT NULL",
                    COL_ROLE_NAME,
                    getTableForQuery(TABLE_ROLES),
                    getTableForQuery(TABLE_USER_RL),
                    COL_ID,
                    COL_ROLE_ID,
                    getTableForQuery(TABLE_USERS),
                    COL_ID,
                    COL_USER_ID,
                    COL_ID,
                    COL_ROLE_UUID
            );
        }
        return query(q, base,
                COL_ROLE_NAME,
                getTableForQuery(TABLE_ROLES),
                getTableForQuery(TABLE_USER_RL),
                COL_ID,
                COL_ROLE_ID,
                getTableForQuery(TABLE_USERS),
                COL_ID,
                COL_USER_ID,
                COL_ID
        );
    }

    private String createContactInfoQuery(String q) {
        // Orders by sort_order so contacts come back in the order they were written.
        return query(
                q,
                "SELECT `%s`, `%s` FROM %s WHERE `%s`=? ORDER BY `%s`",
                COL_CONTACT_TYPE,
                COL_CONTACT_VALUE,
                getTableForQuery(TABLE_USER_CI),
                COL_USER_ID,
                COL_SORT_ORDER
        );
    }

    // Calls ds() only to read the vendor, so it also waits for validation and throws if the
    // datasource is missing. The %% sequences become single % in the SQL.
    private String createScheduleAdjustmentQuery(String q) throws Exception {
        // On SQLite the date columns hold epoch milliseconds, as the division by 1000 before
        // 'unixepoch' shows. They are turned into local-time text with fractional seconds, while
        // other vendors return the raw columns.
        if (ds().getVendor() == DatabaseVendor.SQLITE) {
            return query(q,
                         "SELECT strftime('%%Y-%%m-%%d %%H:%%M:%%f', `%s` / 1000, 'unixepoch', 'localtime'), "
                         + "strftime('%%Y-%%m-%%d %%H:%%M:%%f', `%s` / 1000, 'unixepoch', 'localtime'), "
                         + "`%s`, `%s` FROM %s WHERE `%s`=? ORDER BY `%s`",
                         COL_START_DATE, COL_END_DATE, COL_IS_AVAILABLE, COL_ENTRY_NOTE,
                         getTableForQuery(TABLE_USER_SA), COL_USER_ID, COL_START_DATE);
        } else {
            return query(q, "SELECT `%s`, `%s`, `%s`, `%s` FROM %s WHERE `%s`=? ORDER BY `%s`",
                         COL_START_DATE, COL_END_DATE, COL_IS_AVAILABLE, COL_ENTRY_NOTE,
                         getTableForQuery(TABLE_USER_SA), COL_USER_ID, COL_START_DATE);
        }
    }

    // Has no ORDER BY, so rows come back in whatever order the database returns them.
    private String createExtraPropsQuery(String q) {
        return query(
                q,
                "SELECT `%s`, `%s` FROM %s WHERE `%s`=?",
                COL_PROP_NAME,
                COL_PROP_VALUE,
                getTableForQuery(TABLE_USER_EX),
                COL_USER_ID
        );
    }

    // This query and the update below feed the user UUID backfill in createTables.
    private String createUsersMissingUuidQuery(String q) {
        return query(q,
                "SELECT `%s` FROM %s WHERE `%s` IS NULL",
                COL_ID,
                getTableForQuery(TABLE_USERS),
                COL_USER_UUID
        );
    }

    // Parameter 1 is the new UUID and parameter 2 is the id, matching setString(1) and setInt(2)
    // in the backfill.
    private String createUsersMissingUuidUpdate(String q) {
        return query(q,
                "UPDATE %s SET `%s` = ? WHERE `%s`=?",
                getTableForQuery(TABLE_USERS),
                COL_USER_UUID,
                COL_ID
        );
    }

    // This query and the update below feed the role UUID backfill in createTables.
    private String createRolesMissingUuidQuery(String q) {
        return query(q,
                "SELECT `%s` FROM %s WHERE `%s` IS NULL",
                COL_ID,
                getTableForQuery(TABLE_ROLES),
                COL_ROLE_UUID
        );
    }

    private String createRolesMissingUuidUpdate(String q) {
        return query(q,
                "UPDATE %s SET `%s` = ? WHERE `%s`=?",
                getTableForQuery(TABLE_ROLES),
                COL_ROLE_UUID,
                COL_ID
        );
    }

    // =======================================
    // ========== Extra functions ============
    // =======================================

    @Override
    public @NonNull Collection<Role> getRoles() throws Exception {
        // Returns roles sorted by name. The three columns follow the positions RoleCreator reads,
        // and the UUID filter matches createRoleQuery.
        Datasource ds = ds();
        DBQuery query = new DBQuery(ds.getTranslator().getColumnQuoteChar());
        query.addTable(prefix + TABLE_ROLES);
        query.addReturnColumn(COL_ID, SQLType.INTEGER);
        query.addReturnColumn(COL_ROLE_NAME, SQLType.VARCHAR);
        query.addReturnColumn(COL_ROLE_UUID, SQLType.VARCHAR);
        if (enableUuids) {
            query.addWhereClause(query.isnotnull(COL_ROLE_UUID));
        }
        query.addOrderBy(COL_ROLE_NAME, true);

        Connection con = ds.getConnection();
        return query.execute(con, true, new RoleCreator());
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // Reports every edit capability for this source.
        return EnumSet.allOf(UserSourceEditCapability.class);
    }

    // Reads every username and compares them in Java with List.contains, so the match is exact and
    // case-sensitive: "admin" is available when only "Admin" exists. No UUID filter applies here,
    // and the check runs on its own connection, outside the caller's transaction.
    private boolean nameAvailable(String userName) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        DBQuery query = new DBQuery(q);
        Connection con = null;
        try {
            con = ds.getConnection();

            query.addTable(prefix + TABLE_USERS);
            query.addReturnColumn(COL_USERNAME, SQLType.VARCHAR);

            List<String> names = query.execute(con, true, new UserFinder());
            return !names.contains(userName);
        } finally {
            DBUtilities.close(con);
        }
    }

    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        SRConnection con = null;
        try {
            con = ds.getConnection();
            // Autocommit is off so the user row and its dependent rows become visible together at
            // con.commit(). If anything throws first, this method never commits.
            con.setAutoCommit(false);

            String newUsername = user.get(User.Username);
            if (nameAvailable(newUsername)) {
                String query = query(q,"INSERT INTO %s (`%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`, `%s`) " +
                                "VALUES (?,?,?,?,?,?,?,?,?)",
                        getTableForQuery(TABLE_USERS), COL_USERNAME, COL_PASSWD, COL_FNAME, COL_LNAME, COL_NOTES,
                        COL_SCHEDULE, COL_LANGUAGE, COL_BADGE, COL_USER_UUID);
                String username = user.get(User.Username);
                String rawPassword = user.get(User.Password);
                // A null password is stored as the hash of the empty string, via defaultString.
                String password = SecurityUtils.sha1String(StringUtils.defaultString(rawPassword, ""));
                String firstName = user.get(User.FirstName);
                String lastName = user.get(User.LastName);
                String notes = user.get(User.Notes);
                // Schedule, language and badge fall back to their property defaults; first name,
                // last name and notes are taken as they are, possibly null.
                String schedule = user.getOrDefault(User.Schedule);
                String language = user.getOrDefault(User.Language);
                String badge = user.getOrDefault(User.Badge);
                String uuid = UUID.randomUUID().toString();
                // Inserts the row and reads back the generated id. Math.toIntExact throws
                // ArithmeticException when the key doesn't fit the Int4 column's int range.
                int userId = Math.toIntExact(con.runPrepInsertGetKey(
                        query,
                        prefix + TABLE_USERS,
                        COL_ID,
                        username,
                        password,
                        firstName,
                        lastName,
                        notes,
                        schedule,
                        language,
                        badge,
                        uuid
                ));

                // Dependent rows go in on the same uncommitted connection, keyed by the new
                // integer id.
                insertExtraRows(con, q, user, userId, ui);

                con.commit();
            } else {
                // A taken name only warns through the UI and the log; nothing is thrown and
                // nothing is written.
                ui.warn("Unable to add username %s. Reason: Already exists.", newUsername);
                log.warnf("Unable to add username %s. Reason: Already exists.", newUsername);
            }
        } finally {
            DBUtilities.close(con);
        }
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        // The id is required. With UUIDs it is used as a string; otherwise it must parse as an
        // integer.
        if (user.getId() == null) {
            throw new NullPointerException("User doesn't have an id.");
        }
        Object userId;
        if (enableUuids) {
            userId = user.getId();
        } else { // the id arrives as a string and must be parsed
            try {
                // For example, "42" becomes 42, while "abc" warns and returns before any database
                // work.
                userId = Integer.valueOf(user.getId());
            } catch (NumberFormatException e) {
                ui.warn("Unable to alter user: expected integer ID.");
                log.warnf("Unable to alter user: expected integer ID.");
                return;
            }
        }
        String username = user.get(User.Username);
        if (username == null) {
            throw new NullPointerException("User doesn't have a username.");
        }
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        SRConnection con = null;
        try {
            con = ds.getConnection();
            con.setAutoCommit(false);

            // Unlike addUser, these use get rather than getOrDefault, so no defaults are applied.
            String password = user.get(User.Password);
            String firstName = user.get(User.FirstName);
            String lastName = user.get(User.LastName);
            String notes = user.get(User.Notes);
            String schedule = user.get(User.Schedule);
            String language = user.get(User.Language);
            String badge = user.get(User.Badge);

            // Counts other users whose lowercased username equals the lowercased new name, leaving
            // this user out by its id column. The match is case-insensitive, unlike nameAvailable:
            // renaming user 5 to "Bob" while user 9 is "bob" gives a count of 1.
            String selectQuery = query(q,
                    "SELECT COUNT(*) FROM %s WHERE LOWER(`%s`)=? AND NOT `%s`=?",
                    getTableForQuery(TABLE_USERS),
                    COL_USERNAME,
                    getUserIdCol());

            Integer count = TypeUtilities.toInteger(con.runScalarPrepQuery(selectQuery, username.toLowerCase(), userId));
            // A clash returns before any update, and the connection is closed without a commit.
            if (count > 0) {
                ui.warn("Unable to alter user: another user with username %s exists.", username);
                log.warnf("Unable to alter user: another user with username %s exists.", username);
                return;
            }

            String query;
            // A blank password (null, empty or spaces) keeps the stored hash. Otherwise the new
            // password is hashed and written in the second position.
            if (StringUtils.isNotBlank(password)) {
                query = query(q, "UPDATE %s SET `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=? WHERE `%s`=?",
                        getTableForQuery(TABLE_USERS), COL_USERNAME, COL_PASSWD, COL_FNAME, COL_LNAME, COL_NOTES,
                        COL_SCHEDULE, COL_LANGUAGE, COL_BADGE, getUserIdCol());
                con.runPrepUpdate(query, username, SecurityUtils.sha1String(password), firstName, lastName, notes,
                        schedule, language, badge, userId);
            } else {
                query = query(q, "UPDATE %s SET `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=?, `%s`=? WHERE `%s`=?",
                        getTableForQuery(TABLE_USERS), COL_USERNAME, COL_FNAME, COL_LNAME, COL_NOTES, COL_SCHEDULE,
                        COL_LANGUAGE, COL_BADGE, getUserIdCol());
                con.runPrepUpdate(query, username, firstName, lastName, notes, schedule,
                        language, badge, userId);
            }

            // Looked up only after the update, using the cached key, the parsed id or a query by
            // UUID. String.valueOf is needed because userId may be an Integer.
            Integer userKey = getUserPrimaryKey(con, user, String.valueOf(userId));
            // Dependent rows are replaced wholesale: everything stored is deleted, then what the
            // user object holds is inserted, so anything absent from the object is dropped.
            deleteExtraRows(con, q, userKey);
            insertExtraRows(con, q, user, userKey, ui);

            con.commit();
            // The confirmation is shown only after a successful commit.
            ui.info(BundleUtil.i18n(ui.getLocale(), "Authentication.UserEdited", user.get(User.Username)));
        } finally {
            DBUtilities.close(con);
        }
    }

    // Always writes a fresh role_uuid, whatever enableUuids is set to, as addUser does for
    // user_uuid.
    @Override
    public void addRole(Role role, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        try (SRConnection con = ds.getConnection()) {
            String insertRole = query(q, "INSERT INTO %s (`%s`,`%s`) VALUES (?,?)",
                    getTableForQuery(TABLE_ROLES), COL_ROLE_NAME, COL_ROLE_UUID);
            con.runPrepUpdate(insertRole, role.getName(), UUID.randomUUID().toString());
        }
    }

    @Override
    public void removeRole(Role role, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        SRConnection con = null;
        try {
            con = ds.getConnection();

            // Returns null when no role has the given UUID. Without UUIDs, a non-numeric id throws
            // NumberFormatException from Integer.parseInt.
            Integer roleId = getRolePrimaryKey(con, role.getId());
            if (roleId != null) {
                String deleteMappings = query(q, "DELETE FROM %s WHERE `%s`=?",
                        getTableForQuery(TABLE_USER_RL), COL_ROLE_ID);
                con.runPrepUpdate(deleteMappings, roleId);

                String deleteQuery = query(q, "DELETE FROM %s WHERE `%s`=?",
                        getTableForQuery(TABLE_ROLES), COL_ID);
                con.runPrepUpdate(deleteQuery, roleId);
            } else {
                ui.warn("Unable to remove role: ID not provided.");
                log.warnf("Unable to remove role: ID not provided.");
            }
        } finally {
            DBUtilities.close(con);
        }
    }

    // Renames a role after checking, case-insensitively, that no other role already has the name.
    @Override
    public void alterRole(Role role, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        SRConnection con = null;
        try {
            con = ds.getConnection();

            if (role.getId() != null) {
                Serializable roleId;
                if (enableUuids) {
                    roleId = role.getId();
                } else { // the id arrives as a string and must be parsed
                    try {
                        roleId = Integer.valueOf(role.getId());
                    } catch (NumberFormatException e) {
                        ui.warn("Unable to alter role: expected integer ID.");
                        log.warnf("Unable to alter role: expected integer ID.");
                        return;
                    }
                }

                // Same case-insensitive name clash check as in alterUser, leaving this role out by
                // its id column.
                String selectQuery = query(q,
                        "SELECT COUNT(*) FROM %s WHERE LOWER(`%s`)=? AND NOT `%s`=?",
                        getTableForQuery(TABLE_ROLES),
                        COL_ROLE_NAME,
                        getRoleIdCol());

                // role.getName() must be non-null here, because it is lowercased before the query.
                Integer count = TypeUtilities.toInteger(con.runScalarPrepQuery(
                        selectQuery, role.getName().toLowerCase(), roleId));
                if (count > 0) {
                    ui.warn("Unable to alter role: another role with name %s exists.", role.getName());
                    log.warnf("Unable to alter role: another role with name %s exists.", role.getName());
                    return;
                }

                String updateQuery = query(q, "UPDATE %s SET `%s`=? WHERE `%s`=?",
                        getTableForQuery(TABLE_ROLES), COL_ROLE_NAME, getRoleIdCol());
                con.runPrepUpdate(updateQuery, role.getName(), roleId);
            } else {
                ui.warn("Unable to alter role: no ID provided.");
                log.warnf("Unable to alter role: no ID provided.");
            }

        } finally {
            DBUtilities.close(con);
        }
    }

    // Runs in one transaction: dependent rows first, then the users row by its integer primary
    // key, then a commit.
    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        Datasource ds = ds();
        String q = ds.getTranslator().getColumnQuoteChar();
        SRConnection con = null;
        try {
            con = ds.getConnection();
            con.setAutoCommit(false);

            String userId = user.getId();
            if (userId == null) {
                throw new NullPointerException("User doesn't have an id.");
            }

            // Throws when a UUID matches no row, before anything has been deleted.
            Integer userKey = getUserPrimaryKey(con, user, userId);

            deleteExtraRows(con, q, userKey);

            String deleteUser = query(q, "DELETE FROM %s WHERE `%s`=?",
                    getTableForQuery(TABLE_USERS), COL_ID);
            con.runPrepUpdate(deleteUser, userKey);
            con.commit();
        } finally {
            DBUtilities.close(con);
        }
    }

    // ===========================================
    // ================ Helpers ==================
    // ===========================================

    private Integer getRoleId(SRConnection con, String roleName) throws SQLException {
        // Look up the primary key of the role by name
        DBQuery q = new DBQuery(con.getParentDatasource().getTranslator().getColumnQuoteChar());
        // Matches the role name exactly and returns the first match, or null when there is none.
        // The quote char comes from the connection's parent datasource rather than from ds().
        q.addTable(prefix + TABLE_ROLES);
        q.addReturnColumn(COL_ID, SQLType.INTEGER);
        q.addWhereClause(q.equal(COL_ROLE_NAME, roleName, SQLType.VARCHAR));

        List<Integer> ret = q.execute(con, false, DBQuery.TO_INT);
        return ret.isEmpty() ? null : ret.get(0);
    }

    // Runs on the caller's connection and transaction: role mappings, then contacts, then schedule
    // adjustments, then extra properties, one statement per row.
    private void insertExtraRows(SRConnection con, String q, User user, int userId, UICallback ui) throws Exception {
        String username = user.get(User.Username);
        String insertMapping = query(q, "INSERT INTO %s (`%s`, `%s`) VALUES (?,?)",
                getTableForQuery(TABLE_USER_RL), COL_USER_ID, COL_ROLE_ID);
        // Each role name costs one lookup through getRoleId; unknown names are warned about and
        // skipped.
        for (String role : user.getRoles()) {
            Integer roleId = getRoleId(con, role);
            if (roleId != null) {
                con.runPrepUpdate(insertMapping, userId, roleId);
            } else { // not fatal, the role is skipped
                ui.warn("Unable to insert role %s for user %s, role doesn't exist.", role, username);
                log.warnf("Unable to insert role %s for user %s, role doesn't exist.", role, username);
            }
        }

        String insertContactInfo = query(q, "INSERT INTO %s (`%s`, `%s`, `%s`, `%s`) VALUES (?,?,?,?)",
                getTableForQuery(TABLE_USER_CI), COL_USER_ID, COL_CONTACT_TYPE, COL_CONTACT_VALUE, COL_SORT_ORDER);
        // Positions start at 0, so three contacts are stored with sort_order 0, 1 and 2.
        int sortOrder = 0;
        for (ContactInfo ci : user.getContactInfo()) {
            con.runPrepUpdate(insertContactInfo, userId, ci.getContactType(), ci.getValue(), sortOrder++);
        }

        String insertScheduleAdjustments = query(q,
                "INSERT INTO %s (`%s`, `%s`, `%s`, `%s`, `%s`) VALUES (?,?,?,?,?)",
                getTableForQuery(TABLE_USER_SA),
                COL_USER_ID,
                COL_START_DATE,
                COL_END_DATE,
                COL_IS_AVAILABLE,
                COL_ENTRY_NOTE);
        List<ScheduleAdjustment> scheduleAdjustments = user.getScheduleAdjustments();
        // The boolean type is only needed, and only probed, when there is something to insert.
        if (!scheduleAdjustments.isEmpty()) {
            // A local copy of the volatile field keeps one value for the whole loop, even if
            // another thread resets it meanwhile.
            Boolean nativeBoolean = isAvailableNativeBoolean;
            if (nativeBoolean == null) {
                nativeBoolean = isAvailableColumnNativeBoolean(con, q, con.getParentDatasource().getTranslator());
                isAvailableNativeBoolean = nativeBoolean;
            }
            try {
                for (ScheduleAdjustment sa : scheduleAdjustments) {
                    boolean available = sa.isAvailable();
                    // Write a native boolean when the column is one, otherwise 1/0.
                    Object isAvailable = nativeBoolean ? available : available ? 1 : 0;
                    con.runPrepUpdate(insertScheduleAdjustments,
                            userId,
                            sa.getStart(),
                            sa.getEnd(),
                            isAvailable,
                            sa.getNote()
                    );
                }
            } catch (SQLException e) {
                // On a type mismatch the cached type is cleared and the exception rethrown. The
                // caller never reaches commit, and the next insert probes the column again.
                if (DefaultDBTranslator.isColumnTypeMismatch(e)) {
                    isAvailableNativeBoolean = null; // Reset, probe again on the next insert
                }
                throw e;
            }
        }

        String insertExtraProps = query(q, "INSERT INTO %s (`%s`, `%s`, `%s`) VALUES (?,?,?)",
                getTableForQuery(TABLE_USER_EX), COL_USER_ID, COL_PROP_NAME, COL_PROP_VALUE);
        // Writes only the registered properties present on the user, converting each value to a
        // string. loadExtraProps reads them back through findUserProperty.
        for (Property<?> prop : getContext().getUserSourceManager().getRegisteredUserProperties()) {
            if (user.contains(prop)) {
                String strVal = TypeUtilities.toString(user.get(prop));
                con.runPrepUpdate(insertExtraProps, userId, prop.getName(), strVal);
            }
        }
    }

    /**
     * Probes whether {@code user_sa}.{@code is_available} is a native BOOL column.
     *
     * @param con        an open, healthy connection
     * @param q          the quoting character for column names
     * @param translator the effective translator, used for the default when the probe cannot determine the type
     * @return {@code true} if {@code user_sa}.{@code is_available} is a native BOOL column, else {@code false}
     */
    private boolean isAvailableColumnNativeBoolean(Connection con, String q, DBTranslator translator) {
        // WHERE 1 = 0 returns no rows, so the probe can look at the column's type without fetching
        // any data.
        String probe = query(q, "SELECT `%s` FROM %s WHERE 1 = 0",
                COL_IS_AVAILABLE, getTableForQuery(TABLE_USER_SA));
        Map<String, Boolean> types = DefaultDBTranslator.probeNativeBooleanColumns(con, probe, log);
        // When the probe result has no entry for the column, the translator's default decides.
        return types.getOrDefault(COL_IS_AVAILABLE, DefaultDBTranslator.usesNativeBooleanType(translator));
    }

    /**
     * Deletes the role mappings, contact info, schedule adjustments and extra properties of a user.
     * Used both when altering and when removing a user.
     */
    private void deleteExtraRows(SRConnection con, String q, int userId) throws Exception {
        // Deletes by the integer user_id from the four dependent tables, leaving the users row
        // itself in place.
        String deleteMappings = query(q, "DELETE FROM %s WHERE `%s`=?",
                getTableForQuery(TABLE_USER_RL), COL_USER_ID);
        con.runPrepUpdate(deleteMappings, userId);

        String deleteContactInfo = query(q, "DELETE FROM %s WHERE `%s`=?",
                getTableForQuery(TABLE_USER_CI), COL_USER_ID);
        con.runPrepUpdate(deleteContactInfo, userId);

        String deleteScheduleAdjustments = query(q, "DELETE FROM %s WHERE `%s`=?",
                getTableForQuery(TABLE_USER_SA), COL_USER_ID);
        con.runPrepUpdate(deleteScheduleAdjustments, userId);

        String deleteExtraProps = query(q, "DELETE FROM %s WHERE `%s`=?",
                getTableForQuery(TABLE_USER_EX), COL_USER_ID);
        con.runPrepUpdate(deleteExtraProps, userId);
    }


    // ===========================================
    // ============== Setters only ===============
    // ===========================================

    public void setDatasource(String datasource) {
        // Only stores the name; it is resolved when createTables or ds() runs.
        this.datasource = datasource;
    }

    public void setPrefix(String prefix) {
        // Blank values are ignored and the previous prefix is kept, so setPrefix(" ") leaves "".
        if (StringUtils.isNotBlank(prefix)) {
            this.prefix = prefix;
        }
    }

    public void setEnableUuids(boolean enableUuids) {
        // Read each time a query or row mapper runs, so a change applies from the next call on.
        this.enableUuids = enableUuids;
    }

    // ===========================================
    // =========== Inner classes =================
    // ===========================================

    private class UserCreator implements DBQuery.RowToObject<User> {

        /**
         * Reads the columns by position in the order createGetUserDataQuery adds them. The role
         * list is a mutable ArrayList so that loadRoles can append to it.
         */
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
            String userUuid = rs.getString(9);

            List<String> roles = new ArrayList<>();
            String profileName = getName();
            String userId;
            // The external id is the UUID string or the decimal id, depending on the mode; a null
            // UUID can only reach here when UUIDs are off, since the query filters those rows
            // otherwise.
            if (enableUuids) {
                userId = userUuid;
            } else {
                userId = String.valueOf(id);
            }
            User user = new BasicUser(profileName, userId, roles);

            user.set(User.Username, username);
            user.set(User.FirstName, fname);
            user.set(User.LastName, lname);
            user.set(User.Notes, notes);
            user.set(User.Schedule, schedule);
            user.set(User.Language, language);
            user.set(User.Badge, badge);
            // Always store the primary key when we know it to reduce repeated lookups
            user.set(CACHED_PRIMARY_KEY, id);

            return user;
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private class RoleCreator implements DBQuery.RowToObject<Role> {
        /**
         * Reads id, role_name and role_uuid by position, in the order getRoles adds them, and
         * picks the external id by mode as UserCreator does.
         */
        @Override
        public Role createObject(int rowIndex, ResultSet rs) throws SQLException {
            int id = rs.getInt(1);
            String roleName = rs.getString(2);
            String roleUuid = rs.getString(3);

            String roleId;
            if (enableUuids) {
                roleId = roleUuid;
            } else {
                roleId = String.valueOf(id);
            }
            BasicRole role = new BasicRole(getName(), roleId);
            role.setName(roleName);
            return role;
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private static final class UserFinder implements DBQuery.RowToObject<String> {
        /**
         * Returns the first column only, which is the username in nameAvailable.
         */
        @Override
        public String createObject(int rowIndex, ResultSet rs) throws SQLException {
            return rs.getString(1);
        }
    }

    // For example, with prefix "app_" and quoting on this gives `app_users`, which query() turns
    // into "app_users" when the quote char is a double quote.
    private String getTableForQuery(String table) {
        String name = prefix + table;
        if (quoteTablesInQueries) {
            name = "`" + name + "`";
        }
        return name;
    }

    // The column that external user ids are compared against in alterUser's WHERE clauses.
    private String getUserIdCol() {
        return enableUuids ? COL_USER_UUID : COL_ID;
    }

    // The column that external role ids are compared against in alterRole's WHERE clauses.
    private String getRoleIdCol() {
        return enableUuids ? COL_ROLE_UUID : COL_ID;
    }

    // Returns the cached primary key if present, otherwise resolves it from the user id.
    private Integer getUserPrimaryKey(Connection con, User user, String userId) throws Exception {
        // The cached key is taken first, skipping both parsing and the query.
        if (user.contains(CACHED_PRIMARY_KEY)) {
            return user.get(CACHED_PRIMARY_KEY);
        }

        // Without uuids the id is the primary key; otherwise look it up by uuid.
        if (!enableUuids) {
            // Without UUIDs the external id is the primary key in decimal form, so it is just
            // converted.
            return TypeUtilities.toInteger(userId);
        }

        // Calls ds() again just to read the quote char, which means it also waits for validation.
        String q = ds().getTranslator().getColumnQuoteChar();
        String queryByUuid = query(q,
                "SELECT `%s` FROM %s WHERE `%s`=?",
                COL_ID,
                getTableForQuery(TABLE_USERS),
                COL_USER_UUID
        );

        try (PreparedStatement stmt = con.prepareStatement(queryByUuid)) {
            stmt.setString(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }

        // A UUID with no matching row is reported as an exception, not as null.
        throw new Exception("Unable to find primary key for user with ID " + userId);
    }

    // Returns null when no role with the given uuid exists.
    private Integer getRolePrimaryKey(SRConnection con, String roleId) throws Exception {
        // Without UUIDs the id is parsed directly; a non-numeric value throws
        // NumberFormatException to the caller.
        if (!enableUuids) {
            return Integer.parseInt(roleId);
        }

        String q = ds().getTranslator().getColumnQuoteChar();
        String queryByUuid = query(q,
                "SELECT `%s` FROM %s WHERE `%s`=?",
                COL_ID,
                getTableForQuery(TABLE_ROLES),
                COL_ROLE_UUID
        );

        try (PreparedStatement stmt = con.prepareStatement(queryByUuid)) {
            // The UUID is bound as a string parameter.
            stmt.setString(1, String.valueOf(roleId));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }

        // A UUID with no match gives null, which removeRole reports as a warning.
        return null;
    }
}
