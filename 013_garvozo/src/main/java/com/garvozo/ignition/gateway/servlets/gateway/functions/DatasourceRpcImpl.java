/*
 * Serves datasource requests from remote callers by passing them to the gateway's datasource
 * manager and its metadata provider. Several calls send the datasource name through
 * getDatasourceNameInternal, which replaces a null or empty name with the default datasource of
 * the project on the current RPC request. A stored procedure call runs first and is audited
 * afterwards against the project's audit profile, and audit failures are only logged.
 * beginTransaction returns an ID string that later commit, rollback, close and name lookups use.
 * listColumns opens its own connection, merges primary key and index metadata into each column
 * row, and closes the connection on every exit.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.RpcDatasourceMeta;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatasourceRpcImpl implements DatasourceRpc {

    /**
     * Gateway context from which every method reaches the datasource, project and audit managers.
     */
    private final GatewayContext context;
    private final LoggerEx logger;

    public DatasourceRpcImpl(GatewayContext context) {
        this.context = context;
        logger = LoggerEx.newBuilder().build(DatasourceRpcImpl.class);
    }

    /**
     * The name is passed on as given; unlike listTables, a null or empty name is not replaced by
     * the project default.
     */
    @Override
    public List<String> getTables(String dataSource, TableType type) throws Exception {
        return context.getDatasourceManager().getMetaProvider().getTables(dataSource, type);
    }

    @Override
    public Table getTableInfo(String dataSource, String tableName, TableType type) throws Exception {
        return context.getDatasourceManager().getMetaProvider().getTableInfo(dataSource, tableName, type);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public List<RpcDatasourceMeta> getConnections() {
        List<Datasource> datasources = context.getDatasourceManager().getDatasources();
        // Sized to zero when the manager returns null, so the caller gets an empty list rather
        // than null.
        List<RpcDatasourceMeta> copy = new ArrayList<>(datasources == null ? 0 : datasources.size());
        if (datasources != null) {
            for (Datasource d : datasources) {
                copy.add(RpcDatasourceMeta.fromDatasourceMeta(d));
            }
        }

        return copy;
    }

    @Override
    public String getColumnQuoteChar(String dataSource) {
        Datasource ds = context.getDatasourceManager().getDatasource(dataSource);
        // Returns null when the name matches no datasource or the datasource has no translator.
        return ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : null;
    }

    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public SProcCall call(SProcCall call) throws Exception {
        ClientReqSession session = RpcDelegate.session();
        String projectName = RpcDelegate.projectName();

        String dataSource = call.getDatasource();
        dataSource = getDatasourceNameInternal(dataSource);
        call.setDatasource(dataSource);
        // Call the procedure
        GatewayDBUtilities._callSProc(context, call, true);

        // The Audit Service
        if (!call.isSkipAudit()) {
            AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
            if (audit != null) {
                int scope = session.getScope();
                // When the audit manager has no current context, a context of unknown origin for
                // the session's scope is used, so a record can still be built.
                AuditContext auditContext = context.getAuditManager()
                        .getAuditContext()
                        .orElseGet(AuditContext.unknown(scope));
                // An audit failure is logged and not thrown: the procedure has already run, and
                // its result is still returned.
                try {
                    // log the call
                    audit.audit(auditContext.toRecordBuilder()
                            .setAction("stored procedure called")
                            .setActionTarget(call.toString())
                            .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                            .build()
                    );
                } catch (Exception ex) {
                    logger.error("Error auditing stored procedure call", ex);
                }
            }
        }

        return call;
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public String beginTransaction(String datasource, int isolationLevel, long timeout) throws Exception {
        // A null or empty name becomes the project's default datasource. The returned transaction
        // ID is the key that commitTransaction, rollbackTransaction, closeTransaction and
        // getDatasourceName take.
        datasource = getDatasourceNameInternal(datasource);
        return context.getDatasourceManager().beginTransaction(datasource, isolationLevel, timeout);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public void commitTransaction(String txId) throws Exception {
        context.getDatasourceManager().commitTransaction(txId);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public void rollbackTransaction(String txId) throws Exception {
        context.getDatasourceManager().rollbackTransaction(txId);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public void closeTransaction(String txId) throws Exception {
        context.getDatasourceManager().closeTransaction(txId);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    @Override
    public String getDatasourceName(String txId) {
        // Stays an empty string when the connection lookup throws SQLException. Other exceptions
        // still reach the caller.
        String ret = "";
        try {
            SRConnection con = context.getDatasourceManager().getTransactionConnection(txId);
            ret = con.getParentDatasource().getName();
        } catch (SQLException e) {
        }
        return ret;
    }

    @Override
    public List<DatasourceMetaInfo> getDatasources() {
        // Datasources without a driver are dropped because the vendor below is read from the
        // driver.
        List<Datasource> connections = context.getDatasourceManager()
                .getDatasources()
                .stream()
                .filter(d -> d.getDriver() != null)
                .toList();
        ArrayList<DatasourceMetaInfo> list = new ArrayList<>(connections.size());
        for (Datasource source : connections) {
            final String name = source.getName();
            DatabaseVendor type = source.getDriver().getVendor();
            list.add(new DatasourceMetaInfo(name, type));
        }

        return list;
    }

    @Override
    public List<String> listTables(@Nullable String dsn) throws Exception {
        final String datasourceName;
        // A null or empty dsn is resolved to the project's default datasource before the tables
        // are listed.
        datasourceName = getDatasourceNameInternal(dsn);

        return context.getDatasourceManager().getMetaProvider().getTables(datasourceName, TableType.Table);
    }

    @Override
    public List<ColumnMetaInfo> listColumns(@Nullable String dsn, @NonNull String tableName) throws Exception {
        // Declared outside the try so the finally block can close it. It stays null when name
        // resolution or the lookup fails before a connection is opened.
        SRConnection con = null;
        try {
            dsn = getDatasourceNameInternal(dsn);
            Datasource ds = context.getDatasourceManager().getDatasource(dsn);
            // If the specified datasource wasn't valid, then throw an exception.
            if (ds == null) {
                throw new ErrorMessageException("Exception.NoSuchDatasource", dsn);
            }

            con = ds.getConnection();

            final boolean includeSchema = ds.includeSchemaInTablename();

            DatabaseMetaData meta = con.getMetaData();

            Set<String> primaryKeys = new HashSet<>();
            String catalog = null;
            String schema = null;
            try {
                // Only when the datasource includes the schema in table names is the name split at
                // its first dot. For example, "sales.orders" gives schema "sales" and table
                // "orders", and "a.b.c" gives schema "a" and table "b.c". A name with no dot, or
                // one that starts with a dot (ndx 0), is used whole.
                int ndx = tableName.indexOf('.');

                if (includeSchema && ndx > 0) {
                    schema = tableName.substring(0, ndx);
                    tableName = tableName.substring(ndx + 1);
                }

                // Only for MySQL is the connection's current catalog passed. Other vendors keep
                // catalog null, which JDBC treats as not narrowing the search.
                if (DatabaseVendor.MYSQL == con.getParentDatasource().getDriver().getVendor()) {
                    catalog = con.getCatalog();
                }

                ResultSet rs = meta.getPrimaryKeys(catalog, schema, tableName);
                while (rs.next()) {
                    // Names are lower-cased so the membership tests below ignore case.
                    primaryKeys.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
                rs.close();
            } catch (Exception ignored) {
                // Primary key lookup is best effort.
            }

            Set<String> indexedKeys = new HashSet<>();
            try {
                // unique=false asks for every index, not only unique ones, and approximate=true
                // allows approximate or cached values. Rows without a column name are skipped.
                ResultSet rs = meta.getIndexInfo(catalog, schema, tableName, false, true);

                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    if (colName != null) {
                        indexedKeys.add(colName.toLowerCase());
                    }
                }

                rs.close();
            } catch (SQLException ignored) {

            }

            // Unlike the two key lookups, a failure here reaches the caller, though the finally
            // block still closes the connection.
            ResultSet rs = meta.getColumns(catalog, schema, tableName, null);
            List<ColumnMetaInfo> rows = new ArrayList<>();

            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                // getInt returns 0 for SQL NULL, so wasNull decides: a null DATA_TYPE is reported
                // as 0 and a null COLUMN_SIZE as null.
                if (rs.wasNull()) {
                    dataType = 0;
                }
                String typeName = rs.getString("TYPE_NAME");
                Integer columnSize = rs.getInt("COLUMN_SIZE");
                if (rs.wasNull()) {
                    columnSize = null;
                }
                boolean isPrimaryKey = primaryKeys.contains(colName.toLowerCase());
                boolean isIndexKey = indexedKeys.contains(colName.toLowerCase());
                rows.add(new ColumnMetaInfo(colName, dataType, typeName, columnSize, isPrimaryKey, isIndexKey));
            }

            rs.close();
            return rows;
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    logger.warn("Error closing connection.", e);
                }
            }
        }
    }

    /**
     * Returns any non-empty name unchanged, without checking that such a datasource exists. The
     * fallback needs a project on the current request whose properties name a default datasource,
     * and it throws ErrorMessageException when either is missing.
     */
    private String getDatasourceNameInternal(String datasourceName) throws Exception {
        // Fall back to the project's default datasource when none is given
        if (StringUtils.isEmpty(datasourceName)) {
            String project = RpcDelegate.projectName();

            if (project == null) {
                throw new ErrorMessageException("Exception.NoProjectInSession_NoConnection");
            }

            datasourceName = context.getProjectManager().getProjectProps(project).getDefaultDatasourceName();
            if (datasourceName == null) {
                throw new ErrorMessageException("Exception.NoDefaultDatasource");
            }
        }
        return datasourceName;
    }
}
