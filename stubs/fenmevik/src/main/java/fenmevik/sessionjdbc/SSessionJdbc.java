// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.sessionjdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;
import fenmevik.utils.SException;
import fenmevik.utils.SLog;

/**
 * A JDBC connection with one transaction at a time. Between {@link #begin()} and
 * {@link #commit()} / {@link #rollback()} the session has a data set: records read or created
 * are kept there, and their changes are written when the session flushes (before queries and
 * raw updates, and on commit). A session is bound to the thread that opened it.
 */
public class SSessionJdbc {
    private static final ThreadLocal<SSessionJdbc> THREAD_SESSION = new ThreadLocal<>();

    private Connection connection;
    private String name;
    private SDriver driver;
    private SDataSet dataSet;
    private boolean open;

    public SSessionJdbc() {
    }

    /** The open session of the current thread, or null. */
    public static SSessionJdbc getThreadLocalSession() {
        SSessionJdbc session = THREAD_SESSION.get();
        if (session != null && !session.open) {
            // closed from another thread
            THREAD_SESSION.remove();
            return null;
        }
        return session;
    }

    /** Opens the session on a connection from the data source and binds it to the current thread. */
    protected void innerOpen(DataSource dataSource, String connectionName, SDriver driver) {
        if (open) {
            throw new SException.Error("Session already open: " + this);
        }
        if (getThreadLocalSession() != null) {
            throw new SException.Error("Thread already has an open session: " + THREAD_SESSION.get());
        }
        try {
            Connection con = dataSource.getConnection();
            try {
                con.setAutoCommit(false);
            } catch (SQLException | RuntimeException e) {
                con.close();
                throw e;
            }
            this.connection = con;
        } catch (SQLException e) {
            throw new SException.Jdbc("Opening " + connectionName + " failed", e);
        }
        this.name = connectionName;
        this.driver = driver == null ? new SDriver() : driver;
        this.open = true;
        THREAD_SESSION.set(this);
        SLog.slog().connections("opened " + this);
    }

    public Connection getJdbcConnection() {
        checkOpen();
        return connection;
    }

    public SDriver getDriver() {
        return driver;
    }

    /** The data set of the current transaction, or null outside one. */
    public SDataSet getDataSet() {
        return dataSet;
    }

    public boolean hasBegun() {
        return dataSet != null;
    }

    /** Starts a transaction with a new, empty data set. */
    public void begin() {
        begin(new SDataSet());
    }

    /** Starts a transaction on the given data set; its changed records are written on flush. */
    public void begin(SDataSet dataSet) {
        checkOpen();
        if (this.dataSet != null) {
            throw new SException.Error("Transaction already begun: " + this);
        }
        dataSet.attach(this);
        this.dataSet = dataSet;
        SLog.slog().connections("begin");
    }

    /** Writes every pending change of the data set to the database (without committing). */
    public void flush() {
        checkBegun().flush(this);
    }

    /** Flushes and commits; the data set is detached and its records stay usable. */
    public void commit() {
        finishCommit();
    }

    /** Flushes, commits and ends the transaction, returning its data set detached from the session. */
    public SDataSet commitAndDetachDataSet() {
        return finishCommit();
    }

    private SDataSet finishCommit() {
        SDataSet ds = checkBegun();
        ds.flush(this);
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new SException.Jdbc("Commit failed", e);
        }
        ds.committed();
        ds.detach();
        dataSet = null;
        SLog.slog().connections("commit");
        return ds;
    }

    /** Rolls back the transaction; records written in it get back their state from before. */
    public void rollback() {
        SDataSet ds = dataSet;
        dataSet = null;
        try {
            if (open) {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new SException.Jdbc("Rollback failed", e);
        } finally {
            if (ds != null) {
                ds.rolledBack();
                ds.detach();
            }
            SLog.slog().connections("rollback");
        }
    }

    /** Rolls back a transaction still open, closes the connection and unbinds the session from its thread. */
    public void close() {
        if (!open) {
            return;
        }
        try {
            if (dataSet != null) {
                rollback();
            }
        } finally {
            open = false;
            if (THREAD_SESSION.get() == this) {
                THREAD_SESSION.remove();
            }
            try {
                connection.close();
            } catch (SQLException e) {
                SLog.slog().warn("closing connection failed: " + e);
            }
            SLog.slog().connections("closed " + this);
        }
    }

    // ------------------------------------------------------------------ records

    /** The records the query finds, after flushing pending changes. */
    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        flush();
        return checkBegun().query(this, query);
    }

    /** The one record the query finds, or null; more than one is an error. */
    public <T extends SRecordInstance> T queryOnlyRecord(SQuery<T> query) {
        List<T> result = query(query);
        if (result.size() > 1) {
            throw new SException.Error("Expected at most one record, found " + result.size() + ": " + query);
        }
        return result.isEmpty() ? null : result.get(0);
    }

    /** The record with that key, or null. */
    public <T extends SRecordInstance> T find(SRecordMeta<T> meta, Object... keys) {
        return find(meta, SQueryMode.SBASIC, keys);
    }

    /** The record with that key read in the given mode, or null. */
    public <T extends SRecordInstance> T find(SRecordMeta<T> meta, SQueryMode queryMode, Object... keys) {
        return checkBegun().find(this, meta, queryMode, SSelectMode.SNORMAL, keys);
    }

    /** A new record with that key (written on flush). */
    public <T extends SRecordInstance> T create(SRecordMeta<T> meta, Object... keys) {
        return checkBegun().create(meta, keys);
    }

    /** The record with that key, or a new one if there is none. */
    public <T extends SRecordInstance> T findOrCreate(SRecordMeta<T> meta, Object... keys) {
        T found = find(meta, keys);
        return found != null ? found : create(meta, keys);
    }

    /** A new record whose key fields get their next generated values now. */
    public <T extends SRecordInstance> T createWithGeneratedKey(SRecordMeta<T> meta) {
        return checkBegun().createWithGeneratedKey(this, meta);
    }

    // ------------------------------------------------------------------ raw SQL

    /** Flushes, then runs an SQL update with the given parameters; returns the row count. */
    public int rawUpdateDB(String sql, Object... params) {
        if (dataSet != null) {
            flush();
        }
        return rawUpdateDBNoFlush(sql, params);
    }

    /** Runs an SQL update with the given parameters without writing pending changes first. */
    public int rawUpdateDBNoFlush(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SException.Jdbc("Update failed: " + sql, e);
        }
    }

    /**
     * Runs an SQL query, first flushing pending changes if asked to; each row becomes a map from
     * column label to value.
     */
    @SuppressWarnings("rawtypes")
    public List<Map> rawQueryMaps(String sql, boolean flush, Object... params) {
        if (flush && dataSet != null) {
            flush();
        }
        List<Map> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new SException.Jdbc("Query failed: " + sql, e);
        }
        return rows;
    }

    /** The first row of an SQL query as a map, or null when there is none. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> rawQueryMap(String sql, boolean flush, Object... params) {
        List<Map> rows = rawQueryMaps(sql, flush, params);
        return rows.isEmpty() ? null : (Map<String, Object>) rows.get(0);
    }

    // ------------------------------------------------------------------ internals

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        SLog.slog().queries(sql + " " + Arrays.toString(params));
        PreparedStatement ps = getJdbcConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private void checkOpen() {
        if (!open) {
            throw new SException.Error("Session is not open: " + this);
        }
    }

    private SDataSet checkBegun() {
        checkOpen();
        if (dataSet == null) {
            throw new SException.Error("No transaction begun: " + this);
        }
        return dataSet;
    }

    @Override
    public String toString() {
        return "SSessionJdbc " + name + (driver == null ? "" : " " + driver.driverName());
    }
}
