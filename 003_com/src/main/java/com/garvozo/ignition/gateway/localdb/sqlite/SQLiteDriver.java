/*
 * Adapts fenmevik's session JDBC driver to SQLite. Boolean bit fields map to BOOLEAN columns, and
 * locking is reported as unsupported. Key sequences are emulated with a SEQUENCES table holding
 * one row per sequence name. generateKeySequence reads a row's value, adds one, writes it back and
 * returns it, all under one shared lock. SequenceTable builds the SQL for that table, and a newly
 * created row starts at 0, so its first generated key is 1.
 */
package com.garvozo.ignition.gateway.localdb.sqlite;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordMeta;
import fenmevik.sessionjdbc.SDriver;
import fenmevik.sessionjdbc.SGenerator;
import fenmevik.utils.SException;

public class SQLiteDriver extends SDriver {
    Logger log = LogManager.getLogger("SQLiteDriver");
    
    /**
     * Bit-backed boolean fields are declared as BOOLEAN; all other fields use fenmevik's default
     * SQL type.
     */
    public static String columnTypeSql(SFieldScalar field)
    {
        if (field instanceof SFieldBooleanBit) {
            return "BOOLEAN";
        }
        return field.defaultSqlDataType();
    }

    protected String driverName()
    {
        return "SQLite";
    }
    
    public boolean supportsLocking() {
        return false;
    }
    
    /**
     * The name is upper-cased with the English locale so it matches rows written by
     * getCreateQuery, which upper-cases the same way; any failure, including a missing row, is
     * rethrown as SException.Jdbc.
     */
    protected long generateKeySequence(SRecordMeta<?> rec, SFieldScalar keyFld) {
        String sequenceName = ((SGenerator) (keyFld.getTheGenerator())).getName().toUpperCase(Locale.ENGLISH);
        // The lock is static, so callers through any SQLiteDriver instance in this JVM cannot both
        // read the same value before either writes.
        synchronized (SequenceTable.SEQUENCE_LOCK) {
            try {
                sequenceName = sequenceName.toUpperCase(Locale.ENGLISH);
                Connection c = getSession().getJdbcConnection();
                Statement s = null;
                ResultSet rs = null;
                try {
                    //  Read the sequence's current value.
                    s = c.createStatement();
                    rs = s.executeQuery(SequenceTable.getSelectQuery(sequenceName));
                    // An empty result leaves v null, so a missing sequence raises an error instead
                    // of silently starting from zero.
                    Long v = rs.next() ? rs.getLong(1) : null;
                    if (v == null)
                        throw new SQLException("Sequence '" + sequenceName + "' does not exist.");

                    rs.close();
                    rs = null;
                    s.close();
                    // Example: a stored value of 41 gives ret 42, which is written back and
                    // returned.
                    long ret = TypeUtilities.toLong(v) + 1l;

                    //  Write the next value back to the sequence
                    s = c.createStatement();
                    s.executeUpdate(SequenceTable.getUpdateQuery(sequenceName, ret));
                    s.close();

                    return ret;
                } finally {
                    DBUtilities.close(rs);
                    DBUtilities.close(s);
                }
            } catch (Exception e) {
                throw new SException.Jdbc(e);
            }
        }
    }
    
    public boolean supportsKeySequences() {
        return true;
    }
    
    public static class SequenceTable {
        public static final Object SEQUENCE_LOCK = new Object();
        public static final String TABLE_NAME = "SEQUENCES";
        public static final String COL_NAME = "name";
        public static final String COL_VALUE = "val";
        public static final String COL_SRC_TABLE = "srctable";

        public static String getSelectQuery(String sequence) {
            return String.format("SELECT %s FROM %s WHERE %s='%s'", COL_VALUE, TABLE_NAME, COL_NAME, sequence);
        }

        public static String getUpdateQuery(String sequence, Long val) {
            return String.format("UPDATE %s SET %s=%s WHERE %s='%s'", TABLE_NAME, COL_VALUE, val, COL_NAME, sequence);
        }

        /**
         * Looks up the sequence registered for a source table through the srctable column.
         */
        public static String getSelectNameForTable(String table) {
            return String.format("SELECT %s FROM %s WHERE %s='%s'", COL_NAME, TABLE_NAME, COL_SRC_TABLE, table);
        }

        /**
         * A null table is stored as an empty string in srctable.
         */
        public static String getCreateQuery(String sequence, String table) {
            return String.format("INSERT INTO %s(%s, %s, %s) VALUES('%s', 0, '%s')", TABLE_NAME, COL_NAME, COL_VALUE, COL_SRC_TABLE, sequence.toUpperCase(Locale.ENGLISH), table == null ? "" : table);
        }
        
    }
}
