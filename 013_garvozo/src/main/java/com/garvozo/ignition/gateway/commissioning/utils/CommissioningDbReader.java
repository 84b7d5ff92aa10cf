/*
 * Opens one JDBC connection to an existing SQLite config database file and reads the EULAS and
 * CERTIFICATES tables into record lists. The constructor opens the connection. readEulas and
 * readCertificates each build a DBQuery that selects the named columns and turn every result row
 * into a record through that record type's createObject factory. close releases the connection, so
 * both reads must happen before close. The reader is AutoCloseable so callers can hold it in
 * try-with-resources.
 */
package com.garvozo.ignition.gateway.commissioning.utils;

import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.sqlite.SQLiteDataSource;

/**
 * Handles reading EULA and certificate records from the config db.
 */
final class CommissioningDbReader implements AutoCloseable {

    private final Connection configDbConnection;

    /**
     * Checks that the file exists before connecting and throws IOException if it does not, because
     * SQLite opening a missing path would create a new empty database instead of failing.
     */
    public CommissioningDbReader(File configDb) throws IOException, SQLException {
        if (!configDb.exists()) {
            throw new IOException("Config DB does not exist: " + configDb.getAbsolutePath());
        }

        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + configDb.getAbsolutePath());
        // This single connection serves both reads for the reader's whole lifetime and is released
        // only by close.
        this.configDbConnection = ds.getConnection();
    }

    public List<EulasRecord> readEulas() throws SQLException {
        return queryEulas(configDbConnection);
    }

    public List<CertificateRecord> readCertificates() throws SQLException {
        return queryCertificates(configDbConnection);
    }

    @Override
    public void close() throws SQLException {
        configDbConnection.close();
    }

    private static List<EulasRecord> queryEulas(Connection configDbConnection) throws SQLException {
        // DBQuery runs the SELECT and passes each row's index and the positioned ResultSet to
        // createObject, collecting one record per row.
        return EulasRecord.getQuery().execute(configDbConnection, false, EulasRecord::createObject);
    }

    private static List<CertificateRecord> queryCertificates(Connection configDbConnection) throws SQLException {
        return CertificateRecord.getQuery().execute(configDbConnection, false, CertificateRecord::createObject);
    }

    /**
     * Holds one EULAS row: the module id and the CRC stored for it.
     */
    public record EulasRecord(String moduleId, long crc) {

        private static DBQuery getQuery() {
            DBQuery query = new DBQuery("\"", DatabaseVendor.SQLITE);
            query.addTable("EULAS");
            query.addReturnColumn("MODULEID", SQLType.VARCHAR);
            query.addReturnColumn("CRC", SQLType.NUMERIC);
            return query;
        }

        public static EulasRecord createObject(int rowIndex, ResultSet rs) throws SQLException {
            // Columns are read by name, so they must match the return columns in getQuery. A SQL
            // NULL in CRC becomes 0, because getLong returns 0 for null.
            return new EulasRecord(rs.getString("MODULEID"), rs.getLong("CRC"));
        }
    }

    /**
     * equals, hashCode and toString are overridden because the record defaults would compare and
     * print the byte array by reference, not by content.
     */
    public record CertificateRecord(byte[] thumbprint, String subjectName) {

        public String hexThumbprint() {
            // CommissioningModuleUtils compares this hex form, ignoring case, against a module
            // file's certificate fingerprint.
            return HexUtils.convert(thumbprint);
        }

        private static DBQuery getQuery() {
            DBQuery query = new DBQuery("\"", DatabaseVendor.SQLITE);
            query.addTable("CERTIFICATES");

            query.addReturnColumn("THUMBPRINT", SQLType.BLOB);
            query.addReturnColumn("SUBJECTNAME", SQLType.VARCHAR);
            return query;
        }

        private static CertificateRecord createObject(int rowIndex, ResultSet rs) throws SQLException {
            return new CertificateRecord(rs.getBytes("THUMBPRINT"), rs.getString("SUBJECTNAME"));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof CertificateRecord that) {
                // deepEquals compares array contents, so two records read separately from the same
                // row are equal.
                return Objects.deepEquals(thumbprint, that.thumbprint) && Objects.equals(subjectName, that.subjectName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashing the array contents keeps hashCode consistent with the content-based equals.
            return Objects.hash(Arrays.hashCode(thumbprint), subjectName);
        }

        @Override
        public String toString() {
            // Prints the thumbprint as hex instead of the array's identity string.
            return new StringJoiner(", ", CertificateRecord.class.getSimpleName() + "[", "]")
                    .add("thumbprint=" + hexThumbprint())
                    .add("subjectName='" + subjectName + "'")
                    .toString();
        }
    }
}
