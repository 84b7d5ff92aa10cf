/*
 * Holds the table names, column names and SQL text for the older HSQL store-and-forward tables,
 * plus helpers that run some of them on a given Statement. A data row links to a schema row
 * through schemaid, and reads join the two. A converted flag column, added when missing, separates
 * rows already migrated from pending ones. The helpers check for that column, add it, count
 * pending rows and load them, and the update statement marks one row by id.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Represents the legacy HSQL store and forward tables and statements used for backfilling historic SF.
 */
public final class HsqlLegacyTables {
    /**
     * Private so the holder is never instantiated; all members are static.
     */
    private HsqlLegacyTables() {
    }

    /**
     * Represents the table and routines appropriate to managing a list of arbitrary types of data in HSQL
     */
    public static class DataStoreData {

        public static final String TABLE_NAME = "datastore_data";
        public static final String ID = "id";
        public static final String DATA = "data";
        public static final String SCHEMA_ID = "schemaid";
        public static final String TIMESTAMP = "t_stamp";
        public static final String ATTEMPT_COUNT = "attemptcount";
        public static final String DATA_COUNT = "data_count";
        public static final String CONVERTED = "converted";

        /**
         * Returns at most 100 unconverted rows in id order, with id, schemaid, data, attempt count
         * and data count. The inner join drops rows whose schemaid has no schema row. Converted
         * rows are excluded, so running it again after marking a batch returns the next batch.
         */
        public static final String LOAD_DATA = """
            SELECT     d.%s,     d.%s,     d.%s,     d.%s,     d.%s FROM %s d
            INNER JOIN %s s ON d.%s = s.%s
            WHERE d.%s = 0
            ORDER BY d.%s
            LIMIT 100
            """.formatted(
            ID, SCHEMA_ID, DATA, ATTEMPT_COUNT, DATA_COUNT, TABLE_NAME,
            DataStoreSchema.TABLE_NAME, SCHEMA_ID, DataStoreSchema.ID,
            CONVERTED,
            ID
        );

        /**
         * The default gives 0 to every row present when the column is added, so all of them count
         * as pending.
         */
        public static final String ALTER_DATA_TABLE = """
                ALTER TABLE %s
                ADD COLUMN %s INTEGER DEFAULT 0 NOT NULL
                """.formatted(
            TABLE_NAME,
            CONVERTED
        );

        /**
         * Uppercases the names because HSQL keeps unquoted identifiers in upper case in
         * INFORMATION_SCHEMA, and the lowercase names would not match.
         */
        public static final String CHECK_CONVERTED_COL_EXISTS = """
                SELECT *
                FROM INFORMATION_SCHEMA.COLUMNS
                WHERE TABLE_NAME = '%s' AND COLUMN_NAME = '%s'
                """.formatted(
            TABLE_NAME.toUpperCase(),
            CONVERTED.toUpperCase()
        );

        public static final String TOTAL_COUNT =
            "SELECT COUNT(%s) FROM %s\n".formatted(ID, TABLE_NAME);

        public static final String CHECK_PENDING_CONVERSION =
            "SELECT COUNT(%s) FROM %s WHERE %s = 0\n".formatted(ID, TABLE_NAME, CONVERTED);

        /**
         * Takes the new converted value as the first parameter and the row id as the second.
         */
        public static final String UPDATE_CONVERSION_STATUS =
            "UPDATE %s SET %s = ? WHERE %s = ?\n".formatted(TABLE_NAME, CONVERTED, ID);


        public static void addConvertedColumnToDataTable(Statement stmt) throws SQLException {
            stmt.executeUpdate(ALTER_DATA_TABLE);
        }

        public static boolean convertedColumnExists(Statement stmt) throws SQLException {
            // True when the metadata query returns any row, which means the column already exists.
            try (ResultSet rs = stmt.executeQuery(CHECK_CONVERTED_COL_EXISTS)) {
                return rs.next();
            }
        }

        public static boolean hasPendingEntries(Statement stmt) throws SQLException {
            try (ResultSet rs = stmt.executeQuery(CHECK_PENDING_CONVERSION)) {
                // Checks rs.next before reading, so an empty result means no pending rows instead
                // of an error. A count of 0 also returns false.
                return rs.next() && rs.getInt(1) > 0;
            }
        }

        /**
         * The caller owns the returned ResultSet and must close it. Under JDBC rules it also
         * closes when the Statement does.
         */
        public static ResultSet loadData(Statement stmt) throws SQLException {
            return stmt.executeQuery(LOAD_DATA);
        }
    }

    /**
     * Holds error messages for stored data, along with the corresponding schemaid.
     */
    public static class DataStoreErrors {
        public static final String TABLE_NAME = "datastore_errors";
        public static final String SCHEMA_ID = "schemaid";
        public static final String MESSAGE = "message";

        /**
         * Only errors whose schemaid exists in the schema table are returned.
         */
        public static final String LOAD_ERRORS = """
            SELECT e.%s, e.%s
            FROM %s e INNER JOIN %s s ON e.%s = s.%s
            """.formatted(SCHEMA_ID, MESSAGE,
            TABLE_NAME, DataStoreSchema.TABLE_NAME, SCHEMA_ID, DataStoreSchema.ID
        );
    }

    /**
     * Allows us to uniquely identify groups of data with a signature.
     */
    public static class DataStoreSchema {
        public static final String TABLE_NAME = "datastore_schema";
        public static final String ID = "id";
        public static final String SIGNATURE = "signature";
        // Contains the durable representation of the schema for this record.  May be null historically.
        public static final String RECORD = "record";

        /**
         * Skips schema rows whose record is null, so schemas without a durable record are never
         * loaded.
         */
        public static final String LOAD_SCHEMA = """
            SELECT %s, %s, %s
            FROM %s
            WHERE %s IS NOT NULL
            """.formatted(
            ID,
            RECORD,
            SIGNATURE,
            TABLE_NAME,
            RECORD
        );
    }
}
