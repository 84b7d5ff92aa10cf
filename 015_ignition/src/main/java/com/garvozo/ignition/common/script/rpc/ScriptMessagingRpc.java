/*
 * Declares the scripts.messaging RPC operations for dispatching messages and requests, together
 * with the one protobuf serializer they share. The serializer carries JavaSerializedPayload as raw
 * bytes and encodes Properties as a tagged Map. It maps Dataset to a column-major protobuf
 * message, and each cell goes back through the same serializer. wrap and unwrap sit on either side
 * of transport: with JavaSerialization a Serializable value becomes opaque bytes that are restored
 * only when that format is expected, while Protobuf values pass through for the serializer to
 * encode.
 */
package com.garvozo.ignition.common.script.rpc;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.proto.gen.ScriptingPb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.Nullable;

/**
 * Having a single RpcInterface allows us to configure serializers once and reuse them.
 */
@SuppressWarnings("unchecked")
@RpcInterface(packageId = "scripts.messaging")
public interface ScriptMessagingRpc {
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        // Java-serialized payloads are carried as raw bytes
        .addBinaryAdapter(
            JavaSerializedPayload.class,
            (serialized, context) -> serialized.payload,
            (bytes, context) -> new JavaSerializedPayload(bytes)
        )

        // Properties are encoded as a Map tagged with the Properties class name
        .addAdapter(
            Properties.class,
            (properties, context) -> context.protoEncode(properties, Map.class)
                .toBuilder()
                .setIdentifier(Properties.class.getName())
                .build(),
            (serialized, context) -> {
                // Decoding goes through Map and copies every entry into a new Properties, so the
                // receiver gets a Properties again rather than a plain Map.
                Map<?, ?> map = context.protoDecode(serialized, Map.class);
                var properties = new Properties();
                properties.putAll(map);

                return properties;
            }
        )

        .addProtoAdapter(
            Dataset.class,
            ScriptingPb.Dataset::parseFrom,
            ScriptMessagingRpc::datasetToProto,
            ScriptMessagingRpc::datasetFromProto
        )

        .customizeGson(GsonBuilder::serializeNulls)

        .build();

    List<String> dispatchMessage(String project, String topic, @Nullable Object payload, Properties options);
    Object dispatchRequest(String project, String topic, @Nullable Object payload, Properties options) throws Exception;

    // #region Dataset adapter
    private static ScriptingPb.Dataset datasetToProto(Dataset dataset) {
        // Each column holds its name, its class name, one encoded value per row and, only when the
        // dataset has quality data, one quality code per row; a 3-row, 2-column dataset yields two
        // Column messages of three values each.
        List<String> columnNames = dataset.getColumnNames();
        List<Class<?>> columnTypes = dataset.getColumnTypes();

        int rowCount = dataset.getRowCount();
        int columnCount = dataset.getColumnCount();

        var dsBuilder = ScriptingPb.Dataset.newBuilder();

        for (int i = 0; i < columnCount; i++) {
            var columnBuilder = ScriptingPb.Dataset.Column.newBuilder();

            columnBuilder.setName(columnNames.get(i));
            columnBuilder.setType(columnTypes.get(i).getName());

            for (int j = 0; j < rowCount; j++) {
                // Cells are encoded with SERIALIZER itself, so nested values such as Properties go
                // through the same adapters.
                columnBuilder.addValue(SERIALIZER.protoEncode(dataset.getValueAt(j, i)));

                if (dataset.hasQualityData())
                    columnBuilder.addQuality(dataset.getQualityAt(j, i).getCode());
            }

            dsBuilder.addColumns(columnBuilder);
        }

        return dsBuilder.build();
    }

    private static Dataset datasetFromProto(ScriptingPb.Dataset protoDataset) throws Exception {
        // Row count is taken from the first column's value count, so every column is expected to
        // hold at least that many values; a shorter one would make getValue throw.
        List<ScriptingPb.Dataset.Column> columns = protoDataset.getColumnsList();

        // if no columns, then no rows
        var rowCount = !columns.isEmpty() ? columns.get(0).getValueCount() : 0;
        var columnCount = columns.size();

        var columnNames = new ArrayList<String>(columnCount);
        var columnTypes = new ArrayList<Class<?>>(columnCount);
        var values = new Object[columnCount][rowCount];
        var qualities = new QualityCode[columnCount][rowCount];

        boolean hasQualityData = false;
        for (int col = 0; col < columnCount; col++) {
            var column = columns.get(col);
            columnNames.add(column.getName());

            // Resolves the stored class name through the thread context class loader; ClassUtils
            // also accepts primitive names such as int, and an unknown name throws
            // ClassNotFoundException out of this method.
            var type = ClassUtils.getClass(
                Thread.currentThread().getContextClassLoader(),
                column.getType()
            );
            columnTypes.add(type);

            for (var row = 0; row < rowCount; row++) {
                values[col][row] = SERIALIZER.protoDecode(column.getValue(row));

                // hasQualityData becomes true if any column has qualities, and the whole array is
                // then passed on, leaving null entries for columns that had none.
                if (column.getQualityCount() > 0) {
                    qualities[col][row] = new QualityCode(column.getQuality(row));
                    hasQualityData = true;
                }
            }
        }

        return new BasicDataset(
            columnNames,
            columnTypes,
            values,
            hasQualityData ? qualities : null
        );
    }
    // #endregion

    // #region JavaSerializedPayload
    /// If passed to `SERIALIZER.protoEncode(..)`, it will encode the inner byte[] as
    /// a binary field within the serialized protobuf.
    record JavaSerializedPayload(byte[] payload) {
        /**
         * A record's generated equals compares array fields by reference, so these overrides
         * compare and hash the bytes by content.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof JavaSerializedPayload that)
                return Arrays.equals(payload, that.payload);
            else
                return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(payload);
        }

        @Override
        public String toString() {
            // Prints only the byte count instead of the array contents.
            return "JavaSerializedPayload[payload=%d bytes]".formatted(payload.length);
        }
    }
    // #endregion

    static Object wrap(Object any, ScriptMessageEncoding format) {
        return switch (format) {
            // The cast throws ClassCastException for a value that is not Serializable.
            case JavaSerialization -> new JavaSerializedPayload(SerializationUtils.serialize((Serializable) any));
            case Protobuf -> any;
        };
    }

    static Object unwrap(Object any, ScriptMessageEncoding expectedFormat) {
        // Only a JavaSerializedPayload is decoded; any other value is returned unchanged whatever
        // format was expected, and a payload arriving when Protobuf is expected is rejected.
        if (any instanceof JavaSerializedPayload javaSerialized) {
            return switch (expectedFormat) {
                case JavaSerialization -> SerializationUtils.deserialize(javaSerialized.payload);
                case Protobuf -> throw new IllegalStateException("Expected Protobuf, got Java serialized data");
            };
        } else {
            return any;
        }
    }
}
