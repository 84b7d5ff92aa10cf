/*
 * Declares the datasource RPC service under package ID "datasource". It covers connection and
 * table listing, table and column metadata, stored procedure calls and transaction control. Its
 * SERIALIZER customizes Gson for stored procedure call objects. ColumnMetaInfo can be turned into
 * a Dataset with a fixed column layout.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.RpcDatasourceMeta;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.builtin.SProcCall;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RpcInterface(packageId = "datasource")
public interface DatasourceRpc {
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
            .customizeGson(builder -> {
                // Both SProcCall and its nested argument type get dedicated adapters, so a full
                // call including its arguments round-trips through call().
                builder.registerTypeAdapter(SProcCall.class, new SProcCall.GsonAdapter());
                builder.registerTypeAdapter(SProcCall.SProcArg.class, new SProcCall.SProcArg.GsonAdapter());
                // Makes Gson write maps with non-primitive keys as arrays of key/value pairs
                // instead of converting each key with toString.
                builder.enableComplexMapKeySerialization();
            })
            .build();

    List<RpcDatasourceMeta> getConnections();

    List<String> getTables(String datasource, TableType tableType) throws Exception;

    Table getTableInfo(String datasource, String tableName, TableType type) throws Exception;

    String getColumnQuoteChar(String datasource);

    SProcCall call(SProcCall callIn) throws Exception;

    /**
     * Returns a transaction ID string. That ID is what commitTransaction, rollbackTransaction and
     * closeTransaction expect, so begin must come first.
     */
    String beginTransaction(String datasource, int isolationLevel, long timeout) throws Exception;

    void commitTransaction(String transactionId) throws Exception;

    void rollbackTransaction(String transactionId) throws Exception;

    void closeTransaction(String transactionId) throws Exception;

    String getDatasourceName(String projectName);

    List<DatasourceMetaInfo> getDatasources();

    List<String> listTables(@Nullable String schema) throws Exception;

    List<ColumnMetaInfo> listColumns(@Nullable String schema, @NonNull String table) throws Exception;

    //region model types

    record DatasourceMetaInfo(String name, DatabaseVendor vendor) { }

    record ColumnMetaInfo(String columnName,
                          int dataType,
                          String typeName,
                          @Nullable Integer columnSize,
                          boolean primaryKey,
                          boolean indexed) {
        /**
         * Builds six typed columns, then adds one row per entry in list order. An empty list
         * yields a dataset with the columns and zero rows. columnSize may be null, filling an
         * Integer cell with null.
         */
        public static Dataset toDataset(List<ColumnMetaInfo> metaInfos) {
            var builder = new DatasetBuilder();
            builder.colNames("column_name", "data_type", "type_name", "column_size", "primary_key", "indexed");
            builder.colTypes(List.of(
                    String.class,
                    Integer.class,
                    String.class,
                    Integer.class,
                    Boolean.class,
                    Boolean.class
            ));
            for (var metaInfo : metaInfos) {
                builder.addRow(
                        metaInfo.columnName(),
                        metaInfo.dataType(),
                        metaInfo.typeName(),
                        metaInfo.columnSize(),
                        metaInfo.primaryKey(),
                        metaInfo.indexed()
                );
            }
            return builder.build();
        }
    }

    //endregion
}
