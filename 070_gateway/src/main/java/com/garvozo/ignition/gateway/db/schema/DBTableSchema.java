/*
 * Checks a database table against a list of required columns, and creates the table or adds the
 * columns it lacks. Callers register columns with the add and insert methods, then call
 * verifyAndUpdate. That reads the table's state through JDBC metadata, builds DDL through the
 * DBTranslator and runs it on the given connection. refreshTableState also records how the
 * database spells each required column it finds, and getCasedColumnName serves that spelling back
 * later. The column list and the spelling map persist across calls on the same instance.
 */
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DBTableSchema {

    private final String tableName;
    private final ColumnList requiredColumns = new ColumnList();
    /**
     * Maps a lowercased column name to the spelling the database reported for it. Only
     * refreshTableState fills it, and only for required columns it actually found.
     */
    private final Map<String,String> columnCaseNameMap = new HashMap<>();
    /**
     * Produces the create, alter and index statements. It can be replaced after construction, and
     * later calls then use the new one.
     */
    private DBTranslator translator;
    private Logger log;

    public DBTableSchema(String tableName) {
        this(tableName, new DefaultDBTranslator());
    }

    public DBTableSchema(String tableName, DBTranslator translator) {
        this.tableName = tableName;
        this.translator = translator;
        log = LogManager.getLogger("gateway.Database.TableVerifier");
    }

    protected Logger getLogger() {
        return log;
    }

    /**
     * Returns the database's spelling of a column, matched without regard to case. Until
     * refreshTableState has seen the column, the argument comes back unchanged, so "Name" stays
     * "Name" until the database is read.
     */
    public String getCasedColumnName(String column) {
        String ret = columnCaseNameMap.get(column.toLowerCase());
        if( ret == null ) {
            ret = column;
        }
        return ret;
    }

    public void setTranslator(DBTranslator value){
        translator = value;
    }

    public String getTableName() {
        return tableName;
    }

    public void addRequiredColumn(String name, DataType type){
        addRequiredColumn(new Column(name, type, null));
    }

    public void addRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> properties){
        addRequiredColumn(new Column(name, type, properties));
    }

    public void addRequiredColumn(Column value) {
        requiredColumns.add(value);
    }

    /**
     * Puts the column at the head of the required list rather than the end, ahead of every column
     * added earlier.
     */
    public void insertRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> properties){
        requiredColumns.add(0, new Column(name, type, properties));
    }

    /**
     * Creates the table when it is absent, and otherwise adds only the missing columns. The two
     * branches never both run in one call.
     */
    public void verifyAndUpdate(Connection conn) throws Exception {
        TableState state = refreshTableState(conn);
        boolean modified  = false;
        if( !state.getTableExists() ) {
            getLogger().debug(String.format("(table=%s) Creating table...", tableName));
            createTable(conn);
            modified = true;
        } else if( !state.getMissingColumns().isEmpty() ){
            if( getLogger().isDebugEnabled()){
                getLogger().debug(String.format("(table=%s) Adding missing columns: %s", tableName, state.getMissingColumns()));
            }
            addColumnsToTable(conn, state.getMissingColumns());
            modified = true;
        }
        // Reads the metadata again so that columnCaseNameMap learns the spelling of the newly made
        // columns. The returned state is not needed here.
        if( modified ) {
            refreshTableState(conn);
        }
    }

    /**
     * Index statements run after the create statement because they need the table to exist.
     */
    public void createTable(Connection conn) throws Exception {
        executeCommandSet(conn, translator.getCreateCommand(tableName, requiredColumns));
        addIndicies(conn, requiredColumns);
    }

    public void addColumnsToTable(Connection conn, ColumnList columns) throws Exception {
        executeCommandSet(conn, translator.getAlterCommand(tableName, columns));
        addIndicies(conn, columns);
    }

    /**
     * Builds one index statement per column that carries the Indexed property. With no such
     * column, nothing is executed.
     */
    private void addIndicies(Connection conn, ColumnList columns) throws Exception {
        List<String> commands = new ArrayList<>();
        for (Column c : columns) {
            if (c.containsProperty(ColumnProperty.Indexed)) {
                commands.add(translator.getCreateIndexCommand(tableName, c));
            }
        }
        if (!commands.isEmpty())
            executeCommandSet(conn, commands);
    }

    /**
     * A null list does nothing. All commands share one Statement, which is closed when done. The
     * first failing command stops the loop and is rethrown with its SQL text, and the commands
     * before it have already been executed.
     */
    private void executeCommandSet(Connection conn, List<String> commands) throws Exception {
        if( commands!=null ){
            if(getLogger().isDebugEnabled())
                getLogger().debug(String.format("(table=%s) Executing modification queries: %s", tableName, commands));
            try( Statement stmt = conn.createStatement() ){
                for (String command : commands) {
                    try {
                        stmt.executeUpdate(command);
                    }
                    catch( SQLException e ){
                        throw new Exception(String.format("Error running query: %s", command), e);
                    }
                }
            }
        }
    }

    /**
     * Finds the table through DatabaseMetaData and works out which required columns it lacks. If
     * the table is missing, the result says so and lists no missing columns.
     */
    @SuppressWarnings("JDBCExecuteWithNonConstantString")
    public TableState refreshTableState(Connection conn) throws Exception {
        String schema = null;
        String catalog = null;
        TableState ret = new TableState();
        Map<String, Column> nameMap = requiredColumns.getColumnNameMap();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet resSet = null;
        if( getLogger().isDebugEnabled() ) {
            getLogger().debug(String.format("(table=%s) Refreshing table state for '%s', with required columns: %s", tableName, tableName, requiredColumns));
        }
        printDatabaseDebugInfo(meta);
        String fullTable;
        // Matches the name to the case the database stores unquoted identifiers in. For example,
        // "events" becomes "EVENTS" where upper case is stored, while mixed-case storage keeps the
        // name as given.
        if( meta.storesUpperCaseIdentifiers() )
            fullTable = tableName.toUpperCase();
        else if( meta.storesLowerCaseIdentifiers() )
            fullTable = tableName.toLowerCase();
        else
            fullTable = tableName;
        String partialTable;
        String catSep = meta.getCatalogSeparator();
        // A blank separator falls back to ".".
        if( StringUtils.isBlank(catSep) )
            catSep = ".";
        int sepNdx = fullTable.indexOf(catSep);
        // A name like "dbo.events" splits into schema "dbo" and table "events". A separator at
        // index 0 does not cause a split.
        if( sepNdx > 0 ) {
            schema = fullTable.substring(0, sepNdx);
            partialTable = fullTable.substring(sepNdx + 1);
        }
        else {
            //A MySQL connection actually represents a Schema, so use its catalog
            if( conn instanceof SRConnection ) {
                DatabaseVendor v = ((SRConnection) conn).getParentDatasource().getDriver().getVendor();
                if(DatabaseVendor.MYSQL.equals(v)) {
                    catalog = conn.getCatalog();
                    try {
                        schema = conn.getSchema();
                    }
                    catch (AbstractMethodError ex) {
                        // Raised by MySQL drivers that don't implement getSchema()
                        getLogger().warn("Unable to obtain schema name from MySQL connection due to incompatible JDBC driver. Recommend upgrading MySQL driver to latest version.", ex);
                    }
                }
                else if(DatabaseVendor.POSTGRES.equals(v)) {
                    //explicitly pass in an empty schema for Postgres
                    schema = "";
                }
            }
            // For other vendors and for connections that are not SRConnection, catalog and schema
            // stay null, which under JDBC means they do not narrow the search.
            partialTable = fullTable;
        }
        boolean tableFound = false;
        if( getLogger().isDebugEnabled() )
            getLogger().debug(String.format("(table=%s) Querying existing tables: Schema='%s', Table='%s'", tableName, schema, partialTable));
        try {
            resSet = meta.getTables(catalog, schema, partialTable, null);
            // Only the first matching row is used. Its TABLE_SCHEM column replaces the schema, so
            // the column query below looks in the schema where the table was found.
            if( resSet != null && resSet.next() ) {
                schema = resSet.getString(2);
                tableFound = true;
                getLogger().debug(String.format("(table=%s) Result found with schema '%s'", tableName, schema));
            }
            //cleanup
            DBUtilities.close(resSet);
            if( !tableFound ) {
                getLogger().debug(String.format("(table=%s) Table not found.", tableName));
                ret.setTableExists(false);
                return ret;
            }
            ret.setTableExists(true);
            if(getLogger().isDebugEnabled())
                getLogger().debug(String.format("(table=%s) Querying columns for Schema: '%s' Table: '%s'", tableName, schema, partialTable));
            // Column 4 of each row is COLUMN_NAME. Each required column that is found is removed
            // from nameMap by its lowercased name, so whatever stays in nameMap afterwards is
            // missing.
            resSet = meta.getColumns(catalog, schema, partialTable, "%");
            while( resSet.next() ) {
                String colName = resSet.getString(4);
                getLogger().debug(String.format("(table=%s) Found column '%s'", tableName, colName));
                if( colName!=null && nameMap.remove(colName.toLowerCase())!=null ) {
                    columnCaseNameMap.put(colName.toLowerCase(), colName);
                }
            }
        }
        finally {
            DBUtilities.close(resSet);
        }
        // Reached only when the table exists, and the leftovers in nameMap become the missing
        // columns.
        ret.addMissingColumns(nameMap.values());
        return ret;
    }

    /**
     * Logs how the database stores identifier case. Any exception is logged and swallowed, so
     * reading these flags never stops the refresh.
     */
    private void printDatabaseDebugInfo(DatabaseMetaData meta) {
        try {
            getLogger().debug(String.format("(table=%s) Database meta retrieved - Lower case: %s Lower Quoted: %s Mixed: %s Mixed quoted: %s Upper case: %s Upper quoted: %s Catalog Separator: %s",
                    tableName, meta.storesLowerCaseIdentifiers(), meta.storesLowerCaseQuotedIdentifiers(), meta.storesMixedCaseIdentifiers(), meta.storesMixedCaseQuotedIdentifiers(),
                    meta.storesUpperCaseIdentifiers(), meta.storesUpperCaseQuotedIdentifiers(), meta.getCatalogSeparator()));
        }
        catch (Exception e){
            getLogger().error("Error printing meta info.", e);
        }
    }

}
