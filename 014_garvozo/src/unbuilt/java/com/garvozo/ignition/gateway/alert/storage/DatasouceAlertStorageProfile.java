/*
 * Stores alert messages as rows in a database table and reads them back as alert events.
 * receiveAlert queues each message under a lock, and one reusable Writer task, scheduled 100 ms
 * later, drains the queue in batches. For each message the Writer inserts a row when active, fills
 * in the cleared value and time on open rows when cleared, and sets user and acknowledged time
 * when acknowledged, then may purge rows past retention. The SQL strings, and with autocreate the
 * table schema and column casing, are set up lazily by init, which query and the public
 * receiveAlert call first. query builds a filtered, ordered select and maps each row to a
 * DefaultAlertEvent.
 */
package com.garvozo.ignition.gateway.alert.storage;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.alert.DefaultAlertEvent;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Storage profile for logging alert events to a database table.
 */
public class DatasouceAlertStorageProfile extends AlertStorageProfile {

    /**
     * Minimum gap in milliseconds between two init attempts, one minute; a failed attempt is not
     * repeated until it has passed.
     */
    private static final int INIT_RETRY = 60000;

    /**
     * Only perform retention delete ops once every 15 minutes.
     */
    private static final long TIME_BETWEEN_RETENTION_CLEARS = 15l * 60l * 1000l;

    /**
     * 86,400,000 ms; retention days are multiplied by this as a long, so 30 days gives
     * 2,592,000,000 ms without int overflow.
     */
    private static final long MILLIS_PER_DAY = 1000l * 60l * 60l * 24l;

    private final GatewayContext context;
    private final Logger log;

    /**
     * When true, init runs checkTable first, so the table is created or updated and the column
     * names take the casing the database reports.
     */
    private boolean autocreate = false;
    private final long datasourceId;
    private final String tableName;

    /**
     * The column fields are not final because checkTable may replace each one with the cased name
     * from the schema; SQL built afterwards uses the replaced names.
     */
    private String indexColumn;
    private String systemColumn;
    private String pathColumn;
    private String stateNameColumn;
    private String stateSeverityColumn;
    private String activeValueColumn;
    private String activeTimestampColumn;
    private String clearedValueColumn;
    private String clearedTimestampColumn;
    private String userColumn;
    private String acknowledgedTimestampColumn;
    /**
     * The constructor always assigns this field, so this default is overwritten, even by a null
     * argument.
     */
    private String displayPathColumn = "displaypath";

    /**
     * Built once by init from the column names and quote character, and null until init completes.
     */
    private String insertQuery;
    private String clearedQuery;
    private String ackedQuery;
    private String deleteQuery;
    private String activeCountQuery;

    /**
     * Column quote character from the datasource translator, wrapped around every column name in
     * the built SQL; the table name is appended without it.
     */
    private String quoteChar;

    /**
     * Set only as the last step of init, so any exception during setup leaves it false and a later
     * call tries again.
     */
    private boolean initialized = false;
    /**
     * Stamped at the start of every init attempt, successful or not.
     */
    private long lastInitTry = 0;

    /**
     * Retention in days; null, zero or a negative value turns the purge in deleteOldRecords off.
     */
    private final Integer retention;

    /**
     * Starts at zero, so the first written message triggers a purge when retention is enabled.
     */
    long lastRetentionClear = 0;

    /**
     * Guards writeQueue and writeScheduled together; writeScheduled keeps at most one Writer run
     * pending or running at a time.
     */
    private Object writeLock = new Object();
    private volatile boolean writeScheduled = false;
    /**
     * Replaced rather than cleared by the Writer, so the detached list can be iterated outside the
     * lock while new alerts go to a fresh list.
     */
    private List<AlertMessage> writeQueue = new LinkedList<AlertMessage>();
    /**
     * One Writer instance is reused for every scheduled run.
     */
    private Writer writer = new Writer();

    public DatasouceAlertStorageProfile(GatewayContext context, String name, long datasourceId, boolean autocreate,
                                        String tableName, String indexColumn, String systemColumn, String pathColumn,
                                        String stateNameColumn, String stateSeverityColumn, String activeValueColumn,
                                        String activeTimestampColumn, String clearedValueColumn,
                                        String clearedTimestampColumn, String userColumn, String displayPathColumn,
                                        String acknowledgedTimestampColumn, Integer retention) {
        // Logger name is "Alerting.Storage." plus the profile name, e.g. a profile named Main logs
        // under Alerting.Storage.Main. The constructor only stores configuration and touches no
        // database.
        log = LogManager.getLogger("Alerting.Storage." + name);
        this.context = context;
        this.autocreate = autocreate;
        this.datasourceId = datasourceId;
        this.tableName = tableName;
        this.indexColumn = indexColumn;
        this.systemColumn = systemColumn;
        this.pathColumn = pathColumn;
        this.stateNameColumn = stateNameColumn;
        this.stateSeverityColumn = stateSeverityColumn;
        this.activeValueColumn = activeValueColumn;
        this.activeTimestampColumn = activeTimestampColumn;
        this.clearedValueColumn = clearedValueColumn;
        this.clearedTimestampColumn = clearedTimestampColumn;
        this.userColumn = userColumn;
        this.acknowledgedTimestampColumn = acknowledgedTimestampColumn;
        this.displayPathColumn = displayPathColumn;
        this.retention = retention;
    }

    protected Logger getLogger() {
        return log;
    }

    private void init() throws Exception {
        if (initialized) {
            return;
        }
        else if (System.currentTimeMillis() - lastInitTry < INIT_RETRY) {
            return;
        }

        // Stamped before any work, so a failure such as a missing datasource makes the next minute
        // of calls return at once instead of retrying.
        lastInitTry = System.currentTimeMillis(); // record negative results, so that we don't retry immediately

        Datasource ds = context.getDatasourceManager().getDatasource(datasourceId);
        if (ds == null) {
            throw new Exception("Datasource " + datasourceId + " does not exist.");
        }

        // checkTable runs before the SQL is built so that every statement uses the cased column
        // names it sets.
        if (autocreate) {
            checkTable();
        }
        quoteChar = ds.getTranslator().getColumnQuoteChar();

        // Seven placeholders bound in this order: system, path, display path, state name,
        // severity, active value, active timestamp; the array in active must follow the same
        // order.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName);
        sb.append(" (");
        sb.append(quoteChar).append(systemColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(pathColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(displayPathColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(stateNameColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(stateSeverityColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(activeValueColumn).append(quoteChar).append(", ");
        sb.append(quoteChar).append(activeTimestampColumn).append(quoteChar);
        sb.append(") VALUES (?,?,?,?,?,?,?)");
        insertQuery = sb.toString();

        sb.setLength(0);
        // Counts open rows, those with no cleared timestamp, for one system, path and state name;
        // active uses it to skip register events that already have an open row.
        sb.append("SELECT count(*) FROM ").append(tableName);
        sb.append(" WHERE ");
        sb.append(quoteChar).append(systemColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(pathColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(stateNameColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(clearedTimestampColumn).append(quoteChar).append(" IS NULL");
        activeCountQuery = sb.toString();

        sb.setLength(0);
        // Closes every open row for the system, path and state triple; parameters are cleared
        // value, cleared timestamp, system, path, state name.
        sb.append("UPDATE ").append(tableName);
        sb.append(" SET ");
        sb.append(quoteChar).append(clearedValueColumn).append(quoteChar).append(" = ?, ");
        sb.append(quoteChar).append(clearedTimestampColumn).append(quoteChar).append(" = ? ");
        sb.append("WHERE ");
        sb.append(quoteChar).append(systemColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(pathColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(stateNameColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(clearedTimestampColumn).append(quoteChar).append(" IS NULL");
        clearedQuery = sb.toString();

        sb.setLength(0);
        // Touches only rows not yet acknowledged, whether or not they are cleared, so a repeated
        // acknowledgement keeps the first user and time.
        sb.append("UPDATE ").append(tableName);
        sb.append(" SET ");
        sb.append(quoteChar).append(userColumn).append(quoteChar).append(" = ?, ");
        sb.append(quoteChar).append(acknowledgedTimestampColumn).append(quoteChar).append(" = ? ");
        sb.append("WHERE ");
        sb.append(quoteChar).append(systemColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(pathColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(stateNameColumn).append(quoteChar).append(" = ? AND ");
        sb.append(quoteChar).append(acknowledgedTimestampColumn).append(quoteChar).append(" IS NULL");
        ackedQuery = sb.toString();

        sb.setLength(0);
        // Deletes rows whose active timestamp is earlier than the single cutoff parameter.
        sb.append("DELETE FROM ").append(tableName).append(" WHERE ").append(quoteChar);
        sb.append(activeTimestampColumn).append(quoteChar).append(" < ?");
        deleteQuery = sb.toString();

        initialized = true;
    }

    /**
     * Declares every column with its type, an auto-increment primary key for the index column and
     * indexes on the active and cleared timestamps, then lets verifyAndUpdate reconcile the table.
     * Errors are logged rather than thrown, so init goes on with the configured names.
     */
    protected void checkTable() {
        Datasource ds = context.getDatasourceManager().getDatasource(datasourceId);

        // The table can't be verified without an existing datasource.
        if (ds == null) {
            log.error("Error verifying database alert log table, datasource \"" + datasourceId + "\" doesn't exist.");
            return;
        }
        DBTableSchema schema = new DBTableSchema(tableName, ds.getTranslator());
        schema.addRequiredColumn(indexColumn, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement,
                ColumnProperty.PrimaryKey));
        schema.addRequiredColumn(systemColumn, DataType.String, null);
        schema.addRequiredColumn(pathColumn, DataType.String, null);
        schema.addRequiredColumn(displayPathColumn, DataType.String, null);
        schema.addRequiredColumn(stateNameColumn, DataType.String, null);
        schema.addRequiredColumn(stateSeverityColumn, DataType.Int4, null);
        schema.addRequiredColumn(activeValueColumn, DataType.Float8, null);
        schema.addRequiredColumn(activeTimestampColumn, DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(clearedValueColumn, DataType.Float8, null);
        schema.addRequiredColumn(clearedTimestampColumn, DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn(acknowledgedTimestampColumn, DataType.DateTime, null);
        schema.addRequiredColumn(userColumn, DataType.String, null);

        SRConnection conn = null;
        try {
            conn = ds.getConnection();
            schema.verifyAndUpdate(conn);

            // Use the column name casing reported by the schema
            indexColumn = schema.getCasedColumnName(indexColumn);
            systemColumn = schema.getCasedColumnName(systemColumn);
            pathColumn = schema.getCasedColumnName(pathColumn);
            displayPathColumn = schema.getCasedColumnName(displayPathColumn);
            stateNameColumn = schema.getCasedColumnName(stateNameColumn);
            stateSeverityColumn = schema.getCasedColumnName(stateSeverityColumn);
            activeValueColumn = schema.getCasedColumnName(activeValueColumn);
            activeTimestampColumn = schema.getCasedColumnName(activeTimestampColumn);
            clearedValueColumn = schema.getCasedColumnName(clearedValueColumn);
            clearedTimestampColumn = schema.getCasedColumnName(clearedTimestampColumn);
            acknowledgedTimestampColumn = schema.getCasedColumnName(acknowledgedTimestampColumn);
            userColumn = schema.getCasedColumnName(userColumn);
        } catch (Exception e) {
            getLogger().error("Error verifying alert log table.", e);
        } finally {
            // Runs on success and failure; conn is still null if getConnection threw.
            DBUtilities.close(conn, null);
        }
    }

    @Override
    public List<AlertEvent> query(AlertEventFilterParams filterParams, Date startTimestampFilter,
                                  Date endTimestampFilter, String sort)
            throws Exception {
        init();

        // The order of these return columns fixes the positions 1 to 11 that onRow reads, so
        // adding or reordering a column means changing onRow too.
        DBQuery dbquery = new DBQuery(quoteChar);
        dbquery.addTable(tableName);
        dbquery.addReturnColumn(systemColumn, SQLType.VARCHAR);
        dbquery.addReturnColumn(pathColumn, SQLType.VARCHAR);
        dbquery.addReturnColumn(stateNameColumn, SQLType.VARCHAR);
        dbquery.addReturnColumn(stateSeverityColumn, SQLType.INTEGER);
        dbquery.addReturnColumn(activeValueColumn, SQLType.DOUBLE);
        dbquery.addReturnColumn(activeTimestampColumn, SQLType.TIMESTAMP);
        dbquery.addReturnColumn(clearedValueColumn, SQLType.DOUBLE);
        dbquery.addReturnColumn(clearedTimestampColumn, SQLType.TIMESTAMP);
        dbquery.addReturnColumn(userColumn, SQLType.VARCHAR);
        dbquery.addReturnColumn(acknowledgedTimestampColumn, SQLType.TIMESTAMP);
        dbquery.addReturnColumn(displayPathColumn, SQLType.VARCHAR);

        // Both time bounds are inclusive and apply to the active timestamp; a null bound adds no
        // clause.
        if (startTimestampFilter != null) {
            dbquery.addWhereClause(dbquery.ge(activeTimestampColumn, startTimestampFilter));
        }
        if (endTimestampFilter != null) {
            dbquery.addWhereClause(dbquery.le(activeTimestampColumn, endTimestampFilter));
        }

        if (filterParams != null) {
            if (StringUtils.isNotBlank(filterParams.getSystemFilter())) {
                dbquery.addWhereClause(dbquery.like(systemColumn,
                        filterParams.getSystemFilter().replace('*', '%').replace('?', '_')));
            }
            if (StringUtils.isNotBlank(filterParams.getPathFilter())) {
                dbquery.addWhereClause(dbquery.like(pathColumn,
                        filterParams.getPathFilter().replace('*', '%').replace('?', '_')));
            }
            if (StringUtils.isNotBlank(filterParams.getDisplayPathFilter())) {
                dbquery.addWhereClause(dbquery.like(displayPathColumn,
                        filterParams.getDisplayPathFilter().replace('*', '%').replace('?', '_')));
            }
            if (StringUtils.isNotBlank(filterParams.getStateNameFilter())) {
                dbquery.addWhereClause(dbquery.like(stateNameColumn,
                        filterParams.getStateNameFilter().replace('*', '%').replace('?', '_')));
            }
            // Severity bounds are inclusive and compare against the stored enum ordinal that
            // active writes.
            if (filterParams.getMinSeverityFilter() != null) {
                dbquery.addWhereClause(dbquery.ge(stateSeverityColumn, filterParams.getMinSeverityFilter()));
            }
            if (filterParams.getMaxSeverityFilter() != null) {
                dbquery.addWhereClause(dbquery.le(stateSeverityColumn, filterParams.getMaxSeverityFilter()));
            }

            // Translate the filter into a list of clauses
            DBQuery.Clause actv =
                    new DBQuery.AndClause(dbquery.isnotnull(activeTimestampColumn), dbquery.isnull(clearedTimestampColumn));
            // An event counts as active when it has an active time and no cleared time, and as
            // clear when it has both.
            DBQuery.Clause clr =
                    new DBQuery.AndClause(dbquery.isnotnull(activeTimestampColumn),
                            dbquery.isnotnull(clearedTimestampColumn));
            DBQuery.Clause unacked = dbquery.isnull(acknowledgedTimestampColumn);
            DBQuery.Clause acked = dbquery.isnotnull(acknowledgedTimestampColumn);

            DBQuery.OrClause filter = new DBQuery.OrClause();
            // Add a null clause upfront, so there's something here if no options are set.
            filter.add(new DBQuery.RawClause("1 != 1"));
            // The four state flags are ORed. With only isActiveAndUnacked set the clause is (1 !=
            // 1) OR (active AND unacked); with none set it matches no rows at all.
            if (filterParams.isActiveAndUnacked()) {
                filter.add(new DBQuery.AndClause(actv, unacked));
            }
            if (filterParams.isActiveAndAcked()) {
                filter.add(new DBQuery.AndClause(actv, acked));
            }
            if (filterParams.isClearAndUnacked()) {
                filter.add(new DBQuery.AndClause(clr, unacked));
            }
            if (filterParams.isClearAndAcked()) {
                filter.add(new DBQuery.AndClause(clr, acked));
            }
            dbquery.addWhereClause(filter);
        }

        // Any sort value starting with "a" in any case, such as "asc" or "Ascending", sets asc;
        // null or anything else sets it false.
        boolean asc = (sort != null && sort.toLowerCase().startsWith("a"));
        dbquery.addOrderBy(activeTimestampColumn, asc);

        if (log.isDebugEnabled()) {
            log.debug("Issuing database alert query: " + dbquery.getSql());
        }

        // The connection is closed in the finally block even when execute throws, and the partly
        // filled list is then not returned.
        SRConnection con = context.getDatasourceManager().getConnection(datasourceId);
        final List<AlertEvent> results = new ArrayList<AlertEvent>();

        try {
            dbquery.execute(con, new DBQuery.StreamingHandler() {
                @Override
                public void onRow(int rowIndex, ResultSet rs) throws SQLException {
                    // Severity is rebuilt from the stored ordinal; under JDBC a null integer or
                    // double column reads as 0 or 0.0 here, while null strings and timestamps stay
                    // null.
                    results.add(new DefaultAlertEvent(rs.getString(1), rs.getString(2), rs.getString(3),
                            AlertSeverity.getAlertSeverity(rs.getInt(4)), rs.getDouble(5),
                            rs.getTimestamp(6), rs.getDouble(7), rs.getTimestamp(8), rs.getString(9),
                            rs.getTimestamp(10), rs.getString(11), null));
                }
            });
        } finally {
            DBUtilities.close(con);
        }
        return results;
    }

    @Override
    public void receiveAlert(AlertMessage alert) throws Exception {
        // Update messages and null are ignored and never queued.
        if (alert == null || alert.isUpdate()) {
            return;
        }
        // Runs on the caller's thread before queuing, so a setup failure is thrown to the caller
        // and the alert is not queued.
        init(); // lazy-loading of stuff that depends on the datasource

        synchronized (writeLock) {
            writeQueue.add(alert);
            // Only the first alert after an idle period schedules a run; alerts arriving within
            // the 100 ms delay join the same batch.
            if (!writeScheduled) {
                writeScheduled = true;
                context.getExecutionManager().executeOnce(writer, 100);
            }
        }
    }

    /**
     * Writes a single queued alert to the database using the given connection.
     */
    protected void receiveAlert(SRConnection con, AlertMessage alert) throws Exception {
        // One message can be active, cleared and acknowledged at once; handling in this order lets
        // the insert happen before the updates that target the same row.
        if (alert.isActive()) {
            active(con, alert);
        }
        if (alert.isCleared()) {
            cleared(con, alert);
        }
        if (alert.isAcknowledged()) {
            acknowledged(con, alert);
        }
        // Called after every message, but deleteOldRecords throttles the actual delete.
        deleteOldRecords(con);
    }

    /**
     * Inserts a new row for an active message, except for a register message whose system, path
     * and state already have an open row.
     */
    private void active(SRConnection con, AlertMessage alert) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Logging alert \"" + alert + "\" with query: \"" + insertQuery + "\"");
        }

        // If the alert is a register event, check for the existence of a current event in the db.
        if (alert.isRegister()) {
            Integer count = TypeUtilities.toInteger(con.runScalarPrepQuery(activeCountQuery, new Object[]{alert.getSystem(),
                    alert.getPath(), alert.getStateName()}));
            if (count > 0) {
                log.debug("Alert log for \"" + alert + "\" canceled, register event received with existing " +
                        "active record.");
                return;
            }
        }

        // Severity is stored as its enum ordinal, or null when the message has none; query maps it
        // back with getAlertSeverity.
        con.runPrepUpdate(insertQuery,
                new Object[]{alert.getSystem(), alert.getPath(), alert.getDisplayPath(), alert.getStateName(),
                        alert.getStateSeverity() == null ? null : alert.getStateSeverity().ordinal(), alert.getValue(),
                        alert.getTimestamp()});
    }

    /**
     * Updates every open row for the triple; if none is open, nothing changes and the affected
     * count is not checked.
     */
    private void cleared(SRConnection con, AlertMessage alert) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Clearing alert \"" + alert + "\" with query: \"" + clearedQuery + "\"");
        }

        con.runPrepUpdate(clearedQuery,
                new Object[]{alert.getValue(), alert.getTimestamp(), alert.getSystem(), alert.getPath(),
                        alert.getStateName()});
    }

    /**
     * Records the acknowledging user and time on the matching rows that have no acknowledgement
     * yet.
     */
    private void acknowledged(SRConnection con, AlertMessage alert) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Acknowledging alert \"" + alert + "\" with query: \"" + ackedQuery + "\"");
        }

        con.runPrepUpdate(ackedQuery,
                new Object[]{alert.getUser(), alert.getTimestamp(), alert.getSystem(), alert.getPath(),
                        alert.getStateName()});
    }

    /**
     * Determine if we need to delete old records. If the last time we deleted records was longer than
     * {@link DatasouceAlertStorageProfile#TIME_BETWEEN_RETENTION_CLEARS} milliseconds ago, then perform the query.
     * Otherwise skip it.
     */
    private void deleteOldRecords(SRConnection con) throws SQLException {
        // Example: retention 30 gives a cutoff of now minus 2,592,000,000 ms, so rows that became
        // active more than 30 days ago are deleted.
        if (this.retention != null && this.retention > 0) {
            long now = System.currentTimeMillis();
            // At most one delete per 900,000 ms; the time is stamped before the delete, so a
            // failing delete also waits for the next interval.
            if (now - lastRetentionClear > TIME_BETWEEN_RETENTION_CLEARS) {
                lastRetentionClear = now;
                int affected = con.runPrepUpdate(deleteQuery, new Object[]{new Date(now - (this.retention * MILLIS_PER_DAY))});
                if (affected > 0 && log.isDebugEnabled()) {
                    log.debug("Deleted " + affected + " old alert events.");
                }
            }
        }
    }

    /**
     * Drains the whole queue in one pass on one connection and decides in its finally block
     * whether another run is needed.
     */
    protected class Writer implements Runnable {

        @Override
        public void run() {
            SRConnection con = null;
            try {
                // The connection is taken before the queue is detached; if getConnection throws,
                // the queue stays intact and con stays null, so no new run is scheduled here and
                // the waiting alerts go out on the run scheduled by the next received alert.
                con = context.getDatasourceManager().getConnection(datasourceId);

                List<AlertMessage> msgs;
                synchronized (writeLock) {
                    // Swapping lists under the lock keeps database work outside it, so
                    // receiveAlert never waits on a write.
                    msgs = writeQueue;
                    writeQueue = new LinkedList<AlertMessage>();
                }
                // An exception from one message ends the loop and is logged; the rest of this
                // detached batch is not written.
                for (AlertMessage m : msgs) {
                    receiveAlert(con, m);
                }
            } catch (Exception e) {
                log.error("Error storing alert events to database.", e);
            } finally {
                // Cleared only after the batch has been written, so any alert queued while the
                // batch is running does not schedule a second writer; such alerts get a new run
                // scheduled here, and otherwise the next alert received schedules one.
                synchronized (writeLock) {
                    writeScheduled = con != null && !writeQueue.isEmpty();
                    if (writeScheduled) {
                        context.getExecutionManager().executeOnce(writer, 100);
                    }
                }
                // Closed after the rescheduling decision; DBUtilities.close is given con even when
                // it is null.
                DBUtilities.close(con);
            }
        }
    }
}
