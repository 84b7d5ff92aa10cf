package com.garvozo.ignition.gateway.storeforward.engine;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.PollingBlockingTask;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.DataConsumer;
import com.garvozo.ignition.gateway.storeforward.EngineFileOperations;
import com.garvozo.ignition.gateway.storeforward.Reader;
import com.garvozo.ignition.gateway.storeforward.RedundancyFilter;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManagerImpl;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.util.PersistentFlavorUtils;
import com.garvozo.ignition.gateway.storeforward.pipeline.PipelineInformation;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineIdMasker;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.storeforward.resource.StoreAndForwardEngineSettings;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;
import com.garvozo.ignition.gateway.storeforward.sinks.PruneSink;
import com.garvozo.ignition.gateway.storeforward.stores.DataStore;
import com.garvozo.ignition.gateway.storeforward.stores.DataStoreFactory;
import com.garvozo.ignition.gateway.storeforward.stores.MemoryStore;
import com.garvozo.ignition.gateway.storeforward.stores.SQLiteDataStore;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataStoreInformation;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;
import com.garvozo.ignition.gateway.storeforward.strategy.StorageMaintenancePolicy;
import com.garvozo.ignition.gateway.storeforward.transaction.ForwardTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
public class PipelineEngine implements StoreAndForwardEngine {

    // Used both for the engine-wide flush and for each pipeline's wait for in-flight tasks.
    private static final int SHUTDOWN_TIMEOUT_MS = 15000;
    private static final UnaryOperator<String> PIPELINE_INACTIVITY_TASK_NAME =
        (id) -> "pipeline-inactivity-check[%s]".formatted(id);

    private final AtomicInteger quarantineIdGenerator = new AtomicInteger(1);
    private final Map<PersistentFlavor<?>, PipelineContainer<?>> pipelineContainers = new ConcurrentHashMap<>();

    private final LoggerEx log;
    private final GatewayContext context;
    private final DataStoreFactory storeFactory;
    private final RedundancyFilter redundancyFilter;
    private final Path fileDirectory;
    private final String engineId;
    private final StorageKey storageKey;
    private final String engineMetricPrefix;
    private final Meter storeMetric;
    private final Meter forwardMetric;
    private final Meter droppedMetric;

    private StoreAndForwardEngineSettings config;

    private volatile EngineManifest manifest;
    private final Object manifestLock = new Object();

    /**
     * Serializes lifecycle mutations (register/deregister, rename, delete) against shutdown.
     *
     * <p>Fair: lifecycle operations must eventually run; fairness prevents shutdown from being
     * starved by a stream of renames/deletes.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock(true);

    /**
     * Maps old storage keys to new storage keys for sinks involved in rename operations, so that in-flight writes
     * still using the old key reach the new pipeline. Each entry carries a timestamp so that it can be evicted
     * once it is older than {@link #STALE_KEY_MAPPING_TTL}.
     */
    private record StaleKeyMapping(StorageKey newKey, Instant createdAt) {}
    // Redirects for renamed sinks last 5 minutes, measured from the rename.
    private static final Duration STALE_KEY_MAPPING_TTL = Duration.ofMinutes(5);
    private final ConcurrentHashMap<StorageKey, StaleKeyMapping> staleKeyMappings = new ConcurrentHashMap<>();

    private @Nullable Timeline forwardSchedule;
    private PollingBlockingTask pipelineScanTask;
    private ExecutorService pipelineScanService;
    private ExecutorService maintenanceExecutorService;
    protected ScheduledThreadPoolExecutor forwardExecutorService;
    protected Clock clock;
    protected volatile boolean started;

    public PipelineEngine(GatewayContext context, String engineId, DataStoreFactory storeFactory,
            StoreAndForwardEngineSettings config) {
        this.context = context;
        this.engineId = engineId;
        // The engine's own key uses its id as both engine and sink id.
        this.storageKey = StorageKey.repeated(engineId);
        this.engineMetricPrefix = "storeforward." + engineId.toLowerCase();

        this.storeFactory = storeFactory;
        this.config = config;
        this.forwardSchedule = config.createForwardingSchedule();
        this.manifest = EngineManifest.from(engineId);
        this.redundancyFilter = new RedundancyFilter(context.getRedundancyManager());
        this.log = LoggerEx.newBuilder()
            .mdcContext("engine", engineId)
            .build("store.forward.engine." + engineId.toLowerCase());

        fileDirectory = EngineFileOperations.resolveEngineDir(getManager().getEngineRootDirectory(),
            storageKey.engineId());

        storeMetric = new MetricBuilder().registry(context.getMetricRegistry())
                .name(engineMetricPrefix, "store-throughput")
                .units("datapoints/second")
                .description("engine-store-throughput")
                .getOrAddMeter();

        forwardMetric = new MetricBuilder().registry(context.getMetricRegistry())
                .name(engineMetricPrefix, "forward-throughput")
                .units("datapoints/second")
                .description("engine-forward-throughput")
                .getOrAddMeter();

        droppedMetric = new MetricBuilder().registry(context.getMetricRegistry())
                .name(engineMetricPrefix, "dropped-throughput")
                .units("datapoints/second")
                .description("engine-dropped-throughput")
                .getOrAddMeter();
    }

    // #Section: Lifecycle Methods
    @Override
    public void startup() {
        started = true;
        clock = Clock.systemUTC();
        pipelineScanTask = new PollingBlockingTask(context.getScheduledExecutorService(), getPipelineScanService(),
                this::scanPipelines, config.getScanRateMs(), TimeUnit.MILLISECONDS,
                "sf-pipeline-scan-" + storageKey.engineId());

        // Runs every 60 minutes after an initial 60-minute delay.
        context.getExecutionManager().registerWithInitialDelay("store-forward",
                PIPELINE_INACTIVITY_TASK_NAME.apply(storageKey.engineId()), this::pipelineValidationCheck, 60,
                TimeUnit.MINUTES, 60);

        pipelineScanTask.startup();

        // The manifest must be loaded before containers are built from it.
        readLocalManifest();
        createInitialPipelineContainers();
        // The legacy upgrade runs on its own daemon thread, so startup does not wait for it.
        maybeUpgradeLegacyData();

        log.infof("Store and forward engine '%s' started up.", engineId);
    }

    @Override
    public void shutdown() {
        log.debugf("Shutting down engine.");
        // Clearing started first makes storeData reject new data, so no new data arrives during
        // shutdown.
        started = false;

        // The write lock waits for in-flight stores and registrations, which hold the read lock,
        // before containers are torn down.
        lifecycleLock.writeLock().lock();
        try {
            writeManifest();
            context.getExecutionManager().unRegister("store-forward",
                PIPELINE_INACTIVITY_TASK_NAME.apply(storageKey.engineId()));

            if (pipelineScanTask != null) {
                try {
                    pipelineScanTask.shutdown();
                    // Outstanding forward, store and prune tasks are given up to 15 s to finish
                    // before the executors are forced down.
                    finishAllTasks(SHUTDOWN_TIMEOUT_MS);
                    getPipelineScanService().shutdownNow();
                    getForwardExecutorService().shutdownNow();
                } catch (Exception ex) {
                    log.error("Error shutting down scan task and flushing events.", ex);
                }
            }

            List<PipelineContainer<?>> copyContainers;
            // The map is snapshotted and cleared under its monitor, so pipelines are shut down
            // outside it and a concurrent search sees an empty engine.
            synchronized (pipelineContainers) {
                copyContainers = new ArrayList<>(pipelineContainers.values());
                pipelineContainers.clear();
            }
            copyContainers.forEach(PipelineContainer::shutdown);
            staleKeyMappings.clear();
            context.getMetricRegistry().removeMatching(MetricFilter.startsWith(engineMetricPrefix));
        } finally {
            lifecycleLock.writeLock().unlock();
        }

        log.infof("Store and forward engine '%s' shut down.", engineId);
    }

    @Override
    public void configure(StoreAndForwardEngineSettings config) {
        log.debugf("Updating configuration settings.");
        long oldScanRate = this.config.getScanRateMs();
        long newScanRate = config.getScanRateMs();
        if (pipelineScanTask != null && oldScanRate != newScanRate) {
            log.debugf("Updating pipeline scan rate from %dms to %dms.", oldScanRate, newScanRate);
            pipelineScanTask.setRate(newScanRate, TimeUnit.MILLISECONDS);
        }

        this.config = config;
        this.forwardSchedule = config.createForwardingSchedule();

        log.debugf("Engine configured, forwardRateMs%s, batchRate=%s, timeThreshold=%s, dataThresholdMs=%s, " +
                "schedule=%s",
                config.getForwardRateMs(),
                config.getBatchSize(),
                config.getTimeThresholdMs(),
                config.getDataThreshold(),
                forwardSchedule
        );
    }

    @Override
    public void handleSinkLifecycleEvent(SinkLifecycleEvent event) {
        if (event instanceof SinkLifecycleEvent.SinkRenamed renamed) {
            handleSinkRenamed(renamed);
        } else if (event instanceof SinkLifecycleEvent.SinkDeleted deleted) {
            handleSinkDeleted(deleted);
        }
    }

    /**
     * When a sink is renamed, we need to:
     * 1. Remove the old pipeline from the container
     * 2. Add a mapping from old key to new key for in-flight data/timing races
     *
     * @param renamed the rename event
     */
    private void handleSinkRenamed(SinkLifecycleEvent.SinkRenamed renamed) {
        StorageKey oldStorageKey = renamed.oldStorageKey();
        String newSinkId = renamed.newSinkId();
        PersistentFlavor<?> flavor = renamed.flavor();
        String oldSinkId = oldStorageKey.sinkId();
        StorageKey newStorageKey = StorageKey.of(oldStorageKey.engineId(), newSinkId);
        log.infof("Handling sink rename from '%s' to '%s' for flavor '%s'", oldSinkId, newSinkId, flavor.signature());

        PersistentFlavor<?> containerFlavor = resolveToContainerFlavor(flavor);

        lifecycleLock.writeLock().lock();
        try {
            Optional<? extends PipelineContainer<?>> containerOpt = expandedPipelineSearch(containerFlavor);

            if (containerOpt.isPresent()) {
                PipelineContainer<?> container = containerOpt.get();
                // The old pipeline is shut down and its store released before its directory is
                // renamed, so no open file blocks the move.
                container.removePipeline(oldStorageKey);
                storeFactory.removeStore(containerFlavor, oldStorageKey);
            }

            // Move the sink's files to the new location.
            String systemTypeDirName = EngineFileOperations.toSystemTypeDirName(flavor);
            try {
                EngineFileOperations.renameSinkDirectory(fileDirectory, systemTypeDirName, oldSinkId, newSinkId);
            } catch (IOException e) {
                log.errorf("Error renaming sink directory for system type '%s' from '%s' to '%s'",
                    systemTypeDirName, oldSinkId, newSinkId, e);
            }

            Set<String> affectedSignatures = getManager().computeAffectedFlavorSignatures(flavor);
            synchronized (manifestLock) {
                manifest = manifest.withRenamedSinkIdForFlavors(affectedSignatures,
                    oldSinkId, newSinkId);
                writeManifest();
            }

            if (containerOpt.isPresent()) {
                PipelineContainer<?> container = containerOpt.get();
                Pipeline<?> pipeline = container.getOrCreatePipeline(newStorageKey);
                if (!pipeline.started) {
                    pipeline.startup();
                }
                adjustThreadPoolSize();
            }

            // Update stale key mappings already pointing at the old key, and register a direct
            // mapping from old key to new key. The timestamp lets resolveStorageKey evict the
            // mapping once it has expired.
            final Instant now = clock.instant();
            // Chained renames (A→B, then B→C) are collapsed so that A resolves directly to C in
            // one step.
            staleKeyMappings.replaceAll((k, v) ->
                v.newKey().equals(oldStorageKey) ? new StaleKeyMapping(newStorageKey, now) : v);
            staleKeyMappings.put(oldStorageKey, new StaleKeyMapping(newStorageKey, now));
            log.debugf("Installed stale key mapping '%s' -> '%s' for in-flight data", oldStorageKey, newStorageKey);
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    /**
     * When a sink is deleted, we need to:
     * 1. Remove the pipeline from the container
     * 2. Delete the sink's directory
     *
     * @param deleted the deletion event
     */
    private void handleSinkDeleted(SinkLifecycleEvent.SinkDeleted deleted) {
        StorageKey storageKey = deleted.storageKey();
        PersistentFlavor<?> flavor = deleted.flavor();
        String sinkId = storageKey.sinkId();

        log.infof("Handling sink deletion for '%s' in engine '%s' for flavor '%s'",
            sinkId, storageKey.engineId(), flavor.signature());

        PersistentFlavor<?> containerFlavor = resolveToContainerFlavor(flavor);

        lifecycleLock.writeLock().lock();
        try {
            Optional<? extends PipelineContainer<?>> containerOpt = expandedPipelineSearch(containerFlavor);

            if (containerOpt.isPresent()) {
                PipelineContainer<?> container = containerOpt.get();
                container.removePipeline(storageKey);
                storeFactory.removeStore(containerFlavor, storageKey);
            }

            // Remove the sink's files.
            String systemTypeDirName = EngineFileOperations.toSystemTypeDirName(flavor);
            try {
                EngineFileOperations.deleteSinkDirectory(fileDirectory, systemTypeDirName, sinkId);
            } catch (IOException e) {
                log.errorf("Error deleting sink directory for system type '%s' sink '%s'",
                    systemTypeDirName, sinkId, e);
            }

            Set<String> affectedSignatures = getManager().computeAffectedFlavorSignatures(flavor);
            synchronized (manifestLock) {
                manifest = manifest.withRemovedSinkForFlavors(affectedSignatures, sinkId);
                writeManifest();
            }

            if (containerOpt.isPresent()) {
                adjustThreadPoolSize();
            }

            // Mappings redirecting into a deleted sink are dropped so late data for it is not sent
            // to a removed pipeline.
            staleKeyMappings.entrySet().removeIf((e) -> e.getValue().newKey().equals(storageKey));
            staleKeyMappings.remove(storageKey);
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    @Override
    public <T extends PersistentData> void registerDataSink(DataSink<T> sink) {
        log.debugf("Registering data sink '%s'", sink);
        lifecycleLock.readLock().lock();
        try {
            ensurePipelineContainer(sink.getSupportedFlavor(), sink.getInfo().storageKey(), sink.isEngineBound())
                    .addPipelineSink(sink);

            // Clear any stale key mappings that target the newly registered storage key.
            StorageKey registeredKey = sink.getInfo().storageKey();
            // Once the real sink for the new key is registered, redirects toward it are no longer
            // needed.
            final boolean isOldMappingRemoved = staleKeyMappings.entrySet()
                    .removeIf((e) -> e.getValue().newKey().equals(registeredKey));
            if (isOldMappingRemoved) {
                log.debugf("Cleared stale key mapping(s) targeting '%s' after sink registration", registeredKey);
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public <T extends PersistentData> void unregisterDataSink(DataSink<T> sink) {
        log.debugf("Unregistering data sink '%s'", sink);
        lifecycleLock.readLock().lock();
        try {
            StorageKey sinkStorageKey = sink.getInfo().storageKey();
            PersistentFlavor<T> flavor = sink.getSupportedFlavor();
            @SuppressWarnings("unchecked") PipelineContainer<T> pipelineContainer =
                expandedPipelineSearch(resolveToContainerFlavor(flavor)).orElse(null);

            if (pipelineContainer == null) {
                log.debugf("Unable to unregister data sink. Flavor is not registered with engine. [flavor=%s, " +
                                "storageKey=%s]", flavor.signature(), sinkStorageKey);
                return;
            }

            if (!pipelineContainer.removePipelineSink(sink)) {
                log.debugf("Unable to unregister data sink. Sink is not registered with pipeline container. " +
                                "[flavor=%s, storageKey=%s]",
                        flavor.signature(), sinkStorageKey);
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public <T extends PersistentData> void unregisterDataSink(PersistentFlavor<T> flavor) {
        log.debugf("Unregistering data sink for flavor '%s'", flavor);
        lifecycleLock.readLock().lock();
        try {
            Optional<PipelineContainer<T>> pipeline = expandedPipelineSearch(flavor);

            if (pipeline.isEmpty()) {
                log.warnf("Unable to unregister data sink for flavor '%s'. Sink not found.", flavor);
                return;
            }

            pipeline.get().removePipelineSinks();
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public boolean isAccepting() {
        return started;
    }

    @Override
    public EngineManifest getEngineManifest() {
        return manifest;
    }

    @Override
    public EngineInformation getEngineInformation() {
        List<PipelineInformation> pipelineInfoList = getAllPipelines().map(Pipeline::getPipelineInformation).toList();

        // calculate information about pending and quarantined data from the pipelines
        int pendingSum = 0;
        int quarantinedSum = 0;
        for (PipelineInformation information : pipelineInfoList) {
            pendingSum += information.primaryStoreInfo().pendingSummary().totalCount();
            quarantinedSum += information.primaryStoreInfo().quarantineSummary()
                    .map(DataSummary::totalCount).orElse(0);
            pendingSum += information.secondaryStoreInfo()
                    .map(storeInfo -> storeInfo.pendingSummary().totalCount())
                    .orElse(0);
            quarantinedSum += information.secondaryStoreInfo()
                    .map(storeInfo -> storeInfo.quarantineSummary().map(DataSummary::totalCount).orElse(0))
                    .orElse(0);
        }

        // create the engine information
        return EngineInformation.newBuilder()
                .engineId(engineId)
                .engineStatus(getEngineStatus())
                .storeMetric(storeMetric)
                .forwardMetric(forwardMetric)
                .totalPending(pendingSum)
                .totalDropped((int) droppedMetric.getCount())
                .totalQuarantined(quarantinedSum)
                .pipelineInformation(pipelineInfoList)
                .build();
    }

    @Override
    public <T extends PersistentData> QualityCode validateFlavor(PersistentFlavor<T> flavor) {
        boolean match = pipelineContainers.values().stream()
                .anyMatch(pipelineContainer -> pipelineContainer.isFlavorValid(flavor));
        return match ? QualityCode.Good : QualityCode.Bad_NotFound;
    }

    // #Section: Data Management
    @Override
    public <T extends PersistentData> void storeData(PersistentDataBundle<T> dataBatch) throws DataStorageException {
        if (!started) {
            throw new IllegalStateException("Attempted to store data before the engine has been started.");
        }

        // An empty batch returns without taking the lock or creating a pipeline.
        if (dataBatch.data().isEmpty()) {
            return;
        }

        lifecycleLock.readLock().lock();
        try {
            PersistentFlavor<T> flavor = dataBatch.getFlavor();
            List<T> data = dataBatch.data();

            // Redirect data still addressed to the old key of a renamed sink
            StorageKey originalKey = dataBatch.storageKey();
            StorageKey dataStorageKey = resolveStorageKey(originalKey);
            // A false return means the memory maintenance policy rejected the batch. The batch has
            // already been counted as dropped.
            if (!storeData(flavor, dataStorageKey, data)) {
                throw new DataStorageException("Error encountered while storing to engine '%s' due to prevention " +
                        "maintenance policies. Data was not stored in the following pipeline: %s"
                    .formatted(engineId, createPipelineId(flavor, dataStorageKey)));
            }
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Stores data to the pipeline container. Returns false if storage is prevented by the maintenance policy.
     */
    private <T extends PersistentData> boolean storeData(PersistentFlavor<T> flavor, StorageKey storageKey,
            List<T> data) throws DataStorageException {
        PipelineContainer<T> pipelineContainer = ensurePipelineContainer(flavor, storageKey);
        int dataSize = PersistentDataUtil.size(data);

        // When no pipeline exists under the key, storage is never prevented.
        if (pipelineContainer.isStoragePrevented(storageKey)) {
            droppedMetric.mark(dataSize);
            return false;
        }

        log.debugf("Storing data '%s' to pipeline container '%s'.", storageKey, flavor);
        pipelineContainer.storeData(storageKey, data);
        storeMetric.mark(dataSize);
        return true;
    }

    /**
     * Resolves a storage key against stale mappings installed by {@link #handleSinkRenamed}.
     * When a sink has been renamed, callers may still hold the old storage key. The mapping
     * redirects their data to the new pipeline so it is not dropped.
     *
     * <p>Mappings older than {@link #STALE_KEY_MAPPING_TTL} are evicted here.
     */
    private StorageKey resolveStorageKey(StorageKey key) {
        // Check if there's a stale mapping for this key. If the key was renamed, we use the new key
        // to avoid dropping data.
        StaleKeyMapping mapping = staleKeyMappings.get(key);
        if (mapping == null) {
            return key;
        }

        // If this mapping is older than our TTL, we evict it before resolving.
        Duration elapsed = Duration.between(mapping.createdAt(), clock.instant());
        // After 5 minutes the mapping is removed and the old key is used as is. This can create a
        // new pipeline under the old key.
        if (elapsed.compareTo(STALE_KEY_MAPPING_TTL) > 0) {
            staleKeyMappings.remove(key); // Target the specific key we were checking
            log.debugf("Evicted expired stale key mapping for '%s'", key);
            return key;
        }

        log.debugf("Resolved stale storage key '%s' -> '%s' for in-flight data", key, mapping.newKey());
        return mapping.newKey();
    }

    @Override
    public List<QuarantinedDataInfo> getQuarantinedDataInfo() {
        return getAllPipelines()
                .flatMap(pipeline -> pipeline.getQuarantinedDataInfo().stream())
                .toList();
    }

    @Override
    public int getQuarantinedCount() {
        return getAllPipelines().mapToInt(Pipeline::getQuarantinedCount).sum();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void storeQuarantined(List<PersistentDataBundle<PersistentData>> data, Exception failureReason)
            throws Exception {
        if (!started) {
            throw new IllegalStateException("Attempted to store quarantine data before the pipeline has been started.");
        }

        for (PersistentDataBundle<PersistentData> persistentDataBundle : data) {
            StorageKey dataStorageKey = resolveStorageKey(persistentDataBundle.storageKey());
            PersistentFlavor<PersistentData> flavor = persistentDataBundle.getFlavor();
            Optional<PipelineContainer<PersistentData>> pipelineContainer = expandedPipelineSearch(flavor);
            List<PersistentData> groupedDataList = persistentDataBundle.data();
            if (pipelineContainer.isEmpty()) {
                throw new Exception("Pipeline doesn't exist for associated data flavor '%s'! Unable to store!"
                        .formatted(flavor));
            } else {
                pipelineContainer.get().storeQuarantined(dataStorageKey, groupedDataList, failureReason);
            }
        }
    }

    @Override
    public void retryQuarantined(List<Integer> quarantinedDataIds) {
        doQuarantineAction(quarantinedDataIds, (id, provider) -> provider.retryQuarantined(id));
    }

    @Override
    public void deleteQuarantined(List<Integer> quarantinedDataIds) {
        doQuarantineAction(quarantinedDataIds, (id, provider) -> provider.deleteQuarantined(id));
    }

    @Override
    public List<PersistentDataBundle<PersistentData>> retrieveQuarantined(List<Integer> quarantinedDataIds) {
        ArrayList<PersistentDataBundle<PersistentData>> results = new ArrayList<>();
        // Quarantine ids carry the pipeline's quarantine id. Index groups them by that id so each
        // pipeline gets only its own normalized ids.
        Map<Integer, List<Integer>> byPipeline = QuarantineIdMasker.index(quarantinedDataIds);
        byPipeline.forEach((pipelineId, normalizedQuarantineIds) -> {
            Pipeline<PersistentData> pipeline = getPipelineForQuarantinedId(pipelineId);
            if (pipeline != null) {
                StorageKey pipelineStorageKey = pipeline.getStorageKey();
                PersistentDataBundle<PersistentData> taggedData = PersistentDataBundle.ofList(pipelineStorageKey,
                        pipeline.retrieveQuarantined(normalizedQuarantineIds));
                results.add(taggedData);
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                        "Cannot locate pipeline for quarantined data id. Some data will not be processed.");
            }
        });
        return results;
    }

    protected void doQuarantineAction(List<Integer> ids, BiConsumer<List<Integer>, QuarantineInterface<?>>
            providerAction) {
        Map<Integer, List<Integer>> byPipeline = QuarantineIdMasker.index(ids);
        byPipeline.forEach((pipelineId, valueIds) -> {
            Pipeline<PersistentData> pipeline = getPipelineForQuarantinedId(pipelineId);
            if (pipeline != null) {
                // A copy is passed, so the provider may change its list without affecting the
                // index.
                providerAction.accept(new ArrayList<>(valueIds), pipeline);
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                        "Cannot locate pipeline for quarantined data id. Some data will not be processed.");
            }
        });
    }

    // #Section: Utils
    private EngineStatus getEngineStatus() {
        if (!started) {
            // A stopped engine reports an error status with no message.
            return EngineStatus.erroredStatus(null);
        }

        boolean noneAccepting = getAllPipelines().noneMatch(Pipeline::isSinkAccepting);
        if (noneAccepting) {
            return EngineStatus.storageOnlyStatus(
                    new LocalizedString("StoreAndForward.Errors.DataSinks.NoneAccepting")
            );
        }

        if (isForwardScheduled()) {
            return EngineStatus.fullyOperationStatus();
        }

        // isForwardScheduled returns true for a null schedule, so reaching here means the schedule
        // is not null.
        Objects.requireNonNull(forwardSchedule, "forwardSchedule is null");
        LocalizedString notScheduledMessage = new LocalizedString("StoreAndForward.NotScheduled",
                forwardSchedule.getStyle().toDateForStyle(forwardSchedule.nextEvent(forwardSchedule.getStyle()
                        .toLongForStyle(clock.millis()))));
        return EngineStatus.storageOnlyStatus(notScheduledMessage);
    }

    protected void markForwardMetric(int count) {
        forwardMetric.mark(count);
    }

    private void createInitialPipelineContainers() {
        Map<String, Collection<StorageKey>> storageKeysByFlavor = manifest.getStorageKeysByFlavor();

        if (storageKeysByFlavor.isEmpty()) {
            log.debugf("No flavors contained within engine manifest. Skipping initial pipeline creation.");
            return;
        }

        log.debugf("Creating initial pipeline containers...");

        // Signatures with no known flavor are dropped here, so their storage keys get no pipeline.
        Map<PersistentFlavor<?>, Set<String>> signaturesByContainer = groupSignaturesByContainerFlavor(storageKeysByFlavor.keySet());

        signaturesByContainer.forEach((containerFlavor, signatures) -> {
            PipelineContainer<?> pipelineContainer = getOrCreatePipelineContainer(containerFlavor);
            signatures.stream()
                    .flatMap(signature -> storageKeysByFlavor.get(signature).stream())
                    .forEach(pipelineContainer::getOrCreatePipeline);
            if (!pipelineContainer.isStarted()) {
                pipelineContainer.startup();
            }
        });

        // Bound sinks are registered only after the containers exist, so registration finds them.
        getManager().maybeRegisterBoundSinks(storageKey.engineId(), signaturesByContainer.keySet());
        adjustThreadPoolSize();
    }

    private Map<PersistentFlavor<?>, Set<String>> groupSignaturesByContainerFlavor(Set<String> signatures) {
        StoreAndForwardManagerImpl manager = getManager();

        return signatures.stream()
                .map(sig -> manager.lookupFlavor(sig).map(flavor -> Map.entry(sig, flavor)))
                .flatMap(Optional::stream)
                .collect(Collectors.groupingBy(
                        entry -> resolveToContainerFlavor(entry.getValue()),
                        Collectors.mapping(Map.Entry::getKey, Collectors.toSet())
                ));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private PipelineContainer<?> getOrCreatePipelineContainer(PersistentFlavor<?> flavor) {
        synchronized (pipelineContainers) {
            return (PipelineContainer<?>) expandedPipelineSearch(flavor)
                    .orElseGet(() -> {
                        PipelineContainer<?> newContainer = new PipelineContainer<>(flavor);
                        pipelineContainers.put((PersistentFlavor) flavor, (PipelineContainer) newContainer);
                        return (PipelineContainer) newContainer;
                    });
        }
    }

    private StoreAndForwardManagerImpl getManager() {
        return (StoreAndForwardManagerImpl) context.getStoreAndForwardManager();
    }

    /**
     * Resolves a flavor to its container flavor, which may differ from the flavor itself. Falls back to the
     * flavor itself if no container is found.
     */
    private <T extends PersistentData> PersistentFlavor<T> resolveToContainerFlavor(PersistentFlavor<T> flavor) {
        return getManager().findContainerFor(flavor)
            .map(container -> (PersistentFlavor<T>) container)
            .orElse(flavor);
    }

    <T extends PersistentData> PipelineContainer<T> ensurePipelineContainer(PersistentFlavor<T> flavor,
            StorageKey storageKey) {
        // A key whose sink id equals the engine id is treated as engine-bound.
        boolean inferredEngineBound = storageKey.engineId().equals(storageKey.sinkId());
        return ensurePipelineContainerInternal(flavor, storageKey, inferredEngineBound, false);
    }

    <T extends PersistentData> PipelineContainer<T> ensurePipelineContainer(PersistentFlavor<T> flavor,
            StorageKey storageKey, boolean engineBound) {
        return ensurePipelineContainerInternal(flavor, storageKey, engineBound, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends PersistentData> PipelineContainer<T> ensurePipelineContainerInternal(PersistentFlavor<T> flavor,
            StorageKey storageKey, boolean engineBound, boolean forceManifestUpdate) {
        boolean pipelineCreated = false;
        PipelineContainer<T> container;
        PersistentFlavor<T> containerFlavor;

        synchronized (pipelineContainers) {
            // A new container is put into the map only when it gains a pipeline. A search that
            // finds nothing creates a container that is discarded unless a pipeline is added.
            container = expandedPipelineSearch(flavor)
                .orElseGet(() -> new PipelineContainer<>(resolveToContainerFlavor(flavor)));
            containerFlavor = container.flavor;

            if (!container.isPipelinePresent(storageKey)) {
                log.debugf("Creating pipeline '%s' for container '%s'", storageKey, containerFlavor.signature());
                container.getOrCreatePipeline(storageKey);
                // Before engine startup, containers stay unstarted so startup can start them all
                // together.
                if (started && !container.isStarted()) {
                    container.startup();
                }
                pipelineContainers.put((PersistentFlavor) containerFlavor, (PipelineContainer) container);
                pipelineCreated = true;
            }
        }

        String flavorSignature = containerFlavor.signature();
        synchronized (manifestLock) {
            // An explicit sink registration overwrites the manifest entry, for example to record
            // engineBound. Inferred registration only fills in missing pairs.
            boolean manifestChanged = forceManifestUpdate
                ? manifest.addFlavorStoragePair(flavorSignature, storageKey, engineBound)
                : manifest.addFlavorStoragePairIfAbsent(flavorSignature, storageKey, engineBound);
            if (manifestChanged) {
                writeManifest();
            }
        }

        if (pipelineCreated) {
            adjustThreadPoolSize();
        }
        return container;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    <T extends PersistentData> void forcePipelineActive(PersistentFlavor<T> flavor) {
        expandedPipelineSearch(flavor)
            .ifPresent(PipelineContainer::activatePipelines);
    }

    private Stream<Pipeline<?>> getAllPipelines() {
        return pipelineContainers.values().stream()
                .flatMap(pipelineContainer -> pipelineContainer.getPipelines().stream());
    }

    /**
     * Adjusts the forward thread pool size of this engine based on the number of active pipelines.
     */
    private void adjustThreadPoolSize() {
        ScheduledThreadPoolExecutor executorService = getForwardExecutorService();
        int currentCoreSize = executorService.getCorePoolSize();
        int newCoreSize = calculateForwardPoolSize();

        // The maximum pool size has no effect otherwise since our executor is backed by an unbounded queue, and
        // it cannot be set to `0`. To keep it synced with the core pool size, we set it to the new core pool size
        // or to `1` if the new core size is `0`. The latter case happens when the engine has no active pipelines.
        int newMaxSize = Math.max(1, newCoreSize);

        log.tracef("Adjusting forward thread pool size. New size: %d, Current size: %d", newCoreSize, currentCoreSize);

        if (newCoreSize == currentCoreSize) {
            log.tracef("Forward thread pool size is already at %d. No adjustment needed.", newCoreSize);
            return;
        }

        // If we are reducing the pool size, reduce the core pool size first so it never exceeds the maximum
        if (newCoreSize < currentCoreSize) {
            log.tracef("Reducing forward thread pool size to %d.", newCoreSize);
            executorService.setCorePoolSize(newCoreSize);
            executorService.setMaximumPoolSize(newMaxSize);
        }

        // If we are increasing the pool size, increase the maximum pool size first so the core never exceeds it
        if (newCoreSize > currentCoreSize) {
            log.tracef("Increasing forward thread pool size to %d.", newCoreSize);
            executorService.setMaximumPoolSize(newMaxSize);
            executorService.setCorePoolSize(newCoreSize);
        }
    }

    StoreAndForwardEngineSettings getConfiguration() {
        return config;
    }

    private void maybeUpgradeLegacyData() {
        // Check if any legacy HSQLDB data exists, and upgrade it on a background thread if found.
        LegacyHsqlCacheUpgrader converter = new LegacyHsqlCacheUpgrader(context, this, storeFactory);
        Thread thread = new Thread(converter, "sf-engine[" + storageKey.engineId() + "]-legacy-upgrade");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) ->
                LoggerFactory.getLogger(PipelineEngine.class)
                        .error("Uncaught Exception on LegacyUpgrade thread!", e));
        TPC.setSystem(thread, "store-forward");

        thread.start();
    }

    private boolean isForwardScheduled() {
        // No schedule, or a schedule with no segments, means forwarding is always allowed.
        return forwardSchedule == null || forwardSchedule.getSegments().isEmpty()
                || forwardSchedule.covered(forwardSchedule.getStyle().toLongForStyle(clock.millis()));
    }

    /**
     * Searches for a pipeline in the internal map that matches and supports the provided
     * flavor. Allows fuzzy searching to handle flavor inheritance.
     *
     * @param flavor the flavor to search with
     * @return an optional pipeline container, which is empty if no matches were found
     */
    @SuppressWarnings({"unchecked", "rawtypes", "OptionalUsedAsFieldOrParameterType"})
    private <T extends PersistentData> Optional<PipelineContainer<T>> expandedPipelineSearch(PersistentFlavor<T> flavor) {
        synchronized (pipelineContainers) {
            return PersistentFlavorUtils.findMatchingFlavor(flavor, pipelineContainers.keySet())
                    .map(fl -> (PipelineContainer) pipelineContainers.get(fl));
        }
    }

    // #Section: Protected and package-private methods
    Path getFileDirectory() {
        return fileDirectory;
    }

    /**
     * Writes this engine's manifest to its designated directory in the engine workspace.
     * This should be called any time the flavor/storage key set changes.
     */
    protected void writeManifest() {
        synchronized (manifestLock) {
            File engineDirectory = fileDirectory.toFile();
            // Failing to create the directory skips the write, so the manifest stays in memory
            // only.
            if (!engineDirectory.exists() && !engineDirectory.mkdirs()) {
                log.errorf("Unable to create directory for store & forward engine '%s'", engineId);
                return;
            }

            log.debugf("Writing engine '%s' manifest file to directory '%s'", engineId, engineDirectory.toString());
            File manifestFile = engineDirectory.toPath().resolve("engine_manifest.json").toFile();
            try (FileOutputStream fos = new FileOutputStream(manifestFile)) {
                byte[] manifestData = EngineManifest.toJson(manifest).getBytes(StandardCharsets.UTF_8);
                fos.write(manifestData);
            } catch (Exception ex) {
                log.errorf("Unable to write store & forward engine manifest: %s", manifestFile, ex);
            }
        }
    }

    /**
     * Reads this engine's local manifest file and sets the manifest.
     * If there is no manifest, the manifest will not be altered, and remains blank (which is the default
     * state until a pipeline is registered).
     */
    protected void readLocalManifest() {
        File engineDirectory = fileDirectory.toFile();
        if (!engineDirectory.exists()) {
            log.debugf("Engine directory doesn't exist for '%s'. Unable to check manifest file.", engineId);
            return;
        }

        log.debugf("Reading local manifest file for '%s' engine.", engineId);
        File manifestFile = engineDirectory.toPath().resolve("engine_manifest.json").toFile();
        if (!manifestFile.exists()) {
            log.debug("Engine manifest file doesn't exist. One will be created during pipeline registration.");
            return;
        }
        synchronized (manifestLock) {
            try (FileInputStream fis = new FileInputStream(manifestFile)) {
                String json = new String(fis.readAllBytes(), StandardCharsets.UTF_8);
                // An unparseable manifest that yields null keeps the current manifest rather than
                // clearing it.
                manifest = Objects.requireNonNullElse(EngineManifest.fromJson(json), manifest);
            } catch (Exception ex) {
                log.errorf("Unable to read store & forward engine manifest: %s", manifestFile, ex);
            }
        }
    }

    protected Future<?> queueForScanThread(Runnable runnable) {
        return getPipelineScanService().submit(() -> {
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error("Unexpected exception running queued task on scan thread.", ex);
            }
        });
    }

    protected Future<?> queueForMaintenanceThread(Runnable runnable) {
        return getMaintenanceExecutorService().submit(() -> {
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error("Unexpected exception running queued task on maintenance thread.", ex);
            }
        });
    }

    protected void finishAllTasks(long timeoutMillis) {
        try {
            ArrayList<CompletableFuture<Void>> futures = new ArrayList<>();
            getAllPipelines().forEach(p -> p.getFutures(futures));

            if (!futures.isEmpty()) {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .get(timeoutMillis, TimeUnit.MILLISECONDS);
            }
            log.debugf("Completed waiting for %d outstanding tasks.", futures.size());
        } catch (InterruptedException e) {
            log.error("Thread was interrupted!", e);
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("Error flushing all tasks.", ex);
        }
    }

    protected void scanPipelines() {
        try {
            log.trace("Running pipeline scan.");
            redundancyFilter.update();
            getAllPipelines()
                    .filter(Pipeline::isScanEligible)
                    .forEach(Pipeline::scan);
        } catch (Exception ex) {
            log.error("Unexpected exception running s/f pipeline scan task.", ex);
        }
    }

    protected void pipelineValidationCheck() {
        try {
            getAllPipelines().forEach(Pipeline::validateForInactivity);
        } catch (Exception e) {
            log.error("Unexpected exception running s/f pipeline validation task.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends PersistentData> @Nullable Pipeline<T> getPipelineForQuarantinedId(Integer id) {
        return pipelineContainers.values().stream()
                .filter(pipelineContainer -> ((PipelineContainer<PersistentData>)pipelineContainer).
                    containsPipelineForQuarantinedId(id))
                .findFirst()
                .flatMap(pipelineContainer -> ((PipelineContainer<T>)pipelineContainer)
                        .getPipelineForQuarantinedId(id))
                .orElse(null);
    }

    protected synchronized ExecutorService getPipelineScanService() {
        if (this.pipelineScanService == null) {
            ThreadFactory threadFactory = r -> {
                // Spaces in the engine id are replaced in the thread name.
                String name = String.format("sf-engine[%s]-scan", StringUtils.replace(storageKey.engineId(), " ", "_"));
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                        LoggerFactory.getLogger(PipelineEngine.class)
                                .error("Uncaught Exception on PipelineScanService thread!", e));
                TPC.setSystem(thread, "store-forward");
                return thread;
            };
            // There is a single scan thread, so completion callbacks and scans run one at a time
            // and the task slots are not reset during a scan.
            pipelineScanService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        return pipelineScanService;
    }

    protected synchronized ScheduledThreadPoolExecutor getForwardExecutorService() {
        if (this.forwardExecutorService == null) {
            ThreadFactory threadFactory = new ThreadFactory() {
                private final AtomicLong threadNumber = new AtomicLong(0);

                @Override
                public Thread newThread(@NonNull Runnable r) {
                    String threadName = String.format("sf-engine[%s]-forward-executor-%s",
                            StringUtils.replace(storageKey.engineId(), " ", "_"),
                            threadNumber.getAndIncrement());
                    Thread thread = new Thread(r, threadName);
                    thread.setDaemon(true);
                    thread.setUncaughtExceptionHandler((t, e) ->
                            LoggerFactory.getLogger(PipelineEngine.class)
                                    .error("Uncaught Exception on ForwardExecutorService thread!", e));
                    TPC.setSystem(thread, "store-forward");
                    return thread;
                }
            };

            int poolSize = calculateForwardPoolSize();
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize, threadFactory) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);

                    // Upon execution, if there's a throwable then the exception should be handled
                    if (t != null) {
                        // Component-level exceptions are already handled in `ForwardTask`.
                        // This only hits if something external to the data storage pipeline happens.
                        LoggerFactory.getLogger(PipelineEngine.class)
                                .error("Uncaught Throwable on ForwardExecutorService thread!", t);
                    }
                }
            };

            // Drop delayed tasks once the executor has been shut down
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            // Keep the maximum pool size in step with the core size; `0` is an invalid maximum.
            executor.setMaximumPoolSize(Math.max(1, poolSize));
            log.tracef("Created forward executor service with pool size %d.", poolSize);

            forwardExecutorService = executor;
        }
        return forwardExecutorService;
    }

    protected synchronized ExecutorService getMaintenanceExecutorService() {
        if (this.maintenanceExecutorService == null) {
            ThreadFactory threadFactory = r -> {
                String name = String.format("sf-engine[%s]-maintenance",
                        StringUtils.replace(storageKey.engineId(), " ", "_"));
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                        LoggerFactory.getLogger(PipelineEngine.class)
                                .error("Uncaught Exception on MaintenanceExecutorService thread!", e));
                TPC.setSystem(thread, "store-forward");
                return thread;
            };
            // There is a single maintenance thread, so prune tasks across all pipelines run one at
            // a time.
            maintenanceExecutorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        return maintenanceExecutorService;
    }

    private int calculateForwardPoolSize() {
        // The legacy setting fixes the pool at 2 threads no matter how many pipelines exist.
        if (SystemProps.SF_ENGINE_LEGACY_FORWARDER.getValue()) {
            log.info("Legacy forwarder threads enabled. Engine will use maximum of 2 threads for forwarding.");
            return 2;
        }
        // Two forward threads per active pipeline container
        int pipelineCount = (int) pipelineContainers.values().stream().filter(PipelineContainer::isActive).count();
        return pipelineCount * 2;
    }

    private String createPipelineId(PersistentFlavor<?> flavor, StorageKey storageKey) {
        String flavorSignature = getManager().findContainerFor(flavor).map(PersistentFlavor::signature)
                .orElse(flavor.signature());
        // The id is lowercased with Locale.ROOT so it is the same under any default locale.
        return (storageKey.engineId() + "/" + flavorSignature + "/" + storageKey.sinkId()).toLowerCase(Locale.ROOT);
    }

    /**
     * A pipeline container houses all of the pipelines for a particular flavor, one pipeline per storage key.
     * <p>
     * Data is forwarded to sinks depending on their configuration and the redundancy mode. See
     * {@link Pipeline#isSinkEligible()} for more information.
     *
     * @param <P> the flavor type that this pipeline is associated with
     */
    class PipelineContainer<P extends PersistentData> {

        private final List<Pipeline<P>> pipelines = new CopyOnWriteArrayList<>();
        private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        private final PersistentFlavor<P> flavor;
        private volatile boolean started = false;

        private PipelineContainer(PersistentFlavor<P> flavor) {
            this.flavor = flavor;
        }

        private boolean isPipelinePresent(StorageKey storageKey) {
            return getPipeline(storageKey) != null;
        }

        private @Nullable Pipeline<P> getPipeline(StorageKey storageKey) {
            readWriteLock.readLock().lock();
            try {
                return pipelines.stream()
                        .filter(pipeline -> pipeline.storageKey.equals(storageKey))
                        .findFirst()
                        .orElse(null);
            } finally {
                readWriteLock.readLock().unlock();
            }
        }

        private Pipeline<P> getOrCreatePipeline(StorageKey storageKey) {
            readWriteLock.writeLock().lock();
            Pipeline<P> pipeline;
            try {
                pipeline = getPipeline(storageKey);
                if (pipeline != null) {
                    return pipeline;
                }

                String pipelineId = createPipelineId(flavor, storageKey);
                pipeline = new Pipeline<>(flavor, storageKey, pipelineId);
                // A pipeline added after the container has started is started right away;
                // otherwise container startup starts it later.
                if (started) {
                    pipeline.startup();
                }
                pipelines.add(pipeline);
            } finally {
                readWriteLock.writeLock().unlock();
            }

            return pipeline;
        }

        private Collection<Pipeline<P>> getPipelines() {
            // Before startup the container exposes no pipelines, so scans, metrics and quarantine
            // lookups skip it.
            return started ? Collections.unmodifiableCollection(pipelines) : List.of();
        }

        private void storeData(StorageKey storageKey, List<P> data) throws DataStorageException {
            Pipeline<P> pipeline = getOrCreatePipeline(storageKey);
            if (!pipeline.started) {
                pipeline.startup();
            }
            pipeline.storeData(data);
        }

        private void startup() {
            readWriteLock.writeLock().lock();
            try {
                pipelines.forEach(Pipeline::startup);
                started = true;
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        private void shutdown() {
            readWriteLock.writeLock().lock();
            try {
                pipelines.forEach(Pipeline::shutdown);
                started = false;
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        private void removePipeline(StorageKey storageKey) {
            readWriteLock.writeLock().lock();
            try {
                Pipeline<P> pipeline = getPipeline(storageKey);
                if (pipeline != null) {
                    pipeline.shutdown();
                    pipelines.remove(pipeline);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        private void addPipelineSink(DataSink<P> dataSink) {
            Pipeline<P> pipeline = getOrCreatePipeline(dataSink.getInfo().storageKey());
            pipeline.setDataSink(dataSink);

            // Sinks registered before the engine starts are attached but not started; container
            // startup is expected to start them later.
            if (!PipelineEngine.this.started) { // ensure the data sink isn't started when it shouldn't be
                return;
            }

            dataSink.startup();
            if (!pipeline.started) {
                pipeline.startup();
            }
        }

        private boolean removePipelineSink(DataSink<P> dataSink) {
            Pipeline<P> pipeline;
            readWriteLock.writeLock().lock();
            try {
                pipeline = pipelines.stream()
                        .filter(p -> p.storageKey.equals(dataSink.getInfo().storageKey()))
                        .findFirst()
                        .orElse(null);
            } finally {
                readWriteLock.writeLock().unlock();
            }

            if (pipeline == null) {
                return false;
            }

            pipeline.shutdownDataSink();
            return true;
        }

        private void activatePipelines() {
            readWriteLock.writeLock().lock();
            try {
                pipelines.forEach(pipeline -> pipeline.updateActivity(true));
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        private void removePipelineSinks() {
            readWriteLock.writeLock().lock();
            try {
                pipelines.forEach(Pipeline::shutdownDataSink);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        private boolean isFlavorValid(PersistentFlavor<?> flavor) {
            // A container is valid if any of its pipelines accepts the flavor.
            return pipelines.stream().anyMatch(pipeline -> pipeline.validateFlavor(flavor).isGood());
        }

        private boolean isActive() {
            return pipelines.stream().anyMatch(Pipeline::isActive);
        }

        private boolean isStarted() {
            return started;
        }

        private Optional<Pipeline<P>> getPipelineForQuarantinedId(int id) {
            return pipelines.stream().filter(pipeline -> pipeline.quarantineId == id).findFirst();
        }

        private boolean containsPipelineForQuarantinedId(int id) {
            return pipelines.stream().anyMatch(pipeline -> pipeline.quarantineId == id);
        }

        private boolean isStoragePrevented(StorageKey storageKey) {
            Pipeline<P> pipeline = getPipeline(storageKey);
            // A missing pipeline never blocks storage.
            return pipeline != null && pipeline.isMemoryStoragePrevented();
        }

        public void storeQuarantined(StorageKey storageKey, List<PersistentData> data, Exception exception) throws Exception {
            Map<StorageKey, List<PersistentData>> groupedByStorageKey = PersistentDataUtil.groupAndFlattenDataByStorageKey(data, storageKey);
            ArrayList<StorageKey> failureStorageKeys = new ArrayList<>();

            for (Map.Entry<StorageKey, List<PersistentData>> groupedEntry : groupedByStorageKey.entrySet()) {
                StorageKey filteredStorageKey = groupedEntry.getKey();
                List<PersistentData> innerData = groupedEntry.getValue();
                Pipeline<P> pipeline = getPipeline(filteredStorageKey);

                if (pipeline == null) {
                    failureStorageKeys.add(filteredStorageKey);
                    continue;
                }

                //unchecked warning is acceptable; this just ensures the list is of the correct type
                //noinspection unchecked
                pipeline.storeQuarantined((List<P>) innerData, exception);
            }

            // Groups with a pipeline are still stored; the exception then reports only the missing
            // keys.
            if (!failureStorageKeys.isEmpty()) {
                throw new Exception("Unable to store all quarantined data due to missing pipeline. Failed storage" +
                        " key: " + failureStorageKeys);
            }
        }
    }

    /**
     * A pipeline in this context is a single flow of data between a store, and a sink. A pipeline contains a
     * {@link MemoryStore}, a {@link DataStore}, and a {@link DataSink}. Incoming data is cached within
     * the memory store. Data is forwarded to the registered data sink, and depending on the configured
     * forwarding policies, can be written to disk for longer term storage.
     *
     * @param <T> the flavor type that this pipeline is associated with
     */
    private class Pipeline<T extends PersistentData> implements DataConsumer<T>, QuarantineInterface<T> {

        /**
         * Pipelines with no activity for one hour are invalidated by the hourly check.
         */
        private static final Long INVALIDATION_TIMEOUT = TimeUnit.HOURS.toMillis(1);
        private static final int MAX_PRUNE_SIZE = 50000;
        private static final String FORWARD_METRIC = "forward-throughput";

        private final String pipelineId;
        private final PersistentFlavor<T> flavor;
        private final Meter forwardMetric;
        private final byte quarantineId;
        private final Object activityLock = new Object();
        private final AtomicBoolean shouldShutdownSink = new AtomicBoolean(false);
        private final AtomicReference<ForwardTask> sinkTask = new AtomicReference<>(null);
        private final AtomicReference<ForwardTask> storeTask = new AtomicReference<>(null);
        private final AtomicReference<ForwardTask> pruneTask = new AtomicReference<>(null);
        private final AtomicReference<CompletableFuture<Void>> sinkFuture = new AtomicReference<>(null);
        private final AtomicReference<CompletableFuture<Void>> storeFuture = new AtomicReference<>(null);
        private final AtomicReference<CompletableFuture<Void>> pruneFuture = new AtomicReference<>(null);
        private final StorageKey storageKey;

        private MemoryStore memoryStore;
        private DataStore<T> diskCache;
        private @Nullable DataSink<T> dataSink;
        private long lastActive;
        private boolean dataExists;
        private volatile boolean started;

        protected Pipeline(PersistentFlavor<T> flavor, StorageKey storageKey, String pipelineId) {
            this.flavor = flavor;
            this.storageKey = storageKey;
            this.pipelineId = pipelineId;
            forwardMetric = new MetricBuilder().registry(context.getMetricRegistry())
                    .name(createPipelineMetricKey(), FORWARD_METRIC)
                    .units("datapoints/second")
                    .getOrAddMeter();
            
            // Ensure that each pipeline has a unique quarantine id that fits into a byte
            quarantineId = (byte) (quarantineIdGenerator.getAndIncrement() & 0xFF);
        }

        private String createPipelineMetricKey() {
            String metricKey = engineMetricPrefix + "." + flavor.signature() + "." + storageKey.sinkId();
            return metricKey.toLowerCase();
        }

        public void startup() {
            if (started) {
                return;
            }

            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                startupMemoryStore();
                startupDiskCache();
                started = true;
                log.infof("Started pipeline for '%s'", pipelineId);
            }
        }

        public void shutdown() {
            if (!started) {
                return;
            }

            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                started = false;
                
                // Await in-flight async tasks before closing stores. ForwardTask checks started at entry
                // but stores/sink can be shut down while a write is mid-flight. A timeout guards against
                // tasks that never complete.
                awaitInFlightTasks();

                memoryStore.shutdown();
                diskCache.shutdown();
                shutdownDataSink();
                context.getMetricRegistry().remove(createPipelineMetricKey() + "." + FORWARD_METRIC);
                log.infof("Stopped pipeline for '%s'", pipelineId);
            }
        }

        private void awaitInFlightTasks() {
            ArrayList<CompletableFuture<Void>> futures = new ArrayList<>();
            getFutures(futures);
            if (futures.isEmpty()) {
                return;
            }

            log.debugf("Awaiting %d in-flight task(s) before shutting down pipeline '%s'.", futures.size(), pipelineId);
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warnf("Interrupted while awaiting in-flight tasks for pipeline '%s'.", pipelineId);
            } catch (ExecutionException | TimeoutException e) {
                log.warnf("Timed out or failed awaiting in-flight tasks for pipeline '%s'. Proceeding with shutdown; data loss may occur.",
                    pipelineId, e);
            }
        }

        public StorageKey getStorageKey() {
            return storageKey;
        }

        /**
         * The memory store takes data of any flavor; this is it as a store of this pipeline's data.
         */
        @SuppressWarnings("unchecked")
        private DataStore<T> memoryStoreOfT() {
            return (DataStore<T>) (DataStore<?>) memoryStore;
        }

        @SuppressWarnings("unchecked")
        private void startupMemoryStore() {
            memoryStore = new MemoryStore(context, storageKey, flavor, clock, true);
            memoryStore.startup();
            memoryStore.setQuarantineInterface((QuarantineInterface<PersistentData>) (QuarantineInterface<?>) this);
        }

        private void startupDiskCache() {
            diskCache = storeFactory.getOrCreateStore(flavor, storageKey);
            DataStoreInformation storeInformation = diskCache.getInfo();
            int storeDataCount = storeInformation.pendingSummary().totalCount()
                    + storeInformation.quarantineSummary().map(DataSummary::totalCount).orElse(0);
            if (storeDataCount > 0) {
                updateActivity(true);
            }
        }

        private void setDataSink(@NonNull DataSink<T> dataSink) {
            this.dataSink = dataSink;
        }

        private void shutdownDataSink() {
            // While a sink task is running the sink is in use, so the shutdown is deferred to that
            // task. Shutting it down here would cut off a write mid-flight.
            boolean sinkTaskScheduled = sinkTask.get() != null;
            if (sinkTaskScheduled) {
                //The running sink task will check this and shutdown the sink.
                shouldShutdownSink.set(true);
            }  else if (dataSink != null){
                //If nothing's scheduled, shutdown the sink immediately since it's not in use.
                dataSink.shutdown();
                dataSink = null;
            }
        }

        /**
         * Stores data in the pipeline's memory store. Whenever data is stored in the engine, activity is updated.
         *
         * @param data the data to store
         */
        public void storeData(List<T> data) throws DataStorageException {
            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                if (!started) {
                    throw new IllegalStateException("Attempted to store data before pipeline was initialized." +
                        " [%s]".formatted(pipelineId));
                }

                memoryStoreOfT().storeData(data);
                updateActivity(true);
            }
        }

        public QualityCode validateFlavor(PersistentFlavor<?> flavor) {
            // validate against the data sink if present, otherwise against the memory store
            return dataSink != null ? dataSink.validateFlavor(flavor) : memoryStore.validateFlavor(flavor);
        }

        protected boolean isMemoryStoragePrevented() {
            // This is intentionally trace, since it can happen often and doesn't require user action.
            log.tracef("Checking memory storage prevention for pipeline '%s'", pipelineId);
            StorageMaintenancePolicy maintenancePolicy = config.getPrimaryMaintenancePolicy();
            DataSummary pendingSummary = memoryStore.getInfo().pendingSummary();
            return isStoragePrevented(maintenancePolicy, pendingSummary, false);
        }

        protected boolean isDiskStoragePrevented() {
            // This is intentionally trace, since it can happen often and doesn't require user action.
            log.tracef("Checking disk storage prevention for pipeline '%s'", pipelineId);
            StorageMaintenancePolicy maintenancePolicy = config.getSecondaryMaintenancePolicy();
            DataSummary pendingSummary = diskCache.getInfo().pendingSummary();
            return isStoragePrevented(maintenancePolicy, pendingSummary, true);
        }

        private boolean isStoragePrevented(@Nullable StorageMaintenancePolicy policy, DataSummary storeSummary, boolean validateFileSize) {
            return policy != null && policy.shouldPreventNew() && isPolicyLimitExceeded(policy, storeSummary, validateFileSize);
        }

        private boolean isPolicyLimitExceeded(StorageMaintenancePolicy policy, DataSummary storeSummary, boolean validateFileSize) {
            log.tracef("Checking policy limit. {policy: %s, storeSummary: %s", policy, storeSummary);
            // Age is measured from the oldest pending item. For example, with the oldest at 1000
            // and now at 61000, the age is 60000 ms.
            if (policy.hasReachedTimeDurationLimit(clock.millis() - storeSummary.oldestTimestamp())) {
                log.tracef("Storage prevented by time duration limit for policy: %s", policy);
                return true;
            } else if (policy.hasReachedCountLimit(storeSummary.totalCount())) {
                log.tracef("Storage prevented by count limit for policy: %s", policy);
                return true;
            } else if (validateFileSize && policy.hasReachedFileSizeLimit(checkDiskCacheSize())) {
                log.tracef("Storage prevented by file size limit for policy: %s", policy);
                return true;
            }
            return false;
        }

        protected long checkDiskCacheSize() {
            // We need to calculate the physical file size (in MB) for this specific pipeline's database
            // For SQLiteDataStore, we can get the file path and calculate its size
            // This is intentionally trace, since it can happen often and doesn't require user action.
            log.tracef("Checking disk cache size for pipeline '%s'", pipelineId);
            if (diskCache instanceof SQLiteDataStore diskStore) {
                try {
                    File file = diskStore.getDatabasePath().toFile();
                    if (!file.exists()) {
                        log.tracef("Disk cache file not found for pipeline '%s'", pipelineId);
                        return 0;
                    }
                    // Integer division rounds down to whole megabytes, so a file of 1.9 MB reports
                    // as 1.
                    long fileSize = file.length() / 1024 / 1024;
                    log.tracef("Disk cache size for pipeline '%s' is %d MB", pipelineId, fileSize);
                    return fileSize;
                } catch (Exception ex) {
                    log.errorf("Error checking disk cache size for pipeline '%s'", pipelineId, ex);
                }
            }
            return 0;
        }

        protected PipelineInformation getPipelineInformation() {
            PipelineInformation.Builder builder = PipelineInformation.newBuilder()
                .storageKey(storageKey)
                .flavor(flavor)
                .primaryStoreInfo(memoryStore.getInfo())
                .forwardMetric(forwardMetric)
                .active(isActive());

            // Optional.of throws if diskCache is null, so this needs a started pipeline.
            Optional.of(diskCache).map(DataStore::getInfo).ifPresent(builder::secondaryStoreInfo);
            Optional.ofNullable(dataSink).map(DataSink::getInfo).ifPresent(builder::dataSinkInfo);

            return builder.build();
        }

        //<editor-fold name="Store and Forward Interface methods">
        // #Section: QuarantineInterface Methods
        public Optional<QuarantineInterface<T>> getQuarantineInterface() {
            return diskCache instanceof QuarantineInterface<?> qi ?
                    Optional.of((QuarantineInterface<T>) qi) : Optional.empty();
        }

        @Override
        public void storeQuarantined(List<T> data, Exception failureReason) throws Exception {
            log.tracef("Requested quarantine storage. Data=%s, Failure=%s", data,
                    failureReason == null ? null : failureReason.toString());
            Optional<QuarantineInterface<T>> optionalQi = getQuarantineInterface();
            // An empty list or a pipeline with no disk cache quarantines nothing and only logs.
            if (optionalQi.isPresent() && !data.isEmpty()) {
                optionalQi.get().storeQuarantined(data, failureReason);
                updateActivity(true);
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                        """
                        Cannot store quarantine data to engine '%s' for flavor '%s'\s\
                        - no local storage cache present.\s\
                        """.formatted(engineId, flavor));
            }
        }

        @Override
        public void retryQuarantined(List<Integer> quarantinedDataIds) {
            log.tracef("Requested retrying of quarantined data.");
            getQuarantineInterface().ifPresent(qi -> {
                qi.retryQuarantined(quarantinedDataIds);
                updateActivity(true);
            });
        }

        @Override
        public void deleteQuarantined(List<Integer> quarantinedDataIds) {
            log.tracef("Requested deleting of quarantined data.");
            getQuarantineInterface().ifPresent(qi -> {
                qi.deleteQuarantined(quarantinedDataIds);
                // Passing null keeps dataExists unchanged while still refreshing activity.
                updateActivity(null);
            });
        }

        @Override
        public List<T> retrieveQuarantined(List<Integer> quarantinedDataIds) {
            log.tracef("Requested retrieval of quarantined data.");
            Optional<QuarantineInterface<T>> optionalQi = getQuarantineInterface();
            if (optionalQi.isPresent()) {
                try {
                    return optionalQi.get().retrieveQuarantined(quarantinedDataIds);
                } catch (Exception ex) {
                    log.errorf("Unable to retrieve quarantined items for pipeline with key: '%s'", pipelineId, ex);
                }
            }

            return Collections.emptyList();
        }

        @Override
        public List<QuarantinedDataInfo> getQuarantinedDataInfo() {
            return getQuarantineInterface().map(QuarantineInterface::getQuarantinedDataInfo)
                    .orElse(Collections.emptyList()).stream()
                    .map(info -> injectPipelineId(info, quarantineId))
                    .toList();
        }

        @Override
        public int getQuarantinedCount() {
            return getQuarantineInterface().map(QuarantineInterface::getQuarantinedCount).orElse(0);
        }

        private QuarantinedDataInfo injectPipelineId(QuarantinedDataInfo info, byte quarantineId) {
            return QuarantinedDataInfo.newBuilder(info)
                    .id(QuarantineIdMasker.injectQuarantineId(info.id(), quarantineId))
                    .quarantineInterfaceId(storageKey.sinkId())
                    .build();
        }
        //</editor-fold>

        private boolean isSinkAccepting() {
            return dataSink != null && dataSink.isAccepting();
        }

        private void updateActivity(@Nullable Boolean dataExists) {
            boolean requiresRefresh;
            synchronized (activityLock) {
                // create a boolean which tracks whether flavors require refresh before updating last active,
                // and then update this directly after
                requiresRefresh = !this.dataExists && lastActive <= 0;
                lastActive = clock.millis();
            }

            // update the data exists and last active in sequential order since these are unlikely to occur concurrently
            if (dataExists != null) {
                this.dataExists = dataExists;
            }

            // refresh flavors and adjust thread pool if activity requires resources
            if (requiresRefresh) {
                adjustThreadPoolSize();
                refreshFlavors(flavor.signature(), storageKey, true);
            }
        }

        private void refreshFlavors(String flavorSignature, StorageKey storageKey,
                boolean addFlavor) {
            // hold the lifecycle read lock so manifest updates don't race lifecycle changes
            lifecycleLock.readLock().lock();
            // The read lock keeps the manifest update from overlapping a rename or delete, which
            // hold the write lock.
            try {
                synchronized (manifestLock) {
                    boolean flavorListChanged = addFlavor
                        ? manifest.addFlavorStoragePairIfAbsent(flavorSignature, EngineManifest.SinkRegistration.from(storageKey))
                        : manifest.removeFlavorStoragePair(flavorSignature, storageKey);

                    if (flavorListChanged) {
                        writeManifest();
                    }
                }
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        private void validateForInactivity() {
            boolean requiresRefresh = false;

            synchronized (activityLock) {
                long currentTime = clock.millis();
                // The hour is measured in milliseconds; lastActive of 0 means the time since the
                // epoch, which always exceeds it.
                boolean isActivityInactive = currentTime - lastActive >= INVALIDATION_TIMEOUT;

                // lastActive of -1 marks a pipeline that is already invalidated, so it is skipped
                // until updateActivity runs again. Zero means it was never active and can still be
                // invalidated once an hour has passed since the epoch-based comparison.
                if (lastActive >= 0 && isActivityInactive) {
                    String inactivityMessage;
                    if (lastActive == 0) {
                        inactivityMessage = "has been inactive since initialization";
                    } else {
                        long inactivityMillis = currentTime - lastActive;
                        long hours = TimeUnit.MILLISECONDS.toHours(inactivityMillis);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(inactivityMillis) % 60;
                        inactivityMessage = "has been inactive for %d hours and %d minutes".formatted(hours, minutes);
                    }
                    log.debugf("Pipeline '%s' %s. Invalidating.", pipelineId, inactivityMessage);

                    // -1 keeps isActive false and stops this check from firing again on every run.
                    lastActive = -1;
                    requiresRefresh = true;
                }
            }

            if (requiresRefresh) {
                adjustThreadPoolSize();
                refreshFlavors(flavor.signature(), storageKey, false);
            }
        }

        /**
         * Both 0 and -1 count as inactive.
         */
        protected boolean isActive() {
            synchronized (activityLock) {
                return lastActive > 0;
            }
        }

        protected boolean isScanEligible() {
            // A pipeline is scanned when it holds data and either no store task is running or a
            // sink task could start. It is also scanned whenever no prune task is queued, so
            // checkForEviction keeps running even when the pipeline is empty.
            return (dataExists && (storeTask.get() == null || (sinkTask.get() == null && isSinkEligible())))
                    || pruneTask.get() == null;
        }

        /**
         * Checks if data in this pipeline can be forwarded to the data sink registered with this pipeline.
         * The sink must be present, validate the pipeline's flavor and be accepting data, and forwarding must be
         * allowed by the redundancy filter and the forward schedule.
         *
         * @return true if the sink is eligible for forwarding
         */
        protected boolean isSinkEligible() {
            if (dataSink == null) {
                return false;
            }

            boolean validated = dataSink.validateFlavor(flavor).isGood();
            boolean accepting = isSinkAccepting();
            boolean redundancy = redundancyFilter.canForward();
            boolean scheduled = isForwardScheduled();

            boolean allowed = validated && accepting && redundancy && scheduled;
            log.tracef("Can forward to sink => %s (Sink present: %s, validated: %s, accepting: %s, " +
                    "redundancy eligible: %s, scheduled: %s)", allowed, dataSink != null, validated, accepting,
                    redundancy, scheduled);
            return allowed;
        }

        /**
         * Determines whether a forward should be triggered based on the size of a data store, and
         * the age of its oldest record.
         *
         * @param count           the number of queued data items
         * @param oldestTimestamp the timestamp of the oldest record
         * @return whether the number and/or age of records exceeds the threshold for forwarding
         */
        private boolean isForwardTriggered(int count, long oldestTimestamp, String msg) {
            // Integer.MAX_VALUE disables the count trigger, so sink forwarding is driven by age
            // alone.
            return isTriggered(count, Integer.MAX_VALUE, oldestTimestamp, config.getForwardRateMs(), msg);
        }

        /**
         * Determines whether a store should be triggered based on the size of a data store, and
         * the age of its oldest record.
         *
         * @param count           the number of queued data items
         * @param oldestTimestamp the timestamp of the oldest record
         * @return whether the number and/or age of records exceeds the threshold for forwarding
         */
        private boolean isStoreTriggered(int count, long oldestTimestamp) {
            return isTriggered(count, config.getDataThreshold(), oldestTimestamp, config.getTimeThresholdMs(),
                    "Mem->Disk");
        }

        private boolean isTriggered(int count, int countTrigger, long oldestTimestamp, long timeTrigger, String msg) {
            // The age is clamped at zero so a timestamp ahead of the clock never yields a negative
            // age.
            long age = Math.max(clock.millis() - oldestTimestamp, 0);
            boolean triggered = count >= countTrigger || age >= timeTrigger;
            log.tracef("Trigger [%s]: %s. Count: %s vs. %s, Age: %s vs %s", msg, triggered, count, countTrigger,
                    age, timeTrigger);
            return triggered;
        }

        private void markSinkMeter(Integer count) {
            forwardMetric.mark(count);
            markForwardMetric(count);
        }

        /**
         * Scans the pipeline for data to forward. This runs on the scanner thread, so it should not
         * block for long periods. Once a scan is complete, data will be queued on the forwarding
         * thread pool for processing.
         */
        private void scan() {
            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                log.tracef("Scanning pipeline '%s'.", pipelineId);
                createForwardTasks();
            } finally {
                // Eviction is checked even when creating forward tasks throws.
                checkForEviction();
            }
        }

        /**
         * Creates three types of forward tasks - forward to sink, forward from memory to disk, and forward from disk
         * to sink. The processes that handle these tasks are written to handle data size and data age triggers in the
         * {@link ForwardTask#run()} method.
         */
        private void createForwardTasks() {
            int memoryCount = memoryStore.getDataCount();
            long memoryOldest = memoryStore.getOldestTimestamp();
            boolean diskForwardingAllowed = config.getForwardingPolicy().isSecondaryForwarding();
            // diskCount is read only when a disk cache exists; an empty engine cache counts as 0.
            int diskCount = (diskCache == null) ? 0 : diskCache.getInfo().pendingSummary().totalCount();

            if (memoryCount > 0 || diskCount > 0) {
                // Pending data keeps the pipeline active.
                updateActivity(true);
            }

            // A false return means either no data exists or a memory-to-sink forward was just
            // started. Either way the memory-to-disk store is skipped, so the same memory data is
            // not read by two tasks at once.
            if (!handleSinkForwarding(memoryCount, diskCount, memoryOldest, diskForwardingAllowed)) {
                // Sink forwarding ruled out storing on this loop, so we can end processing here
                return;
            }

            if (diskCache != null) {
                handleStoreForwarding(memoryCount, memoryOldest, diskForwardingAllowed);
            }
        }

        /**
         * Initiates processing for primary and secondary data stores using the appropriate maintenance policies
         * that are currently set on the Engine. Data is pruned on the maintenance thread.
         */
        private void checkForEviction() {
            // If we already have a prune task then skip maintenance altogether - it all needs to be on one task
            if (pruneTask.get() != null) {
                log.tracef("Prune task already in progress for '%s' pipeline.", pipelineId);
                return;
            }

            List<StorageMaintenancePolicy> maintenancePolicies = config.getMaintenancePolicies();
            List<StorageMaintenancePolicy> policies = maintenancePolicies.stream()
                    .filter(StorageMaintenancePolicy::shouldEvictOldest).toList();
            boolean storeOrSinkTaskRunning = storeTask.get() != null || sinkTask.get() != null;
            // Pruning is skipped while a store or sink task is running, so a prune task never
            // reads a store at the same time as a forward.
            if (maintenancePolicies.isEmpty() || policies.isEmpty() || storeOrSinkTaskRunning) {
                String message = "    Skipping validation for maintenance policy eviction." +
                        "     {policyIsEvict = %s, storeOrSinkTaskRunning = %s}\n"
                        .formatted(!policies.isEmpty(), storeOrSinkTaskRunning);
                LogUtil.logOncePer(log, Level.DEBUG, Level.TRACE, message, 1D, TimeUnits.SEC);
                return;
            }

            // Disk is pruned first. Since handlePruneTask refuses while a prune task is set, at
            // most one of the two stores is pruned per scan.
            handlePruneTask(diskCache, config.getSecondaryMaintenancePolicy());
            handlePruneTask(memoryStoreOfT(), config.getPrimaryMaintenancePolicy());
        }

        /**
         * Determines if a prune task can be processed, and if so queues a prune task for the indicated data store
         * on the maintenance thread.
         *
         * @param store  the data store to prune
         * @param policy the maintenance policy to use in pruning the target store
         */
        @SuppressWarnings("unchecked")
        private void handlePruneTask(DataStore<T> store, StorageMaintenancePolicy policy) {
            if (pruneTask.get() != null) {
                log.tracef(
                    "Cannot handle new prune task since one is currently scheduled. {'pipeline': '%s', 'policy': %s}",
                    pipelineId, policy.toString()
                );
                return;
            }

            if (isPruneTriggered(store, policy)) {
                //The time duration limit is assumed to be in ms
                long maximumTimestamp = policy.getTimeDurationLimit() > 0 ? (System.currentTimeMillis() - policy.getTimeDurationLimit()) : Long.MAX_VALUE;
                // Each prune pass is capped at 50000 items even if the batch size is larger.
                int dataSize = Math.min(config.getBatchSize(), MAX_PRUNE_SIZE);
                pruneTask.set(new ForwardTask(pipelineId, store, (DataSink<T>) (DataSink<?>) PruneSink.getInstance(), dataSize,
                        maximumTimestamp, droppedMetric::mark, this::onPruneTaskComplete));
                // The future is set after the task, and the task's callback clears both, so
                // getFutures only ever sees futures of tasks that were scheduled.
                pruneFuture.set(new CompletableFuture<>());
                queueForMaintenanceThread(pruneTask.get());
                log.tracef("Prune task triggered: %s", pruneTask.get());
            }
        }

        private boolean isPruneTriggered(DataStore<T> store, StorageMaintenancePolicy policy) {
            log.tracef(
                    "Checking prune trigger for '%s' pipeline. {store: %s, policy: %s}",
                    pipelineId, store == null ? "null" : store.getInfo().pendingSummary(), policy
            );
            // Policies that prevent new data are enforced at store time, not by pruning.
            if (store == null || policy == null || policy.shouldPreventNew()) {
                return false;
            }
            long duration = clock.millis() - store.getInfo().pendingSummary().oldestTimestamp();
            int count = store.getInfo().pendingSummary().totalCount();
            return policy.hasReachedCountLimit(count) || policy.hasReachedTimeDurationLimit(duration) ||
                    (store instanceof SQLiteDataStore && policy.hasReachedFileSizeLimit(checkDiskCacheSize()));
        }

        private boolean handleSinkForwarding(int memoryCount, int diskCount, long memoryOldest,
                                             boolean diskForwardingAllowed) {
            // If the sink task is already running, or we are not eligible to forward, there is no need to operate
            // from sink on this loop.
            if (sinkTask.get() != null || !isSinkEligible()) {
                log.tracef("Sink task already in progress or not eligible for '%s' pipeline.", pipelineId);
                return true;
            }

            if (memoryCount == 0 && diskCount == 0) {
                log.tracef("No data to forward for '%s' pipeline.", pipelineId);
                // If there is no data to forward, then we can infer that there is also no data to store
                dataExists = false;
                return false;
            }

            // Reads the disk cache without a null check, unlike createForwardTasks.
            long diskOldest = diskCache.getInfo().pendingSummary().oldestTimestamp();
            // Forward whichever store holds older data first. For example, memory oldest at 1000
            // and disk oldest at 2000 prefers memory.
            boolean preferMemory = memoryOldest < diskOldest;
            boolean diskForwardOnly = config.getForwardingPolicy().onlyForwardFromSecondary();
            boolean memoryTriggered = !diskForwardOnly && isForwardTriggered(memoryCount, memoryOldest, "Mem->Sink");
            boolean diskTriggered = diskForwardingAllowed && isForwardTriggered(diskCount, diskOldest, "Disk->Sink");

            return initiateSinkForwardTask(memoryTriggered, diskTriggered, preferMemory);
        }

        private boolean initiateSinkForwardTask(boolean memoryTriggered, boolean diskTriggered,
                                                boolean preferMemory) {
            // prefer memory, and memory is ready to forward to sink -or- disk is not ready to forward to sink
            if (preferMemory && (memoryTriggered || !diskTriggered)) {
                if (memoryTriggered) {
                    setSinkForwardTask(memoryStoreOfT());
                    // A memory forward was started, so storing is skipped on this loop
                    return false;
                }
            } else { // otherwise forward from disk to sink
                setSinkForwardTask(diskCache);
            }

            return true;
        }

        private void setSinkForwardTask(DataStore<T> store) {
            DataSink<T> sink = dataSink;
            sinkTask.set(new ForwardTask(pipelineId,
                    store,
                    sink,
                    config.getBatchSize(),
                    Optional.ofNullable(redundancyFilter.getMasterStartTime()).map(Date::getTime).orElse(System.currentTimeMillis() - config.getForwardRateMs()),
                    this::markSinkMeter,
                    this::onSinkTaskComplete));
            sinkFuture.set(new CompletableFuture<>());

            // we do not need to queue since we don't want this being delayed.
            getForwardExecutorService().execute(sinkTask.get());
            log.tracef("Forward triggered to sink: %s", sinkTask.get());
        }

        private void handleStoreForwarding(int memoryCount, long memoryOldest, boolean diskForwardingAllowed) {
            // if the store is already forwarding or is not eligible to forward, no need to operate from the store
            // on this loop.
            if (storeTask.get() != null || !diskForwardingAllowed) {
                log.tracef("Store task already in progress or not eligible for '%s' pipeline.", pipelineId);
                return;
            }

            if (isDiskStoragePrevented()) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.TRACE,
                            "Disk storage is prevented for '%s' pipeline due to maintenance policy.".formatted(pipelineId));
                return;
            }

            // The memory-to-disk store is triggered by the data threshold count or the time
            // threshold age.
            if (isStoreTriggered(memoryCount, memoryOldest)) {
                // Store everything that's in memory
                storeTask.set(new ForwardTask(pipelineId, memoryStoreOfT(), diskCache, config.getBatchSize(),
                    //Use Long.MAX_VALUE to ensure that batch reading doesn't filter out any data
                    Long.MAX_VALUE, null, this::onStoreTaskComplete));
                storeFuture.set(new CompletableFuture<>());
                getForwardExecutorService().execute(storeTask.get());
                log.tracef("Forward triggered to store: %s", storeTask.get());
            }
        }

        @SuppressWarnings("unchecked")
        private void onSinkTaskComplete() {
            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                sinkTask.set(null);
                CompletableFuture<Void> future = sinkFuture.getAndSet(null);
                if (future != null) {
                    future.complete(null);
                }
                log.tracef("Sink task completed.");
                updateActivity(null);
            }
        }
        
        @SuppressWarnings("unchecked")
        private void onStoreTaskComplete() {
            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                storeTask.set(null);
                CompletableFuture<Void> future = storeFuture.getAndSet(null);
                if (future != null) {
                    future.complete(null);
                }
                log.tracef("Store task completed.");
                updateActivity(null);
            }
        }

        private void onPruneTaskComplete() {
            try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                pruneTask.set(null);
                CompletableFuture<Void> future = pruneFuture.getAndSet(null);
                if (future != null) {
                    future.complete(null);
                }
                log.tracef("Prune task completed.");
                updateActivity(null);
            }
        }

        void getFutures(List<CompletableFuture<Void>> futures) {
            CompletableFuture<Void> sinkFuture = this.sinkFuture.get();
            if (sinkFuture != null) {
                futures.add(sinkFuture);
            }
            CompletableFuture<Void> storeFuture = this.storeFuture.get();
            if (storeFuture != null) {
                futures.add(storeFuture);
            }
            CompletableFuture<Void> pruneFuture = this.pruneFuture.get();
            if (pruneFuture != null) {
                futures.add(pruneFuture);
            }
        }

        /**
         * The {@link ForwardTask} refers to a task that forwards data from a data store to a
         * data sink. Based on the integration, these tasks can be submitted for different
         * processing needs.
         */
        protected class ForwardTask implements Runnable {

            private final String pipelineId;
            private final DataStore<T> source;
            private final DataSink<T> destination;
            private final int size;
            private final long timestampLimit;
            private final @Nullable Consumer<Integer> forwardMetricMark;
            private final Runnable onScanComplete;
            private final long createTimeMS = System.currentTimeMillis();

            public ForwardTask(String pipelineId, DataStore<T> source, DataSink<T> destination, int size,
                               long timestampLimit, @Nullable Consumer<Integer> forwardMetricMark,
                               Runnable onScanComplete) {
                this.pipelineId = pipelineId;
                this.source = source;
                this.destination = destination;
                this.timestampLimit = timestampLimit;
                this.size = size;
                this.forwardMetricMark = forwardMetricMark;
                this.onScanComplete = onScanComplete;
            }

            @Override
            public void run() {
                try (LoggerEx.MDCClosable ignored = log.mdcPutClosable("sf-pipeline", pipelineId)) {
                    long start = System.currentTimeMillis();
                    log.tracef("Starting forward from %s to %s. Wait time to run: %s", source, destination,
                            FormatUtil.formatDuration(start - createTimeMS));

                    // Validate pipeline state before forwarding
                    if (!started) {
                        log.errorf("Pipeline '%s' is not started. Cannot forward data.", pipelineId);
                        return;
                    }

                    if (source == null || destination == null) {
                        log.errorf("Source or destination is null. Source: %s, Destination: %s", source, destination);
                        return;
                    }

                    int batchSize = getBatchSize();
                    List<ForwardTransaction<T>> transactions;

                    try (Reader<T> reader = source.getReader()) {
                        transactions = reader.takeData(timestampLimit, batchSize).getTransactions();
                    }

                    // Count the transactions marked as good and as failed
                    AtomicInteger goodCount = new AtomicInteger();
                    AtomicInteger badCount = new AtomicInteger();

                    // Temp list to hold transactions before marking
                    ArrayList<ForwardTransaction<T>> pendingTransactions = new ArrayList<>();

                    // Start our write
                    try (BatchWriter<T> writer = destination.getWriter()) {
                        writer.setBatchSize(batchSize);
                        // Set up each transaction in the writer
                        transactions.forEach(transaction -> {
                            // Add to the pending list
                            pendingTransactions.add(transaction);

                            try {
                                // If the queue was accepted, clear the marked items
                                if (writer.queueData(transaction.getData())) {
                                    // queueData returning true means every transaction pending
                                    // since the last accept was written, so all of them are
                                    // completed together.
                                    goodCount.addAndGet(markTransactions(pendingTransactions, null));
                                }
                            } catch (Exception queueEx) {
                                // On queue exception, mark all and clear
                                badCount.addAndGet(markTransactions(pendingTransactions, queueEx));
                            }
                        });
                    } catch (Exception writerEx) {
                        // If an exception in writing (as reported by the writer), mark all remaining as
                        // failed
                        badCount.addAndGet(markTransactions(pendingTransactions, writerEx));
                    }

                    // We may cross a situation where we're left with unaccounted items, so mark them as valid
                    goodCount.addAndGet(markTransactions(pendingTransactions, null));

                    log.debugf("Forward complete from %s to %s in %s. Good count: %d, bad count: %d, over %d " +
                            "transactions", source, destination, FormatUtil.formatDurationSince(start), goodCount.get(),
                        badCount.get(), transactions.size());

                    if (forwardMetricMark != null) {
                        forwardMetricMark.accept(goodCount.get());
                    }

                    // An empty forward while a master start time is set means all remaining source
                    // data is newer than that time. That data is then taken without a limit and
                    // completed, which discards up to one batch of it per run.
                    if (goodCount.get() == 0 && badCount.get() == 0 &&
                            redundancyFilter.getMasterStartTime() != null) {
                        // If nothing was forwarded while a master start time is set, clear the data in the source
                        // that is newer than the master start time.
                        try (Reader<T> reader = source.getReader()) {
                            // A timestampLimit of null means that the reader will take all of the data.
                            transactions = reader.takeData(null, batchSize).getTransactions();
                            if (transactions != null) {
                                int count = transactions.parallelStream()
                                        .flatMap(transaction -> transaction.getData().stream())
                                        .mapToInt(PersistentData::getDataCount)
                                        .sum();
                                log.tracef("Clearing %d data points that were newer than master start time of '%s'",
                                        count, timestampLimit);
                                transactions.forEach(ForwardTransaction::onComplete);
                            }
                        }
                    }

                    // If we've been queued to shutdown the sink and this write on this sink is done, shut it down.
                    if (shouldShutdownSink.getAndSet(false) && !(destination instanceof DataStore)) {
                        destination.shutdown();
                    }
                } catch (Exception e) {
                    log.errorf("Unexpected exception forwarding data for pipeline '%s'", storageKey, e);
                } finally {
                    // Queue the completion callback on the scan thread after this write is complete.
                    queueForScanThread(onScanComplete);
                }
            }

            @Override
            public String toString() {
                return "ForwardTask{" +
                    "source=" + source +
                    ", source= " + destination +
                    ", size=" + size +
                    ", olderThan=" + timestampLimit + "}";
            }

            /**
             * Gets an adjusted batch size based on queue sources. If the source is a memory store holding more than
             * the data threshold, and the destination is a data store, the batch size is raised to at least the
             * data threshold.
             *
             * @return the batch size to use
             */
            private int getBatchSize() {
                int batchSize = size;

                // Convert the size to the larger of the data threshold, or the batch size
                if (source instanceof MemoryStore ms && destination instanceof DataStore) {
                    int memoryCount = ms.getDataCount();
                    if (memoryCount > config.getDataThreshold()) {
                        // When memory holds more than the threshold, one memory-to-disk pass moves
                        // at least the threshold count. For example, with a batch size of 500, a
                        // threshold of 2000 and 3000 items held, it moves 2000.
                        batchSize = Math.max(batchSize, config.getDataThreshold());
                    }
                }

                return batchSize;
            }

            /**
             * Marks the transactions as complete, or as failed if an exception is given, and clears all of the
             * referenced transactions.
             *
             * @param transactions The transactions to mark
             * @param e            The exception that occurred during write - null if no exception occurred
             * @return the number of items marked
             */
            private int markTransactions(List<ForwardTransaction<T>> transactions, Exception e) {

                // Short circuit if this is considered empty
                if (transactions.isEmpty()) return 0;

                // onComplete and onFailure each return the number of items they account for, and
                // these are summed into the counts.
                ToIntFunction<ForwardTransaction<T>> function =
                        e == null ? ForwardTransaction::onComplete : (transaction) -> transaction.onFailure(e);

                int thisCount = transactions.parallelStream().mapToInt(function).sum();

                // Clear the transactions
                log.tracef("Forward complete from %s to %s. Count: %d", source, destination, thisCount);
                // Clearing the shared list lets the caller reuse it for the next group of
                // transactions.
                transactions.clear();

                return thisCount;
            }
        }
    }
}
