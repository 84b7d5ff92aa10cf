/*
 * Reads a streamed dataset from an input stream and builds a column-major Dataset from it. read
 * first pulls one return value through the serializer and rethrows it if it is an exception. It
 * then parses a length-delimited handshake that gives the column names, SQL type codes, the
 * expected row count and whether qualities are sent. Next it parses delimited Data messages until
 * the stream ends, collecting row-major values and, when supported, qualities. buildDataset then
 * transposes them, and LazyLambdaSupplier defers allocating quality storage so that a dataset
 * without qualities gets null.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.google.protobuf.Descriptors;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class ProtoStreamingDatasetReader {
    /**
     * Placeholder call passed to readReturnValue for the leading value; its three fields carry no
     * meaning here.
     */
    private static final RpcCall SENTINEL_CALL = new RpcCall("_", "_", "_");
    /**
     * Lets read tell a Data message carrying a row from one carrying an error by checking whether
     * this field is set.
     */
    private static final Descriptors.FieldDescriptor DATA_ROW_DESCRIPTOR = StreamingDatasetPb.Data.getDescriptor()
        .findFieldByName("row");

    private final InputStream inputStream;
    private final ProtoRpcSerializer serializer;

    public ProtoStreamingDatasetReader(InputStream inputStream, ProtoRpcSerializer serializer) {
        this.inputStream = inputStream;
        this.serializer = serializer;
    }

    public Dataset read() throws Exception {
        // First we read a "sentinel" object; if it is an exception, the stream is invalid and it is rethrown.
        Object sentinel = serializer.readReturnValue(inputStream, SENTINEL_CALL);
        if (sentinel instanceof Exception t) {
            throw t;
        }

        StreamingDatasetPb.Handshake handshake =
            Objects.requireNonNull(StreamingDatasetPb.Handshake.parseDelimitedFrom(inputStream));

        boolean supportsQuality = handshake.getSupportsQuality();
        int expectedRows = handshake.getExpectedRows();
        List<StreamingDatasetPb.Column> columns = handshake.getColumnList();
        List<String> columnNames = new ArrayList<>(handshake.getColumnCount());
        List<Class<?>> columnTypes = new ArrayList<>(handshake.getColumnCount());

        for (StreamingDatasetPb.Column column : columns) {
            //noinspection DataFlowIssue
            String name = column.getName();
            int type = column.getType();

            columnNames.add(name);
            // Unknown SQL type codes fall back to Object.class rather than failing.
            columnTypes.add(TypeMappings.SQLTYPE_TO_CLASS.getOrDefault(type, Object.class));
        }

        var values = new ArrayList<List<Object>>();
        var qualities = new LazyLambdaSupplier<>(ArrayList<List<QualityCode>>::new);

        while (true) {
            StreamingDatasetPb.@Nullable Data data = StreamingDatasetPb.Data.parseDelimitedFrom(inputStream);

            if (data == null) {
                // No more data to read; bail out
                break;
            }
            else if (!data.hasField(DATA_ROW_DESCRIPTOR)) {
                // A message without a row is treated as an error payload, and decoding it gives
                // the cause of the thrown exception.
                throw new Exception("Error reading streaming dataset", serializer.decodeError(data.getError()));
            }

            List<Object> rowValues = new ArrayList<>(columns.size());
            List<QualityCode> rowQualities = new ArrayList<>(columns.size());

            // Reads exactly as many cells as the handshake declared columns; a row with fewer
            // cells fails in getValue(i), and extra cells are ignored.
            for (int i = 0; i < columns.size(); i++) {
                StreamingDatasetPb.Cell cell = data.getRow().getValue(i);
                Object value = serializer.protoDecode(cell.getValue());
                rowValues.add(value);
                // Qualities are decoded for every row even when the handshake says they are
                // unsupported; they are simply not kept in that case.
                rowQualities.add(new QualityCode(cell.getQuality()));
            }

            values.add(rowValues);

            if (supportsQuality) {
                qualities.get().add(rowQualities);
            }
        }

        // The row count is only checked when the expected count is not negative
        if (expectedRows >= 0 && values.size() != expectedRows) {
            // For example, an expected count of 3 with 2 rows received gives "expected 3 rows but
            // got 2."
            throw new Exception(("Error reading streaming dataset: " +
                                 "expected %d rows but got %d.").formatted(expectedRows, values.size()));
        }

        return buildDataset(columnNames, columnTypes, values, qualities.orElse(null));
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private Dataset buildDataset(
        List<String> names,
        List<Class<?>> types,
        List<List<Object>> rows,
        @Nullable List<List<QualityCode>> qualities
    ) {
        int colCount = names.size();
        int rowCount = rows.size();

        // Transposes row-major input into data[column][row]; rows [[a,b],[c,d]] become
        // {{a,c},{b,d}}, and with no rows each column gets an empty array.
        Object[][] data = new Object[colCount][rowCount];
        LazyLambdaSupplier<QualityCode[][]> quality = new LazyLambdaSupplier<>(() -> new QualityCode[colCount][rowCount]);

        for (int c = 0; c < colCount; c++) {
            for (int r = 0; r < rowCount; r++) {
                data[c][r] = rows.get(r).get(c);
                if (qualities != null) {
                    // Relies on each quality row having one entry per column, which read ensures
                    // by adding one per column.
                    quality.get()[c][r] = qualities.get(r).get(c);
                }
            }
        }

        // quality stays null when qualities is null, and also when there are zero columns or zero
        // rows, because get is then never reached.
        return new BasicDataset(names, types, data, quality.orElse(null));
    }

    /**
     * Memoizing supplier: get builds the value on the first call and caches it, while orElse
     * returns the cached value only if get has already run, without building it.
     */
    private static class LazyLambdaSupplier<T> implements Supplier<T> {
        private final Supplier<T> supplier;

        private T value;

        public LazyLambdaSupplier(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        public T get() {
            // Caching is keyed on non-null, so a supplier that returns null would be called again
            // on every get.
            if (value != null) {
                return value;
            }
            else {
                value = supplier.get();
                return value;
            }
        }

        public @Nullable T orElse(T other) {
            if (value != null) {
                return value;
            }
            else {
                return other;
            }
        }
    }
}
