/*
 * Checks and updates the two alarm journal tables, one for events and one for their properties, on
 * a database that uses plain storage type names. Each verifyTable builds a DBTableSchema listing
 * the required columns and hands it the given connection through verifyAndUpdate.
 * SqlLiteDbTranslator supplies the DataType to column type mapping and the auto-increment column
 * definition both schemas use. The event data rows link to an event by sharing its id value.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;

import java.sql.Connection;
import java.util.EnumMap;
import java.util.EnumSet;

import javax.annotation.Nullable;

public class EdgeJournalTables extends JournalTables {
    /**
     * The String constants below are compile-time constants, so their values are already inlined
     * when this static map is built above their declarations.
     */
    private static final EnumMap<DataType, String> typeMap = createTypeMap();

    private static final String TEXT_TYPE = "text";
    private static final String NUMERIC_TYPE = "numeric";
    private static final String INTEGER_TYPE = "integer";
    private static final String REAL_TYPE = "real";
    private static final String BLOB_TYPE = "blob";

    /**
     * Every integer kind, including Boolean, maps to integer, and DateTime maps to numeric; a
     * DataType with no entry here gets null from the map.
     */
    private static EnumMap<DataType, String> createTypeMap() {
        EnumMap<DataType, String> ret = new EnumMap<>(DataType.class);
        ret.put(DataType.Boolean, INTEGER_TYPE);
        ret.put(DataType.Int1, INTEGER_TYPE);
        ret.put(DataType.Int2, INTEGER_TYPE);
        ret.put(DataType.Int4, INTEGER_TYPE);
        ret.put(DataType.Int8, INTEGER_TYPE);
        ret.put(DataType.DateTime, NUMERIC_TYPE);
        ret.put(DataType.Float4, REAL_TYPE);
        ret.put(DataType.Float8, REAL_TYPE);
        ret.put(DataType.String, TEXT_TYPE);
        ret.put(DataType.DataSet, BLOB_TYPE);
        ret.put(DataType.Text, TEXT_TYPE);
        return ret;
    }

    public static class EventTable extends JournalTables.EventTable {

        /**
         * The id column is the auto-increment primary key that each event data row repeats in its
         * own id column to attach itself to the event.
         */
        public static void verifyTable(@Nullable String tableName, @Nullable Connection conn) throws Exception {
            DBTableSchema eventTable = new DBTableSchema(tableName, new SqlLiteDbTranslator());
            eventTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
            eventTable.addRequiredColumn("eventid", DataType.String);
            eventTable.addRequiredColumn("source", DataType.String);
            eventTable.addRequiredColumn("displaypath", DataType.String);
            eventTable.addRequiredColumn("priority", DataType.Int4);
            eventTable.addRequiredColumn("eventtype", DataType.Int4);
            eventTable.addRequiredColumn("eventflags", DataType.Int4);
            eventTable.addRequiredColumn("eventtime", DataType.DateTime);

            // Whatever verifyAndUpdate does with a null name or connection is left to
            // DBTableSchema.
            eventTable.verifyAndUpdate(conn);
        }
    }

    public static class EventDataTable extends JournalTables.EventDataTable {

        public static void verifyTable(@Nullable String tableName, @Nullable Connection conn) throws Exception {
            DBTableSchema dataTable = new DBTableSchema(tableName, new SqlLiteDbTranslator());
            // Indexed rather than primary key, because one event can own many property rows that
            // all carry its id.
            dataTable.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
            dataTable.addRequiredColumn("propname", DataType.String);
            dataTable.addRequiredColumn("dtype", DataType.Int4);
            // One value column per storage kind; queries pick among intvalue, floatvalue and
            // strvalue by the dtype value.
            dataTable.addRequiredColumn("intvalue", DataType.Int8);
            dataTable.addRequiredColumn("floatvalue", DataType.Float8);
            dataTable.addRequiredColumn("strvalue", DataType.String);

            dataTable.verifyAndUpdate(conn);
        }
    }

    public static class SqlLiteDbTranslator extends DefaultDBTranslator {

        /**
         * Auto-increment columns are declared with just their type.
         */
        public SqlLiteDbTranslator() {
            // The format yields "{type} ", the type placeholder followed by a space, with nothing
            // else added.
            this.autoIncTypeDef = String.format("%s ", "{type}");
            // Assigned here so the instance uses this class's mapping.
            this.typeMap = createTypeMap();
        }

        @Override
        protected EnumMap<DataType, String> createTypeMap() {
            EnumMap<DataType, String> ret = new EnumMap<>(DataType.class);
            ret.put(DataType.Boolean, INTEGER_TYPE);
            ret.put(DataType.Int1, INTEGER_TYPE);
            ret.put(DataType.Int2, INTEGER_TYPE);
            ret.put(DataType.Int4, INTEGER_TYPE);
            ret.put(DataType.Int8, INTEGER_TYPE);
            ret.put(DataType.DateTime, NUMERIC_TYPE);
            ret.put(DataType.Float4, REAL_TYPE);
            ret.put(DataType.Float8, REAL_TYPE);
            ret.put(DataType.String, TEXT_TYPE);
            ret.put(DataType.DataSet, BLOB_TYPE);
            ret.put(DataType.Text, TEXT_TYPE);
            return ret;
        }
    }
}
