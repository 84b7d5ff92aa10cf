/*
 * Copies a local database's tables, sequence values and rows from one DBManager to another,
 * choosing an HSQL or SQLite helper for each side by its flavor. convert builds a fresh instance
 * whose doConvert stores both managers and helpers in fields, then runs three ordered steps. First
 * it creates each source table missing from the target, then it hands the source helper's
 * sequences to the target helper, then it copies every source table's rows. Tables must be created
 * first because the row copy inserts into them. A failed row only marks its table as bad, while
 * any other exception ends the run with a failed Result.
 */
package com.garvozo.ignition.gateway.localdb.conversion;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.DBManager;
import com.garvozo.ignition.gateway.localdb.DatasourceDBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.Table;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;

public class ConversionManager {

    LoggerEx logger = new LoggerEx(LogManager.getLogger(getClass()));
    /**
     * Set at the start of doConvert and read by createTable and transferData, so those methods
     * depend on doConvert having run first.
     */
    DBManager source, target;
    ConversionHelper srcHelper, tgtHelper;

    /**
     * Private so callers go through convert, which makes one instance per run and keeps the
     * per-run fields apart.
     */
    private ConversionManager() {}

    /**
     * Any flavor other than HSQL or SQLite yields null; a later call on that helper throws inside
     * doConvert's try and becomes a failed Result.
     */
    protected ConversionHelper getHelperFor(DBManager mgr) {
        if (mgr.getFlavor() == InternalDBFlavor.HSQL) {
            return new HsqlConversionHelper(mgr);
        } else if (mgr.getFlavor() == InternalDBFlavor.SQLITE) {
            return new SQLiteConversionHelper(mgr);
        } else {
            return null;
        }
    }

    /**
     * Conversion exceptions come back in the returned Result rather than being thrown.
     */
    public static Result convert(DBManager source, DBManager target) {
        return new ConversionManager().doConvert(source, target);
    }

    protected Result doConvert(DBManager source, DBManager target) {
        try {
            this.source = source;
            srcHelper = getHelperFor(source);
            this.target = target;
            tgtHelper = getHelperFor(target);

            logger.infof("Step 1: Converting tables");
            List<Table> srcTables = getTables(source);
            List<Table> tgtTables = getTables(target);
            // Names are compared in lower case, so a source table 'Users' counts as present when
            // the target has 'USERS'.
            Set<String> existing = tgtTables.stream().map(t -> t.getTableName().toLowerCase()).collect(Collectors.toSet());
            for (Table table : srcTables) {
                if (!existing.contains(table.getTableName().toLowerCase())) {
                    createTable(table);
                } else {
                    logger.debugf("Skipping creation of table '%s', table is already present.", table.getTableName());
                }
            }

            logger.infof("Step 2: Migrating sequences");
            // The source helper reads the sequences and the target helper writes them, before any
            // rows are copied.
            tgtHelper.updateSequences(srcHelper.getSequences());

            logger.infof("Step 3: Transfer Data");
            // A table with failed rows does not stop the loop; names are collected for a single
            // warning.
            List<String> badTables = new ArrayList<>();
            for (Table table : srcTables) {
                if (!transferData(table)) {
                    badTables.add(table.getTableName());
                }
            }

            if (!badTables.isEmpty()) {
                logger.warnf("Conversion completed, but the following tables had errors. Data may have been lost. " +
                        "Please check the errors and table contents before continuing, contacting support if necessary. " +
                        "Tables: %s", badTables);
            }
        } catch (Exception e) {
            // An exception from any step, including a failed SELECT or INSERT preparation inside
            // transferData, skips the remaining steps.
            logger.error("Conversion failed.", e);
            return Result.fail(e);
        }
        return Result.success();
    }

    // create new table
    protected void createTable(Table srcTable) throws Exception {
        Connection con = null;
        // The target-flavor DDL is built from the source definition and run in its own
        // transaction; if it fails, nothing is committed and the exception reaches doConvert.
        Table t = target.createTable().buildFor(srcTable);
        String createDdl = t.getTableCreateDdl();
        logger.debugf("Creating table '%s'", srcTable.getTableName());
        try {
            con = target.getDataSource().getConnection();
            con.setAutoCommit(false);
            if (logger.isDebugEnabled()) {
                logger.debugf("Automatic schema update phase1: %s", createDdl);
            }
            DatasourceDBInterface.runUpdateQuery(con, createDdl);
            con.commit();
        } finally {
            DBUtilities.close(con);
        }
    }

    // transfer data
    protected boolean transferData(Table srcTable) throws Exception {

        // Builds a SELECT of every source column and an INSERT OR REPLACE, SQLite's upsert form,
        // with one placeholder per target column. Values are bound by position, so the i-th
        // selected column fills the i-th placeholder. Rows whose key already exists in the target
        // replace the old row instead of being rejected.
        StringBuilder query = new StringBuilder("SELECT ");
        StringBuilder ins = new StringBuilder("INSERT OR REPLACE INTO ");

        Table tgtTable = target.createTable().buildFor(srcTable);

        for (int i = 0; i < srcTable.getColumns().size(); i++) {
            query.append(srcTable.colQC()).append(srcTable.getColumns().get(i).getName()).append(srcTable.colQC()).append(", ");
        }
        // Drops the trailing ', ' left by the loop, e.g. 'SELECT A, B, ' becomes 'SELECT A, B'.
        query.setLength(query.length() - 2);
        query.append(" FROM ").append(srcTable.qc()).append(srcTable.getTableName()).append(srcTable.qc());

        ins.append(tgtTable.qc()).append(tgtTable.getTableName()).append(tgtTable.qc()).append("(");
        for (int i = 0; i < tgtTable.getColumns().size(); i++) {
            ins.append(tgtTable.colQC()).append(tgtTable.getColumns().get(i).getName()).append(tgtTable.colQC()).append(", ");
        }
        ins.setLength(ins.length() - 2);
        ins.append(") VALUES(");
        for (int i = 0; i < tgtTable.getColumns().size(); i++) {
            ins.append("?, ");
        }
        ins.setLength(ins.length() - 2);
        ins.append(")");

        // Reading and writing use separate connections, and only the target runs in a manual
        // transaction.
        Connection srcC = source.getDataSource().getConnection();
        Connection tgtC = target.getDataSource().getConnection();

        Statement selStmt = null;
        PreparedStatement insStmt = null;
        ResultSet rs = null;
        int rows = 0;
        boolean tableOk = true;
        try {
            String insQueryStr = ins.toString();
            String selQueryStr = query.toString();
            logger.debugf("Transferring with:\n%s\nto:\n%s", selQueryStr, insQueryStr);
            // All inserted rows are committed together after the loop, including the good rows of
            // a table that also had failed rows.
            tgtC.setAutoCommit(false);
            selStmt = srcC.createStatement();
            insStmt = tgtC.prepareStatement(insQueryStr);
            rs = selStmt.executeQuery(selQueryStr);

            while (rs.next()) {
                try {

                    List<Object> debugObjs = new ArrayList<>();
                    // JDBC column indexes start at 1 while the column list starts at 0, hence i -
                    // 1.
                    for (int i = 1; i <= srcTable.getColumns().size(); i++) {
                        Table.Column column = srcTable.getColumns().get(i - 1);
                        // The SQL type is matched by substring, so any type name containing BLOB
                        // or CLOB takes the byte or string path. Only the size of such a value
                        // goes to the debug log, and null is logged as size 0.
                        if (column.sqlType.contains("BLOB")) {
                            byte[] bytes = rs.getBytes(i);
                            insStmt.setBytes(i, bytes);
                            debugObjs.add(String.format("byte[%d]", bytes == null ? 0 : bytes.length));
                        } else if (column.sqlType.contains("CLOB")) {
                            String s = rs.getString(i);
                            insStmt.setString(i, s);
                            debugObjs.add(String.format("string[%s]", s == null ? 0 : s.length()));
                        } else {
                            Object val = rs.getObject(i);
                            insStmt.setObject(i, val);
                            debugObjs.add(val);
                        }
                    }

                    logger.debugf("Values: %s", debugObjs);

                    insStmt.execute();
                    rows++;
                } catch (Exception e) {
                    // A failed row is logged and skipped, the loop moves to the next row, and the
                    // method later returns false for this table.
                    logger.error(String.format("Error processing data row for table '%s'", srcTable.getTableName()), e);
                    tableOk = false;
                }
            }

            tgtC.commit();
            logger.infof("Successfully transferred %d rows to table '%s'", rows, srcTable.getTableName());
        } finally {
            DBUtilities.close(rs);
            DBUtilities.close(srcC, selStmt);
            DBUtilities.close(tgtC, insStmt);
        }
        return tableOk;
    }

    // get list of tables
    protected List<Table> getTables(DBManager mgr) throws Exception {
        // Names are read first and the metadata connection is closed; only then is each table's
        // definition loaded through the manager's DataSource.
        List<String> tableNames = new ArrayList<>();

        Connection c = null;
        ResultSet rs = null;

        try {
            c = mgr.getDataSource().getConnection();
            DatabaseMetaData m = c.getMetaData();
            // Null catalog, name pattern and types select every table type in the PUBLIC schema;
            // column 3 of this result set is TABLE_NAME.
            rs = m.getTables(null, "PUBLIC", null, null);
            while (rs.next()) {
                tableNames.add(rs.getString(3));
            }
        } finally {
            DBUtilities.close(rs);
            DBUtilities.close(c);
        }

        List<Table> ret = new ArrayList<>();
        for (String t : tableNames) {
            // Each loaded table passes through the conversion adjustments, for the source list and
            // for the target list.
            ret.add(handleTableConversionModifications(mgr.createTable().buildFor(t, mgr.getDataSource())));
        }
        return ret;
    }

    // modifies a table that is about to be converted: certain columns of EMAILNOTIFICATIONSETTINGS are made
    // nullable.
    protected Table handleTableConversionModifications(Table sourceTable) {
        // The table name and the three column names are matched case-insensitively. notNull is
        // cleared on the Column objects themselves, so the returned table is the same instance.
        // Source tables changed here are the ones createTable builds target tables from.
        if (sourceTable.getTableName().equalsIgnoreCase("EMAILNOTIFICATIONSETTINGS")) {
            Set<String> cols = Sets.newHashSet("hostname", "port", "smtptimeout");
            for (Table.Column c : sourceTable.getColumns()) {
                if (cols.contains(c.getName().toLowerCase())) {
                    c.notNull = false;
                }
            }
        }
        return sourceTable;
    }

    public static class Result {
        /**
         * A new Result counts as a success until fail marks it otherwise and stores the cause.
         */
        boolean success = true;
        Exception e;

        public static Result success() {
            return new Result();
        }

        public static Result fail(Exception e) {
            Result r = new Result();
            r.success = false;
            r.e = e;
            return r;
        }

        public boolean isSuccessful() {
            return success;
        }

        public Exception getException() {
            return e;
        }
    }

    /**
     * Not static, so the helpers use the enclosing manager's logger.
     */
    protected abstract class ConversionHelper {
        DBManager db;

        public ConversionHelper(DBManager db) {
            this.db = db;
        }

        public abstract List<Sequence> getSequences() throws Exception;

        public abstract void updateSequences(List<Sequence> sequences) throws Exception;
    }

    protected class SQLiteConversionHelper extends ConversionHelper {

        public SQLiteConversionHelper(DBManager db) {
            super(db);
        }

        @Override
        public List<Sequence> getSequences() {
            return null;
        }

        @Override
        public void updateSequences(List<Sequence> sequences) throws Exception {
            // All updates and inserts share one transaction that is committed only after the whole
            // list is written; if an exception occurs, nothing is committed and the connection is
            // still closed.
            Connection conn = db.getDataSource().getConnection();
            try {
                conn.setAutoCommit(false);
                for (Sequence s : sequences) {
                    // Upsert by name: an UPDATE that touches zero rows means the sequence is new,
                    // so it is inserted, with an empty srctable when the table is null.
                    if (AbstractDBInterface.runPrepUpdate(conn, "UPDATE sequences SET val=? WHERE name=?", s.value, s.name) == 0) {
                        logger.debugf("Could not find sequence '%s', will create", s.name);
                        AbstractDBInterface.runPrepUpdate(conn, "INSERT INTO sequences(name, srctable, val) VALUES(?, ?, ?)",
                                s.name, s.table == null ? "" : s.table, s.value);
                    }
                }
                conn.commit();
                logger.infof("Updated sequences: %s", sequences);
            } finally {
                DBUtilities.close(conn);
            }
        }
    }

    protected class HsqlConversionHelper extends ConversionHelper {

        public HsqlConversionHelper(DBManager db) {
            super(db);
        }

        @Override
        public List<Sequence> getSequences() throws Exception {
            Connection conn = db.getDataSource().getConnection();
            try {
                List<Sequence> seqs = new ArrayList<>();
                // Reads each PUBLIC sequence's name and next value in one query, and the
                // connection is closed afterwards.
                List<List<Object>> results = AbstractDBInterface.runPrepQuery(conn, "SELECT SEQUENCE_NAME, NEXT_VALUE FROM INFORMATION_SCHEMA.SYSTEM_SEQUENCES WHERE SEQUENCE_SCHEMA='PUBLIC'");
                for (List<Object> row : results) {
                    String name = TypeUtilities.toString(row.get(0));
                    String table = "";
                    // Only names ending in _SEQ, other than PROJECT_RESOURCE_SEQ, get a table
                    // name. 'ALARMS_SEQ' gives 'ALARMS'; indexOf takes the first '_SEQ', so
                    // 'A_SEQ_B_SEQ' gives 'A'. All other names keep table ''.
                    if (!"PROJECT_RESOURCE_SEQ".equalsIgnoreCase(name) && name.endsWith("_SEQ")) {
                        table = name.substring(0, name.indexOf("_SEQ"));
                    }
                    seqs.add(new Sequence(name, table, TypeUtilities.toLong(row.get(1))));
                }

                return seqs;
            } finally {
                DBUtilities.close(conn);
            }
        }

        @Override
        public void updateSequences(List<Sequence> sequences) throws Exception {

        }
    }

    protected class Sequence {
        String name, table;
        long value;

        /**
         * val is unboxed into a long, so a null value throws NullPointerException here.
         */
        public Sequence(String name, String table, Long val) {
            this.name = name;
            this.table = table;
            this.value = val;
        }

        @Override
        public String toString() {
            return String.format("[name=%s, table=%s, val=%s]", name, table, value);
        }
    }

}
