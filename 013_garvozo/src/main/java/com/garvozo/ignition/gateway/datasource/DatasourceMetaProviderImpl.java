/*
 * Reads JDBC metadata for a named datasource to list its tables or procedures and to describe one
 * table's columns or one procedure's parameters. Each public call borrows a connection from the
 * gateway's datasource manager through getConnection and gives it back through closeConnection in
 * a finally block, so a failed lookup still releases it. Every DatabaseMetaData query runs inside
 * withJdbcDriverClassLoader, which swaps the thread's context classloader for the driver's loader
 * only while that call runs. Checked SQL exceptions pass out of those lambdas unchanged through
 * rethrow. Table listing then drops vendor system schemas and names matched by the datasource's
 * table filter.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.ColumnDirection;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.PatternSearcher;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class DatasourceMetaProviderImpl implements DatasourceMetaProvider {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.Database.MetaProvider");

    /**
     * Compared against the trimmed, upper-cased TABLE_TYPE value, so Oracle rows of any other type
     * are dropped from getTables.
     */
    private static final Set<String> ORACLE_ACCEPTED_TABLE_TYPES = Set.of("TABLE", "VIEW");
    /**
     * Matched against the upper-cased schema of each Oracle row; any table in one of these schemas
     * is left out of getTables.
     */
    private static final Set<String> ORACLE_SYSTEM_SCHEMA_NAMES =
        Set.of(
            "DBSNMP",
            "EXFSYS",
            "FLOWS_030000",
            "IX",
            "MDSYS",
            "SYS",
            "SYSMAN",
            "WKSYS",
            "TSMSYS",
            "WK_TEST",
            "WMSYS",
            "XDB",
            "CTXSYS");

    private final GatewayContext context;
    /**
     * Queried afresh on every withJdbcDriverClassLoader call rather than once at construction.
     */
    private final Supplier<ClassLoader> jdbcClassloader;

    public DatasourceMetaProviderImpl(GatewayContext context, Supplier<@NonNull ClassLoader> jdbcClassloader) {
        this.context = context;
        this.jdbcClassloader = jdbcClassloader;
    }

    /**
     * Returns null only when the datasource name is unknown. If no connection can be obtained, the
     * returned Table keeps its name and type but has no columns. The None and Table types both
     * read columns, and Procedure reads parameters.
     */
    @Override
    public Table getTableInfo(String dataSource, String name, TableType type) throws Exception {
        long start = System.currentTimeMillis();
        Table ret = new Table(type, name);

        Datasource ds = context.getDatasourceManager().getDatasource(dataSource);

        if (ds == null) {
            LOG.debugf("Unable to get table information, datasource '%s' does not exist.", dataSource);
            return null;
        }

        // getConnection turns any failure into null, which the guard below handles.
        SRConnection conn = getConnection(dataSource);

        try {
            DatabaseMetaData meta = conn != null ? conn.getMetaData() : null;

            if (conn != null) {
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
                        // Thrown inside the try, so the connection is still closed before the
                        // exception leaves.
                        throw new IllegalArgumentException("unknown TableType: " + type);
                } // switch
            } // if connection not-null
        } finally {
            closeConnection(conn);
        }

        LOG.debugf("Table info retrieved in %d ms", System.currentTimeMillis() - start);
        return ret;
    }

    /**
     * Fills the table's column list from DatabaseMetaData.getColumns. A dotted name is split into
     * schema and table only when includeSchema is set: "dbo.Orders" gives schema "dbo", table
     * pattern "Orders" and no catalog. Without includeSchema the whole "dbo.Orders" is the
     * pattern, searched in the connection's current catalog with no schema given.
     */
    protected void getColumns(DatabaseMetaData meta, Table table, boolean includeSchema) throws Exception {
        ResultSet rs = null;
        try {
            String tableName = table.getName();
            int ndx = tableName.indexOf('.');
            // ndx > 0 rejects a name that starts with a dot, which is then used whole.
            boolean includeSchemaAndQualified = includeSchema && ndx > 0;
            String catalog = includeSchemaAndQualified ? null : meta.getConnection().getCatalog();
            String schema = includeSchemaAndQualified ? tableName.substring(0, ndx) : null;
            String tableNamePattern = includeSchemaAndQualified ? tableName.substring(ndx + 1) : table.getName();
            rs =
                withJdbcDriverClassLoader(
                    () -> {
                        try {
                            return meta.getColumns(catalog, schema, tableNamePattern, null);
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
            // Result columns follow the JDBC getColumns layout: 4 is COLUMN_NAME, 5 the
            // java.sql.Types code and 11 NULLABLE.
            while (rs.next()) {
                Column col = new Column(rs.getString(4), DBUtilities.getTypeForJDBC(rs.getInt(5)));

                int nullable = rs.getInt(11);
                // Only an explicit columnNoNulls marks the column NotNull; columnNullableUnknown
                // is treated like nullable.
                if (nullable == DatabaseMetaData.columnNoNulls) {
                    col.addProperty(ColumnProperty.NotNull);
                }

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
     * Fills the table's column list with the parameters of one stored procedure, using
     * getProcedureColumns with no catalog. Text before the first dot is the schema:
     * "dbo.GetOrders" gives schema "dbo" and procedure "GetOrders". An undotted name passes a null
     * schema, and a leading dot gives an empty schema.
     */
    protected void getParameters(DatabaseMetaData meta, Table table) throws Exception {
        ResultSet rs = null;
        try {
            String procedureName = table.getName();

            int ind = procedureName.indexOf('.');

            // get schema & procedure
            String schemaName = (ind > -1) ? procedureName.substring(0, ind) : null;
            String procedure = (ind > -1) ? procedureName.substring(ind + 1) : procedureName;

            // Parameter types
            rs =
                withJdbcDriverClassLoader(
                    () -> {
                        try {
                            return meta.getProcedureColumns(null, schemaName, procedure, null);
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
            // Columns follow the getProcedureColumns layout: 4 is COLUMN_NAME, 5 COLUMN_TYPE and 6
            // the java.sql.Types code. Only one leading marker character is stripped below, so
            // "@id" becomes "id".
            while (rs.next()) {
                String name = rs.getString(4);

                // sometimes parameters will have a special character + name
                // we don't want this!
                if (name.startsWith("@") || name.startsWith(":") || name.startsWith("?"))
                    name = name.substring(1);

                Column col = new Column(name, DBUtilities.getTypeForJDBC(rs.getInt(6)));
                col.setDirection(ColumnDirection.getFromMetaType(rs.getInt(5)));
                table.getColumns().add(col);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lists table names when type is Table, and procedure names for any other type, including
     * None. Returns an empty list when no connection can be obtained. Names get a "schema." prefix
     * when the datasource includes schemas in table names, and always for procedures, as long as
     * the schema is non-empty.
     */
    @Override
    public List<String> getTables(String dataSource, TableType type) throws SQLException {
        long start = System.currentTimeMillis();

        SRConnection conn = getConnection(dataSource);
        ResultSet rs = null;
        List<String> ret = new ArrayList<>();
        if (conn == null) return Collections.emptyList();

        try {
            DatabaseVendor databaseType = conn.getParentDatasource().getDriver().getVendor();
            DatabaseMetaData meta = conn.getMetaData();

            TablePatternMatcher tableFilter =
                new TablePatternMatcher(conn.getParentDatasource().getTranslator().getTableListFilter());
            boolean includeSchema = conn.getParentDatasource().includeSchemaInTablename();
            // Only MySQL narrows the search to the connection's current catalog; other vendors
            // pass null.
            String catalog = DatabaseVendor.MYSQL.equals(databaseType) ? conn.getCatalog() : null;

            if (type == TableType.Table) {
                rs =
                    withJdbcDriverClassLoader(
                        () -> {
                            try {
                                String schema = null;
                                if (DatabaseVendor.ORACLE.equals(databaseType)) {
                                    schema =
                                        meta.getUserName(); // Oracle the schema must be same as the username to list
                                    // the user's tables.
                                }
                                return meta.getTables(catalog, schema, null, null);
                            } catch (Throwable t) {
                                throw rethrow(t);
                            }
                        });
            } else {
                rs =
                    withJdbcDriverClassLoader(
                        () -> {
                            try {
                                return meta.getProcedures(catalog, null, null);
                            } catch (Throwable t) {
                                throw rethrow(t);
                            }
                        });
            }

            // Columns 2 and 3 are the schema and name in both getTables and getProcedures results.
            // Column 4, TABLE_TYPE, is read only for tables, so procedures get an empty type.
            while (rs.next()) {
                String tableSchem = rs.getString(2);
                String tableName = rs.getString(3);
                String tableType = type == TableType.Table ? rs.getString(4) : "";

                tableName = tableName == null ? "" : tableName;
                tableType = tableType == null ? "" : tableType.trim().toUpperCase();
                tableSchem = tableSchem == null ? "" : tableSchem.trim();

                // If the table name contains ";" just cut it off.
                int ndx = tableName.indexOf(';');
                // ndx > 0 leaves a name that starts with ";" intact; "Orders;1" becomes "Orders".
                if (ndx > 0) tableName = tableName.substring(0, ndx);

                // A row survives only with a non-empty name, a type free of index, sequence and
                // system-table markers, and a name not matched by the datasource's filter pattern.
                boolean includeTable =
                    tableName.length() > 0
                        && !tableType.contains("INDEX")
                        && !tableType.contains("SEQUENCE")
                        && !tableType.contains("SYSTEM TABLE")
                        && !tableFilter.matches(tableName);

                // The vendor checks below only ever narrow includeTable further, removing each
                // vendor's catalog schemas; schema comparisons ignore case.
                if (includeTable && (databaseType == DatabaseVendor.MSSQL)) {
                    includeTable =
                        !tableSchem.equalsIgnoreCase("INFORMATION_SCHEMA")
                            && !tableSchem.equalsIgnoreCase("SYS");
                }
                if (includeTable && (databaseType == DatabaseVendor.POSTGRES)) {
                    includeTable =
                        !tableSchem.equalsIgnoreCase("INFORMATION_SCHEMA")
                            && !tableSchem.equalsIgnoreCase("PG_TOAST")
                            && !tableSchem.equalsIgnoreCase("PG_CATALOG");
                }
                // Oracle also requires the type to be exactly TABLE or VIEW after trimming and
                // upper-casing.
                if (includeTable && (databaseType == DatabaseVendor.ORACLE)) {
                    includeTable =
                        ORACLE_ACCEPTED_TABLE_TYPES.contains(tableType)
                            && !ORACLE_SYSTEM_SCHEMA_NAMES.contains(tableSchem.toUpperCase());
                }

                if (includeTable) {
                    // With schema "dbo" and name "Orders" this yields "dbo.Orders"; rows with a
                    // blank schema keep the bare name.
                    if ((includeSchema || TableType.Procedure.equals(type)) && (tableSchem.length() > 0))
                        tableName = tableSchem + "." + tableName;
                    ret.add(tableName);
                }
            } // while
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            closeConnection(conn);
        }

        LOG.debugf("Table list retrieved in %d ms", System.currentTimeMillis() - start);
        return ret;
    }

    /**
     * Get a connection for introspection on datasource metadata.
     *
     * @param dataSource Name of datasource to get connection for.
     */
    protected SRConnection getConnection(String dataSource) {
        // Any failure is logged at debug level and turned into null, which both callers check for.
        try {
            return context.getDatasourceManager().getConnection(dataSource);
        } catch (Exception e) {
            LOG.debugf("Error retrieving connection: %s", dataSource, e);
            return null;
        }
    }

    /**
     * Close the connection retrieved through a call to {@link #getConnection(String)}. This method handles the case
     * where connection is null.
     *
     * @param conn Connection to close.
     */
    protected void closeConnection(SRConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps the supplied action to insure it is executed with the JDBC driver classloader set as the thread's context
     * classloader.
     *
     * @param action action to perform, may throw.
     * @param <T> Return type of the action.
     * @param <E> thrown type of the action.
     * @return return value of the supplied action.
     *
     * @throws E Any throwable provided by the supplied action.
     */
    public <T, E extends Exception> T withJdbcDriverClassLoader(FragileSupplier<T, E> action) throws E {
        // The previous loader is captured before the swap and restored in finally, so the thread
        // gets its own loader back even when the action throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(jdbcClassloader.get());
            return action.get();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Throws the given Throwable unchanged. Because T is erased, the cast does nothing at runtime,
     * and the compiler lets a checked exception pass as undeclared. The RuntimeException return
     * type lets callers write throw rethrow(t), so their lambdas compile as never falling through.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Used to allow a table pattern to be matched against a table name.
     */
    protected static class TablePatternMatcher implements PatternSearcher {
        /**
         * Stays null when the pattern is blank, so matches returns false and find returns an empty
         * array. A parse failure keeps whatever sub-patterns were added before it.
         */
        List<PatternSearcher> subPatterns = null;

        /**
         * Splits the pattern on ";" and skips blank pieces, so "a;;b" yields two searchers.
         */
        public TablePatternMatcher(String pattern) {
            if (!StringUtils.isBlank(pattern)) {
                subPatterns = new ArrayList<>();
                try {
                    String[] subSource = pattern.split(";");
                    for (String aSubSource : subSource) {
                        if (!StringUtils.isBlank(aSubSource)) {
                            subPatterns.add(new SimplePatternSearcher(aSubSource));
                        }
                    }
                } catch (Exception e) {
                    LOG.createSubLogger("TablePatternMatcher")
                        .error("Error parsing table filter pattern. Check pattern syntax.", e);
                }
            }
        }

        /**
         * True as soon as any sub-pattern matches; getTables excludes such names.
         */
        @Override
        public boolean matches(CharSequence input) {
            if (subPatterns != null) {
                for (PatternSearcher ps : subPatterns) {
                    if (ps.matches(input)) return true;
                }
            }
            return false;
        }

        /**
         * Collects every location from every sub-pattern, in sub-pattern order; overlapping or
         * repeated locations are not merged.
         */
        @Override
        public SubstringLocation[] find(CharSequence input) {
            if (subPatterns == null) {
                return new SubstringLocation[0];
            }
            List<SubstringLocation> ret = new ArrayList<>();
            for (PatternSearcher ps : subPatterns) {
                SubstringLocation[] l = ps.find(input);
                if (l != null && l.length > 0) {
                    ret.addAll(Arrays.asList(l));
                }
            }
            return ret.toArray(SubstringLocation[]::new);
        }
    }
}
