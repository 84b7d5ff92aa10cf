/*
 * Describes one table's required columns and brings a live database into line with them through
 * JDBC metadata. refreshTableState finds the table under the case the database stores identifiers
 * in, lists its columns and reports the required ones not found; it also records each found
 * column's real spelling for getCasedColumnName. verifyAndUpdate builds on that: it creates the
 * whole table when absent, otherwise adds only the missing columns, and then refreshes again. The
 * SQL text comes from the DBTranslator, and executeCommandSet runs it one command at a time.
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
    
    /*Private vars*/
    private final String tableName;
    /**
     * Columns the table must have, kept in list order; insertRequiredColumn puts a column at index
     * 0 instead of the end.
     */
    private final ColumnList requiredColumns = new ColumnList();
    /**
     * Maps a lower-cased column name to the spelling the database reported. Only required columns
     * found by refreshTableState are entered.
     */
    private final Map<String, String> columnCaseNameMap = new HashMap<String, String>();
    
    private DBTranslator translator;
    
    /*Log4j*/
    private Logger log;
    
    /**
     * Falls back to DefaultDBTranslator when no translator is given.
     */
    @Deprecated
    public DBTableSchema(String tableName){
        this(tableName, new DefaultDBTranslator());
    }
    
    public DBTableSchema(String tableName, DBTranslator translator){
        this.tableName = tableName;
        this.translator = translator;
        // Every instance logs under the same fixed logger name.
        log = LogManager.getLogger("Database.TableVerifier");
    }
    
    protected Logger getLogger() { return log; }
    
    public String getCasedColumnName(String column){
        // The lookup is case-insensitive; a column not yet seen by refreshTableState is returned
        // as passed in.
        String ret = columnCaseNameMap.get( column.toLowerCase() );
        if( ret == null ) ret = column;
        return ret;
    }

    public void setTranslator(DBTranslator value){
        translator = value;
    }

    public String getTableName(){
        return tableName;
    }
    
    
    /* Add a new column with a data type and no properties */
    public void addRequiredColumn(String name, DataType type){
        addRequiredColumn(new Column(name, type,(EnumSet<ColumnProperty>)null));
    }

    /* Add a new column with a data type and properties */
    public void addRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> properties){
        addRequiredColumn(new Column(name,type,properties));
    }

    /* Add a pre-defined column */
    public void addRequiredColumn(Column value){
        requiredColumns.add( value );
    }

    public void insertRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> properties){
        requiredColumns.add(0, new Column(name, type, properties));
    }

    /**
     * Verify the table exists and create it if necessary.
     * Verify required columns are present and add them if necessary.
     *
     * @throws Exception
     */
    public void verifyAndUpdate(Connection conn) throws Exception {
        // Only one branch runs: a newly created table already holds all required columns, so
        // nothing is added to it afterwards.
        TableState state = refreshTableState(conn);
        
        boolean modified = false;
        if( ! state.getTableExists() ){
            getLogger().debug(String.format("(table=%s) Creating table...", tableName));
            createTable(conn);
            modified = true;
        } //if
        else if( state.getMissingColumns().size() > 0 ){
            if( getLogger().isDebugEnabled() )
                getLogger().debug(String.format("(table=%s) Adding missing columns: %s", tableName, state.getMissingColumns().toString()));
            addColumnsToTable(conn, state.getMissingColumns());
            modified = true;
        } //else
        
        // The second refresh records the database's spelling of the columns just created or added
        // in columnCaseNameMap; its returned state is not used.
        if( modified ) refreshTableState(conn);
    }
        
    public void createTable(Connection conn) throws Exception {
        executeCommandSet( conn, translator.getCreateCommand(tableName, requiredColumns) );
        // Indexes are built after the CREATE so the columns they name already exist.
        addIndicies( conn, requiredColumns );
    }

    public void addColumnsToTable( Connection conn, ColumnList columns ) throws Exception {
        executeCommandSet( conn, translator.getAlterCommand(tableName, columns) );
        // Only the added columns are indexed, which keeps indexes on existing columns from being
        // created twice.
        addIndicies( conn, columns );
    }

    /*Adds indicies to any of the specified columns that are flagged Indexed*/
    private void addIndicies( Connection conn, ColumnList columns ) throws Exception {
        List<String> commands = new ArrayList<String>();
        for(Column c : columns){
            if( c.containsProperty(ColumnProperty.Indexed) )
                commands.add(translator.getCreateIndexCommand(tableName, c));
        } //foreach
        // An empty list skips executeCommandSet and its debug log.
        if( commands.size() > 0 )
            executeCommandSet( conn, commands );
    }

    /*Executes a set of sql commands */
    private void executeCommandSet(Connection conn, List<String> commands) throws Exception{
        // A null command list from the translator means there is nothing to run.
        if( commands != null ){
            if( getLogger().isDebugEnabled() )
                getLogger().debug(String.format("(table=%s) Executing modification queries: %s", tableName, commands));

            Statement stmt = conn.createStatement();
            for(int i = 0; i < commands.size(); i++){
                try {
                    stmt.executeUpdate(commands.get(i));
                
                } catch( SQLException e){
                    // Stops at the first failing command and puts its SQL text in the message;
                    // commands that already ran stay applied, since this method undoes nothing.
                    throw new Exception(String.format("Error running query: %s", commands.get(i)), e);
                }
            } //for (adds)
            stmt.close();
        } //if commands
    }

    /**
     * Collects information about the existing table and determines which required columns are missing.
     * Does not perform any table modifications at this stage, just determines what the current state is.
     */
    public TableState refreshTableState(Connection conn) throws Exception{

        // A null schema tells getTables and getColumns not to filter by schema.
        String schema = null;
        TableState ret = new TableState();
        // A fresh copy keyed by lower-cased name; entries are removed as columns are found, so
        // whatever is left is missing.
        Map<String, Column> nameMap = requiredColumns.getColumnNameMap();


        DatabaseMetaData meta = conn.getMetaData();
        ResultSet resSet = null;

        if( getLogger().isDebugEnabled() )
            getLogger().debug( String.format("(table=%s) Refreshing table state for '%s', with required columns: %s", tableName, tableName, requiredColumns) );

        /*
         * Databases differ in how they store unquoted identifiers, so the table name is converted to the case
         * the database stores before querying the metadata.
         */

        printDatabaseDebugInfo(meta);

        // Databases that store unquoted identifiers in one case need the name in that case for the
        // metadata lookup; mixed-case stores keep the name unchanged.
        String fullTable = meta.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : meta.storesLowerCaseIdentifiers() ? tableName.toLowerCase() : tableName;
        String catSep = meta.getCatalogSeparator();
        if( StringUtils.isBlank(catSep) )
            catSep = ".";
        int sepNdx = catSep == null ? -1 : fullTable.indexOf(catSep);
        String partialTable = fullTable;
        // Example: "hist.alarms" on a database that stores upper case becomes "HIST.ALARMS"; with
        // separator "." the schema is "HIST" and the table "ALARMS". A separator at index 0 is not
        // taken as a qualifier.
        if(sepNdx > 0){
            schema = fullTable.substring(0, sepNdx);
            partialTable = fullTable.substring(sepNdx + 1);
        } //if
        else {
            /*If the table name is unqualified, and we are dealing with postgres, set schema to blank*/
            if( conn instanceof SRConnection ){
                // For an unqualified name on PostgreSQL, the schema becomes "" rather than null,
                // which in JDBC matches only tables without a schema.
                DatabaseVendor v = ((SRConnection)conn).getParentDatasource().getDriver().getVendor();
                if( v == DatabaseVendor.POSTGRES )
                    schema = "";
            } //if instance of SRConnection
        } //else

        /*Check whether the table exists*/
        boolean tableFound = false;
        if( getLogger().isDebugEnabled() )
            getLogger().debug( String.format("(table=%s) Querying existing tables: Schema='%s', Table='%s'", tableName, schema, partialTable) );
        try {
            resSet = meta.getTables(null, schema, partialTable, null);


            if(resSet != null && resSet.next()){
                // Column 2 of getTables is the table's schema, reused so the column query targets
                // the schema where the table was actually found.
                schema = resSet.getString(2);
                tableFound = true;
                getLogger().debug( String.format("(table=%s) Result found with schema '%s'", tableName, schema) );
            } //if
            // Closed here because resSet is reused for the column query.
            DBUtilities.close( resSet );

            if( !tableFound ){
                getLogger().debug( String.format("(table=%s) Table not found.", tableName) );
                ret.setTableExists(false);
                // Returns with an empty missing list; verifyAndUpdate creates the whole table in
                // this case.
                return ret;
            } //if
            else
                ret.setTableExists(true);

            /*Check all columns*/
            if( getLogger().isDebugEnabled() )
                getLogger().debug( String.format("(table=%s) Querying columns for Schema: '%s' Table: '%s'", tableName, schema, partialTable) );
            // Column 4 of getColumns is the column name; "%" matches every column.
            resSet = meta.getColumns(null, schema, partialTable, "%");
            while( resSet.next() ){
                String colName = resSet.getString(4);
                getLogger().debug( String.format("(table=%s) Found column '%s'", tableName, colName) );
                // Comparison ignores case. Columns that are not required are ignored.
                if( colName != null && nameMap.remove( colName.toLowerCase() ) != null )
                    columnCaseNameMap.put(colName.toLowerCase(), colName);
            } //while
        } finally {
            DBUtilities.close( resSet );
        } //finally

        // The required columns that no metadata row matched.
        ret.addMissingColumns( nameMap.values() );
        return ret;
    } //refreshTableState

    /** Logs how the database stores identifiers, for debugging. */
    private void printDatabaseDebugInfo(DatabaseMetaData meta) {
        try {
            getLogger().debug( String.format("(table=%s) Database meta retrieved - Lower case: %s Lower Quoted: %s Mixed: %s Mixed quoted: %s Upper case: %s Upper quoted: %s Catalog Seperator: %s",
            tableName,
            meta.storesLowerCaseIdentifiers(),
            meta.storesLowerCaseQuotedIdentifiers(),
            meta.storesMixedCaseIdentifiers(),
            meta.storesMixedCaseQuotedIdentifiers(),
            meta.storesUpperCaseIdentifiers(),
            meta.storesUpperCaseQuotedIdentifiers(),
            meta.getCatalogSeparator()) );
        } //try
        catch( Exception e ){
            // Failures here are only logged, so the refresh goes on.
            getLogger().error("Error printing meta info.", e);
        } //catch
    }
} //DBTableSchema
