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

/**
 * This class is responsible for verifying a table's structure and bringing it
 * up to date with the required columns.
 */
public class DBTableSchema {

    private final String tableName;
    private final ColumnList requiredColumns;
    private final Map<String, String> columnCaseNameMap;

    private DBTranslator translator;
    private Logger log;

    /**
     * Constructor.
     *
     * @param tableName - The name of the table which must be created or updated.
     */
    public DBTableSchema(final String tableName) {
        this(tableName, new DefaultDBTranslator());
    }

    /**
     * Constructor.
     *
     * @param name           - The name of the table which must be created or updated.
     * @param dbTranslator - The translator to use.
     */
    public DBTableSchema(final String name, final DBTranslator dbTranslator) {
        requiredColumns = new ColumnList();
        columnCaseNameMap = new HashMap<String, String>();
        this.tableName = name;
        this.translator = dbTranslator;
        this.log = LogManager.getLogger("gateway.Database.TableVerifier");
    }

    /**
     * Get the logger used by this table schema verifier.
     */
    protected Logger getLogger() {
        return this.log;
    }

    /**
     * Given a lower case column name return the column name in the casing
     * that is named in the table database.
     */
    public String getCasedColumnName(final String column) {
        // Lookup is case-insensitive; before any refresh has found the column the caller's
        // spelling is returned.
        String ret = columnCaseNameMap.get(column.toLowerCase());
        if (ret == null) {
            ret = column;
        }
        return ret;
    }

    /**
     * Set the translator.
     */
    public void setTranslator(final DBTranslator value) {
        this.translator = value;
    }

    /**
     * Get the table name.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Add a required column definition.
     *
     * @param name - The name of the column to add.
     * @param type - The type of the column to add.
     */
    public void addRequiredColumn(final String name, final DataType type) {
        addRequiredColumn(new Column(name, type, null));
    }

    /**
     * Add a required column definition.
     *
     * @param name       - The name of the column to add.
     * @param type       - The type of the column to add.
     * @param properties - Any extended properties for the column.
     */
    public void addRequiredColumn(final String name, final DataType type, final EnumSet<ColumnProperty> properties) {
        addRequiredColumn(new Column(name, type, properties));
    }

    /**
     * Add a required column defined by the passed in Column object.
     *
     * @param value - The column value.
     */
    public void addRequiredColumn(final Column value) {
        requiredColumns.add(value);
    }

    /**
     * Add a required column definition.
     *
     * @param name       - The name of the column to add.
     * @param type       - The type of the column to add.
     * @param properties - Any extended properties for the column.
     */
    public void insertRequiredColumn(final String name, final DataType type, final EnumSet<ColumnProperty> properties) {
        // Insertion at index 0 puts the column first in CREATE TABLE and ALTER statements.
        requiredColumns.add(0, new Column(name, type, properties));
    }

    /**
     * Verify the table structure and bring it up to the current version.
     *
     * @param conn - Database connection to use when verifying the table.
     */
    public void verifyAndUpdate(Connection conn) throws Exception {

        TableState state = refreshTableState(conn);

        boolean modified = false;

        // A missing table is created with every required column; missing columns are added only
        // when the table already exists.
        if (!state.getTableExists()) {

            getLogger().debug(String.format("(table=%s) Creating table...", tableName));
            createTable(conn);
            modified = true;

        } else if (!state.getMissingColumns().isEmpty()) {

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(table=%s) Adding missing columns: %s", tableName, state.getMissingColumns().toString()));
            }

            addColumnsToTable(conn, state.getMissingColumns());
            modified = true;
        }

        if (modified) {
            // The refresh is for its side effect: it stores the database's spelling of the new
            // columns in the case map. The returned state is not used.
            refreshTableState(conn);
        }
    }


    /**
     * Create the table.
     *
     * @param conn - Database connection to use when verifying the table.
     * @throws java.lang.Exception thrown if an error occurs creating the table.
     */
    public void createTable(final Connection conn) throws Exception {
        // Indexes are built only after the create commands, since they refer to the table and its
        // columns.
        executeCommandSet(conn, translator.getCreateCommand(tableName, requiredColumns));
        addIndicies(conn, requiredColumns);
    }


    /**
     * Add columns if the table already exists.
     *
     * @param conn    - Database connection to use when verifying the table.
     * @param columns - The columns to add.
     * @throws java.lang.Exception thrown if an error occurs altering the table.
     */
    public void addColumnsToTable(final Connection conn, final ColumnList columns) throws Exception {
        executeCommandSet(conn, translator.getAlterCommand(tableName, columns));
        addIndicies(conn, columns);

    }


    private void addIndicies(Connection conn, ColumnList columns) throws Exception {
        List<String> commands = new ArrayList<String>();

        for (Column c : columns) {
            if (c.containsProperty(ColumnProperty.Indexed)) {
                commands.add(translator.getCreateIndexCommand(tableName, c));
            }
        }

        if (!commands.isEmpty()) {
            executeCommandSet(conn, commands);
        }
    }


    private void executeCommandSet(final Connection conn, final List<String> commands) throws Exception {
        if (commands == null) {
            return;
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(table=%s) Executing modification queries: %s", tableName, commands));
        }

        // One statement runs the commands in order. The first failure stops the rest and is
        // rethrown with its SQL text, so earlier commands may already have been applied.
        try (Statement stmt = conn.createStatement()) {
            for (String command : commands) {
                try {
                    stmt.executeUpdate(command);
                } catch (SQLException e) {
                    throw new Exception(String.format("Error running query: %s", command), e);
                }
            }
        }
    }

    /**
     * Refresh will get the current state of the table from the database.
     *
     * @param conn - Database connection to use when verifying the table.
     * @return Returns the resultant TableState.
     * @throws java.lang.Exception thrown if an error occurs refreshing the table state.
     */
    public TableState refreshTableState(final Connection conn) throws Exception {

        String schema = null;
        String catalog = null;
        TableState ret = new TableState();
        Map<String, Column> nameMap = requiredColumns.getColumnNameMap();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet resSet = null;

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(table=%s) Refreshing table state for '%s', with required columns: %s",
                    tableName, tableName, requiredColumns));
        }

        // Need to check to see if we should use an upper or lower case search
        String fullTable;
        printDatabaseDebugInfo(meta);

        // The table name is folded to match how the database stores unquoted identifiers, so the
        // metadata search can find it.
        if (meta.storesUpperCaseIdentifiers()) {
            fullTable = tableName.toUpperCase();

        } else if (meta.storesLowerCaseIdentifiers()) {
            fullTable = tableName.toLowerCase();

        } else {
            fullTable = tableName;
        }

        // first, attempt to parse the schema from the table name.
        String partialTable;

        String catSep = meta.getCatalogSeparator();
        
        // Fall back to "." when the driver reports no catalog separator
        if (StringUtils.isBlank(catSep)) {
            catSep = ".";
        }
        
        // A separator after the first character splits "schema.table"; the part before it is
        // passed as the schema pattern.
        int sepNdx = fullTable.indexOf(catSep);
        if (sepNdx > 0) {
            schema = fullTable.substring(0, sepNdx);
            partialTable = fullTable.substring(sepNdx + 1);
        } else {
            // Special cases for a few select databases: MySQL takes schema and catalog from the connection,
            // PostgreSQL uses an empty schema.
            if (conn instanceof SRConnection) {
                DatabaseVendor v = ((SRConnection) conn).getParentDatasource().getDriver().getVendor();
                if (DatabaseVendor.MYSQL.equals(v)) {
                    schema = conn.getSchema();
                    catalog = conn.getCatalog();
                } else if (DatabaseVendor.POSTGRES.equals(v)) {
                    // An empty schema is not the same as null in getTables: null ignores schema,
                    // "" asks for tables without one.
                    schema = "";
                }
            }
            partialTable = fullTable;
        }

        boolean tableFound = false;
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(table=%s) Querying existing tables: Schema='%s', Table='%s'", tableName, schema, partialTable));
        }

        try {
            // The name goes in as a metadata pattern, so "_" or "%" in it may match other tables;
            // only the first row is used.
            resSet = meta.getTables(catalog, schema, partialTable, null);
            if (resSet != null && resSet.next()) {
                // The schema of the found table is kept so the column search looks in that same
                // schema.
                schema = resSet.getString(2);
                tableFound = true;
                getLogger().debug(String.format("(table=%s) Result found with schema '%s'", tableName, schema));
            }

            DBUtilities.close(resSet);

            if (!tableFound) {
                getLogger().debug(String.format("(table=%s) Table not found.", tableName));
                ret.setTableExists(false);
                return ret;
            }

            ret.setTableExists(true);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(table=%s) Querying columns for Schema: '%s' Table: '%s'", tableName, schema, partialTable));
            }

            // check the 4th value in the set for the column name.
            resSet = meta.getColumns(catalog, schema, partialTable, "%");

            while (resSet.next()) {
                String colName = resSet.getString(4);
                getLogger().debug(String.format("(table=%s) Found column '%s'", tableName, colName));
                if (colName != null) {
                    String lc = colName.toLowerCase();

                    // Each required column seen is removed from the copy of the map; those left at
                    // the end are the missing ones. The database's spelling is kept for
                    // getCasedColumnName.
                    if (nameMap.remove(lc) != null) {
                        columnCaseNameMap.put(lc, colName);
                    }
                }
            }

        } finally {
            // The table result set is closed above, and this closes the column result set, or the
            // table one again on an early return.
            DBUtilities.close(resSet);
        }


        ret.addMissingColumns(nameMap.values());

        return ret;
    }

    /**
     * Attempt to gain some information about why we can or can't find a table.
     */
    private void printDatabaseDebugInfo(DatabaseMetaData meta) {
        // Metadata errors here are logged and swallowed so debug output cannot stop the table
        // check.
        try {
            getLogger().debug(String.format("(table=%s) Database meta retrieved - Lower case: %s Lower Quoted: %s Mixed: %s Mixed quoted: %s Upper case: %s Upper quoted: %s Catalog Separator: %s",
                    tableName,
                    meta.storesLowerCaseIdentifiers(),
                    meta.storesLowerCaseQuotedIdentifiers(),
                    meta.storesMixedCaseIdentifiers(),
                    meta.storesMixedCaseQuotedIdentifiers(),
                    meta.storesUpperCaseIdentifiers(),
                    meta.storesUpperCaseQuotedIdentifiers(),
                    meta.getCatalogSeparator()));
        } catch (Exception e) {
            getLogger().error("Error printing meta info.", e);
        }
    }
}
