/*
 * Writes historical records through a datasource connection. Each call copies the incoming
 * records, groups them by structure signature, merges each group into one record and writes that
 * record's rows with a single prepared statement. Boolean values are bound as 1 or 0 unless the
 * target column is a native boolean column. That is learned by probing the table and cached per
 * lower-cased table name. A column type mismatch on write removes that table's cache entry so the
 * next store probes again, while the transaction and rollback come from the datasource sink base
 * class.
 */
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.history.BasicHistoricalRecord;
import com.garvozo.ignition.gateway.storeforward.data.history.HistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.data.history.ValueHistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * A specialized type of {@link DataSink} that stores {@link BasicHistoricalRecord} objects to a target sink. For the
 * default implementation, this will store historical data to a user-provided datasource. This datasink can also be
 * extended to provide custom behavior for other types of historical data.
 */

public class HistoricalRecordSink extends AbstractDatasourceSink<BasicHistoricalRecord> {

    private static final LocalizedString DESCRIPTION =
        new LocalizedString("StoreAndForward.DataSinks.HistoricalRecordSink");

    /**
     * Outer key is the lower-cased table name; inner map is looked up by lower-cased column name
     * and tells whether that column is a native boolean. A concurrent map, so concurrent stores
     * can read and fill it.
     */
    private final Map<String, Map<String, Boolean>> nativeBooleanColumnsByTable = new ConcurrentHashMap<>();


    public HistoricalRecordSink(GatewayContext context, String dataSource) {
        // A batch size of 1 makes the default writer flush after every queued record.
        super(context, StorageKey.repeated(dataSource), BasicHistoricalRecord.FLAVOR, 1);
    }

    public HistoricalRecordSink(
        GatewayContext context,
        String dataSource,
        PersistentFlavor<? extends BasicHistoricalRecord> flavor,
        int batchSize
    ) {
        // Unchecked cast: a flavor of a record subtype is used as the base record flavor.
        super(context, StorageKey.repeated(dataSource), (PersistentFlavor<BasicHistoricalRecord>) flavor, batchSize);
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public Optional<DataSink<BasicHistoricalRecord>> withStorageKey(StorageKey storageKey, boolean matchPruning) {
        // The new sink uses the key's engine id as its datasource name and keeps this sink's
        // flavor and batch size; matchPruning is not used.
        return Optional.of(new HistoricalRecordSink(getContext(), storageKey.engineId(), this.getSupportedFlavor(), batchSize));
    }

    @Override
    protected void storeToConnection(SRConnection conn, List<BasicHistoricalRecord> data) throws Exception {
        // copy the records, group them by structure and coalesce each group into a single record.
        final List<BasicHistoricalRecord> copy = data.stream().map(BasicHistoricalRecord::new).toList();
        // Records with the same structure signature are merged so each group is written with one
        // query.
        final Map<String, List<BasicHistoricalRecord>> groupedBySignature =
            copy.stream().collect(Collectors.groupingBy(BasicHistoricalRecord::getStructureSignature));

        for (List<BasicHistoricalRecord> groupRecords : groupedBySignature.values()) {

            // reduce folds left to right, so records A, B, C become coalesce(coalesce(A, B), C);
            // groupingBy never yields an empty group.
            BasicHistoricalRecord coalescedRecord = groupRecords.stream()
                .reduce(BasicHistoricalRecord::coalesce)
                .orElse(null);
            if (coalescedRecord != null) {
                storeGroupRecord(conn, coalescedRecord);
            }
        }
    }

    private void storeGroupRecord(SRConnection conn, @NonNull BasicHistoricalRecord historicalRecord) throws Exception {
        // Decided per call from the connection metadata, apart from the base class's own batching
        // flag.
        boolean useBatching = conn.getMetaData().supportsBatchUpdates();

        List<HistoricalColumn> columnList = historicalRecord.getColumns();

        // Boolean values are bound as ints unless the target column is a native boolean column. Columns not found
        // by the probe fall back to whether the translator uses a native boolean type.
        DBTranslator translator = conn.getParentDatasource().getTranslator();
        final boolean[] bindBooleanAsInt = new boolean[columnList.size()];
        // The probe runs only when some column holds a Boolean; otherwise every flag stays false.
        if (hasBooleanValue(columnList, historicalRecord.getDataCount())) {
            Map<String, Boolean> nativeBooleanColumns =
                getNativeBooleanColumns(conn, historicalRecord.getTableName());
            boolean fallbackNativeBoolean = DefaultDBTranslator.usesNativeBooleanType(translator);
            for (int col = 0; col < columnList.size(); col++) {
                // Column "Flag" is looked up as "flag": if the probe marked it native, the Boolean
                // is bound as is; if absent and the translator has no native boolean, it is bound
                // as 1 or 0.
                bindBooleanAsInt[col] =
                    !nativeBooleanColumns.getOrDefault(columnList.get(col).getName().toLowerCase(Locale.ROOT), fallbackNativeBoolean);
            }
        }

        try (PreparedStatement stmt = conn.prepareStatement(historicalRecord.getQuery(translator))) {
            for (int row = 0; row < historicalRecord.getDataCount(); row++) {
                // JDBC parameter indexes start at 1 and advance only for value columns, so param
                // can trail col.
                int param = 1;
                for (int col = 0; col < columnList.size(); col++) {
                    // Only value columns have a placeholder; literal text is already in the query.
                    if (!(columnList.get(col) instanceof ValueHistoricalColumn)) {
                        continue;
                    }
                    Object value = columnList.get(col).getValue(row);
                    if (value instanceof Boolean bool && bindBooleanAsInt[col]) {
                        value = bool ? 1 : 0;
                    }
                    stmt.setObject(param++, value);
                }
                if (useBatching) {
                    stmt.addBatch();
                } else {
                    stmt.execute();
                }
            }

            if (useBatching) {
                // Sends every row queued by addBatch above.
                stmt.executeBatch();
            }

        } catch (SQLException e) {
            // the cached column types may be stale; probe again on the next store
            if (DefaultDBTranslator.isColumnTypeMismatch(e)) {
                nativeBooleanColumnsByTable.remove(historicalRecord.getTableName().toLowerCase(Locale.ROOT));
            }
            // Rethrown so the base class rolls back the transaction and reports the failure.
            throw e;
        }
    }

    /**
     * Only the first non-null value of each column is checked; a column whose first non-null value
     * is not a Boolean counts as having none.
     */
    private static boolean hasBooleanValue(List<HistoricalColumn> columns, int rowCount) {
        for (HistoricalColumn column : columns) {
            for (int row = 0; row < rowCount; row++) {
                Object value = column.getValue(row);
                if (value != null) {
                    if (value instanceof Boolean) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    private Map<String, Boolean> getNativeBooleanColumns(SRConnection conn, String tableName) {
        Map<String, Boolean> cached = nativeBooleanColumnsByTable.get(tableName.toLowerCase(Locale.ROOT));
        if (cached != null) {
            return cached;
        }
        // WHERE 1 = 0 returns no rows, only the result columns; the table name is inserted as
        // given.
        String probe = String.format("SELECT * FROM %s WHERE 1 = 0", tableName);
        Map<String, Boolean> resolved = DefaultDBTranslator.probeNativeBooleanColumns(conn, probe, getLogger());
        // An empty result is not cached, so the table is probed again on the next store.
        if (!resolved.isEmpty()) {
            nativeBooleanColumnsByTable.put(tableName.toLowerCase(Locale.ROOT), resolved);
        }
        return resolved;
    }
}
