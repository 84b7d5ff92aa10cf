/*
 * Keeps a table of store-and-forward engines keyed by lower-cased id, routes incoming data bundles
 * to the engine their storage key names, and pairs each engine with the data sinks that forward
 * its data. Engines are loaded from engine settings resources through EngineHandler, from database
 * connection resources through DatasourceHandler on the master node, or on demand when a sink asks
 * for one; sinks that arrive before their engine wait in pendingSinks until that engine is first
 * loaded. DataSinkFactory holds one sink per storage key and flavor, while the engines monitor
 * guards the engine table, pendingSinks and backfillEngineBySource. An engine's disk cache can be
 * moved into an archives directory and later loaded back as a separate backfill engine whose sinks
 * are copies of the source engine's sinks. setup must run before startup, which starts the
 * handlers, opens storage and schedules a status tag manager that publishes engine, pipeline and
 * store figures as system tags.
 */
package com.garvozo.ignition.gateway.storeforward;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.deprecated.AlarmJournalSFData;
import com.garvozo.ignition.gateway.storeforward.deprecated.AlarmJournalSFGroup;
import com.garvozo.ignition.gateway.storeforward.deprecated.AliasingClassRegistry;
import com.garvozo.ignition.gateway.storeforward.deprecated.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.storeforward.deprecated.AuditProfileData;
import com.garvozo.ignition.gateway.storeforward.deprecated.AuditProfileGroup;
import com.garvozo.ignition.gateway.storeforward.deprecated.BasicHistoricalRecord;
import com.garvozo.ignition.gateway.storeforward.deprecated.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.storeforward.deprecated.DefaultAuditRecord;
import com.garvozo.ignition.gateway.storeforward.deprecated.EdgeAlarmJournalData;
import com.garvozo.ignition.gateway.storeforward.deprecated.HistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.deprecated.LiteralHistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.deprecated.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.storeforward.deprecated.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.storeforward.deprecated.QuerySFData;
import com.garvozo.ignition.gateway.storeforward.deprecated.RemoteEvent;
import com.garvozo.ignition.gateway.storeforward.deprecated.TagRetirementList;
import com.garvozo.ignition.gateway.storeforward.deprecated.UnfilteredEvent;
import com.garvozo.ignition.gateway.storeforward.deprecated.ValueHistoricalColumn;
import com.garvozo.ignition.gateway.storeforward.engine.EngineInformation;
import com.garvozo.ignition.gateway.storeforward.engine.EngineManifest;
import com.garvozo.ignition.gateway.storeforward.engine.PipelineEngine;
import com.garvozo.ignition.gateway.storeforward.engine.StoreAndForwardEngine;
import com.garvozo.ignition.gateway.storeforward.flavor.FlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.flavor.util.PersistentFlavorUtils;
import com.garvozo.ignition.gateway.storeforward.pipeline.PipelineInformation;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.quarantine.WrapperQuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.resource.StoreAndForwardEngineSettings;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;
import com.garvozo.ignition.gateway.storeforward.sinks.annotations.DataSinkBinding;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;
import com.garvozo.ignition.gateway.storeforward.stores.DataStoreFactory;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataStoreInformation;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Implements StoreAndForwardManager. setup must run first, because startup, shutdown and every
 * resource callback use the context and the two handlers that setup assigns.
 */
public class StoreAndForwardManagerImpl implements StoreAndForwardManager {
    /**
     * Serves as the owner name for the scheduled status tag task and as the name of the engine
     * root directory under the platform transient directory.
     */
    public static final String SYSTEM_ID = "store-forward";
    /**
     * Subdirectory of the engine root. archiveDiskCache moves engine caches here under names of
     * the form "<engineId>_<epoch millis>", and loadDiskCache reads archives back from here by
     * name.
     */
    public static final String ARCHIVES_DIRECTORY = ".archives";
    /**
     * Appended to a database connection name to name both the backfill connection and its engine.
     * For example, connection "Plant" gives "Plant_archive_backfill".
     */
    private static final String BACKFILL_SUFFIX = "_archive_backfill";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("store.forward.manager");
    /**
     * Task name paired with SYSTEM_ID. startup registers this pair and shutdown unregisters the
     * same pair.
     */
    private static final String STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME = "system-tags-refresh";

    /**
     * Holds sinks whose engine is not loaded, keyed by normalized engine id, with list values so
     * one engine can wait on several sinks. It is guarded by the engines monitor and drained by
     * registerPendingSinks when ensureStoreAndForwardEngineLoaded creates the engine.
     */
    private final Multimap<String, DataSink<?>> pendingSinks = MultimapBuilder.hashKeys().arrayListValues().build();
    /**
     * Holds the live sink for each storage key and flavor pair. storeData, reregisterBackfillSinks
     * and propagateToBackfillEngine run their check-then-create steps under this object's monitor.
     */
    private final DataSinkFactory sinkFactory = new DataSinkFactory();
    /**
     * Engines are keyed by lower-cased id, so "DB1" and "db1" name the same engine. Every access
     * goes through normalizeId and the engines lock, except
     * StoreAndForwardStatusTagManager.refresh, which iterates without the lock.
     */
    private final Map<String, StoreAndForwardEngine> engines = new HashMap<>();
    /**
     * Maps a normalized source engine id to the id of its backfill engine, as read from the
     * backfill engine's manifest. reregisterBackfillSinks fills it, unloading the backfill engine
     * clears it, and registerSink reads it to mirror new sinks onto the backfill engine.
     */
    private final Map<String, String> backfillEngineBySource = new HashMap<>();
    private final FlavorRegistry flavorRegistry = new FlavorRegistry();
    /**
     * Publishes per-engine system tags. startup starts it and schedules its refresh; shutdown
     * unschedules it and then shuts it down.
     */
    private final StoreAndForwardStatusTagManager statusTagManager = new StoreAndForwardStatusTagManager();

    private GatewayContext context;
    private EngineHandler engineHandler;
    private DatasourceHandler datasourceHandler;
    /**
     * Becomes true at the end of startup and false at the start of shutdown, both under the
     * engines monitor. validateFlavor rejects every store while it is false.
     */
    private boolean started = false;

    /**
     * The settings meta is registered before EngineHandler, which is built on that same meta, is
     * created. The legacy class paths are registered once per setup call.
     */
    public void setup(GatewayContext context) throws Exception {
        this.context = context;
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(StoreAndForwardEngineSettings.getMeta());
        addLegacyClassesToRegistry();
        engineHandler = new EngineHandler(context);
        datasourceHandler = new DatasourceHandler(context);
    }

    /**
     * The handlers start while the engines monitor is held, and started flips only after they have
     * started, so storeData is refused until then. On Edge editions only the engine handler is
     * started.
     */
    public void startup() {
        synchronized (engines) {
            engineHandler.startup();
            if (!PlatformEdition.isEdge()) {
                datasourceHandler.startup();
            }
            started = true;
        }

        context.getLoggingManager().getLogPropertyRegistry().register(
            new LogPropertyDescriptorImpl("store-forward-id"));

        statusTagManager.start(context.getTagManager().getSystemTags());
        // The refresh period comes from a JVM system property and defaults to 5000 ms. For
        // example, setting the property to 1000 refreshes the tags every second.
        int statusTagRefreshMillis = Integer.getInteger("ignition.storeAndForwardStatusTagRefreshRate", 5000);

        context.getExecutionManager().registerAtFixedRate(
            SYSTEM_ID, STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME,
            statusTagManager::refresh,
            statusTagRefreshMillis, TimeUnit.MILLISECONDS);

        registerMetrics(context.getMetricRegistry());

        LOG.debugf("StoreAndForwardStatusTagManager started with update rate: %s ms", statusTagRefreshMillis);
    }

    /**
     * Adds one gauge that sums the quarantined counts of all engines. getSupportedEngines(null)
     * lists every engine id, and each id is turned into a quarantine interface. An engine unloaded
     * between the two calls yields an empty Optional and is skipped. With two engines holding 3
     * and 0 quarantined entries, the gauge reads 3.
     */
    void registerMetrics(MetricRegistry registry) {
        var builder = MetricBuilder.newBuilder().registry(registry);

        builder.name("storeforward", "quarantined").description("Quarantined Engines").units("quarantined")
            .getOrAddGauge(() -> getSupportedEngines(null).stream()
                .map(this::getQuarantineInterface)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(QuarantineInterface::getQuarantinedCount)
                .mapToInt(Integer::intValue)
                .sum());
    }

    /**
     * started is cleared first, so validateFlavor refuses new storage while engines go down. Each
     * engine is shut down inside an MDC scope carrying its id, and a failure is logged without
     * stopping the loop. The table is cleared, and only then is the status tag task unscheduled.
     */
    public void shutdown() {
        synchronized (engines) {
            started = false;
            for (StoreAndForwardEngine engine : engines.values()) {
                try (LoggerEx.MDCClosable ignore = LOG.mdcPutClosable("store-forward-id", engine.getEngineManifest().getEngineId())) {
                    engine.shutdown();
                } catch (Exception e) {
                    LOG.error("Error shutting down history data sink.", e);
                }
            }
            engines.clear();
        }

        context.getExecutionManager().unRegister(SYSTEM_ID, STORE_AND_FORWARD_STATUS_TAG_EXEC_NAME);
        statusTagManager.shutdown();
        // The resource handlers are only shut down outside of Edge
        if (!PlatformEdition.isEdge()) {
            engineHandler.shutdown();
            datasourceHandler.shutdown();
        }
    }

    /**
     * A null or blank id returns empty without taking the lock. Any other id is looked up in
     * lower-cased form, so "DB1" finds the engine stored under "db1".
     */
    private Optional<StoreAndForwardEngine> getEngine(@Nullable String engineId) {
        if (StringUtils.isBlank(engineId)) {
            return Optional.empty();
        }
        synchronized (engines) {
            return Optional.ofNullable(engines.get(normalizeId(engineId)));
        }
    }

    @Override
    public Optional<EngineInformation> getEngineInformation(String engineId, boolean includeQuarantinedInfo) {
        // Quarantine details are added only when they are requested and the engine was found.
        Optional<EngineInformation> engineInfoOptional = getEngine(engineId).map(StoreAndForwardEngine::getEngineInformation);
        if (engineInfoOptional.isPresent() && includeQuarantinedInfo) {
            // getQuarantineInterface looks the engine up a second time. If the engine was unloaded
            // in between, the result carries an empty quarantine list.
            return Optional.of(EngineInformation.newBuilder(engineInfoOptional.get())
                .quarantinedDataInfo(getQuarantineInterface(engineId)
                    .map(QuarantineInterface::getQuarantinedDataInfo)
                    .orElse(Collections.emptyList()))
                .build());
        }
        return engineInfoOptional;
    }

    /**
     * Steps in order: an empty bundle returns at once. A missing engine logs through the
     * rate-limited log() and the data is dropped. A sink for the key and flavor is created if none
     * exists. The flavor is then validated, and only data whose check does not come back bad
     * reaches engine.storeData. The sink is created before validation, so a rejected bundle can
     * still leave a new sink registered.
     */
    @Override
    public <T extends PersistentData> void storeData(PersistentDataBundle<T> dataBundle)
        throws Exception {
        if (dataBundle.data().isEmpty()) {
            return;
        }
        var flavor = dataBundle.getFlavor();

        var storageKey = dataBundle.storageKey();
        String engineId = storageKey.engineId();
        var engineOptional = getEngine(engineId);

        if (engineOptional.isEmpty()) {
            log().accept("Specified store forward engine '%s' does not exist. [data flavor = %s]".formatted(engineId, flavor));
            return;
        }
        var engine = engineOptional.get();

        //attempt to register a data sink if one doesn't already exist to allow forwarding data
        synchronized (sinkFactory) {
            // The existence check and the creation run under one hold of the sinkFactory monitor,
            // so two concurrent stores for the same key and flavor cannot both build a sink. A
            // data class without a usable DataSinkBinding yields no sink, and the data is still
            // offered to the engine.
            if (sinkFactory.sinkDoesNotExist(storageKey, flavor)) {
                sinkFactory.getOrCreateSink(storageKey, flavor)
                    .ifPresent(sink -> registerSinkWithEngine(engine, sink));
            }
        }

        QualityCode qualityCode = validateFlavor(engineId, flavor);

        if (qualityCode.isNotGood()) {
            return;
        }
        engine.storeData(dataBundle);
    }

    /**
     * The checks run in a fixed order, and the first failure wins: tag history licensing, manager
     * started, redundancy active, engine present, then the engine's own check. Each failing branch
     * sets message before it returns, so the finally block logs the reason in one place. A
     * successful return leaves message null, so nothing is logged.
     */
    private QualityCode validateFlavor(String engineId, PersistentFlavor<?> flavor) {

        String message = null;
        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            if (WellDefinedSystemFlavors.TAG_HISTORY.equals(flavor) && !context.getTagHistoryManager().isLicensedForStorage()) {
                message = "The Historian Core module is not licensed for storage. " +
                    "Data will not be stored to '%s'.".formatted(engineId);
                return QualityCode.Bad_Unsupported.derive(message);
            }

            if (!started) {
                message = "Store and forward manager hasn't been started yet and is not accepting storage. " +
                    "Data will not be stored to '%s'.".formatted(engineId);
                return QualityCode.Bad_Unsupported.derive(message);
            }

            if (!context.getRedundancyManager().isActive()) {
                message = "SF Engine '%s' will not accept '%s', the gateway is not active.".formatted(engineId, flavor);
                return QualityCode.Bad_Unsupported.derive(message);
            }

            // The engine is looked up again here. It can have been unloaded since the caller's
            // lookup, and in that case the result is Bad_NotFound.
            Optional<StoreAndForwardEngine> engineOptional = getEngine(engineId);
            if (engineOptional.isEmpty()) {
                message = "SF Engine '" + engineId + "' not found. ";
                if (WellDefinedSystemFlavors.TAG_HISTORY.equals(flavor)) {
                    message += "The tag history provider '%s' is either disabled or doesn't exist. ".formatted(engineId) +
                        "Potential data cannot be stored.";
                }
                return QualityCode.Bad_NotFound.derive(message);
            }

            // The engine's own Bad_NotFound and Bad_Unsupported codes are replaced below by codes
            // that carry a message; any other code is returned as it is.
            QualityCode qc = engineOptional.get().validateFlavor(flavor);

            if (qc.is(QualityCode.Bad_NotFound)) {
                message = "SF Engine '%s' does not accept data '%s'.".formatted(engineId, flavor);
                return QualityCode.Bad_NotFound.derive(message);
            }
            if (qc.is(QualityCode.Bad_Unsupported)) {
                message = "SF Engine '%s' is not licensed for data '%s'.".formatted(engineId, flavor);
                return QualityCode.Bad_Unsupported.derive(message);
            }

            return qc;
        } finally {
            if (message != null) {
                log().accept(message);
            }
        }
    }

    /**
     * The sink is put into the factory first. It is then attached to the loaded engine; if the
     * engine is not loaded and createEngine is true, createOrLoadEngine creates settings and an
     * engine; otherwise the sink is parked in pendingSinks. For example, registerSink with
     * createEngine false and no engine "db1" parks the sink under "db1" until
     * ensureStoreAndForwardEngineLoaded creates db1.
     */
    @Override
    public <T extends PersistentData> void registerSink(DataSink<T> sink, boolean createEngine) {
        StorageKey storageId = sink.getInfo().storageKey();
        String engineId = storageId.engineId();
        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            LOG.tracef("Registering sink %s", engineId);
            sinkFactory.register(sink);
            getEngine(engineId)
                .or(() -> createEngine ? Optional.ofNullable(createOrLoadEngine(engineId)) : Optional.empty())
                .ifPresentOrElse(engine -> engine.registerDataSink(sink),
                    () -> {
                        synchronized (engines) {
                            pendingSinks.put(normalizeId(engineId), sink);
                        }
                    });

            // If this sink's engine is the source of a loaded archive backfill, a matching copy is
            // also offered to the backfill engine.
            String backfillEngineId;
            synchronized (engines) {
                backfillEngineId = backfillEngineBySource.get(normalizeId(engineId));
            }
            if (backfillEngineId != null) {
                propagateToBackfillEngine(sink, backfillEngineId);
            }
        }
    }

    /**
     * Registers the bound store-and-forward sinks of the given engine for every flavor that has
     * no sink yet.
     *
     * @param engineId         the datasource/engine ID
     * @param flavors          the collection of flavors to register sinks for
     */
    public void maybeRegisterBoundSinks(String engineId, Collection<PersistentFlavor<?>> flavors) {
        // StorageKey.repeated uses the engine id as the sink id as well, which is the key used for
        // engine-bound sinks.
        var storageId = StorageKey.repeated(engineId);

        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            getEngine(engineId).ifPresent(engine -> {
                // Flavors that already have a sink are skipped. Flavors whose data class has no
                // reflectable DataSinkBinding give an empty Optional and drop out at the flatMap.
                // If the engine is not loaded, nothing is created at all.
                flavors.stream()
                    .filter(flavor -> sinkFactory.sinkDoesNotExist(storageId, flavor))
                    .map(flavor -> sinkFactory.maybeCreateSink(storageId, flavor))
                    //purely to flatten the head of the stream for registerSinkWithEngine
                    .flatMap(Optional::stream)
                    .forEach(sink -> registerSinkWithEngine(engine, sink));
            });
        }
    }

    /**
     * Throws on null. An engine already held under the same lower-cased id is replaced; the old
     * one is shut down outside the lock, and then the new one is started. Pending sinks and
     * backfill sinks are attached only through handleEngineRegistration, not here.
     */
    public void registerEngine(StoreAndForwardEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("Engine isn't defined!");
        }
        String normalizedEngineId = normalizeId(engine.getEngineManifest().getEngineId());
        StoreAndForwardEngine toShutdown;
        synchronized (engines) {
            toShutdown = engines.put(normalizedEngineId, engine);
        }
        if (toShutdown != null) {
            toShutdown.shutdown();
        }
        engine.startup();
    }

    protected void registerPendingSinks(StoreAndForwardEngine engine) {
        String engineId = engine.getEngineManifest().getEngineId();
        String normalizedEngineId = normalizeId(engineId);
        List<DataSink<?>> sinksToRegister;
        synchronized (engines) {
            // Guava's Multimap.get returns a live view that removeAll empties, so the sinks are
            // copied before they are removed. The copy and the removal happen under the same lock
            // hold.
            sinksToRegister = List.copyOf(pendingSinks.get(normalizedEngineId));
            pendingSinks.removeAll(normalizedEngineId);
        }
        sinksToRegister.forEach(sink -> registerSinkWithEngine(engine, sink));
        LOG.debugf("Registered %d sinks for engine '%s'", sinksToRegister.size(), engineId);
    }

    /**
     * Acts only if the engine is loaded. It removes this exact sink from the pending list, removes
     * the factory entry for its key and flavor, detaches the sink from the engine, and may then
     * unload the engine. If the engine is missing, only a debug line is logged.
     */
    @Override
    public <T extends PersistentData> void unregisterSink(DataSink<T> sink) {
        StorageKey storageId = sink.getInfo().storageKey();
        String engineId = storageId.engineId();
        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            getEngine(engineId).ifPresentOrElse(engine -> {
                synchronized (engines) {
                    pendingSinks.remove(normalizeId(engineId), sink);
                }
                sinkFactory.remove(storageId, sink.getSupportedFlavor());
                engine.unregisterDataSink(sink);
                maybeShutdownEngine(engineId);
            }, () -> LOG.debugf("Couldn't locate associated engine '%s' " +
                    "when unregistering data sink. The engine has " +
                    "likely already been unregistered from the store and forward manager.",
                engineId));
        }
    }

    /**
     * Pending sinks are matched by equal storage key and by PersistentFlavorUtils.compareFlavors
     * rather than by identity. The matches are gathered into a list before removal, because
     * removing entries while streaming the live Multimap view would fail with a concurrent
     * modification.
     */
    public <T extends PersistentData> void unregisterSink(StorageKey storageKey, PersistentFlavor<T> flavor) {
        var engineId = storageKey.engineId();
        var normalizedEngineId = normalizeId(engineId);
        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            getEngine(engineId).ifPresentOrElse(engine -> {
                synchronized (engines) {
                    pendingSinks.get(normalizedEngineId).stream()
                        .filter(sink -> sink.getInfo().storageKey().equals(storageKey))
                        .filter(sink -> PersistentFlavorUtils.compareFlavors(flavor, sink.getSupportedFlavor()))
                        .toList()
                        .forEach(sink -> pendingSinks.remove(normalizedEngineId, sink));
                }
                sinkFactory.remove(storageKey, flavor);
                engine.unregisterDataSink(flavor);
                maybeShutdownEngine(engineId);
            }, () -> LOG.debugf("Couldn't locate associated engine '%s' " +
                "when unregistering data sink. The engine has " +
                "likely already been unregistered from the store and forward manager.",
                engineId));
        }
    }


    /**
     * Returns the ids from each engine's manifest rather than the lower-cased map keys, as a list
     * built under the lock that toList makes unmodifiable.
     */
    @Override
    public <T extends PersistentData> @NonNull List<String> getSupportedEngines(PersistentFlavor<T> flavor) {
        synchronized (engines) {
            return engines.values().stream()
                // a null flavor matches every engine
                .filter(engine -> flavor == null || engine.validateFlavor(flavor).isGood())
                .map(engine -> engine.getEngineManifest().getEngineId())
                .toList();
        }
    }

    /**
     * Finds existing settings, or creates third-party settings, for the id, then loads the engine
     * or reconfigures it with those settings.
     */
    private StoreAndForwardEngine createOrLoadEngine(String engineId) {
        StoreAndForwardEngineSettings settings = queryOrCreate3rdPartySFSettings(engineId);
        return ensureStoreAndForwardEngineLoaded(engineId, settings);
    }

    /**
     * The resource is looked up by the exact name and then by the lower-cased name. For example,
     * "DB1" with no match falls back to "db1". When neither exists, new settings flagged as
     * third-party are pushed. That flag lets maybeShutdownEngine unload the engine once its sinks
     * are gone, and makes EngineHandler skip it on initial load.
     */
    protected StoreAndForwardEngineSettings queryOrCreate3rdPartySFSettings(String engineId) {
        var engineResource = engineHandler.findResource(engineId);
        if (engineResource.isEmpty()) {
            engineResource = engineHandler.findResource(engineId.toLowerCase());
        }

        if (engineResource.isPresent()) {
            // settings were found, use them
            return engineResource.get().config();
        }

        // These in-memory settings serve as the fallback in every failure branch below, even when
        // they were never saved.
        StoreAndForwardEngineSettings thirdPartySettings =
            new StoreAndForwardEngineSettings().withIsThirdParty(true);

        // settings were not found, create them as a third party engine
        try {
            engineHandler.create(engineId, thirdPartySettings);
            return thirdPartySettings;
        } catch (PushConflictException e) {
            // Created concurrently - load the existing config
            LOG.debugf("Engine resource '%s' was created concurrently, fetching existing config", engineId);
            // A concurrent creator may have used either spelling, so both names are tried again
            // before the fallback is used.
            return engineHandler.findResource(engineId)
                .or(() -> engineHandler.findResource(engineId.toLowerCase()))
                .map(DecodedResource::config)
                .orElse(thirdPartySettings);
        } catch (PushException e) {
            LOG.errorf("Error creating store and forward settings for third party engine '%s'", engineId, e);
            return thirdPartySettings;
        }
    }

    /**
     * containsKey and computeIfAbsent run under one lock hold, so isNewEngine is true exactly when
     * computeIfAbsent built the engine. The new PipelineEngine gets the lower-cased key as its id:
     * asking for "DB1" creates an engine with id "db1" that is backed by a SQLite store factory.
     */
    protected StoreAndForwardEngine ensureStoreAndForwardEngineLoaded(String engineId,
            StoreAndForwardEngineSettings settings) {
        boolean isNewEngine;
        StoreAndForwardEngine engine;
        synchronized (engines) {
            isNewEngine = !engines.containsKey(normalizeId(engineId));
            engine = engines.computeIfAbsent(normalizeId(engineId),
                    id -> new PipelineEngine(context, id, DataStoreFactory.createSQLiteStoreFactory(context), settings));
        }
        return handleEngineRegistration(engine, isNewEngine, settings);
    }

    /**
     * A new engine is started before sinks are attached, and then receives its pending sinks and,
     * if it is a backfill engine, its backfill sinks. An engine that already existed only receives
     * the new settings through configure.
     */
    private StoreAndForwardEngine handleEngineRegistration(StoreAndForwardEngine engine,
            boolean isNewEngine, StoreAndForwardEngineSettings settings) {
        if (isNewEngine) {
            engine.startup();
            registerPendingSinks(engine);
            reregisterBackfillSinks(engine);
        } else {
            engine.configure(settings);
        }
        return engine;
    }

    /**
     * Blank ids are ignored. Removing the engine, removing its status tags and dropping its
     * backfill mapping happen together under the lock; the engine is shut down after the lock is
     * released. The mapping is dropped only when the unloaded engine is itself a backfill:
     * unloading "plant_archive_backfill" with source "Plant" removes the "plant" entry, so
     * registerSink stops mirroring sinks to it.
     */
    private void unloadStoreAndForwardEngine(String engineId) {
        if (StringUtils.isBlank(engineId)) {
            return;
        }

        try (LoggerEx.MDCClosable ignored = LOG.mdcPutClosable("store-forward-id", engineId)) {
            StoreAndForwardEngine engine = null;
            synchronized (engines) {
                if (engines.containsKey(normalizeId(engineId))) {
                    LOG.debugf("Removing sf engine named '%s'", engineId);
                    engine = engines.remove(normalizeId(engineId));
                    statusTagManager.removeEngineTags(engineId);
                    String sourceEngineId = engine.getEngineManifest().getSourceEngineId();
                    if (sourceEngineId != null) {
                        backfillEngineBySource.remove(normalizeId(sourceEngineId));
                    }
                }
            }
            if (engine != null) {
                engine.shutdown();
            }
        }
    }

    /**
     * When no settings resource exists, this only pushes default settings and loads no engine;
     * EngineHandler.onResourceAdded loads engines for added settings resources. When settings
     * exist, the engine is loaded or reconfigured directly with them.
     */
    protected void createAndStartEngine(String engineId) {
        LOG.debugf("Attempting to create store and forward settings for name '%s'", engineId);
        var engineResource = engineHandler.findResource(engineId);
        if (engineResource.isEmpty()) {
            try {
                engineHandler.create(engineId, new StoreAndForwardEngineSettings());
            } catch (PushConflictException ex) {
                LOG.warnf("Settings for '%s' already exist, redundant engine creation aborted", engineId);
            } catch (PushException ex) {
                LOG.error("Error creating store and forward settings for engine '" + engineId + "'", ex);
            }
        } else {
            ensureStoreAndForwardEngineLoaded(engineId, engineResource.get().config());
        }
    }

    /**
     * The handler compares names without regard to case, so the name stored in the resource is
     * used for the delete. Unloading the engine and deleting its cache directory are left to
     * EngineHandler.onResourceRemoved.
     */
    protected void deleteEngineResource(String name) {
        var engineResource = engineHandler.findResource(name);
        if (engineResource.isEmpty()) {
            LOG.debugf("No engine resource found for '%s', nothing to delete", name);
            return;
        }
        String actualName = engineResource.get().name();
        try {
            engineHandler.delete(actualName);
        } catch (PushException ex) {
            LOG.errorf("Error deleting store and forward settings for engine '%s'", actualName, ex);
        }
    }

    /**
     * Everything runs under the engines monitor, so no engine for either name can be loaded
     * midway. The old engine is unloaded before its files move. The manifest and the engine-bound
     * sink directories are rewritten inside the old directory before the whole directory moves.
     * Each I/O step logs its failure and the rename carries on. If any other exception escapes,
     * settings for the new name are created or loaded as a fallback.
     */
    protected void renameEngine(String oldName, String newName) {
        LOG.infof("Renaming store and forward engine from '%s' to '%s'", oldName, newName);
        try {
            // Block engine registration for this engine pipeline for the duration of the rename
            synchronized (engines) {
                // Unload and shutdown the engine/pipeline with old name
                unloadStoreAndForwardEngine(oldName);
                // Rename engine cache directory
                Path engineRootDirectory = getEngineRootDirectory();
                Path oldDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, oldName);
                Path newDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, newName);
                if (Files.exists(oldDir)) {
                    // Update the manifest, then rename the directories of the engine bound sinks
                    try {
                        // Returns the ids of the engine-bound sinks, whose directory names follow
                        // the engine name and so must follow it to newName.
                        var engineBoundSinkIds = EngineFileOperations.updateManifestForEngineRename(oldDir, newName);
                        for (String sinkId : engineBoundSinkIds) {
                            try {
                                EngineFileOperations.renameSinkDirectories(oldDir, sinkId, newName);
                                LOG.debugf("Renamed sink directories for engine-bound sink '%s' to '%s'", sinkId, newName);
                            } catch (IOException e) {
                                LOG.errorf("Error renaming sink directories for '%s' during engine rename", sinkId, e);
                            }
                        }
                    } catch (IOException e) {
                        LOG.errorf("Error updating manifest during engine rename from '%s' to '%s'", oldName, newName, e);
                    }
                    // Rename the engine cache directory
                    try {
                        EngineFileOperations.moveEngineDirectory(oldDir, newDir);
                    } catch (IOException e) {
                        LOG.errorf("Error renaming engine directory from '%s' to '%s'", oldDir, newDir, e);
                    }
                }
                // Rename store and forward engine resource
                var oldEngineResource = engineHandler.findResource(oldName);
                // The settings are carried over to newName unchanged. When the old name had no
                // settings resource, settings are created for the new name instead.
                if (oldEngineResource.isPresent()) {
                    try {
                        String actualOldName = oldEngineResource.get().name();
                        engineHandler.renameAndModify(actualOldName, newName, oldEngineResource.get().config());
                    } catch (PushException ex) {
                        LOG.errorf("Error renaming store and forward settings from '%s' to '%s'", oldName, newName, ex);
                    }
                } else {
                    // Old engine did not exist, create new engine settings
                    createAndStartEngine(newName);
                }
            }
        } catch (Exception e) {
            LOG.errorf("Error renaming engine from '%s' to '%s'", oldName, newName, e);
            createAndStartEngine(newName);
        }
    }

    @Override
    public void handleSinkLifecycleEvent(SinkLifecycleEvent event) {
        // Other event types fall through and are ignored.
        if (event instanceof SinkLifecycleEvent.SinkRenamed renamed) {
            handleSinkRenamed(renamed);
        } else if (event instanceof SinkLifecycleEvent.SinkDeleted deleted) {
            handleSinkDeleted(deleted);
        }
    }

    /**
     * Renames one sink for one flavor. For a third-party engine whose sink id equals its engine
     * id, ignoring case, the whole engine is renamed. Otherwise a loaded engine handles the event
     * itself, and an unloaded engine has its manifest and sink directory rewritten on disk. Errors
     * are logged and never thrown to the caller.
     */
    private void handleSinkRenamed(SinkLifecycleEvent.SinkRenamed renamed) {
        String engineId = renamed.oldStorageKey().engineId();
        String oldSinkId = renamed.oldStorageKey().sinkId();
        String newSinkId = renamed.newSinkId();
        PersistentFlavor<?> flavor = renamed.flavor();

        LOG.infof("Handling flavor-scoped sink rename from '%s' to '%s' in engine '%s' for flavor '%s'",
            oldSinkId, newSinkId, engineId, flavor.signature());

        try {
            // Check if this is a third-party engine (where sinkId equals engineId)
            Optional<DecodedResource<StoreAndForwardEngineSettings>> engineResource =
                engineHandler.findResource(engineId);
            // A missing settings resource counts as not third-party.
            Boolean isThirdPartyEngine = engineResource.map(r -> r.config().isThirdParty()).orElse(false);

            if (isThirdPartyEngine && engineId.equalsIgnoreCase(oldSinkId)) {
                // Third-party engine: rename the engine itself, not just manifest metadata
                // The sink ID IS the engine ID for third-party engines
                // First, clean up the old sink registration from the factory
                sinkFactory.remove(renamed.oldStorageKey(), flavor);
                // Then rename the entire engine
                renameEngine(oldSinkId, newSinkId);
                return;
            }

            // Standard case: update manifest and directory names
            synchronized (engines) {
                StoreAndForwardEngine engine = engines.get(normalizeId(engineId));
                if (engine != null) {
                    // Engine exists - delegate to engine method which handles in-memory manifest
                    engine.handleSinkLifecycleEvent(renamed);
                } else {
                    // Engine not loaded - directly update manifest file
                    Path engineRootDirectory = getEngineRootDirectory();
                    Path engineDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, engineId);
                    if (Files.exists(engineDir)) {
                        // Compute all affected flavor signatures (including parent if applicable)
                        Set<String> affectedSignatures = computeAffectedFlavorSignatures(flavor);

                        // Update manifest for rename across all affected signatures
                        try {
                            EngineFileOperations.updateManifestForSinkRename(engineDir, affectedSignatures, oldSinkId, newSinkId);
                        } catch (IOException e) {
                            LOG.errorf("Error updating manifest during sink rename from '%s' to '%s'", oldSinkId, newSinkId, e);
                        }
                        // Rename the sink directory (single directory based on system type)
                        String systemTypeDirName = findContainerFor(flavor)
                            .map(EngineFileOperations::toSystemTypeDirName)
                            .orElseGet(() -> EngineFileOperations.toSystemTypeDirName(flavor));
                        try {
                            EngineFileOperations.renameSinkDirectory(engineDir, systemTypeDirName, oldSinkId, newSinkId);
                        } catch (IOException e) {
                            LOG.errorf("Error renaming sink directory for system type '%s' from '%s' to '%s'",
                                systemTypeDirName, oldSinkId, newSinkId, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.errorf("Error handling sink rename from '%s' to '%s' in engine '%s'",
                oldSinkId, newSinkId, engineId, e);
        }
    }

    /**
     * The engines monitor is taken before the sinkFactory monitor. An engine-bound sink that is
     * the engine's last sink deletes the engine's settings resource, after which
     * EngineHandler.onResourceRemoved unloads the engine and deletes its cache. In every other
     * case only this sink's manifest entries and directory go away. For example, with factory
     * sinks (db1, db1) and (db1, hist), deleting engine-bound sink "db1" finds "hist", so the
     * engine is kept.
     */
    private void handleSinkDeleted(SinkLifecycleEvent.SinkDeleted deleted) {
        StorageKey storageKey = deleted.storageKey();
        String engineId = storageKey.engineId();
        String sinkId = storageKey.sinkId();
        PersistentFlavor<?> flavor = deleted.flavor();

        try {
            synchronized (engines) {
                // Check if other sinks exist for this engine before handling
                boolean hasOtherSinks;
                synchronized (sinkFactory) {
                    hasOtherSinks = sinkFactory.hasOtherSinksForEngine(engineId, sinkId);
                }

                LOG.infof("Handling sink deletion for '%s' in engine '%s' (engine-bound: %s, other sinks: %s, flavor: '%s')",
                    sinkId, engineId, deleted.isEngineBound(), hasOtherSinks, flavor.signature());

                // Engine-bound + last sink -> delete engine
                if (deleted.isEngineBound() && !hasOtherSinks) {
                    deleteEngineResource(engineId);
                    return;
                }

                // All other cases: clean up this sink's resources, keep engine alive
                StoreAndForwardEngine engine = engines.get(normalizeId(engineId));
                // A loaded engine handles the deletion against its in-memory manifest; the on-disk
                // branch below is used only when no engine is loaded.
                if (engine != null) {
                    // Engine exists - delegate to engine method which handles in-memory manifest
                    engine.handleSinkLifecycleEvent(deleted);
                } else {
                    // Engine not loaded - directly update manifest and delete directory
                    Path engineRootDirectory = getEngineRootDirectory();
                    Path engineDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, engineId);
                    if (Files.exists(engineDir)) {
                        // Compute all affected flavor signatures (including parent if applicable)
                        Set<String> affectedSignatures = computeAffectedFlavorSignatures(flavor);

                        // Update manifest - remove sink registration for all affected signatures
                        try {
                            EngineFileOperations.updateManifestForSinkDeletion(engineDir, affectedSignatures, sinkId);
                        } catch (IOException e) {
                            LOG.errorf("Error updating manifest during sink deletion for '%s'", sinkId, e);
                        }
                        // Delete the sink directory (single directory based on system type)
                        String systemTypeDirName = findContainerFor(flavor)
                            .map(EngineFileOperations::toSystemTypeDirName)
                            .orElseGet(() -> EngineFileOperations.toSystemTypeDirName(flavor));
                        try {
                            EngineFileOperations.deleteSinkDirectory(engineDir, systemTypeDirName, sinkId);
                        } catch (IOException e) {
                            LOG.errorf("Error deleting sink directory for system type '%s' sink '%s'",
                                systemTypeDirName, sinkId, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.errorf("Error handling sink deletion for '%s' in engine '%s'", sinkId, engineId, e);
        }
    }

    /**
     * The directory path is normalized and must stay under the engine root, so a directory name
     * with ".." segments that climb out of the root is refused with an error log. A deletion
     * failure is only logged as a warning.
     */
    private void deleteEngineCacheDirectory(String engineId) {
        var engineRootDir = getEngineRootDirectory();
        var engineDir = engineRootDir.resolve(EngineFileOperations.toDirectoryName(engineId)).normalize();
        if (!engineDir.startsWith(engineRootDir)) {
            LOG.errorf("Refusing to delete directory outside engine root: %s", engineDir);
            return;
        }
        try {
            EngineFileOperations.deleteRecursively(engineDir);
            LOG.infof("Deleted cache directory for engine '%s'", engineId);
        } catch (IOException e) {
            LOG.warnf("Failed to delete cache directory for engine '%s': %s", engineId, e.getMessage());
        }
    }

    /**
     * Compute all flavor signatures that may need manifest/directory updates when a sink is renamed or deleted.
     * If the flavor belongs to a container, the container signature and the signatures of all of its child
     * flavors are included; otherwise only the flavor's own signature.
     *
     * @param flavor The flavor to compute signatures for
     * @return Set of lower-cased signatures
     */
    public Set<String> computeAffectedFlavorSignatures(PersistentFlavor<?> flavor) {
        Optional<FlavorContainer<?>> container = findContainerFor(flavor);
        Set<String> signatures = new HashSet<>();
        if (container.isPresent()) {
            var containerFlavor = container.get();
            // Signatures are lower-cased with Locale.ROOT, the same form used for the manifest's
            // sinks-by-flavor keys in backfillManifestContains.
            signatures.add(containerFlavor.signature().toLowerCase(Locale.ROOT));
            // Add all child flavors of the container
            containerFlavor.childFlavors().forEach(child ->
                signatures.add(child.signature().toLowerCase(Locale.ROOT)));
        } else {
            // Standalone flavor with no parent container
            signatures.add(flavor.signature().toLowerCase(Locale.ROOT));
        }
        return signatures;
    }

    private void maybeShutdownEngine(String engineId) {
        // only unload engines without settings or with third party settings, and only once no sinks are pending
        var engineResource = engineHandler.findResource(engineId);
        // Engines with regular settings stay loaded even when they have no sinks left; they are
        // unloaded only when their settings resource is removed.
        if (engineResource.isEmpty() || engineResource.get().config().isThirdParty()) {
            synchronized (engines) {
                if (pendingSinks.get(normalizeId(engineId)).isEmpty()) {
                    unloadStoreAndForwardEngine(engineId);
                }
            }
        }
    }

    @Override
    public Optional<QuarantineInterface<?>> getQuarantineInterface(String interfaceName) {
        // The cast assumes every engine also implements QuarantineInterface; an engine that does
        // not would raise ClassCastException here.
        return getEngine(interfaceName)
            // generic wrapper to allow objects to have generic QuarantineInterface<T> methods
            .map(qi -> new WrapperQuarantineInterface<>((QuarantineInterface<?>) qi));
    }


    /**
     * Runs entirely under the engines monitor. It throws NoSuchElementException if the engine is
     * not loaded, unloads the engine, and moves its directory to .archives/<engineId>_<millis>
     * using the id as given. The finally block reloads the engine from its settings and reattaches
     * the factory's sinks even if the move failed; if no settings resource exists, that reload
     * throws NoSuchElementException.
     */
    public void archiveDiskCache(String engineId) throws IOException {

        synchronized (engines) {
            getEngine(engineId)
                .orElseThrow(() -> new NoSuchElementException("No engine found for id '%s'".formatted(engineId)));

            // Prevent the engine from re-loading and writing to disk while archive happens
            unloadStoreAndForwardEngine(normalizeId(engineId));
            Path engineRootDirectory = getEngineRootDirectory();
            File existingDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, engineId).toFile();
            File archiveDir = engineRootDirectory.resolve(ARCHIVES_DIRECTORY)
                .resolve(engineId + "_" + System.currentTimeMillis()).toFile();

            try {
                FileUtils.moveDirectory(existingDir, archiveDir);
            } finally {
                var unarchivedEngine = loadEngineFromResource(engineId);
                applyRegisteredSinksToEngine(unarchivedEngine);
            }
        }
    }

    /**
     * Validates the archive and its manifest, then finds the database connection named by the
     * manifest engine id, ignoring case. It copies that connection's config into a new backfill
     * connection and builds the backfill engine from the archived files. For example, archive
     * "db1_123" whose manifest names "db1", with connection "DB1", produces
     * "DB1_archive_backfill". The archive is deleted only after everything succeeds.
     */
    public void loadDiskCache(String archiveName) throws IOException {
        if (StringUtils.isBlank(archiveName)) {
            throw new IllegalArgumentException("No archive name supplied");
        }

        Path engineRootDirectory = getEngineRootDirectory();
        Path archiveDir = engineRootDirectory.resolve(ARCHIVES_DIRECTORY).resolve(archiveName);
        if (!Files.isDirectory(archiveDir)) {
            throw new IllegalArgumentException(
                "Archive '%s' does not exist or is not a directory".formatted(archiveName));
        }

        // we want to make sure it's got the expected manifest
        Path manifestPath = archiveDir.resolve("engine_manifest.json");
        if (!Files.exists(manifestPath)) {
            throw new IllegalArgumentException(
                "Archive '%s' does not contain an engine manifest".formatted(archiveName));
        }
        var manifest = EngineManifest.fromJson(Files.readString(manifestPath));
        if (manifest == null) {
            throw new IllegalStateException("Unable to parse manifest file");
        }
        var databaseName = manifest.getEngineId();

        // The connection's own spelling of its name is kept, so the backfill name follows its case
        // rather than the manifest's.
        Optional<DecodedResource<DatabaseConnectionResource>> databaseResource = datasourceHandler.getResources().stream()
            .filter(resource -> resource.name().equalsIgnoreCase(databaseName))
            .findFirst();
        if (databaseResource.isEmpty()) {
            throw new IllegalStateException(("No database connection found matching '%s' from archive '%s'; " +
                "disk cache will not be loaded").formatted(databaseName, archiveName));
        }

        var backfillName = databaseResource.get().name() + BACKFILL_SUFFIX;
        // A name conflict is turned into an IOException rather than reusing an existing
        // connection. This step sits outside the rollback try, so a failure here leaves nothing to
        // undo.
        try {
            datasourceHandler.create(backfillName, databaseResource.get().config());
        } catch (PushConflictException e) {
            String message = ("A database connection named '%s' already exists; disk cache from archive '%s' " +
                "will not be loaded. Rename or remove the conflicting connection and retry.")
                .formatted(backfillName, archiveName);
            LOG.error(message);
            throw new IOException(message);
        } catch (PushException e) {
            throw new IOException("Failed to create backfill database connection '%s'".formatted(backfillName), e);
        }
        Path backfillDir = EngineFileOperations.resolveEngineDir(engineRootDirectory, backfillName);
        try {
            synchronized (engines) {
                // Any backfill engine that is already loaded is unloaded and its directory is
                // replaced with a fresh copy of the archive, so a retry starts from the archived
                // state.
                unloadStoreAndForwardEngine(backfillName);
                FileUtils.deleteDirectory(backfillDir.toFile());
                // If this fails now we can cleanup the mess that is the backfill cache dir.
                FileUtils.copyDirectory(archiveDir.toFile(), backfillDir.toFile());
                // Prepare the backfill manifest. It returns the engine-bound sink ids keyed by flavor signature;
                // their sink directories are renamed to the backfill name.
                var engineBoundSinkIdsByFlavor = EngineFileOperations.prepareBackfillManifest(backfillDir, backfillName);
                for (var entry : engineBoundSinkIdsByFlavor.entrySet()) {
                    Optional<String> systemType = lookupFlavor(entry.getKey())
                        .map(EngineFileOperations::toSystemTypeDirName);
                    // Signatures with no registered flavor are skipped, and their sink directories
                    // keep their archived names.
                    if (systemType.isEmpty()) continue;
                    for (String sinkId : entry.getValue()) {
                        EngineFileOperations.renameSinkDirectory(backfillDir, systemType.get(), sinkId, backfillName);
                    }
                }

                if (engineHandler.findResource(backfillName).isEmpty()) {
                    try {
                        engineHandler.create(backfillName, new StoreAndForwardEngineSettings());
                    } catch (PushConflictException e) {
                        // Settings already exist in the resource store - reuse them for this run.
                        LOG.debugf("Drain-only engine settings '%s' already exist, reusing them", backfillName);
                    } catch (PushException e) {
                        // Backfill can still proceed without persisted settings.
                        LOG.warnf("Failed to persist store and forward settings for backfill engine '%s'", backfillName, e);
                    }
                }
                // The engine is loaded with saved settings if they exist, and with defaults when
                // persisting failed. Loading a new engine runs reregisterBackfillSinks, which
                // records the source mapping from the manifest.
                StoreAndForwardEngineSettings settings = engineHandler.findResource(backfillName)
                    .map(DecodedResource::config)
                    .orElseGet(StoreAndForwardEngineSettings::new);
                var unarchivedEngine = ensureStoreAndForwardEngineLoaded(backfillName, settings);

                // applyRegisteredSinksToEngine returns at once for a drain-only engine.
                applyRegisteredSinksToEngine(unarchivedEngine);
            }

            FileUtils.deleteDirectory(archiveDir.toFile());
        } catch (IOException | RuntimeException e) {
            rollbackBackfillLoad(backfillName, backfillDir);
            throw e;
        }
    }

    /**
     * Each cleanup step is independent, and a failure in one is only logged. The connection delete
     * reports through a future whose failures are logged in exceptionally, while a synchronous
     * PushException is caught separately.
     */
    private void rollbackBackfillLoad(String backfillName, Path backfillDir) {
        synchronized (engines) {
            unloadStoreAndForwardEngine(backfillName);
        }
        try {
            datasourceHandler.delete(backfillName).exceptionally(ex -> {
                LOG.warnf("Failed to remove backfill database connection '%s' during rollback", backfillName, ex);
                return null;
            });
        } catch (PushException e) {
            LOG.warnf("Failed to remove backfill database connection '%s' Push conflict encountered",
                backfillName, e);
        }
        try {
            FileUtils.deleteDirectory(backfillDir.toFile());
        } catch (IOException e) {
            LOG.warnf("Failed to clean up backfill cache directory during rollback of '%s'", backfillName, e);
        }
    }

    /**
     * Acts only on backfill engines, that is, engines whose manifest names a source engine. For
     * each sink in the manifest whose flavor is known, it reuses the factory sink at the backfill
     * key. Otherwise it copies the source engine's sink onto the backfill key without pruning and
     * registers the copy. For example, source "Plant" and a non-engine-bound key
     * (plant_archive_backfill, hist) look up source key (Plant, hist).
     */
    private void reregisterBackfillSinks(StoreAndForwardEngine engine) {
        var manifest = engine.getEngineManifest();
        String sourceEngineId = manifest.getSourceEngineId();
        if (sourceEngineId == null) {
            return;
        }
        String backfillEngineId = manifest.getEngineId();
        synchronized (engines) {
            backfillEngineBySource.put(normalizeId(sourceEngineId), backfillEngineId);
        }
        synchronized (sinkFactory) {
            manifest.getSinksByFlavor().forEach((signature, registrations) -> {
                var flavor = lookupFlavor(signature);
                // Registrations whose flavor signature is not in the registry are skipped.
                if (flavor.isEmpty()) return;
                registrations.forEach(registration -> {
                    StorageKey backfillKey = registration.storageKey();
                    Optional<DataSink<?>> existing = sinkFactory.getSink(backfillKey, flavor.get());
                    if (existing.isPresent()) {
                        // registerSinkWithEngine may swap in a non-pruning copy here when the
                        // engine is drain-only.
                        registerSinkWithEngine(engine, existing.get());
                        return;
                    }
                    // Engine-bound sinks live at StorageKey.repeated(source); other sinks use their
                    // own sinkIds at StorageKey.of(source, ...). Pick the lookup key that matches how the
                    // sink was originally registered.
                    StorageKey sourceKey = registration.engineBound()
                        ? StorageKey.repeated(sourceEngineId)
                        : StorageKey.of(sourceEngineId, backfillKey.sinkId());
                    sinkFactory.getSink(sourceKey, flavor.get())
                        .flatMap(source -> source.withStorageKey(backfillKey, false))
                        .ifPresentOrElse(
                            sink -> {
                                sinkFactory.register(sink);
                                engine.registerDataSink(sink);
                            },
                            () -> LOG.warnf("%s profile not found for archive backfill, " +
                                            "profile may not be started or be disabled",
                                         sourceKey.sinkId())
                        );

                });
            });
        }
    }

    /**
     * The backfill key mirrors the one chosen in reregisterBackfillSinks. The checks and the
     * registration share one sinkFactory hold, so the copy is added only once and only when the
     * backfill manifest lists it. A sink that returns no copy from withStorageKey is not
     * propagated.
     */
    private void propagateToBackfillEngine(DataSink<?> sink, String backfillEngineId) {
        StorageKey storageKey = sink.getInfo().storageKey();
        getEngine(backfillEngineId).ifPresent(backfillEngine -> {
            var flavor = sink.getSupportedFlavor();
            // Engine-bound sinks use the backfill engine's own id; other sinks keep their sink id
            // under the backfill engine.
            StorageKey backfillKey = sink.isEngineBound()
                ? StorageKey.repeated(backfillEngineId)
                : StorageKey.of(backfillEngineId, storageKey.sinkId());
            synchronized (sinkFactory) {
                if (!sinkFactory.sinkDoesNotExist(backfillKey, flavor)) return;
                // Only attach if the backfill manifest already carries this sink for the flavor.
                if (!backfillManifestContains(backfillEngine, flavor, backfillKey)) return;
                sink.withStorageKey(backfillKey, false).ifPresent(copy -> {
                    sinkFactory.register(copy);
                    backfillEngine.registerDataSink(copy);
                    LOG.debugf("Attached backfill sink for flavor '%s' to engine '%s'",
                        flavor.signature(), backfillEngineId);
                });
            }
        });
    }

    /**
     * The manifest's sinks-by-flavor keys are lower-cased signatures. An absent flavor, or no
     * registration with an equal storage key, returns false.
     */
    private boolean backfillManifestContains(
            StoreAndForwardEngine engine,
            PersistentFlavor<?> flavor,
            StorageKey storageKey) {
        var registrations = engine.getEngineManifest()
            .getSinksByFlavor()
            .get(flavor.signature().toLowerCase(Locale.ROOT));
        return registrations != null &&
               registrations.stream()
                   .anyMatch(reg -> reg.storageKey().equals(storageKey));
    }

    /**
     * Throws NoSuchElementException when no settings resource exists for the id. Otherwise the
     * engine is loaded or reconfigured with the stored settings.
     */
    private StoreAndForwardEngine loadEngineFromResource(String engineId) {
        return engineHandler.findResource(engineId)
            .map(resource -> ensureStoreAndForwardEngineLoaded(engineId, resource.config()))
            .orElseThrow(
                () -> new NoSuchElementException("No engine found for id '%s'".formatted(engineId)));
    }

    /**
     * Drain-only engines are skipped, because they only take sinks through the backfill paths.
     * Engine ids are compared by their lower-cased form, as elsewhere in this class.
     */
    private void applyRegisteredSinksToEngine(StoreAndForwardEngine engine) {
        if (engine.getEngineManifest().isDrainOnly()) {
            return;
        }
        String engineId = engine.getEngineManifest().getEngineId();
        synchronized (sinkFactory) {
            // The factory map is read directly and matching sinks are registered as they are,
            // without going through registerSinkWithEngine. That is sufficient because drain-only
            // engines have already returned above.
            sinkFactory.dataSinks.forEach((key, sink) -> {
                if (normalizeId(key.storageKey.engineId()).equals(normalizeId(engineId))) {
                    engine.registerDataSink(sink);
                }
            });
        }
    }

    /**
     * Routes a data sink to an engine. For a drain-only engine (archive backfill), a non-pruning copy
     * of the sink with the same storage key is created via {@link DataSink#withStorageKey(StorageKey, boolean)},
     * stored in the sink factory and registered instead. If the sink implementation does not provide such a
     * copy, the sink itself is registered.
     */
    private void registerSinkWithEngine(StoreAndForwardEngine engine, DataSink<?> sink) {
        if (engine.getEngineManifest().isDrainOnly()) {
            // The copy keeps the same storage key and flavor, so registering it overwrites the
            // original sink's factory entry.
            var nonPruning = sink.withStorageKey(sink.getInfo().storageKey(), false);
            if (nonPruning.isPresent()) {
                // Replace the factory entry so later lookups see the non-pruning instance
                sinkFactory.register(nonPruning.get());
                engine.registerDataSink(nonPruning.get());
                return;
            }
        }
        engine.registerDataSink(sink);
    }

    ///////////////////////////////////////////////////////////////////////
    //  Flavor Registry                                                  //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public <T extends PersistentData> void registerDataFlavor(PersistentFlavor<T> flavor) {
        flavorRegistry.register(flavor);
        if (flavor instanceof FlavorContainer<?> flavorContainer) {
            flavorContainer.childFlavors().forEach(this::registerDataFlavor);
        }
    }

    /**
     * Drops a data flavor from the {@link FlavorRegistry} and unregisters its sinks from every engine that
     * accepts it. For a {@link FlavorContainer}, all child flavors are unregistered as well.
     */
    public <T extends PersistentData> void unregisterDataFlavor(PersistentFlavor<T> flavor) {
        // The flavor leaves the registry before the engines are scanned; the engines' own
        // validateFlavor decides which of them still accept it.
        flavorRegistry.unregister(flavor);
        // The matching engine keys are copied under the lock. Engine keys are already lower-cased, so
        // the storage keys built here repeat the lower-cased id.
        List<String> engineIds;
        synchronized (engines) {
            engineIds = engines.entrySet().stream()
                .filter(entry -> entry.getValue().validateFlavor(flavor).isGood())
                .map(Map.Entry::getKey)
                .toList();
        }
        // Only the engine-bound key of each accepting engine is unregistered here; sinks
        // registered under other sink ids are not touched by this loop. Children are handled after
        // their container.
        engineIds.stream()
            .map(StorageKey::repeated)
            .distinct()
            .forEach(storageId -> unregisterSink(storageId, flavor));
        if (flavor instanceof FlavorContainer<?> flavorContainer) {
            flavorContainer.childFlavors().forEach(this::unregisterDataFlavor);
        }
    }

    @Override
    public Optional<PersistentFlavor<?>> lookupFlavor(String flavorSignature) {
        return flavorRegistry.lookup(flavorSignature);
    }


    public Optional<FlavorContainer<?>> findContainerFor(PersistentFlavor<?> flavor) {
        return flavorRegistry.findContainerFor(flavor);
    }

    // used to centralize how we determine this, so if we need to change how we configure the engine root later it's easy
    public Path getEngineRootDirectory() {
        // Resolves to <platform transient dir>/store-forward. Engine directories, the .archives
        // directory and backfill directories all live beneath it.
        return context.getSystemManager().getPlatformTransientDir().resolve(SYSTEM_ID);
    }

    /**
     * storeData and validateFlavor send their rejection messages through this consumer, so
     * repeated rejections go through LogUtil.logOncePerMinute rather than straight to LOG.
     */
    private static Consumer<String> log() {
        return message -> LogUtil.logOncePerMinute(LOG, Level.WARN, Level.TRACE, message);
    }

    private static String normalizeId(@NonNull String name) {
        // Locale.ROOT keeps the case mapping independent of the default locale, where a Turkish
        // locale would map "I" to a dotless i and split one engine into two keys. A null name
        // throws NullPointerException.
        return name.toLowerCase(Locale.ROOT);
    }


    /**
     * Registers the legacy class paths of the deprecated data classes with the
     * AliasingClassRegistry singleton. It is called once per setup call.
     */
    private static void addLegacyClassesToRegistry() {
        AliasingClassRegistry classRegistry = AliasingClassRegistry.getInstance();

        classRegistry.registerClassPaths(
            // Alarm Journal
            AlarmJournalSFData.LEGACY_CLASS_PATH,
            AlarmJournalSFGroup.LEGACY_CLASS_PATH,
            // Audit
            DefaultAuditRecord.LEGACY_CLASS_PATH,
            // Audit Profile
            AuditProfileData.LEGACY_CLASS_PATH,
            AuditProfileGroup.LEGACY_CLASS_PATH,
            // Edge Alarm Journal
            EdgeAlarmJournalData.LEGACY_CLASS_PATH,
            // Query Profile
            QuerySFData.LEGACY_CLASS_PATH,
            // Remote Event Profile
            RemoteEvent.LEGACY_CLASS_PATH,
            UnfilteredEvent.LEGACY_CLASS_PATH,
            // Tag History
            AnnotationHistoricalData.LEGACY_CLASS_PATH,
            BasicHistoricalRecord.LEGACY_CLASS_PATH,
            BasicScanclassHistorySet.LEGACY_CLASS_PATH,
            PackedHistoricalQualifiedValue.LEGACY_CLASS_PATH,
            PackedHistoricalTagValue.LEGACY_CLASS_PATH,
            TagRetirementList.LEGACY_CLASS_PATH,
            HistoricalColumn.LEGACY_CLASS_PATH,
            LiteralHistoricalColumn.LEGACY_CLASS_PATH,
            ValueHistoricalColumn.LEGACY_CLASS_PATH
        );
    }

    /**
     * Mirrors engine settings resources into the engine table. Names are compared without regard
     * to case. Added and updated resources load or reconfigure their engine, and a removed
     * resource unloads the engine and deletes its cache.
     */
    private class EngineHandler extends NamedResourceHandler<StoreAndForwardEngineSettings> {
        public EngineHandler(GatewayContext context) {
            super(context, StoreAndForwardEngineSettings.getMeta());
        }

        @Override
        protected void onInitialResources(List<DecodedResource<StoreAndForwardEngineSettings>> decodedResources) {
            // Third-party settings are skipped at initial load, so those engines are loaded only
            // when a sink or a store asks for them.
            decodedResources.stream()
                .filter(r -> !r.config().isThirdParty())
                .forEach(this::ensureEngineLoaded);
        }

        @Override
        protected void onResourceAdded(DecodedResource<StoreAndForwardEngineSettings> newResource) {
            ensureEngineLoaded(newResource);
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<StoreAndForwardEngineSettings> modifiedResource) {
            ensureEngineLoaded(modifiedResource.newResource());
        }

        @Override
        protected void onResourceRemoved(DecodedResource<StoreAndForwardEngineSettings> removedResource) {
            String engineId = removedResource.name();
            LOG.infof("Engine resource '%s' deleted, removing engine and cache directory", engineId);
            // Unloading and deleting the directory share one lock hold.
            // ensureStoreAndForwardEngineLoaded needs the same lock, so no engine can reopen the
            // directory between the two steps.
            synchronized (engines) {
                unloadStoreAndForwardEngine(engineId);
                deleteEngineCacheDirectory(engineId);
            }
        }

        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        private void ensureEngineLoaded(DecodedResource<StoreAndForwardEngineSettings> resource) {
            ensureStoreAndForwardEngineLoaded(resource.name(), resource.config());
        }
    }

    /**
     * Tracks every database connection, since filter accepts them all. Each connection gets an
     * engine of the same name. Every action is taken only on the master node, and updates that are
     * not renames are ignored.
     */
    private class DatasourceHandler extends NamedResourceHandler<DatabaseConnectionResource> {

        public DatasourceHandler(GatewayContext context) {
            super(context, DatabaseConnectionResource.RESOURCE_TYPE_META);
        }

        @Override
        protected boolean filter(DecodedResource<DatabaseConnectionResource> resource) {
            return true;
        }

        @Override
        protected boolean isRenameAware() {
            // Being rename-aware makes a rename arrive as one update carrying the old and new
            // resources, so the engine and its cache can be renamed rather than deleted and
            // recreated.
            return true;
        }

        @Override
        protected void onInitialResources(List<DecodedResource<DatabaseConnectionResource>> decodedResources) {
            LOG.debug("Initial datasources loaded: " + decodedResources.size());
            // Only the master node creates engines for the datasources.
            if (context.getRedundancyManager().isMaster()) {
                decodedResources.forEach(resource -> createAndStartEngine(resource.name()));
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<DatabaseConnectionResource> newResource) {
            LOG.debug("New datasource added: " + newResource.name());
            if (context.getRedundancyManager().isMaster()) {
                createAndStartEngine(newResource.name());
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<DatabaseConnectionResource> modifiedResource) {
            if (modifiedResource.isRename()) {
                String oldName = modifiedResource.oldResource().name();
                String newName = modifiedResource.newResource().name();
                LOG.debugf("Datasource renamed from '%s' to '%s'", oldName, newName);
                if (context.getRedundancyManager().isMaster()) {
                    renameEngine(oldName, newName);
                }
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<DatabaseConnectionResource> removedResource) {
            LOG.debug("Deleted datasource: " + removedResource.name());
            if (context.getRedundancyManager().isMaster()) {
                deleteEngineResource(removedResource.name());
            }
        }
    }

    /**
     * Builds a tag tree under StoreAndForward/<engineId>/. It holds engine totals and meters, then
     * Pipelines/<system type or description>/ with DataStores and DataSink folders. setupTags does
     * nothing; each engine's tags are configured lazily on the first refresh that sees it.
     */
    private class StoreAndForwardStatusTagManager extends AbstractGWSubStatusTagManager {

        private static final String SEP = "/";
        private static final String ROOT = "StoreAndForward";
        private static final String ENGINE_PENDING_COUNT = "TotalPendingCount";
        private static final String ENGINE_QUARANTINED_COUNT = "TotalQuarantinedCount";
        private static final String ENGINE_DROPPED_COUNT = "TotalDroppedCount";
        private static final String PIPELINES = "Pipelines";
        private static final String DATA_STORES = "DataStores";
        private static final String DATA_SINK = "DataSink";
        private static final String STATUS = "Status";
        private static final String STORE_METRIC = "StoreMetric";
        private static final String TAKE_METRIC = "TakeMetric";
        private static final String FORWARD_METRIC = "ForwardMetric";
        private static final String PENDING_SUMMARY = "PendingSummary";
        private static final String QUARANTINE_SUMMARY = "QuarantineSummary";
        private static final String DROPPED_SUMMARY = "DroppedSummary";
        private static final String ONE_MINUTE_RATE = "OneMinuteRate";
        private static final String FIVE_MINUTE_RATE = "FiveMinuteRate";
        private static final String FIFTEEN_MINUTE_RATE = "FifteenMinuteRate";
        private static final String TOTAL_COUNT = "Count";
        private static final String OLDEST_TIMESTAMP = "OldestPoint";
        private static final String RECENT_TIMESTAMP = "LatestPoint";
        private static final String SIGNATURE = "Signature";
        private static final String SYSTEM_TYPE = "SubSystem";
        private static final String DESCRIPTION = "Description";
        /**
         * Lower-cased ids of engines whose tags are configured. removeEngineTags clears an entry
         * so the tags are rebuilt if the engine comes back.
         */
        private final Set<String> configuredSinks = new HashSet<>();

        @Override
        protected void setupTags() {
            // no op
        }

        /**
         * Returns false only when the tag manager is absent or not running, which makes refresh
         * skip the engine. It also returns true after an error; because the id is not added in
         * that case, the next refresh tries the configuration again.
         */
        protected boolean setupTagsForEngine(StoreAndForwardEngine engine) {
            try {
                if (mgr() == null || !mgr().isRunning()) {
                    return false;
                }
                EngineInformation information = engine.getEngineInformation();

                final String engineId = information.engineId();

                if (configuredSinks.contains(normalizeId(engineId))) {
                    return true;
                }

                // The path uses the engine's reported id, the same form refresh uses when writing
                // values.
                String basePath = ROOT + SEP + engineId + SEP;
                configureMeter(basePath + STORE_METRIC);
                configureMeter(basePath + FORWARD_METRIC);
                cfg(basePath + ENGINE_PENDING_COUNT, DataType.Int4);
                cfg(basePath + ENGINE_QUARANTINED_COUNT, DataType.Int4);
                cfg(basePath + ENGINE_DROPPED_COUNT, DataType.Int4);

                basePath += PIPELINES + SEP;

                for (var pi : information.pipelineInformation()) {
                    PersistentFlavor<?> flavor = pi.flavor();
                    // The pipeline folder is the flavor's system type, or its description when it
                    // has none, with spaces removed. For example, a description of "Tag History"
                    // with no system type gives Pipelines/TagHistory/.
                    String pipelinePath = basePath + flavor.systemType().map(SystemIdentifier::toString).orElse(flavor.description().toString()).replace(" ", "") + SEP;

                    cfg(pipelinePath + SIGNATURE, DataType.String);
                    cfg(pipelinePath + DESCRIPTION, DataType.String);
                    cfg(pipelinePath + SYSTEM_TYPE, DataType.String);

                    configureMeter(pipelinePath + FORWARD_METRIC);

                    String storePath = pipelinePath + DATA_STORES;

                    // Store folders are named from the store description with spaces removed.
                    // configureSink is applied here as well, so each store folder also gets the
                    // Description, Status and StoreMetric tags.
                    String primaryStorePath = storePath + SEP + pi.primaryStoreInfo().description().toString().replace(" ", "");

                    configureSink(primaryStorePath);
                    configureStore(primaryStorePath);

                    DataStoreInformation dsi = pi.secondaryStoreInfo().orElse(null);
                    if (dsi != null) {
                        String secondaryStorePath = storePath + SEP + dsi.description().toString().replace(" ", "");

                        configureSink(secondaryStorePath);
                        configureStore(secondaryStorePath);
                    }

                    // The DataSink folder is configured for every pipeline, while refresh writes
                    // it only when the pipeline reports sink information.
                    String sinkPath = pipelinePath + DATA_SINK;

                    configureSink(sinkPath);
                }
                // done with this engine
                configuredSinks.add(normalizeId(engineId));
                return true;
            } catch (Exception e) {
                getLogger().error("Error configuring Store & Forward system tags for '{}' sink.", engine.getEngineManifest().getEngineId(), e);
                return true;
            }
        }

        /**
         * Removes the whole engine folder in one call, then forgets the engine so that a later
         * refresh rebuilds it.
         */
        public void removeEngineTags(String sinkName) {
            removeTagPath(ROOT + SEP + sinkName);
            configuredSinks.remove(normalizeId(sinkName));
        }

        private void removeTagPath(String path) {
            if (mgr() == null) {
                return;
            }
            mgr().removeTag(path);
        }

        /**
         * Each engine is configured first if needed. Engines that are not accepting are skipped,
         * so their tags keep their last values. Engine totals, meters, pipeline descriptors and
         * store and sink figures are then written along the same paths that setupTagsForEngine
         * built.
         */
        @Override
        public void refresh() {
            if (mgr() == null || !mgr().isRunning()) {
                return;
            }

            for (var engineEntry : engines.entrySet()) {
                String engineId = normalizeId(engineEntry.getKey());
                StoreAndForwardEngine engine = engineEntry.getValue();

                if (!(configuredSinks.contains(engineId) || setupTagsForEngine(engine))) {
                    continue;
                }
                if (!engine.isAccepting()) {
                    continue;
                }
                EngineInformation information = engine.getEngineInformation();

                // The reported id replaces the map key so that the path matches the one configured
                // in setupTagsForEngine.
                engineId = information.engineId();

                String basePath = ROOT + SEP + engineId + SEP;
                refreshMeter(basePath + STORE_METRIC, information.storeMetric());
                refreshMeter(basePath + FORWARD_METRIC, information.forwardMetric());
                val(basePath + ENGINE_PENDING_COUNT, information.totalPending());
                val(basePath + ENGINE_QUARANTINED_COUNT, information.totalQuarantined());
                val(basePath + ENGINE_DROPPED_COUNT, information.totalDropped());

                basePath += PIPELINES + SEP;

                for (var pi : information.pipelineInformation()) {
                    var flavor = pi.flavor();
                    String pipelinePath = basePath + flavor.systemType().map(SystemIdentifier::toString).orElse(flavor.description().toString()).replace(" ", "") + SEP;
                    val(pipelinePath + SIGNATURE, flavor.signature());
                    val(pipelinePath + DESCRIPTION, flavor.description().toString());
                    val(pipelinePath + SYSTEM_TYPE, flavor.systemType().map(SystemIdentifier::toString).orElse(""));

                    refreshMeter(pipelinePath + FORWARD_METRIC, pi.forwardMetric());

                    String storePath = pipelinePath + DATA_STORES;

                    String primaryStorePath = storePath + SEP + pi.primaryStoreInfo().description().toString().replace(" ", "");
                    refreshSink(primaryStorePath, pi.primaryStoreInfo());
                    refreshStore(primaryStorePath, pi.primaryStoreInfo());

                    DataStoreInformation storeInfo = pi.secondaryStoreInfo().orElse(null);
                    if (storeInfo != null) {
                        String secondaryStorePath = storePath + SEP + storeInfo.description().toString().replace(" ", "");
                        refreshSink(secondaryStorePath, storeInfo);
                        refreshStore(secondaryStorePath, storeInfo);
                    }

                    DataSinkInformation sinkInfo = pi.dataSinkInfo().orElse(null);
                    if (sinkInfo != null) {
                        String sinkPath = pipelinePath + DATA_SINK;
                        refreshSink(sinkPath, sinkInfo);
                    }
                }
            }
        }

        private void configureSummary(String path) {
            cfg(path + SEP + TOTAL_COUNT, DataType.Int4);
            cfg(path + SEP + OLDEST_TIMESTAMP, DataType.DateTime);
            cfg(path + SEP + RECENT_TIMESTAMP, DataType.DateTime);
        }

        /**
         * Long.MAX_VALUE serves as the no-timestamp marker and is written as a null date. For
         * example, an empty pending summary with count 0 and oldest Long.MAX_VALUE writes
         * OldestPoint as null.
         */
        private void refreshSummary(String path, DataSummary summary) {
            val(path + SEP + TOTAL_COUNT, summary.totalCount());
            var oldest = summary.oldestTimestamp() == Long.MAX_VALUE ? null : new Date(summary.oldestTimestamp());
            var recent = summary.recentTimestamp() == Long.MAX_VALUE ? null : new Date(summary.recentTimestamp());
            val(path + SEP + OLDEST_TIMESTAMP, oldest);
            val(path + SEP + RECENT_TIMESTAMP, recent);
        }

        private void configureMeter(String path) {
            cfg(path + SEP + ONE_MINUTE_RATE, DataType.Float8);
            cfg(path + SEP + FIVE_MINUTE_RATE, DataType.Float8);
            cfg(path + SEP + FIFTEEN_MINUTE_RATE, DataType.Float8);
        }

        /**
         * A null meter writes null to all three rate tags instead of zero.
         */
        private void refreshMeter(String path, @Nullable Meter meter) {
            val(path + SEP + ONE_MINUTE_RATE, meter == null ? null : meter.getOneMinuteRate());
            val(path + SEP + FIVE_MINUTE_RATE, meter == null ? null : meter.getFiveMinuteRate());
            val(path + SEP + FIFTEEN_MINUTE_RATE, meter == null ? null : meter.getFifteenMinuteRate());
        }

        private void configureSink(String path) {
            cfg(path + SEP + DESCRIPTION, DataType.String);
            cfg(path + SEP + STATUS, DataType.String);
            configureMeter(path + SEP + STORE_METRIC);
        }

        private void refreshSink(String path, DataSinkInformation dataSinkInformation) {
            val(path + SEP + DESCRIPTION, dataSinkInformation.description());
            val(path + SEP + STATUS, dataSinkInformation.status().toString());
            refreshMeter(path + SEP + STORE_METRIC, dataSinkInformation.storeMetric());
        }

        /**
         * All three summaries are configured, but refreshStore writes the quarantine and dropped
         * summaries only when the store reports them.
         */
        private void configureStore(String path) {
            configureMeter(path + SEP + TAKE_METRIC);
            configureSummary(path + SEP + PENDING_SUMMARY);
            configureSummary(path + SEP + QUARANTINE_SUMMARY);
            configureSummary(path + SEP + DROPPED_SUMMARY);
        }

        private void refreshStore(String path, DataStoreInformation dataStoreInformation) {
            refreshMeter(path + SEP + TAKE_METRIC, dataStoreInformation.takeMetric());
            refreshSummary(path + SEP + PENDING_SUMMARY, dataStoreInformation.pendingSummary());
            dataStoreInformation.quarantineSummary().ifPresent(summary -> refreshSummary(path + SEP + QUARANTINE_SUMMARY, summary));
            dataStoreInformation.droppedSummary().ifPresent(summary -> refreshSummary(path + SEP + DROPPED_SUMMARY, summary));
        }
    }

    /**
     * Maps a storage key and flavor pair to exactly one sink. The ConcurrentHashMap allows reads
     * without a lock, while compound check-then-act sequences are guarded by callers holding this
     * object's monitor.
     */
    private class DataSinkFactory {

        private final ConcurrentMap<Key, DataSink<?>> dataSinks = new ConcurrentHashMap<>();

        /**
         * Overwrites any sink already held for the same storage key and flavor.
         */
        private void register(DataSink<?> dataSink) {
            var key = Key.create(dataSink.getInfo().storageKey(), dataSink.getSupportedFlavor());
            dataSinks.put(key, dataSink);
        }

        private Optional<DataSink<?>> getSink(StorageKey storageKey, PersistentFlavor<?> flavor) {
            var key = Key.create(storageKey, flavor);
            return Optional.ofNullable(dataSinks.get(key));
        }

        private void remove(StorageKey storageKey, PersistentFlavor<?> flavor) {
            var key = Key.create(storageKey, flavor);
            dataSinks.remove(key);
        }

        private boolean sinkDoesNotExist(StorageKey storageKey, PersistentFlavor<?> flavor) {
            var key = Key.create(storageKey, flavor);
            return !dataSinks.containsKey(key);
        }

        private Optional<DataSink<?>> getOrCreateSink(StorageKey storageKey, PersistentFlavor<?> flavor) {
            return getSink(storageKey, flavor)
                .or(() -> maybeCreateSink(storageKey, flavor));
        }

        /**
         * The data class's DataSinkBinding annotation names the sink class to build; a class
         * without the annotation gets no sink.
         */
        private Optional<DataSink<?>> maybeCreateSink(StorageKey storageKey, PersistentFlavor<?> flavor) {
            var binding = flavor.dataClass().getAnnotation(DataSinkBinding.class);
            return maybeCreateSink(storageKey, binding);
        }

        private Optional<DataSink<?>> maybeCreateSink(StorageKey storageKey, DataSinkBinding binding) {
            DataSink<?> sink = null;
            // A missing binding, or one whose reflectionPossible is false, yields an empty
            // Optional.
            if (binding != null && binding.reflectionPossible()) {
                sink = createDataSink(storageKey, binding.value());
            }
            return Optional.ofNullable(sink);
        }

        /**
         * Needs a public constructor taking (GatewayContext, String), because getConstructor finds
         * only public constructors. The engine id is passed as the datasource name. A successfully
         * created sink is registered; any failure, such as a missing constructor or one that
         * throws, returns null.
         */
        private @Nullable DataSink<?> createDataSink(StorageKey storageKey, Class<? extends DataSink<?>> sinkClass) {
            DataSink<?> sink = null;
            try {
                String datasourceName = storageKey.engineId();
                Constructor<? extends DataSink<?>> constructor = sinkClass.getConstructor(GatewayContext.class, String.class);
                sink = constructor.newInstance(context, datasourceName);
                register(sink);
            } catch (Exception e) {
                // nothing to do
            }
            return sink;
        }

        /**
         * Checks if any sinks other than the excluded one exist for the given engine.
         *
         * @param engineId      the engine ID to check
         * @param excludeSinkId the sink ID to exclude from the check (typically the one being deleted)
         * @return true if other sinks exist for this engine
         */
        private boolean hasOtherSinksForEngine(String engineId, String excludeSinkId) {
            String normalizedEngineId = normalizeId(engineId);
            String normalizedExcludeSinkId = normalizeId(excludeSinkId);
            // Storage key ids are compared in lower-cased form. For example, with engine "DB1" and
            // excluded sink "db1", a key (db1, hist) counts as another sink, while (Db1, DB1) does
            // not.
            return dataSinks.keySet().stream()
                .anyMatch(key -> {
                    String keyEngineId = normalizeId(key.storageKey.engineId());
                    String keySinkId = normalizeId(key.storageKey.sinkId());
                    return keyEngineId.equals(normalizedEngineId) && !keySinkId.equals(normalizedExcludeSinkId);
                });
        }

        /**
         * Record equality compares both components with equals, so lookups match on StorageKey and
         * PersistentFlavor equality, not on the compareFlavors rule used for pending sinks.
         */
        private record Key(StorageKey storageKey, PersistentFlavor<?> flavor) {
            static Key create(StorageKey storageKey, PersistentFlavor<?> flavor) {
                return new Key(storageKey, flavor);
            }
        }

    }
}
