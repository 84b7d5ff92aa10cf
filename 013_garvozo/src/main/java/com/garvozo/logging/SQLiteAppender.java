/*
 * Writes each logback event into a SQLite database as linked rows and trims the oldest ones. start
 * opens one JDBC connection, creates the tables and index when missing, and only then marks the
 * appender started and publishes it as the static instance. append writes the event row, then its
 * MDC rows and stack-trace rows under the event id the database generated, all in one transaction.
 * Every PRUNE_INTERVAL appends, prune cuts the table back to maxEntries. The connection and the
 * prune counter are shared by all logging threads and are touched only under the write lock; stop
 * closes the connection and clears the instance.
 */
package com.garvozo.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A logback appender that keeps log events in a SQLite database (the gateway's log file, read back
 * by the gateway's log viewer), in the tables of logback's database appender: logging_event (one
 * row per event, with its level number and marker), logging_event_property (the event's MDC
 * values) and logging_event_exception (the lines of its stack trace). The oldest events are
 * removed once there are more than {@link #setMaxEntries maxEntries}.
 * <p>
 * Configured in logback.xml with the database file ({@code <file>}) and optionally the number of
 * events kept ({@code <maxEntries>}). Readers take the {@link #getLock() read lock}; writes hold the
 * write lock.
 */
public class SQLiteAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    /**
     * Volatile so any thread sees the latest started appender without locking; it is set only
     * after a successful start and cleared by stop only while it still points at that appender.
     */
    private static volatile SQLiteAppender instance;

    private static final String CREATE_EVENT_TABLE =
        "CREATE TABLE IF NOT EXISTS logging_event ("
            + "event_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "timestmp BIGINT NOT NULL, "
            + "formatted_message TEXT NOT NULL, "
            + "logger_name VARCHAR(254) NOT NULL, "
            + "level_string VARCHAR(254) NOT NULL, "
            + "level_int INTEGER NOT NULL, "
            + "thread_name VARCHAR(254), "
            + "marker VARCHAR(254), "
            + "reference_flag SMALLINT, "
            + "caller_filename VARCHAR(254), "
            + "caller_class VARCHAR(254), "
            + "caller_method VARCHAR(254), "
            + "caller_line CHAR(4))";
    /**
     * Rows here and in the exception table point back to logging_event through event_id alone, so
     * prune has to delete from each table itself.
     */
    private static final String CREATE_PROPERTY_TABLE =
        "CREATE TABLE IF NOT EXISTS logging_event_property ("
            + "event_id BIGINT NOT NULL, "
            + "mapped_key VARCHAR(254) NOT NULL, "
            + "mapped_value TEXT, "
            + "PRIMARY KEY(event_id, mapped_key))";
    private static final String CREATE_EXCEPTION_TABLE =
        "CREATE TABLE IF NOT EXISTS logging_event_exception ("
            + "event_id BIGINT NOT NULL, "
            + "i SMALLINT NOT NULL, "
            + "trace_line VARCHAR(254) NOT NULL, "
            + "PRIMARY KEY(event_id, i))";
    /**
     * Lets queries that filter or sort on timestmp use the index instead of scanning
     * logging_event.
     */
    private static final String CREATE_TIMESTAMP_INDEX =
        "CREATE INDEX IF NOT EXISTS logging_event_timestmp ON logging_event(timestmp)";

    /**
     * The order of these twelve columns is the order of the parameter indexes 1 to 12 in
     * insertEvent.
     */
    private static final String INSERT_EVENT =
        "INSERT INTO logging_event (timestmp, formatted_message, logger_name, level_string, level_int, "
            + "thread_name, marker, reference_flag, caller_filename, caller_class, caller_method, caller_line) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_PROPERTY =
        "INSERT INTO logging_event_property (event_id, mapped_key, mapped_value) VALUES (?, ?, ?)";
    private static final String INSERT_EXCEPTION =
        "INSERT INTO logging_event_exception (event_id, i, trace_line) VALUES (?, ?, ?)";

    /**
     * Events are pruned after this many inserts.
     */
    private static final int PRUNE_INTERVAL = 1000;

    /**
     * Bit flags ORed into reference_flag: an event with both MDC values and an exception stores
     * 0x03.
     */
    private static final short PROPERTIES_EXIST = 0x01;
    private static final short EXCEPTION_EXISTS = 0x02;

    /**
     * UnsynchronizedAppenderBase does not serialize calls to append, so this lock is what keeps
     * concurrent log calls off the single connection and the prune counter.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private String file;
    private int maxEntries = 50_000;
    private Connection connection;
    /**
     * Counts appends since the last prune; read and written only under the write lock.
     */
    private int insertsSincePrune = 0;

    /**
     * The appender started last.
     *
     * @throws IllegalStateException if none has started
     */
    public static SQLiteAppender getInstance() {
        SQLiteAppender appender = instance;
        if (appender == null) {
            throw new IllegalStateException("No SQLiteAppender has been started");
        }
        return appender;
    }

    /**
     * The lock guarding the database: readers take the read lock, the appender writes under the
     * write lock.
     */
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    /**
     * The number of events kept; older ones are removed. Zero or less keeps every event.
     */
    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public void start() {
        // Returning before super.start leaves the appender unstarted, so logback drops events
        // instead of calling append.
        if (file == null || file.isBlank()) {
            addError("No database file set for appender [" + name + "].");
            return;
        }

        lock.writeLock().lock();
        try {
            File dbFile = new File(file);
            File parent = dbFile.getAbsoluteFile().getParentFile();
            // The parent is null for a bare relative name; missing folders are made first so the
            // database file can be created inside them.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                addError("Unable to create folder " + parent);
                return;
            }

            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
            try (Statement s = connection.createStatement()) {
                s.execute(CREATE_EVENT_TABLE);
                s.execute(CREATE_PROPERTY_TABLE);
                s.execute(CREATE_EXCEPTION_TABLE);
                s.execute(CREATE_TIMESTAMP_INDEX);
            }
        } catch (SQLException e) {
            // The connection is closed and nulled on failure, and start returns without
            // super.start, so a half-opened database is never used.
            addError("Unable to open log database " + file, e);
            closeConnection();
            return;
        } finally {
            lock.writeLock().unlock();
        }

        // instance is published only after the appender is started, so getInstance never hands out
        // one whose tables are missing.
        super.start();
        instance = this;
    }

    @Override
    public void stop() {
        // Stopping first makes logback stop dispatching; an append already inside sees a null
        // connection once this closes it.
        super.stop();
        lock.writeLock().lock();
        try {
            closeConnection();
        } finally {
            lock.writeLock().unlock();
        }
        if (instance == this) {
            instance = null;
        }
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                addWarn("Error closing log database", e);
            }
            // Nulled even when close fails, so append and closeConnection treat the connection as
            // gone.
            connection = null;
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        lock.writeLock().lock();
        try {
            if (connection == null) {
                return;
            }
            // The previous auto-commit mode is restored in finally, so the deletes in prune run in
            // whatever mode the connection had before.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // All three inserts share one transaction: an event is stored with all its MDC and
                // trace rows or not at all.
                long eventId = insertEvent(event);
                insertProperties(eventId, event.getMDCPropertyMap());
                insertException(eventId, event.getThrowableProxy());
                connection.commit();
            } catch (SQLException e) {
                // Rolled back and rethrown so the outer catch reports it through addError instead
                // of throwing into the caller of the logger.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }

            // With maxEntries of zero or less the counter never moves and prune never runs;
            // otherwise the table can reach maxEntries plus 1000 rows just before a prune.
            if (maxEntries > 0 && ++insertsSincePrune >= PRUNE_INTERVAL) {
                insertsSincePrune = 0;
                prune();
            }
        } catch (SQLException e) {
            addError("Unable to write log event", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private long insertEvent(ILoggingEvent event) throws SQLException {
        // The first caller frame is the code that made the logging call; with no caller data, all
        // four caller columns get CALLER_DATA_NA.
        StackTraceElement caller = null;
        StackTraceElement[] callerData = event.getCallerData();
        if (callerData != null && callerData.length > 0) {
            caller = callerData[0];
        }

        Map<String, String> mdc = event.getMDCPropertyMap();
        short referenceFlag = 0;
        if (mdc != null && !mdc.isEmpty()) {
            referenceFlag |= PROPERTIES_EXIST;
        }
        if (event.getThrowableProxy() != null) {
            referenceFlag |= EXCEPTION_EXISTS;
        }

        // Only the first marker of the list is kept.
        String marker = event.getMarkerList() == null || event.getMarkerList().isEmpty()
            ? null : event.getMarkerList().get(0).getName();

        try (PreparedStatement ps = connection.prepareStatement(INSERT_EVENT, Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, event.getTimeStamp());
            // A limit of Integer.MAX_VALUE never cuts a String, so the whole message goes into the
            // TEXT column.
            ps.setString(2, truncate(event.getFormattedMessage(), Integer.MAX_VALUE));
            ps.setString(3, truncate(event.getLoggerName(), 254));
            ps.setString(4, event.getLevel().toString());
            // The numeric level lets readers filter by severity with a comparison rather than a
            // string match.
            ps.setInt(5, event.getLevel().toInt());
            ps.setString(6, truncate(event.getThreadName(), 254));
            ps.setString(7, truncate(marker, 254));
            ps.setShort(8, referenceFlag);
            ps.setString(9, caller == null ? CALLER_DATA_NA : truncate(caller.getFileName(), 254));
            ps.setString(10, caller == null ? CALLER_DATA_NA : truncate(caller.getClassName(), 254));
            ps.setString(11, caller == null ? CALLER_DATA_NA : truncate(caller.getMethodName(), 254));
            ps.setString(12, caller == null ? CALLER_DATA_NA : Integer.toString(caller.getLineNumber()));
            ps.executeUpdate();

            // The generated key is the AUTOINCREMENT event_id, which links the property and
            // exception rows to this event.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("No event id was generated");
                }
                return keys.getLong(1);
            }
        }
    }

    /**
     * Written into the caller columns when the event carries no caller data.
     */
    private static final String CALLER_DATA_NA = "?";

    /**
     * One batched row per MDC entry; keys are cut to 254 characters, values are stored whole in
     * the TEXT column.
     */
    private void insertProperties(long eventId, Map<String, String> properties) throws SQLException {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(INSERT_PROPERTY)) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                ps.setLong(1, eventId);
                ps.setString(2, truncate(entry.getKey(), 254));
                ps.setString(3, entry.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void insertException(long eventId, IThrowableProxy throwable) throws SQLException {
        if (throwable == null) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(INSERT_EXCEPTION)) {
            // Line numbers run on across the whole cause chain: an exception with two frames whose
            // cause has one frame and one common frame gives 0 header, 1 and 2 frames, 3 cause
            // header, 4 frame, 5 the omitted-frames line.
            short i = 0;
            IThrowableProxy current = throwable;
            while (current != null) {
                // the first line of a cause already starts with "Caused by: "
                StringBuilder header = new StringBuilder();
                ThrowableProxyUtil.subjoinFirstLine(header, current);
                i = addLine(ps, eventId, i, header.toString());

                for (StackTraceElementProxy step : current.getStackTraceElementProxyArray()) {
                    i = addLine(ps, eventId, i, CoreConstants.TAB + step.toString());
                }
                if (current.getCommonFrames() > 0) {
                    i = addLine(ps, eventId, i,
                        CoreConstants.TAB + "... " + current.getCommonFrames() + " common frames omitted");
                }
                current = current.getCause();
            }
            ps.executeBatch();
        }
    }

    /**
     * Adds one trace line at index i and returns the index for the next line.
     */
    private static short addLine(PreparedStatement ps, long eventId, short i, String line) throws SQLException {
        ps.setLong(1, eventId);
        ps.setShort(2, i);
        ps.setString(3, truncate(line, 254));
        ps.addBatch();
        return (short) (i + 1);
    }

    /**
     * Removes all but the newest {@code maxEntries} events, with their properties and trace lines.
     */
    private void prune() throws SQLException {
        // Skipping the newest maxEntries ids yields the id just older than the ones kept: with
        // maxEntries 50000 and ids 1 to 51000, the row found is 1000, so ids up to 1000 go and
        // 50000 remain. With maxEntries or fewer rows, nothing is found and nothing is deleted.
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT event_id FROM logging_event ORDER BY event_id DESC LIMIT 1 OFFSET ?")) {
            ps.setInt(1, maxEntries);
            long cutoff;
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                cutoff = rs.getLong(1);
            }

            // The child tables are cleared before logging_event, using the same cutoff; the ids
            // grow with insert order because the key is AUTOINCREMENT.
            for (String table : new String[]{"logging_event_property", "logging_event_exception", "logging_event"}) {
                try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM " + table + " WHERE event_id <= ?")) {
                    delete.setLong(1, cutoff);
                    delete.executeUpdate();
                }
            }
        }
    }

    /**
     * Cuts by char count; null passes through, so nullable columns stay null.
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() <= max ? s : s.substring(0, max);
    }
}
