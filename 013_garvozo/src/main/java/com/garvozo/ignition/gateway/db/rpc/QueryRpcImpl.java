/*
 * Serves database RPC calls that run SQL against a named or project-default datasource, and either
 * stream result rows back through the RPC response or return update counts or generated keys. Each
 * public method resolves the datasource name and gets a connection, which may be one bound to a
 * transaction id. It then builds a plain or prepared statement, runs it, and closes the statement
 * and any non-transactional connection in a finally block. Query results are written as column
 * names and types first, then row by row, and errors raised inside the try are written into that
 * same stream instead of being thrown. Updates are audited after the connection is released unless
 * the caller skips it.
 */
package com.garvozo.ignition.gateway.db.rpc;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.db.rpc.QueryRpc;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.TranslatorNotFoundException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.servlets.gateway.ProtoStreamingDatasetWriter;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The update and prepUpdate methods carry their own annotations, with a different permission id
 * and a read-write mutability requirement.
 */
@RpcDelegate.RunsOnClient(clientPermissionId = "legacy-db")
public class QueryRpcImpl implements QueryRpc {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("DatabaseRPC");

    /**
     * Allows classes in the java.base and java.sql modules and rejects every other class, so
     * decoded parameters can only be built from those modules' types.
     */
    private static final ObjectInputFilter PARAM_FILTER =
        ObjectInputFilter.Config.createFilter("java.base/*;java.sql/*;!*");

    /**
     * Used to get connections, project properties for the default datasource name, and the audit
     * manager.
     */
    private final GatewayContext context;

    public QueryRpcImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * Runs raw SQL on a plain Statement and streams the rows to the RPC response, applying any
     * positive row limit by rewriting the SQL first.
     */
    @Override
    public void query(String query, String datasourceName, Integer limit, String transactionId) throws Exception {
        // The writer is created before the try so that failures inside it can be reported through
        // the stream; a failure resolving the datasource name happens outside the try and
        // propagates to the caller.
        var writer = new ProtoStreamingDatasetWriter(RpcDelegate.getResponse().getOutputStream(),
            ProtoRpcSerializer.DEFAULT_INSTANCE);

        boolean errorEncountered = false;

        String database = getDatasourceName(datasourceName);

        SRConnection connection = null;
        Statement statement = null;

        try {
            connection = GatewayDBUtilities.getConnection(context, database, transactionId);

            statement = getStatement(connection, null);

            Datasource datasource = connection.getParentDatasource();
            String limitQuery = getLimitedQuery(datasource, query, limit);
            executeQuery(limitQuery, statement, writer, datasource.getVendor());
        } catch (Exception ex) {
            // Once the error has been written, errorEncountered stops the finally block from also
            // calling finish, so the stream is ended one way only.
            writer.finishWithError(ex);
            logger.debug("Error during query", ex);
            errorEncountered = true;
        } finally {
            // Resources are released before the stream is finished.
            closeConnection(connection, statement, transactionId);
            if (!errorEncountered) {
                writer.finish();
            }
        }
    }

    /**
     * Same streaming flow as query, but the SQL is run as a PreparedStatement with Java-serialized
     * positional parameters.
     */
    @Override
    public void prepQuery(String query, String datasourceName,
                          byte[] encodedParams,
                          @Nullable Integer limit, String transactionId) throws Exception {
        if (TypeUtilities.isNullOrEmpty(query)) {
            throw new SQLException("Query missing.");
        }

        var writer = new ProtoStreamingDatasetWriter(RpcDelegate.getResponse().getOutputStream(),
            ProtoRpcSerializer.DEFAULT_INSTANCE);

        // Decoded before the try, so malformed parameter bytes throw a SerializationException to
        // the caller instead of being written into the stream.
        Object[] params = deserializeParams(encodedParams);

        boolean errorEncountered = false;

        String database = getDatasourceName(datasourceName);

        SRConnection connection = null;
        PreparedStatement statement = null;

        try {
            connection = GatewayDBUtilities.getConnection(context, database, transactionId);

            // The row limit is applied only when there are no parameters. The limited SQL is
            // rewritten before the statement is prepared, so the PreparedStatement runs it.
            if (params.length == 0) {
                query = getLimitedQuery(connection.getParentDatasource(), query, limit);
            }

            // A non-null SQL string makes getStatement return a PreparedStatement, which is why
            // this cast holds.
            statement = (PreparedStatement) getStatement(connection, query);

            if (params.length != 0) {
                setParams(statement, params);
            }

            // The query text is passed along, but executeQuery runs the prepared statement itself.
            executeQuery(query, statement, writer, connection.getParentDatasource().getVendor());
        } catch (Exception ex) {
            writer.finishWithError(ex);
            logger.debug("Error during prepQuery", ex);
            errorEncountered = true;
        } finally {
            closeConnection(connection, statement, transactionId);
            if (!errorEncountered) {
                writer.finish();
            }
        }
    }

    /**
     * Returns a one-element list holding the update count, or, when getKey is set, every generated
     * key of the first key column.
     */
    @Override
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<Integer> update(String query, String datasourceName, String transactionId,
                                boolean skipAudit, boolean getKey) throws Exception {
        if (TypeUtilities.isNullOrEmpty(query)) {
            throw new SQLException("Query missing.");
        }

        String database = getDatasourceName(datasourceName);

        List<Integer> result;

        SRConnection connection = null;
        Statement statement = null;

        try {
            connection = GatewayDBUtilities.getConnection(context, database, transactionId);

            statement = getStatement(connection, null);

            result = executeUpdate(getKey, query, statement);
        } finally {
            closeConnection(connection, statement, transactionId);
        }

        if (!skipAudit) {
            // The audited value is the key count when getKey is set, else the update count; for
            // example, a plain update changing 3 rows records "3". No audit happens if the update
            // threw.
            auditUpdateQuery(query, getKey ? result.size() : result.get(0));
        }

        return result;
    }

    /**
     * Unlike update, the statement comes from getPrepUpdateStatement, so generated keys are
     * requested at prepare time and the MySQL fetch settings from getStatement are not applied.
     */
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<Integer> prepUpdate(String query, String datasourceName, byte[] encodedParams,
                                    String transactionId, boolean skipAudit, boolean getKey) throws Exception {
        if (TypeUtilities.isNullOrEmpty(query)) {
            throw new SQLException("Query missing.");
        }

        Object[] params = deserializeParams(encodedParams);

        String database = getDatasourceName(datasourceName);

        List<Integer> result;

        SRConnection connection = null;
        PreparedStatement statement = null;

        try {
            connection = GatewayDBUtilities.getConnection(context, database, transactionId);

            statement = (PreparedStatement) getPrepUpdateStatement(connection, query, getKey);

            // Runs even for an empty array, which simply sets nothing.
            setParams(statement, params);

            // No SQL text is needed because the prepared statement already holds it.
            result = executeUpdate(getKey, null, statement);
        } finally {
            closeConnection(connection, statement, transactionId);
        }

        if (!skipAudit) {
            auditUpdateQuery(query, getKey ? result.size() : result.get(0));
        }

        return result;
    }

    /**
     * Failures while closing are logged as warnings and not rethrown, so they never replace the
     * caller's result or the original exception.
     */
    private static void closeConnection(@Nullable SRConnection connection, @Nullable Statement statement,
                                        String transactionId) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.warn("Error closing statement", e);
            }
        }

        // Connections belonging to a transaction stay open
        if (connection != null && StringUtils.isBlank(transactionId)) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Error closing connection", e);
            }
        }
    }

    /**
     * Maps each column to a Java class, sends the header to the writer, then converts and writes
     * every row.
     */
    private static void executeQuery(String query, Statement statement,
                                     ProtoStreamingDatasetWriter writer, DatabaseVendor vendor) throws Exception {
        ResultSet rs;
        if (statement instanceof PreparedStatement preparedStatement) {
            rs = preparedStatement.executeQuery();
        } else {
            rs = statement.executeQuery(query);
        }

        // The try-with-resources closes the result set even when type mapping or writing fails.
        try (rs) {
            var rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            String[] colNames = new String[cols];
            Class<?>[] colTypeClazz = new Class[cols];

            for (int i = 1; i <= cols; i++) {
                colNames[i - 1] = rsmd.getColumnLabel(i);

                // A label can be blank for some drivers or expressions, so the plain column name
                // is used instead.
                if (StringUtils.isBlank(colNames[i - 1])) {
                    // If the column label is blank, fall back to the column name.
                    colNames[i - 1] = rsmd.getColumnName(i);
                }

                int typeCode = rsmd.getColumnType(i);
                Class<?> type = TypeMappings.SQLTYPE_TO_CLASS.get(typeCode);

                // One unmapped column type fails the whole query before any header or row is
                // written.
                if (type == null) {
                    throw new SQLException("Unknown SQL type: " + typeCode);
                }

                // For SQLite, INTEGER columns are read as Long and FLOAT columns as Double,
                // overriding the shared mapping.
                if (vendor == DatabaseVendor.SQLITE) {
                    if (typeCode == Types.INTEGER) {
                        type = Long.class;
                    } else if (typeCode == Types.FLOAT) {
                        type = Double.class;
                    }
                }

                colTypeClazz[i - 1] = type;
            }

            writer.initialize(colNames,
                colTypeClazz,
                false,
                -1);

            int totalRows = 0;

            // The same array is refilled for every row and passed to write each time.
            Object[] values = new Object[cols];

            while (rs.next()) {
                for (int i = 1; i <= cols; i++) {
                    values[i - 1] = TypeMappings.getValueFromResultSet(rs, i, colTypeClazz[i - 1]);
                }

                writer.write(values, null);
                totalRows++;
            }

            logger.tracef("Finished writing %d rows.", totalRows);
        }
    }

    /**
     * A prepared statement already knows whether keys were requested; a plain statement asks for
     * them here only when getKey is set.
     */
    private static List<Integer> executeUpdate(boolean getKey,
                                               @Nullable String query,
                                               Statement statement) throws Exception {

        int result;
        if (statement instanceof PreparedStatement prepStatement) {
            result = prepStatement.executeUpdate();
        } else {
            if (getKey) {
                result = statement.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                result = statement.executeUpdate(query);
            }
        }

        if (getKey) {
            List<Integer> keysList = new ArrayList<>(1);
            // Each generated key is read from column 1 as an int; if the driver returns no key
            // rows, the result is an empty list.
            try (var keys = statement.getGeneratedKeys()) {
                while (keys.next()) {
                    keysList.add(keys.getInt(1));
                }
            }

            return keysList;
        } else {
            return List.of(result);
        }
    }

    /**
     * A blank name falls back to the session project's default datasource. Examples: name "" with
     * no project throws NoProjectInSession_NoConnection, and a project with no default throws
     * NoDefaultDatasource.
     */
    private @NonNull String getDatasourceName(@Nullable String dataSourceName) throws Exception {
        String projectName = RpcDelegate.projectName();

        if (StringUtils.isBlank(dataSourceName)) {
            if (StringUtils.isBlank(projectName)) {
                throw new ErrorMessageException("Exception.NoProjectInSession_NoConnection");
            }

            dataSourceName = context.getProjectManager().getProjectProps(projectName).getDefaultDatasourceName();

            if (dataSourceName == null) {
                throw new ErrorMessageException("Exception.NoDefaultDatasource");
            }
        }
        return dataSourceName;
    }

    /**
     * The getKey flag picks RETURN_GENERATED_KEYS or NO_GENERATED_KEYS when the statement is
     * prepared.
     */
    private Statement getPrepUpdateStatement(SRConnection con, String prepQuery,
                                             boolean getKey) throws SQLException {

        PreparedStatement stmt;
        if (getKey) {
            stmt = con.prepareStatement(prepQuery, Statement.RETURN_GENERATED_KEYS);
        } else {
            stmt = con.prepareStatement(prepQuery, Statement.NO_GENERATED_KEYS);
        }

        return stmt;
    }

    /**
     * A non-null prepQuery yields a PreparedStatement and null yields a plain Statement; MySQL
     * additionally gets forward-only, read-only statements.
     */
    private Statement getStatement(SRConnection con, @Nullable String prepQuery) throws SQLException {

        var vendor = con.getParentDatasource().getVendor();

        if (vendor == DatabaseVendor.MYSQL) {
            Statement s;
            if (prepQuery != null) {
                s = con.prepareStatement(prepQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            } else {
                s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }

            // Fetch size 1 is a hint to the driver to fetch rows in batches of one while the
            // result set is read.
            s.setFetchSize(1);
            return s;
        } else {
            if (prepQuery != null) {
                return con.prepareStatement(prepQuery);
            } else {
                return con.createStatement();
            }
        }
    }

    /**
     * Writes a QueryUpdate record with the SQL as target and the count as value. Projects without
     * an audit profile are skipped, and audit failures are only logged.
     */
    private void auditUpdateQuery(String query, int affected) {
        String projectName = RpcDelegate.projectName();

        AuditProfile audit = context.getAuditManager().getProfileForProject(projectName);
        if (audit != null) {
            int scope = RpcDelegate.session().getScope();
            // With no current audit context, a context marked unknown is built from the session
            // scope.
            AuditContext auditContext = context.getAuditManager()
                .getAuditContext()
                .orElseGet(AuditContext.unknown(scope));
            try {
                audit.audit(
                    auditContext.toRecordBuilder()
                        .setAction(AuditAction.QueryUpdate.toString())
                        .setActionTarget(query)
                        .setActionValue(Integer.toString(affected))
                        .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                        .build()
                );
            } catch (Exception ex) {
                logger.error("Error auditing update query", ex);
            }
        }
    }

    /**
     * A null, zero or negative limit returns the SQL unchanged; a limit such as 100 is handed to
     * the datasource's translator. A missing translator throws TranslatorNotFoundException.
     */
    public static String getLimitedQuery(Datasource datasource, String query, Integer limit) throws SQLException {
        if (limit != null && limit > 0) {
            DBTranslator translator = datasource.getTranslator();
            if (translator == null) {
                throw new TranslatorNotFoundException();
            }

            return translator.applyLimit(query, limit);
        } else {
            return query;
        }
    }

    /**
     * Only an Object[] is accepted at the top level. A class rejected by the filter surfaces as an
     * IOException, and that, a missing class or a wrong top-level type, is wrapped in
     * SerializationException.
     */
    private static Object[] deserializeParams(byte[] encodedParams) {
        try (var in = new ObjectInputStream(new ByteArrayInputStream(encodedParams))) {
            in.setObjectInputFilter(PARAM_FILTER);
            return (Object[]) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Binds params[i] to JDBC position i + 1, because JDBC parameter indexes start at 1.
     */
    private static void setParams(PreparedStatement stmt, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }

        for (int i = 0; i < params.length; i++) {
            Object val = params[i];

            if (val == null) {
                stmt.setObject(i + 1, null);
            } else {
                // Any java.util.Date, including a java.sql.Date, is bound as a Timestamp with the
                // same millisecond value, so a params array holding an Integer and a Date binds an
                // Integer at 1 and a Timestamp at 2.
                if (Date.class.isAssignableFrom(val.getClass())) {
                    val = new Timestamp(((Date) val).getTime());
                }

                stmt.setObject(i + 1, val);
            }
        }
    }
}
