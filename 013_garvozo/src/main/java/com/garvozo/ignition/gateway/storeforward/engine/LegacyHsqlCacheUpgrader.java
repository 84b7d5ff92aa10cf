/*
 * Migrates a store-and-forward engine's legacy HSQL file cache into the engine's current data
 * stores, then archives the legacy directory. run opens the database and checks for pending rows.
 * It loads the error and schema tables into memory, then reads data rows in passes, deserializes
 * each into PersistentData, and routes it to a normal store or to quarantine. Each row's outcome
 * is written back as a status value, and a conversion.log is written inside the legacy directory.
 * The flavors and storage keys seen are collected as conversion runs and used afterwards to create
 * and activate pipelines before the directory is zipped, moved and deleted.
 */
package com.garvozo.ignition.gateway.storeforward.engine;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManagerImpl;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.deprecated.AliasingClassRegistry;
import com.garvozo.ignition.gateway.storeforward.deprecated.CacheOptimizedSchema;
import com.garvozo.ignition.gateway.storeforward.deprecated.HistoricalData;
import com.garvozo.ignition.gateway.storeforward.deprecated.HsqlLegacyTables;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.stores.DataStore;
import com.garvozo.ignition.gateway.storeforward.stores.DataStoreFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;
import org.jspecify.annotations.Nullable;

/**
 * Single-use task: the cache maps below are filled during one run and never cleared, so a second
 * run on the same instance would reuse stale entries.
 */
class LegacyHsqlCacheUpgrader implements Runnable {

    private final LoggerEx logger;
    private final GatewayContext context;
    private final DataStoreFactory dataStoreFactory;
    private final PipelineEngine engine;
    private final String engineId;
    /**
     * When true, the conversion log also gets one line per cached error, per schema signature and
     * per converted datapoint, not just totals.
     */
    private final boolean useDescriptiveWriter;
    /**
     * Storage key used for any data that is not a PersistentDataBundle carrying its own key.
     */
    private final StorageKey defaultStorageKey;

    /**
     * Error messages from the legacy errors table, keyed by data row id; a row is quarantined only
     * if it has an entry here.
     */
    private final Map<Integer, String> cachedErrors = new HashMap<>();
    /**
     * Deserialized schemas keyed by schema id; a value is null when the stored record was null or
     * failed to deserialize, and such rows fall back to plain historical-data deserialization.
     */
    private final Map<Integer, CacheOptimizedSchema> cachedSchemas = new HashMap<>();
    /**
     * Set-backed multimap, so each flavor/key pair is recorded once however many rows share it.
     */
    private final Multimap<PersistentFlavor<?>, StorageKey> flavorToStorageKeys =
        HashMultimap.create();

    /**
     * The engine id is read once here and used for the logger context, the default storage key,
     * the legacy path and the database URL.
     */
    LegacyHsqlCacheUpgrader(GatewayContext context, PipelineEngine engine,
        DataStoreFactory dataStoreFactory) {
        this.context = context;
        this.engine = engine;
        this.dataStoreFactory = dataStoreFactory;
        engineId = engine.getEngineInformation().engineId();
        defaultStorageKey = StorageKey.repeated(engineId);

        logger = LoggerEx.newBuilder()
            .mdcContext("engine", engineId)
            .build("store.forward.engine.legacyadapter");
        useDescriptiveWriter =
            SystemProps.SF_CACHE_CONVERTER_DESC_LOGGING.getValue();
    }

    @Override
    public void run() {
        // A missing legacy directory means there is nothing to convert or archive.
        File legacyEngineDir = getLegacyEnginePath().toFile();
        if (!legacyEngineDir.exists()) {
            logDebug("Legacy engine directory does not exist, skipping: %s"
                .formatted(legacyEngineDir));
            return;
        }

        DataSource dataSource = createHsqlDatasource();
        // Runs before the first connection is opened, so HSQL's own persistence logging is already
        // limited to WARN while the database starts.
        forceHsqlLoggingLevel();

        try (Connection connection = dataSource.getConnection()) {
            // When nothing is pending, the directory is still archived so it is not checked again
            // on a later start.
            if (!ensureConversionStatusValidity(connection)) {
                logDebug("No legacy data needs converting. Will zip and move legacy directory.");
                zipAndMoveLegacyDirectory();
                return;
            }

            // The log file sits inside the legacy directory, so it is closed before
            // zipAndMoveLegacyDirectory and ends up in the archive.
            try (
                BufferedOutputStream os =
                    new BufferedOutputStream(new FileOutputStream(getConversionLogPath()));
                BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
                PrintWriter pw = new PrintWriter(bw);
            ) {
                // If the log cannot be opened or written, the method returns before archiving,
                // leaving the legacy directory in place for another attempt.
                loadAndConvertData(connection, pw);
            } catch (IOException ioe) {
                logError("Error writing conversion log for engine '%s'. Conversion will not occur."
                    .formatted(engineId), ioe);
                return;
            }

            // Runs after loadAndConvertData, which has already issued SHUTDOWN COMPACT, so the
            // database files are closed while they are zipped.
            zipAndMoveLegacyDirectory();
        } catch (SQLException ex) {
            logError("Error encountered while converting legacy data for engine '%s'. Conversion will be stopped."
                .formatted(engineId), ex);
        }
    }

    /**
     * Returns true when conversion should go ahead. Adding the status column means no row has been
     * converted yet, so it returns true without querying. A failure while checking also returns
     * true, leaving the actual conversion to surface any real problem.
     */
    private boolean ensureConversionStatusValidity(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            if (!HsqlLegacyTables.DataStoreData.convertedColumnExists(statement)) {
                HsqlLegacyTables.DataStoreData.addConvertedColumnToDataTable(statement);
                logDebug("Conversion column added to legacy data table.");
                return true;
            } else {
                logDebug("Conversion column already exists in legacy data table.");
            }

            // A column that already exists means a previous run started; only rows still pending
            // need another pass.
            boolean hasPendingEntries = HsqlLegacyTables.DataStoreData.hasPendingEntries(statement);
            String message = hasPendingEntries ? "Pending entries found, continue converting."
                : "No pending entries found, skipping further actions.";
            logDebug(message);

            return hasPendingEntries;
        } catch (SQLException ex) {
            logError("Error checking for conversion column in legacy data table", ex);
            return true;
        }
    }

    /**
     * Errors and schemas must be loaded before convertCachedData, because each row's
     * classification and deserialization look them up. A SQLException from conversion propagates
     * to run, skipping shutdown, pipeline setup and archiving.
     */
    private void loadAndConvertData(Connection connection, PrintWriter writer)
        throws SQLException {
        writer.append(
            "%s: Starting legacy sf data conversion for engine '%s'.".formatted(Instant.now(),
                engineId));

        loadCachedErrors(connection, writer);
        loadCachedSchemas(connection, writer);
        // The result is false if any row failed to convert or store, but every pass still runs.
        boolean success = convertCachedData(connection, writer);

        String message =
            success ? "Legacy sf data conversion completed successfully."
                : "Legacy sf data conversion failed.";
        log(success ? Level.INFO : Level.ERROR, message);
        message = "%n%s: %s".formatted(Instant.now(), message);
        writer.append(message);

        // The database is shut down before the pipelines are touched; the flavor map was filled
        // during conversion, including for rows whose storing later failed.
        shutdownDatabase(connection);

        // Make sure the engine has pipelines for every flavor and storage key that was converted
        flavorToStorageKeys.forEach((flavor, storageKey) ->
            engine.ensurePipelineContainer(flavor, storageKey));
        // Pipelines and sinks are created per converted flavor first, then each flavor's pipeline
        // is forced active.
        Set<PersistentFlavor<?>> flavors = flavorToStorageKeys.keySet();
        ((StoreAndForwardManagerImpl) context.getStoreAndForwardManager())
            .maybeRegisterBoundSinks(engineId, flavors);
        flavors.forEach(engine::forcePipelineActive);
    }

    /**
     * A SQL failure here is written to the conversion log only; conversion continues with whatever
     * errors were loaded, so affected rows are treated as good data.
     */
    private void loadCachedErrors(Connection connection, PrintWriter writer) {
        try (Statement statement = connection.createStatement()) {
            writer.append("%n%s: Loading quarantined messages from errors table."
                .formatted(Instant.now()));
            loadCachedErrors(statement);

            if (useDescriptiveWriter) {
                writer.append("%n%s: Cached errors:".formatted(Instant.now()));
                cachedErrors.forEach((id, message) -> writer.append(
                    "%n%s: Message found for id '%d': %s".formatted(Instant.now(), id, message)));
            }

            writer.append("%n%s: Total cached errors: %d".formatted(Instant.now(),
                cachedErrors.size()));
        } catch (SQLException ex) {
            writeConversionError(writer, "Error loading cached errors", ex);
        }
    }

    /**
     * Column 1 is the data row id and column 2 the error message; a repeated id keeps the last
     * message read.
     */
    private void loadCachedErrors(Statement statement) throws SQLException {
        ResultSet rs = statement.executeQuery(HsqlLegacyTables.DataStoreErrors.LOAD_ERRORS);

        while (rs.next()) {
            cachedErrors.put(rs.getInt(1), rs.getString(2));
        }
    }

    /**
     * Like loadCachedErrors, a failure is only logged, and conversion continues with the schemas
     * loaded so far.
     */
    private void loadCachedSchemas(Connection connection, PrintWriter writer) {
        try (Statement statement = connection.createStatement()) {
            writer.append("%n%s: Loading cached optimized schemas from schemas table."
                .formatted(Instant.now()));
            loadCachedSchemas(statement, writer);

            // Only non-null entries count; ids whose record was null or unreadable are in the map
            // but excluded from this total.
            int optimizedSchemaCount = (int) cachedSchemas.values()
                .stream()
                .filter(Objects::nonNull)
                .count();
            writer.append("%n%s: Total cached optimized schemas: %d".formatted(Instant.now(),
                optimizedSchemaCount));
        } catch (SQLException ex) {
            writeConversionError(writer, "Error loading cached optimized schemas", ex);
        }
    }

    /**
     * Columns are schema id, serialized schema bytes and a signature that is read only for
     * descriptive logging.
     */
    private void loadCachedSchemas(Statement statement, PrintWriter writer) throws SQLException {
        ResultSet rs = statement.executeQuery(HsqlLegacyTables.DataStoreSchema.LOAD_SCHEMA);

        while (rs.next()) {
            int schemaId = rs.getInt(1);
            byte[] schemaRecord = rs.getBytes(2);

            // A null value is still stored so the id is known; convertAndClassifyData then treats
            // it like an id without a schema.
            CacheOptimizedSchema optimizedSchema = schemaRecord == null ? null
                : deserializeOptimizedSchema(schemaRecord, writer);
            cachedSchemas.put(schemaId, optimizedSchema);

            if (optimizedSchema != null && useDescriptiveWriter) {
                String signature = rs.getString(3);
                writer.append("%n%s: Schema found for id '%d' with signature: %s"
                    .formatted(Instant.now(), schemaId, signature));
            }
        }
    }

    /**
     * Any failure is logged and becomes null, so one bad schema does not stop the others from
     * loading.
     */
    private @Nullable CacheOptimizedSchema deserializeOptimizedSchema(byte[] schemaRecord,
        PrintWriter writer) {
        try {
            return (CacheOptimizedSchema) ClusterUtil.unzipAndDeserializeObject(context, schemaRecord,
                AliasingClassRegistry.getInstance().getClassRegistry());
        } catch (Exception ex) {
            writeConversionError(writer, "Error deserializing optimized schema", ex);
            return null;
        }
    }

    /**
     * Runs one pass per set of rows counted by queryTotalSets, all on the same statement; each
     * pass stores its rows and writes their status before the next pass starts.
     */
    private boolean convertCachedData(Connection connection, PrintWriter writer)
        throws SQLException {
        boolean success = true;
        // The count is taken once before the loop, so rows added during conversion do not change
        // the number of passes.
        int totalSets = queryTotalSets(connection);

        try (Statement statement = connection.createStatement()) {
            for (int i = 0; i < totalSets; i++) {
                success &= convertCachedData(statement, writer);
                writer.append("%n%s: Finished converting set %d of %d"
                    .formatted(Instant.now(), i + 1, totalSets));
            }
        }

        return success;
    }

    /**
     * Converts one loaded batch. Per-row failures are recorded and skipped, but a SQLException
     * aborts the whole conversion. successMap collects ids under true or false and becomes the
     * status written back.
     */
    private boolean convertCachedData(Statement statement, PrintWriter writer)
        throws SQLException {
        Multimap<Boolean, Integer> successMap = HashMultimap.create();
        Map<Integer, PersistentData> goodData = new HashMap<>();
        Map<Integer, Pair<String, PersistentData>> badData = new HashMap<>();

        // Columns read are: 1 data id, 2 schema id, 3 serialized bytes, 4 attempt count, 5
        // datapoint count.
        try (ResultSet rs = HsqlLegacyTables.DataStoreData.loadData(statement)) {
            while (rs.next()) {
                int dataId = rs.getInt(1);
                int dataCount = rs.getInt(5);
                PersistentFlavor<?> flavor;

                try {
                    flavor = convertAndClassifyData(rs, goodData, badData, dataId, writer);
                } catch (SQLException sqe) {
                    // SQL errors are rethrown so a broken result set is not counted as a single
                    // bad row.
                    throw sqe;
                } catch (Exception ex) {
                    // Conversion failures are recorded at once; such ids never reach goodData or
                    // badData.
                    successMap.put(false, dataId);
                    writeConversionError(writer,
                        "Error converting historical data with id '%d'".formatted(dataId), ex);
                    continue;
                }

                writer.append("%n%s: Converted %d datapoints with id '%d' using flavor '%s'"
                    .formatted(Instant.now(), dataCount, dataId, flavor.signature()));
            }
        }

        // Storing happens after the whole batch is read, so the result set is closed before status
        // updates run on the same connection.
        storeAndUpdateStatus(goodData, badData, successMap, statement.getConnection(), writer);

        // Reports success only when no id in this batch was marked false, whether it failed at
        // conversion or at storage.
        return successMap.get(false).isEmpty();
    }

    /**
     * Chooses how to decode the bytes by whether a non-null schema was cached for the row's schema
     * id, then classifies the result. Example: attempt count 3 with an error message goes to
     * badData; attempt count 1 with a message, or 5 with none, goes to goodData. Returns the
     * flavor as deserialized, before tag-history collapsing.
     */
    private PersistentFlavor<?> convertAndClassifyData(ResultSet rs,
        Map<Integer, PersistentData> goodData,
        Map<Integer, Pair<String, PersistentData>> badData,
        int dataId, PrintWriter writer) throws Exception {
        int schemaId = rs.getInt(2);
        byte[] data = rs.getBytes(3);
        int attemptCount = rs.getInt(4);

        CacheOptimizedSchema schemaRecord = cachedSchemas.get(schemaId);
        PersistentData convertedData =
            schemaRecord == null ? deserializeHistoricalData(data)
                : deserializeOptimizedData(schemaRecord, data);

        // Called before classification, so every successfully converted row contributes a pipeline
        // even if it is quarantined or fails to store.
        updateFlavorsMap(convertedData);

        String errorMessage = cachedErrors.get(dataId);
        if (attemptCount >= 2 && errorMessage != null) {
            badData.put(dataId, Pair.of(errorMessage, convertedData));
        } else {
            goodData.put(dataId, convertedData);
        }

        if (useDescriptiveWriter) {
            writer.append(
                "%n%s: Converted data with id '%d' using schema '%d' and %d attempts:"
                    .formatted(Instant.now(), dataId, schemaId, attemptCount));

            // Bundles are logged element by element so each datapoint gets its own line.
            List<? extends PersistentData> dataToOutput =
                convertedData instanceof PersistentDataBundle<?> bundle ?
                    bundle.data() : List.of(convertedData);
            dataToOutput.forEach(pd ->
                writer.append("%n%s: %s".formatted(Instant.now(), pd)));
        }

        return convertedData.getFlavor();
    }

    /**
     * Good and bad data are stored independently, so a failure storing one group does not stop the
     * other. A group that fails as a whole has all its ids marked false, even if part of it was
     * written.
     */
    private void storeAndUpdateStatus(Map<Integer, PersistentData> goodData,
        Map<Integer, Pair<String, PersistentData>> badData,
        Multimap<Boolean, Integer> successMap,
        Connection connection,
        PrintWriter writer) throws SQLException {
        try {
            storeGoodData(goodData.values());
            successMap.putAll(true, goodData.keySet());
        } catch (Exception ex) {
            logErrorAndMapStatus("good", ex, goodData.keySet(), successMap, writer);
        }

        try {
            storeBadData(badData.values());
            successMap.putAll(true, badData.keySet());
        } catch (Exception ex) {
            logErrorAndMapStatus("bad", ex, badData.keySet(), successMap, writer);
        }

        // Also writes the false entries recorded during conversion, so every row read in this
        // batch gets a status.
        updateStatus(successMap, connection);
    }

    /**
     * Adds the ids under false; an id is never in both good and bad maps, so it cannot also be
     * marked true.
     */
    private void logErrorAndMapStatus(String dataState, Exception e,
        Set<Integer> keys, Multimap<Boolean, Integer> successMap, PrintWriter writer) {
        writeConversionError(writer, "Error storing %s data".formatted(dataState), e);
        writer.append(
            "%n%s: Conversion will be marked failed for '%s' data for ids: %s".formatted(
                Instant.now(), dataState, keys));
        successMap.putAll(false, keys);
    }

    /**
     * Groups by the deserialized flavor first, then by storage key, with bundles without their own
     * key falling back to defaultStorageKey; each group is written with its own batch writer.
     */
    private void storeGoodData(Collection<PersistentData> goodData) throws Exception {
        Map<PersistentFlavor<?>, List<PersistentData>> dataMap = goodData.stream()
            .collect(Collectors.groupingBy(PersistentData::getFlavor));

        for (Map.Entry<PersistentFlavor<?>, List<PersistentData>> entry : dataMap.entrySet()) {
            PersistentFlavor<?> flavor = entry.getKey();

            Map<StorageKey, List<PersistentData>> groupedDataByStorageKey =
                PersistentDataUtil.groupAndFlattenDataByStorageKey(entry.getValue(), defaultStorageKey);
            if (logger.isDebugEnabled()) {
                logDebug("Storing %d converted datapoints to store: %s".formatted(
                    PersistentDataUtil.size(entry.getValue()),
                    StringUtils.toRootLowerCase(engineId + "/" + flavor.signature())));
            }

            for (Map.Entry<StorageKey, List<PersistentData>> group : groupedDataByStorageKey.entrySet()) {
                writeGoodDataToStore(flavor, group.getKey(), group.getValue());
            }
        }
    }

    /**
     * Each bad entry is handled alone, because each carries its own error message that becomes the
     * quarantine exception text.
     */
    private void storeBadData(Collection<Pair<String, PersistentData>> badDataPairs)
        throws Exception {
        for (Pair<String, PersistentData> pair : badDataPairs) {
            PersistentFlavor<?> flavor = pair.getValue().getFlavor();
            String storeName = StringUtils.toRootLowerCase(engineId + "/" + flavor.signature());
            if (logger.isDebugEnabled()) {
                logDebug("Storing %d converted quarantined datapoints to store: %s".formatted(
                    pair.getValue().getDataCount(), storeName));
            }

            Map<StorageKey, List<PersistentData>> groupedDataByStorageKey =
                PersistentDataUtil.groupAndFlattenDataByStorageKey(List.of(pair.getValue()), defaultStorageKey);

            for (Map.Entry<StorageKey, List<PersistentData>> group : groupedDataByStorageKey.entrySet()) {
                writeBadDataToQuarantine(group.getKey(), flavor, group.getValue(), pair.getKey());
            }
        }
    }

    /**
     * Status 1 marks a stored row and 2 a failed one; all updates run as one JDBC batch.
     */
    private void updateStatus(Multimap<Boolean, Integer> successMap, Connection connection)
        throws SQLException {
        if (successMap.isEmpty()) {
            return;
        }

        try (
            PreparedStatement ps =
                connection.prepareStatement(HsqlLegacyTables.DataStoreData.UPDATE_CONVERSION_STATUS)
        ) {
            for (Map.Entry<Boolean, Collection<Integer>> entry : successMap.asMap().entrySet()) {
                int status = TypeUtilities.toBool(entry.getKey()) ? 1 : 2;

                for (Integer id : entry.getValue()) {
                    ps.setInt(1, status);
                    ps.setInt(2, id);
                    ps.addBatch();
                }
            }

            // Any SQLException from the batch propagates and aborts the remaining passes.
            ps.executeBatch();
        }
    }

    /**
     * Bundles are flattened before queuing, and the writer is flushed and closed before returning,
     * so the data is written by the time the row's status is set.
     */
    private void writeGoodDataToStore(PersistentFlavor<?> flavor, StorageKey storageKey,
        List<PersistentData> data)
        throws Exception {
        // Enforces a floor of 1000: a configured size of 500 becomes 1000, while 5000 stays 5000.
        int batchSize = Math.max(1000, engine.getConfiguration().getBatchSize());

        @SuppressWarnings("unchecked")
        DataStore<PersistentData> dataStore = (DataStore<PersistentData>) getDataStore(flavor, storageKey);
        try (BatchWriter<PersistentData> writer = dataStore.getWriter()) {
            writer.setBatchSize(batchSize);
            writer.queueData(extractFromBundle(data));
            writer.flush();
        }
    }

    /**
     * Stores quarantined data through the data store itself when it supports quarantine, otherwise
     * through the engine-level quarantine interface. If neither exists, the RuntimeException makes
     * the caller mark the batch failed.
     */
    private void writeBadDataToQuarantine(StorageKey storageKey, PersistentFlavor<?> flavor,
        List<PersistentData> data, String exceptionMessage) throws Exception {
        DataStore<?> store = getDataStore(flavor, storageKey);
        List<PersistentData> extractedData = extractFromBundle(data);

        if (store instanceof QuarantineInterface<?> qi) {
            //noinspection unchecked
            ((QuarantineInterface<PersistentData>) qi).storeQuarantined(extractedData,
                new Exception(exceptionMessage));
        } else {
            QuarantineInterface<PersistentData> fallbackInterface =
                (QuarantineInterface<PersistentData>) context.getStoreAndForwardManager()
                    .getQuarantineInterface(engineId)
                    .orElseThrow(() -> new RuntimeException(
                        "No quarantine interface found for engine: " + engineId));

            fallbackInterface.storeQuarantined(extractedData, new Exception(exceptionMessage));
        }
    }

    /**
     * Tag-history child flavors share the single TAG_HISTORY store, matching the collapsing in
     * updateFlavorsMap so stores and pipelines line up.
     */
    private DataStore<?> getDataStore(PersistentFlavor<?> flavor, StorageKey storageKey) {
        PersistentFlavor<? extends PersistentData> adjustedFlavor =
            WellDefinedSystemFlavors.TAG_HISTORY.childFlavors().contains(flavor) ?
                WellDefinedSystemFlavors.TAG_HISTORY :
                (PersistentFlavor<? extends PersistentData>) flavor;

        return dataStoreFactory.getOrCreateStore(adjustedFlavor, storageKey);
    }

    /**
     * Records the flavor and storage key the data will be stored under, so loadAndConvertData can
     * create matching pipelines.
     */
    private void updateFlavorsMap(PersistentData data) {
        PersistentFlavor<?> flavor = data.getFlavor();
        if (WellDefinedSystemFlavors.TAG_HISTORY.childFlavors().contains(flavor)) {
            // Compress all tag history flavors into the tag history flavor
            flavor = WellDefinedSystemFlavors.TAG_HISTORY;
        }

        // A bundle's own storage key is used; anything else goes under defaultStorageKey.
        StorageKey keyToInsert = data instanceof PersistentDataBundle<?> dataBundle
            ? dataBundle.storageKey() : defaultStorageKey;
        flavorToStorageKeys.put(flavor, keyToInsert);
    }

    /**
     * Returns how many 100-row passes cover the table, or 0 for an empty count or no result row.
     */
    private int queryTotalSets(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(HsqlLegacyTables.DataStoreData.TOTAL_COUNT);

            // Ceiling division: 250 rows gives (250 + 99) / 100 = 3 passes, and 100 rows gives
            // exactly 1.
            if (!rs.next() || rs.getInt(1) <= 0) {
                return 0;
            }

            // Number of sets of 100 entries, rounded up
            return (rs.getInt(1) + 100 - 1) / 100;
        }
    }

    /**
     * Used for rows with no usable schema; the bytes must deserialize to a HistoricalData, which
     * is then upgraded with this engine's id.
     */
    private PersistentData deserializeHistoricalData(byte[] bytes) throws Exception {
        Map<String, String> classRegistry =
            AliasingClassRegistry.getInstance().getClassRegistry();
        Object obj = ClusterUtil.unzipAndDeserializeObject(context, bytes, classRegistry);

        // Any other object is rejected, and the caller records the row as failed.
        if (obj instanceof HistoricalData historicalData) {
            return historicalData.upgrade(engineId);
        } else {
            throw new IllegalArgumentException(
                "Expected HistoricalData, got: " + obj.getClass().getSimpleName());
        }
    }

    /**
     * The bytes hold only the values; the cached schema rebuilds the HistoricalData from them
     * before the same upgrade step.
     */
    private PersistentData deserializeOptimizedData(CacheOptimizedSchema optimizedSchema,
        byte[] dataBytes) throws Exception {
        Map<String, String> classRegistry =
            AliasingClassRegistry.getInstance().getClassRegistry();
        Object data = ClusterUtil.unzipAndDeserializeObject(context, dataBytes, classRegistry);
        HistoricalData historicalData = optimizedSchema.createData(data);

        return historicalData.upgrade(engineId);
    }

    /**
     * A failed shutdown is only logged; the later zip may then copy files of a database that was
     * not shut down cleanly.
     */
    private void shutdownDatabase(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN COMPACT");
        } catch (SQLException ex) {
            logError("Error shutting down legacy HSQL database '%s' after data conversion."
                .formatted(engineId), ex);
        }
    }

    /**
     * The zip is built beside the legacy directory, then moved into the engine's file directory
     * under the name <engineId>_legacy.zip. Any failure before the move leaves the directory in
     * place.
     */
    private void zipAndMoveLegacyDirectory() {
        Path hsqlPath = getLegacyEnginePath();
        String zippedFileName = engineId + "_legacy.zip";
        Path hsqlZipPath = hsqlPath.getParent().resolve(zippedFileName);
        // An archive already at this path is replaced by moveZipFile.
        Path newPath = engine.getFileDirectory().resolve(zippedFileName);

        try {
            zipDirectory(hsqlPath, hsqlZipPath);
            moveZipFile(hsqlZipPath, newPath);
        } catch (IOException | UncheckedIOException ioe) {
            logError("Error zipping and moving legacy hsql directory for engine '%s'."
                .formatted(engineId), ioe);
            return;
        }

        // The directory is only deleted after zipping and moving succeeded, so an archive of the
        // legacy data is always kept.
        try {
            deleteDirectory(hsqlPath);
        } catch (IOException ioe) {
            logError("Error deleting legacy hsql directory for engine '%s'."
                .formatted(engineId), ioe);
        }

        logDebug("Finished zipping and moving legacy hsql directory for engine '%s'."
            .formatted(engineId));
    }

    /**
     * The directory name uses the escaped engine id, giving <data dir>/datacache/<escaped id>.
     */
    private Path getLegacyEnginePath() {
        String escapedEngineId = ResourceUtil.escapeIllegalCharacters(engineId);
        return Paths.get(context.getSystemManager().getDataDir().getAbsolutePath(),
            "datacache", escapedEngineId);
    }

    private String getConversionLogPath() {
        return getLegacyEnginePath().resolve("conversion.log").toString();
    }

    /**
     * HSQL file URL whose database files live inside the legacy directory and are named after the
     * raw engine id.
     */
    private String createUrl() {
        return "jdbc:hsqldb:file:" + getLegacyEnginePath().toAbsolutePath().resolve(engineId);
    }

    private void writeConversionError(PrintWriter writer, String message, Exception exception) {
        writer.append("%n%s: %s".formatted(Instant.now(), message));
        // The full stack trace goes into the conversion log, not the gateway log.
        exception.printStackTrace(writer);
    }

    /**
     * All logging here goes through LogUtil.logOncePerMinute, with DEBUG as its second level.
     */
    private void logDebug(String message) {
        log(Level.DEBUG, message);
    }

    private void logError(String message, Exception e) {
        log(logger, Level.ERROR, message, e);
    }

    private void log(Level level, String message) {
        log(logger, level, message, null);
    }

    private static void log(LoggerEx logger, Level level, String message,
        @Nullable Exception exception) {
        if (exception == null) {
            LogUtil.logOncePerMinute(logger, level, Level.DEBUG, message);
        } else {
            LogUtil.logOncePerMinute(logger, level, Level.DEBUG, message, exception);
        }
    }

    // Raise the hsqldb persistence logger to WARN
    private static void forceHsqlLoggingLevel() {
        // Walks every logger log4j currently knows, so a matching logger created later is not
        // affected.
        Enumeration<?> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = (Logger) loggers.nextElement();
            if (logger.getName().endsWith("org.hsqldb.persist.Logger")) {
                logger.setLevel(Level.WARN);
            }
        }
    }

    /**
     * Flattens a mixed list: [bundle(a, b), c] becomes [a, b, c].
     */
    private static List<PersistentData> extractFromBundle(List<PersistentData> data) {
        return data.stream()
            .map(LegacyHsqlCacheUpgrader::extractFromBundle)
            .flatMap(Collection::stream)
            .toList();
    }

    private static List<PersistentData> extractFromBundle(PersistentData data) {
        return data instanceof PersistentDataBundle<?> bundle ? Collections.unmodifiableList(bundle.data()) : List.of(data);
    }

    /**
     * Builds only the data source; no connection is opened until run asks for one.
     */
    private DataSource createHsqlDatasource() {
        JDBCDataSource hsqlDatasource = new JDBCDataSource();

        hsqlDatasource.setUrl(createUrl());
        hsqlDatasource.setUser("sa");
        hsqlDatasource.setPassword("dstorepass");

        return hsqlDatasource;
    }

    /**
     * Walks the whole tree, including the root directory, writing directories as empty entries
     * ending in '/' and files with their content. An IOException is logged, then rethrown
     * unchecked so it can leave the forEach lambda; the caller catches UncheckedIOException.
     */
    private void zipDirectory(Path sourceDirPath, Path zipPath) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath)); // ensure ZipOutputStream is closed
            Stream<Path> fileWalk = Files.walk(sourceDirPath)) { // ensure Files.walk is closed
            fileWalk.forEach(path -> {
                try {
                    // Normalize to '/' for zip entries
                    String zipEntryName = sourceDirPath.relativize(path).toString().replace("\\", "/");
                    // Zip entries mark directories by a trailing '/'; without it an empty
                    // directory would be read back as an empty file.
                    if (Files.isDirectory(path)) {
                        zipEntryName = zipEntryName.endsWith("/") ? zipEntryName : zipEntryName + "/";
                    }

                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zos.putNextEntry(zipEntry);

                    // If it's a file (not a directory), write its contents to the zip entry
                    if (!Files.isDirectory(path)) {
                        // Streams the file into the open entry; only one entry is open at a time,
                        // so it must be closed before the next putNextEntry.
                        Files.copy(path, zos);
                    }

                    zos.closeEntry();
                } catch (IOException ioe) {
                    logError("Error processing " + path, ioe);
                    throw new UncheckedIOException(ioe);
                }
            });
        }

        logDebug("Zipped directory: %s to: %s".formatted(sourceDirPath, zipPath));
    }

    /**
     * The second argument is the full target file path, not a directory; only its parent is
     * created.
     */
    private void moveZipFile(Path zipFilePath, Path targetDirPath) throws IOException {
        Files.createDirectories(targetDirPath.getParent());
        Files.move(zipFilePath, targetDirPath, StandardCopyOption.REPLACE_EXISTING);

        logDebug("Moved zip file: %s to: %s".formatted(zipFilePath, targetDirPath));
    }

    /**
     * Removes the legacy directory and its contents; called only after the archive has been moved.
     */
    private void deleteDirectory(Path directoryPath) throws IOException {
        FileUtils.deleteDirectory(directoryPath.toFile());

        logDebug("Deleted directory: %s".formatted(directoryPath));
    }
}
