package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.ProtoStreamingDatasetReader;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.SystemProp;
import com.garvozo.ignition.common.db.rpc.QueryRpc;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Runs SQL queries and updates on the Gateway through the common "ignition" RPC namespace,
 * and keeps timing metrics for them.
 * <p>
 * Select queries are streamed back as datasets; updates go through the {@link QueryRpc} interface.
 * @see QueryRpc
 */
public class QueryRpcInstance {

    /**
     * Timeout for all queries exercised from the designer, in milliseconds.
     */
    public static final SystemProp<Integer> RPC_TIMEOUT = SystemProp.forInteger(
        "ignition.query.rpcTimeout", null,
        "The time in milliseconds that the designer will wait for a query to return.", 60000 // 1 minute
    );

    /**
     * These metrics are instance fields, so each QueryRpcInstance keeps its own counts.
     */
    private final StatMetric selectQueryMetric = new StatMetric();
    private final StatMetric selectQueryRowMetric = new StatMetric();
    private final StatMetric updateQueryMetric = new StatMetric();

    private static final QueryRpc QUERY_RPC_INTERNAL = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE,
        "ignition", QueryRpc.class
    );

    /**
     * Run a SQL query against the specified database.
     *
     * @param query SQL query text
     * @param datasourceName name of the database connection to use
     * @return dataset of results
     */
    public Dataset query(@NonNull String query, @NonNull String datasourceName) throws Exception {
        // A limit of -1 is forwarded unchanged to the Gateway, the same as in runQuery.
        return query(query, datasourceName, -1, null);
    }

    /**
     * Run a SQL query, with a row limit, against the specified database.
     *
     * @param query SQL query text
     * @param datasourceName db connection to use
     * @param limit maximum number of rows to return
     * @return dataset of results
     */
    public Dataset query(@NonNull String query, @NonNull String datasourceName, @Nullable Integer limit) throws Exception {
        return query(query, datasourceName, limit, null);
    }

    /**
     * Run a SQL query, with a row limit, against the specified database, within a group of queries.
     *
     * @param query SQL query text
     * @param datasourceName db connection to use
     * @param limit maximum number of rows to return
     * @param transactionId optional transaction identifier, required for running queries in a transaction
     * @return dataset of results
     */
    public Dataset query(@NonNull String query, @NonNull String datasourceName, @Nullable Integer limit, @Nullable String transactionId) throws Exception {
        RpcCall call = new RpcCall("ignition", "query", "query");

        // A null transaction id becomes "" so the serializer never receives null for it. An empty
        // id means the query runs outside any transaction.
        String id = (StringUtils.isEmpty(transactionId)) ? "" : transactionId;

        long start = System.currentTimeMillis();
        try (
            InputStream inputStream =
                invokeRaw(
                    call,
                    os -> ProtoRpcSerializer.DEFAULT_INSTANCE.writeParameters(
                        os, call,
                        new Object[]{ query, datasourceName, limit, id })
                )
        ) {
            ProtoStreamingDatasetReader reader = new ProtoStreamingDatasetReader(
                inputStream, ProtoRpcSerializer.DEFAULT_INSTANCE
            );

            var dataset = reader.read();
            // The start time is taken before the call is made, so the recorded timing spans the
            // round trip.
            updateSelectQueryMetric(start);
            updateSelectQueryRowMetric(start, dataset.getRowCount());
            return dataset;
        }
    }

    /**
     * Runs a prepared statement. Other arguments passed are the same as {@link #query(String, String, Integer)}.
     */
    public Dataset prepQuery(@NonNull String query, @NonNull String datasourceName, @Nullable Object[] params,
                             @Nullable Integer limit, @Nullable String transactionId) throws Exception {
        // Parameters are Java-serialized into bytes, so every element must be Serializable or
        // serialization throws. A null array serializes too.
        byte[] encodedParams = SerializationUtils.serialize(params);
        // Unlike query and the update methods, a blank or empty id becomes null here, not "", and
        // whitespace is trimmed. A caller's id may therefore reach the Gateway in a different form
        // on this path.
        String id = StringUtils.trimToNull(transactionId);
        RpcCall call = new RpcCall("ignition", "query", "prepQuery");
        long start = System.currentTimeMillis();

        try (
            InputStream inputStream =
                invokeRaw(
                    call,
                    os -> ProtoRpcSerializer.DEFAULT_INSTANCE.writeParameters(
                        os, call,
                        new Object[]{ query, datasourceName, encodedParams, limit, id })
                )
        ) {
            ProtoStreamingDatasetReader reader = new ProtoStreamingDatasetReader(
                inputStream, ProtoRpcSerializer.DEFAULT_INSTANCE
            );

            var dataset = reader.read();
            updateSelectQueryMetric(start);
            updateSelectQueryRowMetric(start, dataset.getRowCount());
            return dataset;
        }
    }

    /**
     * Update data in the database with SQL, within a group of queries.
     *
     * @param query SQL statement to run
     * @param datasourceName db connection to use
     * @param transactionId optional transaction identifier, required for running queries in a transaction
     * @param skipAudit skip audit logging for this query?
     * @param getKey return generated SQL keys?
     * @return dataset indicating # of rows affected (or generated key values, if getKey=true)
     */
    public Dataset update(@NonNull String query, @NonNull String datasourceName, @Nullable String transactionId,
                          boolean skipAudit, boolean getKey) throws Exception {
        String id = (StringUtils.isEmpty(transactionId)) ? "" : transactionId;

        // Updates go through the typed proxy instead of a raw stream, because the result is only a
        // small list of integers.
        long start = System.currentTimeMillis();
        List<Integer> updateResults = QUERY_RPC_INTERNAL.update(query, datasourceName, id, skipAudit, getKey);
        updateUpdateQueryMetric(start);

        // With getKey set, each returned integer becomes one generated_key row. An empty result
        // gives a dataset with no rows.
        if (getKey) {
            DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("generated_key")
                .colTypes(Integer.class);
            for (Integer result : updateResults) {
                builder.addRow(result);
            }
            return builder.build();
        } else {
            // Without getKey, only the first element is used as the affected-row count, and an
            // empty result is reported as 0 rows.
            int result = updateResults.isEmpty() ? 0 : updateResults.get(0);
            return DatasetBuilder.newBuilder()
                .colNames("rows_affected")
                .colTypes(Integer.class)
                .addRow(result)
                .build();
        }
    }

    /**
     * Runs a prepared statement. Other arguments passed are the same as {@link #update(String, String, String, boolean, boolean)}.
     */
    public Dataset prepUpdate(@NonNull String query, @NonNull String datasourceName, @Nullable Object[] params,
                              @Nullable String transactionId, boolean skipAudit, boolean getKey) throws Exception {
        // Here a null id becomes "", matching update but not prepQuery.
        byte[] encodedParams = SerializationUtils.serialize(params);
        String id = (StringUtils.isEmpty(transactionId)) ? "" : transactionId;

        long start = System.currentTimeMillis();
        List<Integer> updateResults = QUERY_RPC_INTERNAL.prepUpdate(query, datasourceName, encodedParams, id, skipAudit, getKey);
        updateUpdateQueryMetric(start);

        if (getKey) {
            DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("generated_key")
                .colTypes(Integer.class);
            for (Integer result : updateResults) {
                builder.addRow(result);
            }
            return builder.build();
        } else {
            int result = updateResults.isEmpty() ? 0 : updateResults.get(0);
            return DatasetBuilder.newBuilder()
                .colNames("rows_affected")
                .colTypes(Integer.class)
                .addRow(result)
                .build();
        }
    }

    /**
     * Execute a SELECT query. If params are null or empty, runs using
     * {@link #query(String, String, Integer, String)}. Otherwise runs using
     * {@link #prepQuery(String, String, Object[], Integer, String)}.
     *
     * @param query query text
     * @param datasource Datasource name
     * @param txId Transaction ID
     * @param params Query parameters
     */
    public Dataset runQuery(String query, String datasource, String txId, Object[] params) throws Exception {
        // Null or empty params go through the plain query path, so no serialization step is
        // needed. Both paths request no row limit (-1).
        if (params == null || params.length == 0) {
            return query(query, datasource, -1, txId);
        }
        return prepQuery(query, datasource, params, -1, txId);
    }

    /**
     * Invokes the given call on the Gateway, using {@link #RPC_TIMEOUT} as the timeout, and returns the raw response stream.
     */
    private InputStream invokeRaw(RpcCall call, FragileConsumer<OutputStream, IOException> callback) throws Exception {
        // The system property is read on every call, so a changed value applies to the next query
        // without a restart.
        int timeout = RPC_TIMEOUT.getValue();

        return GatewayConnectionManager.getInstance().getGatewayInterface().invokeRaw(call, timeout, callback);
    }

    private void updateUpdateQueryMetric(long startTime) {
        updateQueryMetric.update(startTime);
    }

    private void updateSelectQueryMetric(long startTime) {
        selectQueryMetric.update(startTime);
    }

    private void updateSelectQueryRowMetric(long startTime, int rowCount) {
        selectQueryRowMetric.update(startTime, rowCount);
    }

    public StatMetric getUpdateQueryMetric() {
        return updateQueryMetric;
    }

    public StatMetric getSelectQueryMetric() {
        return selectQueryMetric;
    }

    public StatMetric getSelectQueryRowMetric() {
        return selectQueryRowMetric;
    }
}
