/*
 * Describes the two alarm journal tables: their column names, SQL text for inserting, reading the
 * highest id and pruning, and schema checks that create or extend each table. The event table
 * holds alarm events, and the data table stores named, typed property values that reference an
 * event through the id column. JournalQuery builds its selects from these column names. A
 * translator for SQLite maps journal data types onto the few storage types SQLite offers.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import static com.garvozo.ignition.common.db.schema.ColumnProperty.AutoIncrement;
import static com.garvozo.ignition.common.db.schema.ColumnProperty.Indexed;
import static com.garvozo.ignition.common.db.schema.ColumnProperty.PrimaryKey;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Boolean;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.DataSet;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.DateTime;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Float4;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Float8;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Int1;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Int2;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Int4;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Int8;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.String;
import static com.garvozo.ignition.common.sqltags.model.types.DataType.Text;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;

import java.sql.Connection;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Defines tables and related queries for different journals.
 */
public class JournalTables {

    public static class EventTable {
        public static final String DEFAULT_TABLE_NAME = "alarm_events";
        public static final String ID = "id";
        public static final String EVENT_ID = "eventid";
        public static final String SOURCE = "source";
        public static final String DISP_PATH = "displaypath";
        public static final String PRIORITY = "priority";
        public static final String EVENT_TYPE = "eventtype";
        public static final String EVENT_FLAGS = "eventflags";
        public static final String EVENT_TIME = "eventtime";

        /**
         * Columns sit between $ markers, and the seven ? parameters follow the listed order,
         * eventid first and eventtime last; id is left out because it is the auto-increment key.
         */
        public static String getInsertQuery(String tableName) {
            return "INSERT INTO " + tableName + " ($eventid$, $source$, $displaypath$," +
                " $priority$, $eventtype$, $eventflags$, $eventtime$) VALUES(?,?,?,?,?,?,?)";
        }

        /**
         * Formats id and the table name into a text block, so the returned SQL ends with a newline
         * from the block's closing line.
         */
        public static String getMaxIdQuery(String tableName) {
            return """
                SELECT MAX(%s) FROM %s
                """.formatted(ID, tableName);
        }

        /**
         * Deletes events at or before the given time; the data table prune query selects ids from
         * this table, so it must run first or it finds nothing to delete.
         */
        public static String getPruneDeleteQuery(String tableName) {
            return "DELETE FROM " + tableName + " WHERE $eventtime$<=?";
        }

        /**
         * Creates the event table if it does not exist. If the table exists, check that the appropriate columns are
         * present and if not, add them.
         */
        public static void verifyTable(String tableName, Connection connection, DBTranslator translator, boolean eventTimeKey)
            throws Exception {
            DBTableSchema eventTable = new DBTableSchema(tableName, translator);
            eventTable.addRequiredColumn(ID, Int4, EnumSet.of(AutoIncrement, PrimaryKey));
            eventTable.addRequiredColumn(EVENT_ID, String);
            eventTable.addRequiredColumn(SOURCE, String);
            eventTable.addRequiredColumn(DISP_PATH, String);
            eventTable.addRequiredColumn(PRIORITY, Int4);
            eventTable.addRequiredColumn(EVENT_TYPE, Int4);
            eventTable.addRequiredColumn(EVENT_FLAGS, Int4);
            // eventtime is also marked PrimaryKey only when eventTimeKey is true; otherwise null
            // is passed as its property set.
            eventTable.addRequiredColumn(EVENT_TIME, DateTime, eventTimeKey ? EnumSet.of(PrimaryKey) : null);

            eventTable.verifyAndUpdate(connection);
        }
    }

    /**
     * Its EVENT_ID constant is the column name id, the same text as EventTable.ID, and the join in
     * JournalQuery relies on that match.
     */
    public static class EventDataTable {
        public static final String DEFAULT_TABLE_NAME = "alarm_event_data";
        public static final String EVENT_ID = "id";
        public static final String PROP_NAME = "propname";
        public static final String DATA_TYPE = "dtype";
        public static final String INT_VALUE = "intvalue";
        public static final String FLOAT_VALUE = "floatvalue";
        public static final String STR_VALUE = "strvalue";

        /**
         * The six ? parameters follow the order id, propname, dtype, intvalue, floatvalue,
         * strvalue; JournalQuery reads one of the three value columns according to dtype.
         */
        public static String getInsertQuery(String tableName) {
            return "INSERT INTO " + tableName + "($id$, $propname$, $dtype$, $intvalue$, $floatvalue$, $strvalue$) VALUES(?,?,?,?,?,?)";
        }

        /**
         * Removes data rows whose id belongs to an event at or before the given time, found
         * through a subquery on the event table.
         */
        public static String getPruneDeleteQuery(String eventDataTable, String eventTable) {
            return "DELETE FROM " + eventDataTable + " WHERE $id$ IN ( SELECT $id$ FROM " + eventTable +
                " WHERE $eventtime$<=?)";
        }

        /**
         * Creates the event data table if it does not exist. If the table exists, check that the appropriate columns are
         * present and if not, add them.
         */
        public static void verifyTable(String tableName, Connection connection, DBTranslator translator) throws Exception {
            DBTableSchema dataTable = new DBTableSchema(tableName, translator);
            // The id column is indexed but not a key here; it is the column JournalQuery joins on.
            dataTable.addRequiredColumn(EVENT_ID, Int4, EnumSet.of(Indexed));
            dataTable.addRequiredColumn(PROP_NAME, String);
            dataTable.addRequiredColumn(DATA_TYPE, Int4);
            dataTable.addRequiredColumn(INT_VALUE, Int8);
            dataTable.addRequiredColumn(FLOAT_VALUE, Float8);
            dataTable.addRequiredColumn(STR_VALUE, Text);
            dataTable.verifyAndUpdate(connection);
        }
    }

    /**
     * The SQLlite translator is a bit special in that there don't seem to be too many types in SQLlite, so there's a
     * bit of translation going on.
     */
    public static class SqlLiteDbTranslator extends DefaultDBTranslator {

        /**
         * Lower-case SQLite type names used as values in the type map.
         */
        private static final String TEXT_TYPE = "text";
        private static final String NUMERIC_TYPE = "numeric";
        private static final String INTEGER_TYPE = "integer";
        private static final String REAL_TYPE = "real";
        private static final String BLOB_TYPE = "blob";

        public SqlLiteDbTranslator() {
            // Sets the auto-increment column definition to '{type} ' with a trailing space.
            autoIncTypeDef = "%s ".formatted("{type}");
            // The map is built in the constructor and replaces the inherited typeMap.
            typeMap = createTypeMap();
        }

        /**
         * Boolean and all integer kinds map to integer, both floats to real, String and Text to
         * text, DateTime to numeric and DataSet to blob; DataType values not listed have no entry.
         */
        protected EnumMap<DataType, String> createTypeMap() {
            EnumMap<DataType, String> ret = new EnumMap<DataType, String>(DataType.class);

            ret.put(Boolean, INTEGER_TYPE);
            ret.put(Int1, INTEGER_TYPE);
            ret.put(Int2, INTEGER_TYPE);
            ret.put(Int4, INTEGER_TYPE);
            ret.put(Int8, INTEGER_TYPE);
            ret.put(DataType.DateTime, NUMERIC_TYPE);
            ret.put(Float4, REAL_TYPE);
            ret.put(Float8, REAL_TYPE);
            ret.put(String, TEXT_TYPE);
            ret.put(DataSet, BLOB_TYPE);
            ret.put(Text, TEXT_TYPE);

            return ret;
        }
    }

}
