/*
 * Reads JDBC database metadata for a named gateway datasource. It can list the tables or stored
 * procedures, with filtering per database vendor, or describe one table's columns or one
 * procedure's parameters. Each public call borrows a connection through getConnection, runs one
 * metadata query and closes the result set and connection in finally blocks. Names returned by
 * getTables may carry a "schema." prefix, which the helpers behind getTableInfo split apart again
 * at the first dot.
 */
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnDirection;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.util.PatternSearcher;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DatasourceMetaProviderImpl implements DatasourceMetaProvider {
    private static final String LOGGER_ROOT = "gateway.Database.MetaProvider";
    private GatewayContext context;
    private Logger log;

    /**
     * Oracle rows are kept only when their trimmed, upper-cased type is one of these.
     */
    private static Set<String> ORACLE_ACCEPTED_TABLE_TYPES = new HashSet<>(Arrays.asList("TABLE", "VIEW"));
    /**
     * Oracle rows whose upper-cased schema is in this set are dropped from the table list.
     */
    private static Set<String> ORACLE_SYSTEM_SCHEMA_NAMES = new HashSet<>(Arrays.asList("DBSNMP", "EXFSYS", "FLOWS_030000"
            , "IX", "MDSYS", "SYS", "SYSMAN", "WKSYS", "TSMSYS", "WK_TEST", "WMSYS", "XDB", "CTXSYS"));

    public DatasourceMetaProviderImpl(GatewayContext context) {
        this.context = context;
        log = getLogger();
    }

    /**
     * Builds a Table with the given name and fills its columns from metadata, returning null when
     * the datasource manager has no such datasource. None and Table both read columns, Procedure
     * reads parameters, and the connection is closed even when the lookup throws.
     */
    @Override
    public Table getTableInfo(String dataSource, String name, TableType type) throws Exception {
        long start = System.currentTimeMillis();

        Table ret = new Table(type, name);
        Datasource ds = context.getDatasourceManager().getDatasource(dataSource);
        if (ds == null) {
            log.debug(String.format("Unable to get table information, datasource '%s' does not exist.", dataSource));
            return null;
        }

        SRConnection conn = getConnection(dataSource);
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Decides whether getColumns splits a dotted name into schema and table.
            boolean includeSchema = conn.getParentDatasource().includeSchemaInTablename();
            switch (type) {
                case None:
                case Table:
                    getColumns(meta, ret, includeSchema);
                    break;
                case Procedure:
                    getParameters(meta, ret);
                    break;
                default:
                    throw new IllegalArgumentException("unknown TableType: " + type);
            }
        } finally {
            closeConnection(conn);
        }

        log.debug(String.format("Table info retrieved in %d ms", System.currentTimeMillis() - start));
        return ret;
    }

    /**
     * Attempts to get column name, type, and nullability for each column in the table.
     *
     * @param meta        connection metadata
     * @param table       the table metadata to fill in
     * @param includeSchema should we include schema when getting column info
     * @throws Exception if there is an error getting the column metadata
     */
    protected void getColumns(DatabaseMetaData meta, Table table, boolean includeSchema) throws Exception {
        ResultSet rs = null;
        try {
            String tableName = table.getName();
            String schema = null;
            // The split happens only when includeSchema is set and the dot is past position 0:
            // "dbo.orders" searches schema "dbo" for table "orders", while ".orders", or any name
            // when includeSchema is false, is sent whole with a null schema, so no schema narrows
            // the search.
            int ndx = tableName.indexOf('.');
            if (includeSchema && ndx > 0) {
                schema = tableName.substring(0, ndx);
                tableName = tableName.substring(ndx+1);
            }
            rs = meta.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                // In the JDBC getColumns result, column 4 is COLUMN_NAME and column 5 is
                // DATA_TYPE, a java.sql.Types code that is mapped to the module's type.
                Column col = new Column(
                        rs.getString(4),
                        DBUtilities.getTypeForJDBC(rs.getInt(5)));
                // Column 11 is NULLABLE; only columnNoNulls adds NotNull, so columnNullableUnknown
                // leaves the column unmarked.
                int nullable = rs.getInt(11);
                if (nullable == DatabaseMetaData.columnNoNulls) {
                    col.addProperty(ColumnProperty.NotNull);
                }
                table.getColumns().add(col);
            }
        } finally {
            if (rs != null) {
                try {
                    // Close errors are swallowed so they cannot replace an exception already
                    // thrown from the try block.
                    rs.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Attempts to get the parameter name, type, and whether it is in or out only for each parameter in the procedure.
     *
     * @param meta  connection metadata
     * @param table the table metadata to fill in
     * @throws Exception if there is an error getting the parameter metadata
     */
    protected void getParameters(DatabaseMetaData meta, Table table) throws Exception {
        ResultSet rs = null;
        try {
            String procedureName = table.getName();
            // Unlike getColumns, this splits at the first dot regardless of the includeSchema
            // setting, because getTables always prefixes procedure names with their schema;
            // "sales.get_orders" searches schema "sales", and a name with no dot searches every
            // schema.
            int ind = procedureName.indexOf('.');
            String schemaName = null;
            if (ind > -1) {
                schemaName = procedureName.substring(0, ind);
                procedureName = procedureName.substring(ind + 1);
            }
            rs = meta.getProcedureColumns(null, schemaName, procedureName, null);
            while (rs.next()) {
                String name = rs.getString(4);
                // Only the first character is stripped, so "@id" becomes "id" and "@@x" becomes
                // "@x".
                if (name.startsWith("@") || name.startsWith(":") || name.startsWith("?")) {
                    name = name.substring(1);
                }
                // In getProcedureColumns, column 6 is DATA_TYPE and column 5 is COLUMN_TYPE, the
                // in, out, inout, return or result kind that sets the direction.
                Column col = new Column(name, DBUtilities.getTypeForJDBC(rs.getInt(6)));
                col.setDirection(ColumnDirection.getFromMetaType(rs.getInt(5)));
                table.getColumns().add(col);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns an empty list when no connection could be obtained; otherwise returns names in
     * metadata order after the vendor and filter rules below.
     */
    @Override
    public List<String> getTables(String dataSource, TableType type) throws SQLException {
        long start = System.currentTimeMillis();

        SRConnection conn = getConnection(dataSource);
        ResultSet rs = null;
        List<String> ret = new ArrayList<>();
        boolean includeSchema = false;

        if(conn == null) {
            return Collections.emptyList();
        }

        try {
            DatabaseVendor databaseType = conn.getParentDatasource().getDriver().getVendor();
            DatabaseMetaData meta = conn.getMetaData();
            // Names matched by the translator's filter are excluded from the result, not kept.
            TablePatternMatcher tableFilter = new TablePatternMatcher(
                    conn.getParentDatasource().getTranslator().getTableListFilter());
            includeSchema = conn.getParentDatasource().includeSchemaInTablename();


            String catalog = null;
            if (DatabaseVendor.MYSQL.equals(databaseType)) {
                // MySQL tables are looked up in the connection's current catalog
                catalog = conn.getCatalog();
            }


            // Only TableType.Table lists tables; every other type, None included, lists
            // procedures.
            if (type == TableType.Table) {
                String schema = null;
                if (DatabaseVendor.ORACLE.equals(databaseType)) {
                    // Oracle is restricted to the current user's schema
                    schema = meta.getUserName();
                }
                rs = meta.getTables(catalog, schema, null, null);
            } else {
                rs = meta.getProcedures(catalog, null, null);
            }

            while (rs.next()) {
                String tableSchem = rs.getString(2);
                String tableName = rs.getString(3);
                // Procedure rows get an empty type, so the type-based exclusions below never drop
                // them.
                String tableType = type == TableType.Table ? rs.getString(4) : "";

                tableName = (tableName == null ? "" : tableName);
                tableType = (tableType == null ? "" : tableType.trim().toUpperCase());
                tableSchem = (tableSchem == null ? "" : tableSchem.trim());

                // drop anything from the first ';' onward in the table name
                int ndx = tableName.indexOf(';');
                // Because the check is ndx > 0, "proc;1" becomes "proc", but a name that starts
                // with ';' is kept whole.
                if (ndx > 0)
                    tableName = tableName.substring(0, ndx);

                // These use contains, so any type string that merely includes INDEX, SEQUENCE or
                // SYSTEM TABLE is dropped, as is any name the filter matches.
                boolean includeTable = tableName != null && !tableName.isEmpty();
                includeTable = includeTable && !tableType.contains("INDEX");
                includeTable = includeTable && !tableType.contains("SEQUENCE");
                includeTable = includeTable && !tableType.contains("SYSTEM TABLE");
                includeTable = includeTable && !tableFilter.matches(tableName);

                // Vendor schema exclusions run only on rows that passed the general checks, and
                // compare schema names ignoring case.
                if (includeTable && databaseType == DatabaseVendor.MSSQL) {
                    includeTable = !tableSchem.equalsIgnoreCase("INFORMATION_SCHEMA") &&
                            !tableSchem.equalsIgnoreCase("SYS");
                }

                if (includeTable && databaseType == DatabaseVendor.POSTGRES) {
                    includeTable = !tableSchem.equalsIgnoreCase("INFORMATION_SCHEMA") &&
                            !tableSchem.equalsIgnoreCase("PG_TOAST") &&
                            !tableSchem.equalsIgnoreCase("PG_CATALOG");
                }

                if (includeTable && databaseType == DatabaseVendor.ORACLE) {
                    includeTable = ORACLE_ACCEPTED_TABLE_TYPES.contains(tableType) &&
                            !ORACLE_SYSTEM_SCHEMA_NAMES.contains(tableSchem.toUpperCase());
                }


                if (includeTable) {
                    // prepend the schema (if necessary)
                    if ((includeSchema || TableType.Procedure.equals(type)) && tableSchem != null && !tableSchem.isEmpty()) {
                        tableName = tableSchem + "." + tableName;
                    }

                    ret.add(tableName);

                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {
                }
            }

            // The connection is closed after the result set, which was read from it.
            closeConnection(conn);
        }

        debug(String.format("Table list retrieved in %d ms", System.currentTimeMillis() - start));
        return ret;
    }

    /**
     * Debug hook that subclasses can override; getTables logs its timing through it.
     */
    protected void debug(String message) {
        log.debug(message);
    }

    /**
     * Returns null instead of throwing when the manager fails, logging the cause at debug level;
     * getTables treats null as an empty list.
     */
    protected SRConnection getConnection(String dataSource) {
        try {
            return context.getDatasourceManager().getConnection(dataSource);
        } catch (Exception ex) {
            log.debug("Error retrieving connection: " + dataSource, ex);
            return null;
        }
    }

    /**
     * Accepts null and swallows close errors, so callers can call it unconditionally from finally.
     */
    protected void closeConnection(SRConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Matches a name when any semicolon-separated sub-pattern matches it; a blank pattern matches
     * nothing and finds nothing.
     */
    protected class TablePatternMatcher implements PatternSearcher {

        /**
         * Stays null for a blank pattern; if a sub-pattern fails to parse, it keeps the
         * sub-patterns parsed before that one.
         */
        List<PatternSearcher> subPatterns = null;

        public TablePatternMatcher(String pattern) {
            if (!StringUtils.isBlank(pattern)) {

                subPatterns = new ArrayList<>();
                try {
                    // A pattern "a;;b" yields two searchers, since blank pieces are skipped.
                    String[] subSource = pattern.split(";");
                    for (String aSubSource : subSource) {
                        if (!StringUtils.isBlank(aSubSource)) {
                            subPatterns.add(new SimplePatternSearcher(aSubSource));
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is logged rather than thrown, so construction still succeeds
                    // and getTables keeps running with whatever sub-patterns were added.
                    LogManager.getLogger(LOGGER_ROOT + ".TablePatternMatcher").error("Error parsing table filter pattern. Check pattern syntax.", e);
                }
            }
        }

        @Override
        public boolean matches(CharSequence input) {
            if (subPatterns != null) {
                for (PatternSearcher ps : subPatterns) {
                    if (ps.matches(input)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public SubstringLocation[] find(CharSequence input) {
            if (subPatterns == null) {
                return ArrayUtils.toArray(new SubstringLocation[0]);
            }

            List<SubstringLocation> ret = new ArrayList<>();
            for (PatternSearcher ps : subPatterns) {
                SubstringLocation[] l = ps.find(input);
                if (l != null && l.length > 0) {
                    ret.addAll(Arrays.asList(l));
                }
            }
            return ret.toArray(new SubstringLocation[0]);
        }
    }

    /**
     * Called from the constructor to set the log field; subclasses can override it to use a
     * different logger.
     */
    protected Logger getLogger() {
        return LogManager.getLogger(LOGGER_ROOT);
    }
}
