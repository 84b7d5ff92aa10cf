/*
 * Keeps the gateway's registry of tag history providers and routes history, density, annotation
 * and browse requests to them. Provider types come in through addTagHistoryProviderType, and
 * stored provider records are matched to those types by type id. Each enabled record whose type is
 * known becomes a provider, held by its lower-cased name in tagHistMgrs and started at once if
 * startup has already run. Queries normalize each path with normalizeHistoricalPath, then group
 * paths by a HistoryProviderDesc key, so each provider receives one batch. That provider is either
 * a history provider or a realtime provider that answers history itself; unresolved paths fall to
 * ERR_KEY and get bad-quality results. setup must run before startup because it creates the maps
 * and license that everything else reads.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryFlags;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.query.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.CalculationHistoryWriter;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryWriter;
import com.garvozo.ignition.gateway.sqltags.history.query.TallHistoryWriter;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.PythonAggregate;
import com.garvozo.ignition.gateway.sync.SyncIdRecord;
import com.garvozo.ignition.gateway.sync.SyncIdRecordUpdater;
import com.garvozo.ignition.gateway.tags.history.widedb.WideDbHistoryProviderType;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * A class that keeps track of the different tag history providers.
 */
public class TagHistoryManagerImpl implements GatewayTagHistoryManager {
    /**
     * MDC key that holds the per-query id while queryHistory runs, so log lines written during the
     * query carry that id.
     */
    private static final String MDC_HIST_QUERY_ID = "queryid";

    /**
     * Quality given to every column of a history query when the license check fails; queryDensity
     * throws instead of using it.
     */
    private static final QualityCode LICENSE_NOT_ALLOWED = QualityCode.Bad_TrialExpired.derive("The tag historian module is not licensed for this functionality.");

    /**
     * Set in setup; methods that touch persistence, the tag manager or system properties read it,
     * so setup must run first.
     */
    private GatewayContext context;
    /**
     * Separate loggers let query, browse, annotation storage and annotation query logging be tuned
     * independently.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("tags.history.query");
    private final LoggerEx logBrowse = LoggerEx.newBuilder().build("tags.history.browse");
    private final LoggerEx logAnnotation = LoggerEx.newBuilder().build("tags.history.annotation.storage");
    private final LoggerEx logAnnQuery = LoggerEx.newBuilder().build("tags.history.annotation.query");

    /**
     * Set once in startup under modLock. Providers registered before that are started together by
     * startup; those registered after are started by registerTagHistoryProvider itself.
     */
    private boolean isStarted = false;
    /**
     * Guards tagHistMgrs and isStarted, and the edits to histProvidersForTypes made during
     * registration and record deletion.
     */
    private final Object modLock = new Object();

    /**
     * Map of history provider type identifiers to history provider types. These are added via extension point.
     * <br/>
     * Key type: String
     * <br/>
     * Value Type: TagHistoryProviderType
     */
    private Map<String, TagHistoryProviderType> histProviderTypes;

    /**
     * Map of history provider type Ids to {@link TagHistoryProviderRecord} objects. When a new provider type is added, corresponding
     * history providers are requested.
     * <br/>
     * Key type: String
     * <br/>
     * Value Type: TagHistoryProviderRecord
     */
    private Multimap<String, TagHistoryProviderRecord> histProvidersForTypes;

    /**
     * The list of managers, indexed by their provider name.
     */
    private final Map<String, TagHistoryProvider> tagHistMgrs = new HashMap<>();

    /**
     * A cache map for mapping history provider database IDs to names. This is also synchronizedMap.
     */
    private Map<Long, String> histProviderIdNameCache;

    /**
     * Only set on Edge editions; read and written through synchronized accessors because the Edge
     * properties listener can change it at runtime.
     */
    private String edgeHistorianName = null;

    /**
     * Module license manager.
     */
    private TagHistoryLicense license;

    /**
     * Key for paths that could not be resolved. queryHistory and storeAnnotations compare against
     * it with ==, so only this instance counts as the error key, not an equal-looking desc built
     * elsewhere.
     */
    private static final HistoryProviderDesc ERR_KEY = new HistoryProviderDesc("_err_", "");

    /**
     * Creates the shared maps and license, makes sure the provider record table exists, handles
     * the Edge historian name, registers the Python aggregate factory and adds the wide DB
     * provider type. No provider is built here: histProvidersForTypes is still empty when
     * addTagHistoryProviderType runs, so it finds no records to instantiate.
     */
    public void setup(GatewayContext context) throws Exception {
        this.context = context;
        license = TagHistoryLicense.create(context);
        // These two maps are read and written outside modLock, so each call is synchronized;
        // compound steps on histProviderTypes also lock the map itself.
        histProviderTypes = Collections.synchronizedMap(new HashMap<>());
        // Set-based multimap of type id to provider records, so adding an equal record twice
        // leaves one entry.
        histProvidersForTypes = HashMultimap.create();
        histProviderIdNameCache = Collections.synchronizedMap(new HashMap<>());
        context.getSchemaUpdater().updatePersistentRecords(
            TagHistoryProviderRecord.META
        );

        // Edge only: the historian name comes from the Edge system properties, and the schema
        // update creates a sync record keyed by that name if one is missing.
        if (PlatformEdition.isEdge()) {
            setEdgeHistorianName(context.getEdgeSystemProperties().getEdgeHistorianName());
            // ensure the historian name has its lastSync record
            context.getSchemaUpdater().updateSchema(
                "",
                List.of(new SyncIdRecordUpdater(getEdgeHistorianName()))
            );
        }

        // Pairs the ad hoc Python aggregate with the factory that builds its function, so queries
        // can use it.
        AggregationFunctionRegistry.get().register(
            new AdHocPythonAggregate(), new PythonAggregate.PythonAggregateFactory()
        );

            // Because this type is known before startup, its stored records are instantiated as
            // soon as startup registers them.
            addTagHistoryProviderType(new WideDbHistoryProviderType());

    }

    /**
     * Attaches the record listener, adds the Edge rename listener on Edge, then registers every
     * stored provider record. Providers built during the loop are not started because isStarted is
     * still false. They are collected under modLock and started afterwards outside the lock.
     * Records whose type is not yet known stay in histProvidersForTypes until
     * addTagHistoryProviderType supplies the type.
     */
    public void startup() throws Exception {
        TagHistoryProviderRecord.META.addRecordListener(new HistoryRecordListener());
        List<TagHistoryProvider> toStartHist = null;

        if (PlatformEdition.isEdge()) {
            // When the Edge historian name changes, the provider record with the old name is
            // renamed, the old provider is shut down, the sync record key is moved, and a provider
            // is registered under the new name.
            EdgeSystemPropertiesRecord.META.addRecordListener(new RecordListenerAdapter<EdgeSystemPropertiesRecord>() {
                @Override
                public void recordUpdated(EdgeSystemPropertiesRecord record) {
                    // if the edge historian name property is changing, update the historian name and other edge things
                    if (!record.getEdgeHistorianName().equals(getEdgeHistorianName())) {
                        // The old name is captured before anything changes, because it is the
                        // lookup key for both the provider record and the sync record.
                        final String oldHistorianName = getEdgeHistorianName();
                        final TagHistoryProviderRecord providerRecord = context.getPersistenceInterface().queryOne(
                            new SQuery<>(TagHistoryProviderRecord.META)
                                .eq(TagHistoryProviderRecord.Name, oldHistorianName)
                        );
                        // With no record under the old name nothing changes, including the stored
                        // historian name, so the next properties update compares against the old
                        // name again.
                        if (providerRecord == null) {
                            log.error("Could not update TagHistoryProviderEP record with name " + oldHistorianName);
                            return;
                        }
                        // unregister the historical tag provider using the old historian name
                        unregisterTagHistoryProvider(oldHistorianName);

                        // update the providerRecord with the new historian name
                        providerRecord.setString(TagHistoryProviderRecord.Name, record.getEdgeHistorianName());
                        context.getPersistenceInterface().save(providerRecord);

                        // update the SyncIdRecord with the new historian name
                        final SyncIdRecord syncRecord = context.getPersistenceInterface().queryOne(
                            new SQuery<>(SyncIdRecord.META)
                                .eq(SyncIdRecord.Key, oldHistorianName)
                        );
                        // The sync record may be absent; in that case only the provider record is
                        // renamed.
                        if (syncRecord != null) {
                            syncRecord.setString(SyncIdRecord.Key, record.getEdgeHistorianName());
                            context.getPersistenceInterface().save(syncRecord);
                        }

                        // register new historical tag provider
                        registerHistoryProvider(providerRecord);
                        // Updated last, so getEdgeHistorianName keeps reporting the old name until
                        // the new provider has been registered.
                        setEdgeHistorianName(record.getEdgeHistorianName());
                    }
                }
            });
        }

        // Register a provider for each stored provider record
        List<TagHistoryProviderRecord> histRecords = context.getPersistenceInterface().query(
            new SQuery<>(TagHistoryProviderRecord.META, SQueryMode.SREAD_ONLY));

        // Each stored record fills the id-name cache and the type multimap, and is instantiated if
        // it is enabled and its type is known.
        for (TagHistoryProviderRecord record : histRecords) {
            registerHistoryProvider(record);
        }

        synchronized (modLock) {
            isStarted = true;

            // Copied under the lock so each provider's startup runs without holding modLock.
            if (tagHistMgrs.size() > 0) {
                toStartHist = new ArrayList<>(tagHistMgrs.values());
            }
        }

        // A provider registered between releasing the lock and this loop is started by
        // registerTagHistoryProvider, since isStarted is already true.
        if (toStartHist != null) {
            for (TagHistoryProvider p : toStartHist) {
                p.startup();
            }
        }
    }

    /**
     * Copies the providers under modLock and shuts each down outside the lock. An exception from
     * one provider is logged and does not stop the rest. The license is shut down last, and
     * providers stay in tagHistMgrs.
     */
    public void shutdown() {
        log.info("Shutting down...");

        Collection<TagHistoryProvider> toShutdownHist = null;
        synchronized (modLock) {
            toShutdownHist = new ArrayList<>(tagHistMgrs.values());
        }
        for (TagHistoryProvider m : toShutdownHist) {
            try {
                m.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down tag history provider.", e);
            }
        }
        license.shutdown();
    }

    /**
     * Makes sure the type's settings table exists, records the type under its id, then
     * instantiates every enabled record already waiting for that id. Records of this type that
     * arrive later are built by registerHistoryProvider, because the type is now in the map.
     */
    public void addTagHistoryProviderType(TagHistoryProviderType type) throws Exception {

        if (type.getSettingsRecordType() != null) {
            context.getSchemaUpdater().updatePersistentRecords(
                type.getSettingsRecordType()
            );
        }

        Collection<TagHistoryProviderRecord> existing;
        synchronized (histProviderTypes) {
            String typeId = type.getTypeId();
            histProviderTypes.put(typeId, type);

            // See if there are any existing provider records with this type.
            existing = histProvidersForTypes.get(typeId);
        }

        // HashMultimap.get returns an empty collection for an unknown key, so isEmpty is the real
        // filter. The log count includes disabled records, which are not started.
        if (existing != null && !existing.isEmpty()) {
            for (TagHistoryProviderRecord r : existing) {
                if (r.isEnabled()) {
                    instantiateHistoryProvider(r);
                }
            }

            log.debugf("Loaded %d historical tag providers for type '%s'", existing.size(), type.getTypeId());
        }
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        // Returns null for a type id that was never added or has been removed.
        return histProviderTypes.get(typeId);
    }

    public List<TagHistoryProviderType> getExtensionPoints() {
        List<TagHistoryProviderType> types;
        synchronized (histProviderTypes) {
            // Copied under the map's lock so sorting and the caller's use of the list are
            // unaffected by later type changes.
            types = new ArrayList<>(histProviderTypes.values());
        }
        Collections.sort(types, new ExtensionPointTypeComparator());
        return types;
    }

    /**
     * Drops the type and shuts down the provider of each record of that type by name. The records
     * stay in histProvidersForTypes, so adding the type again instantiates the enabled ones.
     */
    public void removeTagHistoryProviderType(TagHistoryProviderType type) throws Exception {
        histProviderTypes.remove(type.getTypeId());
        Collection<TagHistoryProviderRecord> providers = histProvidersForTypes.get(type.getTypeId());

        for (TagHistoryProviderRecord r : providers) {
            unregisterTagHistoryProvider(r.getName());
        }
    }

    /**
     * Names are keyed lower-cased, so "Hist" and "hist" share one slot and the later registration
     * replaces the earlier entry. The provider is started outside modLock, and only if startup has
     * already run.
     */
    public void registerTagHistoryProvider(TagHistoryProvider provider) {
        if (provider == null || provider.getName() == null) {
            throw new IllegalArgumentException();
        }

        String key = provider.getName().toLowerCase();

        log.debug("Registering tag history provider '" + provider.getName() + "' of type '" + provider.getClass().toString() + "'");

        TagHistoryProvider toStart = null;
        synchronized (modLock) {
            tagHistMgrs.put(key, provider);

            if (isStarted) {
                toStart = provider;
            }
        }

        if (toStart != null) {
            provider.startup();
        }
    }

    /**
     * Used for both new and changed records. The cache holds the name last registered for each
     * record id, and that provider is unregistered first, so a rename or a switch to disabled
     * shuts the old instance down. Example: record 7 registered as "A" and updated to "B": "A" is
     * shut down, the cache maps 7 to "B", the multimap holds only the new record 7, and "B" is
     * built if enabled.
     */
    protected void registerHistoryProvider(TagHistoryProviderRecord record) {
        String typeStr = record.getType();

        // We want to remove records of the same ID with a different name.
        String oldName = histProviderIdNameCache.get(record.getId());
        if (oldName != null) {
            unregisterTagHistoryProvider(oldName);
        }

        histProviderIdNameCache.put(record.getId(), record.getName());
        // Any earlier entry with the same id is removed first, so each record id is held only once.
        Long recordId = record.getId();
        synchronized (modLock) {
            histProvidersForTypes.values().removeIf(r -> recordId.equals(r.getId()));
            histProvidersForTypes.put(typeStr, record);
        }

        // A disabled record stays in both maps, so later deletion or re-enabling finds it, but it
        // has no running provider.
        if (record.isEnabled()) {
            instantiateHistoryProvider(record);
        } else {
            log.debugf("History provider '%s' will not be started, it is not currently enabled.", record.getName());
        }
    }

    /**
     * Removes the provider by lower-cased name under modLock and shuts it down after the lock is
     * released; an unknown name is ignored. The record maps are not touched.
     */
    public void unregisterTagHistoryProvider(String name) {
        TagHistoryProvider driver = null;
        if (name == null) {
            throw new IllegalArgumentException();
        }

        log.debug("Unregistering tag history provider '" + name + "'");

        String key = name.toLowerCase();
        synchronized (modLock) {
            driver = tagHistMgrs.remove(key);
        }

        if (driver != null) {
            driver.shutdown();
        }
    }

    @Override
    @Nullable
    public TagHistoryProvider getTagHistoryProvider(String name) {
        TagHistoryProvider provider;
        synchronized (modLock) {
            // Case-insensitive lookup; a null or blank name gives null without touching the map.
            provider = StringUtils.isBlank(name) ? null : tagHistMgrs.get(name.toLowerCase());
        }
        return provider;
    }

    @Override
    public List<String> getTagHistoryProviders() {
        synchronized (modLock) {
            // Returns the names as providers report them (their own case), in map iteration order,
            // copied into a new list under the lock.
            return tagHistMgrs.values().stream().map(p -> p.getName()).collect(Collectors.toList());
        }
    }

    protected TagProvider getTagProvider(String name) {
        // Realtime tag providers come from the tag manager, not from this registry.
        return context.getTagManager().getTagProvider(name);
    }


    /**
     * Rewrites a path into the form used to query or store history, or returns null when no
     * provider can be found. forStorage stops a realtime provider from answering directly, so
     * storage always goes through the tag's history provider property. drv defaults to the local
     * system name when the path has no non-blank drv.
     */
    protected QualifiedPath normalizeHistoricalPath(QualifiedPath path, boolean forStorage) {
        QualifiedPath ret = null;

        boolean hasHistory = path.hasPathComponent("histprov");
        boolean hasProv = path.hasPathComponent("prov");
        boolean hasDrv = path.hasPathComponent("drv") && !StringUtils.isBlank(path.getPathComponent("drv"));
        String hist = hasHistory ? path.getPathComponent("histprov") : null;
        String prov = hasProv ? path.getPathComponent("prov") : null;
        String drv = hasDrv ? path.getPathComponent("drv") : context.getSystemProperties().getSystemName();

        // Cases:
        // 1. Already qualified with a histprov. Use this. If no drv is specified and prov is specified, add the local system name as drv
        // 2. The histprov is actually a realtime provider. Rewrite the path to use it as prov, then continue as case 3
        // 3. A prov is specified. Query it directly if it supports history querying (not for storage), otherwise use the tag's history provider property
        // 4. Nothing matches, nothing is returned

        // Case 1. Simplest case - it's already in the correct form for historical querying.
        boolean histProviderExists = hasHistory && getTagHistoryProvider(hist) != null;
        // True when the histprov component actually names a realtime tag provider.
        boolean histIsRT = hasHistory && getTagProvider(hist) != null;
        // The path is kept when its histprov is a registered history provider, a drv is already
        // present, or a prov is present and the histprov is not a realtime provider name. Example
        // of case 4: histprov "x" with no prov or drv, where "x" is neither a history nor a
        // realtime provider, matches nothing here, and the method returns null.
        if (hasHistory && (histProviderExists || hasDrv || (hasProv && !histIsRT))) {
            ret = path;

            // This obviously has a histprov, but verify that drv is also set.
            // If a prov is given without a drv, insert the drv (the local system name by default).
            if (hasProv && !hasDrv) {
                ret = ret.insert("drv", drv, "prov");
            }
        }
        // Case 2. The histprov names a realtime tag provider, so treat it as the prov
        else if (histIsRT) {
            // The rebuilt path keeps only the tag component; the other components of the original
            // path are dropped. Example: histprov=default, where "default" is a realtime provider,
            // becomes prov=default with the same tag, and case 3 handles it.
            path = QualifiedPath.of("prov", hist, "tag", path.getPathComponent("tag"));
            prov = hist;
            hist = null;
            hasHistory = false;
            hasProv = true;
        }


        // Case 3.
        if (ret == null && hasProv) {
            // An unknown realtime provider leaves ret null.
            TagProvider p = context.getTagManager().getTagProvider(prov);

            if (p != null) {
                // If p is a TagHistoryQueryInterface, then we can query it directly, but we don't want to do that if it's for storage
                if (!forStorage && p instanceof TagHistoryQueryInterface) {
                    ret = path;
                } else {
                    // Read the tag's history provider property and build a historical path from it.

                    // This is done so that per-tag history provider assignments can be used for querying and storage.
                    TagPath tp = QualifiedPathUtils.toTagPathNew(path);
                    QualifiedValue tagVal = null;

                    if (tp == null) {
                        log.errorf("Unable to convert '%s' to new tag path", path);
                    } else {
                        try {
                            // Reads the tag's HistoryProvider property through a property-altered
                            // path under the system security context, waiting up to 30 seconds. A
                            // timeout or failure is logged and leaves tagVal null, so the result
                            // stays null.
                            TagPath propPath = new PropertyAlteredTagPath(tp, WellKnownTagProps.HistoryProvider);
                            List<QualifiedValue> results = context.getTagManager()
                                .readAsync(Collections.singletonList(propPath), SecurityContext.systemContext())
                                .get(30, TimeUnit.SECONDS);
                            if (!results.isEmpty()) {
                                tagVal = results.get(0);
                            }
                        } catch (Exception e) {
                            log.error("Error when retrieving history provider setting from tag", e);
                        }
                    }

                    String hprov = tagVal == null ? null : (String) tagVal.getValue();
                    // The property must name a registered history provider. Traced format:
                    // property "db", drv "gw1", source "default" and partial path "f/a" give
                    // "[db/gw1:default]f/a".
                    if (!StringUtils.isBlank(hprov) && getTagHistoryProvider(hprov) != null) {
                        ret = QualifiedPathUtils.toPathFromHistoricalString(
                            String.format("[%s/%s:%s]%s", hprov, drv, tp.getSource(), tp.toStringPartial()));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Also replaces the column's path with the normalized one, so executors see resolved paths;
     * ERR_KEY columns are left with a null path.
     */
    protected HistoryProviderDesc keyColumnQueryDef(ColumnQueryDefinition colDef) {
        // Normalize the column's path and key it by its provider; paths that can't be resolved get ERR_KEY.
        QualifiedPath path = normalizeHistoricalPath(colDef.getPath(), false);

        HistoryProviderDesc ret = ERR_KEY;
        if (path != null) {
            String type = path.hasPathComponent("histprov") ? "histprov" : "prov";
            ret = new HistoryProviderDesc(path.getPathComponent(type), type);
        }
        colDef.setPath(path);

        return ret;
    }

    /**
     * Builds a query id, picks a writer for the return format, creates the column definitions and
     * groups them by provider. Each group gets one executor, an errored one when there is no
     * provider or no license. All executors are handed to the writer, which runs them, so nothing
     * is streamed until every group has its executor.
     */
    @Override
    public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
        long opStart = System.currentTimeMillis();
        // A CRC of the main parameters in hex. Equal parameters give equal ids, so the id ties
        // together log lines of the same query rather than marking one unique run.
        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(
            query.getPaths(),
            query.getStartDate(),
            query.getEndDate(),
            query.getReturnSize(),
            query.getAggregationMode(),
            query.getReturnFormat()
        )));

        // The id is removed from the MDC when the block exits, including on an exception.
        try (MDC.MDCCloseable c = MDC.putCloseable(MDC_HIST_QUERY_ID, queryId)) {
            if (log.isDebugEnabled()) {
                log.debugf("(id=%s) Starting history query for %d tag(s)." +
                        " Parameters: [%s -> %s, %d points, '%s', '%s']" +
                        " Tags: [%s]" +
                        " Aliases: [%s]" +
                        " Aggregation Mode Overrides: [%s]" +
                        " Flags: [%s]"
                    , queryId, query.getPaths().size()
                    , FormatUtil.formatDateFull(query.getStartDate()), FormatUtil.formatDateFull(query.getEndDate()), query.getReturnSize(), query.getAggregationMode(), query.getReturnFormat()
                    , query.getPaths(), query.getAliases(), query.getColumnAggregationModes(), TagHistoryQueryFlags.toDescriptiveString(query.getQueryFlags()));
            }

            // define how to write the results of each column (differs based on return format)
            HistoryWriter histWriter;
            switch (query.getReturnFormat()) {
                case Tall:
                    histWriter = new TallHistoryWriter(queryId, writer, query);
                    break;
                case Calculations:
                    // mark the query as a calculation query
                    query.getQueryFlags().setFlag(128, true);
                    histWriter = new CalculationHistoryWriter(queryId, writer, query);
                    break;
                // Every format other than Tall and Calculations gets the plain writer.
                default:
                    histWriter = new HistoryWriter(queryId, writer, query);
                    break;
            }

            // to store results, from the correct provider, of the correct aggregation mode
            List<HistoryQueryExecutor> executors = new ArrayList<>();

            // define columns for each query
            List<ColumnQueryDefinition> columnDefs = createColumnDefinitions(query);

            // batch queries via providers
            OperationAggregator<ColumnQueryDefinition, HistoryProviderDesc, HistoryNode> opAgg =
                new OperationAggregator<>();
            // keyColumnQueryDef runs once per column and normalizes its path as a side effect, so
            // this step must come before any executor is created.
            opAgg.put(columnDefs, col -> keyColumnQueryDef(col));

            log.debugf("(id=%s) Broke input columns into %d subsets. Keys=%s", queryId, opAgg.getKeys().size(), opAgg.getKeys());

            // License check for querying.
            boolean licenseAllows = license.canQuery();

            if (!licenseAllows) {
                log.debugf("The tag historian module is not licensed, or the demo period has expired.");
            }

            // For each set of columns I can handle... if there's a provider, see if I can first delegate
            // the query to that provider
            for (AggregationSet<ColumnQueryDefinition, HistoryProviderDesc, HistoryNode> set : opAgg) {
                // One set per distinct provider key; keys compare case-insensitively, so "DB" and
                // "db" land in the same set.
                HistoryProviderDesc provider = set.getKey();
                List<ColumnQueryDefinition> provCols = set.getValues();

                HistoryQueryExecutor hqe = null;

                // Only an unlicensed query or the ERR_KEY instance skips the lookup; a histprov
                // key is resolved only among history providers, and a prov key only among realtime
                // providers.
                if (licenseAllows && provider != ERR_KEY) {
                    if (provider.getType().equalsIgnoreCase("histprov")) {
                        TagHistoryProvider histProv = getTagHistoryProvider(provider.getName());

                        if (histProv != null) {
                            hqe = histProv.createQuery(provCols, histWriter);
                        } else {
                            log.debugf("(id=%s) The specified history provider, '%s', does not exist.", queryId, provider.getName());
                        }
                    } else if (provider.getType().equalsIgnoreCase("prov")) {
                        TagProvider prov = getTagProvider(provider.getName());

                        if (prov != null && prov instanceof TagHistoryQueryInterface) {
                            hqe = ((TagHistoryQueryInterface) prov).createQuery(provCols, histWriter);
                        } else {
                            // one of the two following faults has occured
                            // either the specified provider does not exist, or it does not support history querying
                            log.debugf("(id=%s) The specified provider, '%s', does not exist, or does not support history querying.", queryId, provider.getName());
                        }
                    }
                }

                // No executor: the path couldn't be resolved, the provider is missing or unsupported,
                // or the module is unlicensed. These columns return data with bad quality.
                if (hqe == null) {
                    // Licensed queries mark unresolved groups Bad_NotFound. Without a license,
                    // every group, resolvable or not, gets LICENSE_NOT_ALLOWED.
                    hqe = new ErroredQueryExecutor(provCols, licenseAllows ? QualityCode.Bad_NotFound : LICENSE_NOT_ALLOWED);
                }

                // Executors are collected in group order; opAgg.getResults() then gathers the
                // nodes set on each group for the aggregate executor.
                executors.add(hqe);
                // after the executor creates the nodes, align them correctly with the columns
                set.setResults(new ArrayList<>(hqe.getColumnNodes()));
            }

            // execute the query
            histWriter.setQueryExecutor(AggregateHistoryQueryExecutor.create(executors, opAgg.getResults()));
            // Runs the combined executor and streams rows through the writer chosen above.
            histWriter.execute();
            log.debugf("(id=%s) Finished history query after %s", queryId, FormatUtil.formatDurationSince(opStart));
        }
    }

    /**
     * Writes a dataset of timestamp and density, where density is the fraction of the requested
     * paths with data at that time. Rows start at start and move to each next event of the merged
     * timelines until end. Example: 4 paths with a hit count of 3 at t give 0.75. Because
     * queryDensity runs first, an unlicensed call throws before the writer is initialized.
     */
    @Override
    public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> paths, Date start, Date end) throws Exception {
        TimelineSet timelines = queryDensity(toQualifiedPaths(paths, true), start, end);

        writer.initialize(new String[]{"timestamp","density"},
            new Class<?>[]{Date.class, Double.class},
            false, -1);

        if (paths != null && !paths.isEmpty()) {
            // Divides by the raw number of paths passed in, including any that were dropped during
            // normalization.
            double tagcount = paths.size();
            // The first row is always written at start itself, even if no event falls there.
            long nextEvent = start.getTime();
            long endTime = end.getTime();
            if (timelines != null) {
                while (nextEvent < endTime) {
                    writer.write(new Object[]{new Date(nextEvent), timelines.hitCount(nextEvent) / tagcount}, null);
                    // Asking from nextEvent+1 finds the next event strictly after the current one,
                    // so the same timestamp is not written twice.
                    nextEvent = timelines.nextEvent(nextEvent+1);
                }
            }
        }

        writer.finish();
    }

    /**
     * Throws when unlicensed. Groups paths by their histprov or prov component. A histprov name
     * with no history provider falls back to a realtime provider of that name that supports
     * history queries. Missing providers are logged and skipped, so the merged result may be empty
     * but is never null. Paths are used as given; queryHistoryDensity normalizes them before
     * calling.
     */
    @Override
    public TimelineSet queryDensity(List<QualifiedPath> qpaths , Date start, Date end) throws Exception {
        // License check for querying.
        boolean licenseAllows = license.canQuery();

        if (!licenseAllows) {
            throw new IllegalStateException("The tag historian module is not licensed, or the demo period has expired.");
        }

        ImmutableListMultimap<HistoryProviderDesc, QualifiedPath> perProvider =
            Multimaps.index(qpaths, path -> {
                String providerType = path.hasPathComponent("histprov") ? "histprov" : "prov";
                String provider = path.getPathComponent(providerType);
                return new HistoryProviderDesc(provider, providerType);
            });

        // Needed for debugging a particular query from a series of logs.
        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(qpaths, start, end)));
        // Starts from an empty timeline set that each provider's result is merged into.
        TimelineSet timelines = new TimelineSet(new ArrayList<>());
        for (HistoryProviderDesc provider: perProvider.keySet()) {
            TimelineSet tempTL = null;
            boolean found = false;
            if ("histprov".equalsIgnoreCase(provider.getType())) {
                TagHistoryProvider prov = getTagHistoryProvider(provider.getName());
                if (prov != null) {
                    found = true;
                    tempTL = prov.queryDensity(perProvider.get(provider), start, end, queryId);
                } else {
                    log.debugf("(id=%s) Tag history provider '%s' could not be found.", queryId, provider.getName());
                }
            }

            // Either the provider started with prov (not histprov), or a historical provider couldn't be found with that name
            if (!found) {
                TagProvider p = getTagProvider(provider.getName());
                if (p != null && p instanceof TagHistoryQueryInterface) {
                    tempTL = ((TagHistoryQueryInterface) p).queryDensity(perProvider.get(provider), start, end, queryId);
                } else {
                    log.errorf("(id=%s) Error querying history density. Tag history provider '%s' could not be found, or does not support history querying.", queryId, provider.getName());
                }
            }
            if (tempTL != null) {
                timelines.merge(tempTL);
            }
        }
        return timelines;
    }

    /**
     * Normalizes the paths, groups them by provider and sends each group either to the history
     * provider of that name or to a realtime provider that implements TagHistoryQueryInterface,
     * concatenating the results. An error from one provider is logged and skipped. The outer catch
     * means a failure midway still returns what was gathered so far.
     */
    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter filter) {
        List<QualifiedPath> qpaths = toQualifiedPaths(paths, true);
        ImmutableListMultimap<HistoryProviderDesc, QualifiedPath> perProvider =
            Multimaps.index(qpaths, path -> historyProviderForPath(path));

        // Needed for debugging a particular query from a series of logs.
        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(qpaths, start, end)));
        long opStart = System.currentTimeMillis();
        logAnnQuery.debugf("(id=%s) Starting annotation query. Start=%s, end=%s, filter=%s, raw paths=%s, qualified paths=%s",
            queryId, start, end, filter, paths, qpaths);

        List<Annotation> ret = new LinkedList<>();
        try {
            for (HistoryProviderDesc provider : perProvider.keySet()) {
                boolean found = false;
                Object queryable = null;
                if ("histprov".equalsIgnoreCase(provider.getType())) {
                    queryable = getTagHistoryProvider(provider.getName());
                    if (queryable == null) {
                        logAnnQuery.debugf("(id=%s) Tag history provider '%s' could not be found.", queryId, provider.getName());
                    }
                }

                // Either the provider started with prov (not histprov), or a historical provider couldn't be found with that name
                if (queryable == null) {
                    TagProvider p = getTagProvider(provider.getName());
                    if (p != null && p instanceof TagHistoryQueryInterface) {
                        queryable = (TagHistoryQueryInterface) p;
                    }
                }

                if (queryable != null) {
                    try {
                        List<Annotation> a =
                            ((TagHistoryQueryInterface) queryable).queryAnnotations(perProvider.get(provider), start, end, filter, queryId);

                        if (a != null) {
                            ret.addAll(a);
                        }
                    } catch (Exception e) {
                        // The query id prefix is only added when debug logging is on.
                        logAnnQuery.errorf("%sError querying historical annotations for provider '%s'.",
                            logAnnQuery.isDebugEnabled() ? String.format("(id=%s) ", queryId) : "",
                            provider, e);
                    }
                } else {
                    logAnnQuery.errorf("(id=%s) Error querying history density. Tag history provider '%s' could not be found, or does not support history querying.", queryId, provider.getName());
                }
            }
        } catch (Exception e) {
            logAnnQuery.error(String.format("Unexpected error executing history annotation query (id=%s)", queryId), e);
        }

        logAnnQuery.debugf("(id=%s) Finished annotation query in %s. Result size=%d",
            queryId, FormatUtil.formatDurationSince(opStart), ret.size());

        return ret;
    }

    /**
     * Writes one row per annotation: path text, range start, range end, type and data, each with
     * Good quality. A null list writes nothing. The writer is neither initialized nor finished
     * here.
     */
    protected void annotationsToDataset(StreamingDatasetWriter writer, List<Annotation> annotations, String queryId) throws IOException {
        if (annotations == null)
            return;

        for (Annotation a : annotations) {
            writer.write(new Object[]{a.getPath().toString(), a.getRangeStart(), a.getRangeEnd(), a.getType(), a.getData()},
                new QualityCode[]{QualityCode.Good, QualityCode.Good, QualityCode.Good, QualityCode.Good, QualityCode.Good});
        }
    }

    /**
     * Normalizes each path for storage in place, so the caller's Annotation objects are changed.
     * It then groups annotations by provider and fills results per group: those returned by an
     * AnnotationStorageProvider, or one error value per annotation. With forStorage true, a
     * resolved path always carries a histprov, and an unresolved one becomes null and maps to
     * ERR_KEY. Example: two annotations for a storing provider and one unresolved give that
     * provider's results for the two and one Bad_Unsupported value.
     */
    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        long start = System.currentTimeMillis();

        logAnnotation.tracef("Store annotations called: %s", annotations);

        // make sure paths are correctly mapped to tag history providers
        for(Annotation a : annotations) {
            a.updatePath(normalizeHistoricalPath(a.getPath(), true));
        }

        logAnnotation.debugf("Storing annotations with adjusted paths: %s", annotations);

        OperationAggregator<Annotation, HistoryProviderDesc, QualifiedValue> opAgg =
            new OperationAggregator<>();
        opAgg.put(annotations, annotation -> historyProviderForPath(annotation.getPath()));

        for (AggregationSet<Annotation, HistoryProviderDesc, QualifiedValue> set : opAgg) {
            HistoryProviderDesc hpd = set.getKey();
            // ERR_KEY is reached only through a null path, that is, a path that could not be
            // mapped to a history provider for storage.
            if (hpd == ERR_KEY) {
                set.setResults(Collections.nCopies(set.getValues().size(),
                    QualityCode.Bad_Unsupported.derive("Remote tag history providers do not support annotation storage").toValue()));
            } else {
                TagHistoryProvider hp = getTagHistoryProvider(hpd.getName());

                if (hp == null) {
                    set.setResults(Collections.nCopies(set.getValues().size(),
                        QualityCode.Error_Configuration.derive(String.format("History provider '%s' not found", hpd.getName())).toValue()));
                } else if (!(hp instanceof AnnotationStorageProvider)) {
                    set.setResults(Collections.nCopies(set.getValues().size(),
                        QualityCode.Bad_Unsupported.derive(String.format("History provider '%s' does not support annotation storage", hpd.getName())).toValue()));
                } else {
                    set.setResults(((AnnotationStorageProvider) hp).storeAnnotations(set.getValues()));
                }
            }
        }

        // Collects the results set on each group.
        List<QualifiedValue> res = opAgg.getResults();
        logAnnotation.debugf("Finished storing %d annotations to %d providers in %s",
            annotations.size(), opAgg.getKeys().size(), FormatUtil.formatDurationSince(start));
        logAnnotation.tracef("Results: %s", res);

        return res;
    }

    /**
     * A null or empty input gives an empty list. Paths that cannot be converted or normalized are
     * dropped, so the output can be shorter than the input and indexes need not line up.
     */
    protected List<QualifiedPath> toQualifiedPaths(List<? extends Path> paths, boolean history) {
        if (paths == null || paths.isEmpty()) {
            return Collections.emptyList();
        }

        List<QualifiedPath> ret = new ArrayList<>(paths.size());
        for (Path p : paths) {
            QualifiedPath qp = toQualifiedPath(p, history);

            if (history) {
                qp = normalizeHistoricalPath(qp, false);
            }

            if (qp != null) {
                ret.add(qp);
            }
        }
        return ret;
    }

    /**
     * A null path gives an empty QualifiedPath rather than null, and a Path of any other kind
     * gives null. history picks the historical conversion for tag paths.
     */
    protected QualifiedPath toQualifiedPath(Path p, boolean history) {
        if (p == null) {
            return new QualifiedPath();
        } else if (p instanceof QualifiedPath) {
            return (QualifiedPath) p;
        } else if(TagPath.class.isAssignableFrom(p.getClass())) {
            return history ?
                QualifiedPathUtils.fromHistoricalTagPathNew((TagPath)p):
                QualifiedPathUtils.fromTagPathNew((TagPath)p);
        } else {
            return null;
        }
    }

    /**
     * Returns ERR_KEY for a null path. Otherwise histprov takes priority over prov when both are
     * present.
     */
    protected HistoryProviderDesc historyProviderForPath(QualifiedPath path) {
        if (path == null) {
            return ERR_KEY;
        }

        String providerType = path.hasPathComponent("histprov") ? "histprov" : "prov";
        String provider = path.getPathComponent(providerType);
        return new HistoryProviderDesc(provider, providerType);
    }

    /**
     * Creates one column per path, or, in Calculations format, one per path per aggregate. The
     * name is the alias at that index if present and non-null, else the tag component, else the
     * last component, and is made unique across all columns. Other formats use the per-column mode
     * when that list has a non-null entry at the index, else the query's mode. Calculations
     * applies the whole override list to every path, or the query mode alone when the list is null
     * or empty; tag "a" with two aggregates gives "a_" plus each aggregate's name, and a null
     * aggregate gives "a_err".
     */
    protected List<ColumnQueryDefinition> createColumnDefinitions(TagHistoryQueryParams query) {
        List<ColumnQueryDefinition> ret = new ArrayList<>();
        Set<String> colNames = new HashSet<>();

        boolean hasAgg = query.getColumnAggregationModes() != null;
        boolean hasAlias = query.getAliases() != null;

        for (int i = 0; i < query.getPaths().size(); i++) {
            // Paths are only converted here; normalization happens later in keyColumnQueryDef.
            QualifiedPath path = toQualifiedPath(query.getPaths().get(i), true);

            String name = hasAlias && query.getAliases().size() > i ? query.getAliases().get(i) : null;
            if (name == null) {
                name = path.getPathComponent("tag");
                if (name == null) {
                    name = path.getLastPathComponent();
                }
            }
            Aggregate aggMode = null;

            // if we're returning calculations, specify the calculations we want to use as the name column
            if (query.getReturnFormat() == ReturnFormat.Calculations) {
                // allow users to specify more than one aggregation mode
                List<Aggregate> aggs = query.getColumnAggregationModes() != null && !query.getColumnAggregationModes().isEmpty() ?
                    query.getColumnAggregationModes() : Collections.singletonList(query.getAggregationMode());

                for (int j = 0; j < aggs.size(); j++) {
                    aggMode = aggs.get(j);
                    String n = getUniqueName(name + "_" + (aggMode == null ? "err" : aggMode.getName()), colNames);
                    ret.add(new ColumnQueryDefinition(path, aggMode, n));
                }
            } else {
                aggMode = hasAgg && query.getColumnAggregationModes().size() > i && query.getColumnAggregationModes().get(i) != null ?
                    query.getColumnAggregationModes().get(i) : query.getAggregationMode();

                // ensure we have a unique name for wide format queries
                name = getUniqueName(name, colNames);
                ret.add(new ColumnQueryDefinition(path, aggMode, name));
            }
        }

        return ret;
    }

    /**
     * Appends 1, 2, … to the base name until an unused name is found, then records it. Example:
     * with {"a","a1"} taken, "a" tries "a1" (taken) and returns "a2", adding it to the set. A
     * later "a2" would then become "a21".
     */
    protected String getUniqueName(String name, Set<String> nameSet) {
        Integer id = 1;
        String baseName = name;
        while (nameSet.contains(name)) {
            name = baseName + id.toString();
            id++;
        }

        nameSet.add(name);

        return name;
    }

    /**
     * A null root, or a first component id that is blank or "sys", lists the providers. "histprov"
     * delegates to that provider by case-insensitive name, and an unknown name throws
     * IllegalArgumentException. Any other level, or a provider browse that returns null, throws
     * InvalidQualifiedPathException.
     */
    @Override
    public Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) throws InvalidQualifiedPathException {
        Results<Result> ret = null;
        logBrowse.debugf("Browsing historical tags. Root: %s, filter: %s", root, filter);
        String levelId = root == null ? "sys" : root.getFirstPathComponentId();

        if (StringUtils.isBlank(levelId) || "sys".equals(levelId)) {
            ret = browseHistoricalProviders(filter);
        } else if ("histprov".equals(levelId) && root != null) {
            String provider = root.getFirstPathComponent();
            TagHistoryProvider prov;
            synchronized (modLock) {
                prov = tagHistMgrs.get(provider.toLowerCase());
            }

            if (prov == null) {
                throw new IllegalArgumentException("Unknown provider name: " + provider);
            }

            ret = prov.browse(root, filter);
        }

        if (ret == null) {
            throw new InvalidQualifiedPathException(root);
        }

        logBrowse.debugf("Browse results: %s", ret);

        return ret;
    }

    /**
     * Builds one result per registered provider, whose path holds only a histprov component with
     * the provider's own name.
     */
    protected Results<Result> browseHistoricalProviders(BrowseFilter filter) {
        List<Result> results = new ArrayList<>();

        Collection<TagHistoryProvider> toBrowse;
        synchronized (modLock) {
            toBrowse = tagHistMgrs.values();
        }

        if (toBrowse != null && !toBrowse.isEmpty()) {
            for (TagHistoryProvider p : toBrowse) {
                QualifiedPath provPath = new QualifiedPath().extend("histprov", p.getName());
                results.add(new BasicResult(provPath, true));
            }
        }

        return new Results<>(results);
    }

    /**
     * Builds a provider from the record through its type and registers it, which starts it if
     * startup has run. An unknown type only logs a warning, and the record stays in
     * histProvidersForTypes so addTagHistoryProviderType can build it later. A creation error is
     * logged and nothing is registered.
     */
    protected void instantiateHistoryProvider(TagHistoryProviderRecord record) {
        TagHistoryProviderType type = histProviderTypes.get(record.getType());

        if (type != null) {
            try {
                registerTagHistoryProvider(type.createHistoryProvider(record, context));
            } catch (Exception e) {
                log.error("Error loading Tag History Provider", e);
            }
        } else {
            log.warn(String.format("Tag history provider record exists for unknown provider type '%s'", record.getType()));
        }
    }

    /**
     * Keeps providers in step with stored provider records. Added and updated records both go
     * through registerHistoryProvider, which replaces any provider registered for the same id.
     */
    protected class HistoryRecordListener implements IRecordListener<TagHistoryProviderRecord> {

        @Override
        public void recordAdded(TagHistoryProviderRecord record) {
            log.debug(String.format("Tag history provider record '%s' added", record.getName()));
            registerHistoryProvider(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            log.debug("Tag history provider record deleted: " + key.toString());
            // Looks up the name cached for the deleted id, removes the first record with that id
            // from the type multimap under modLock, then shuts the provider down. The cache entry
            // for the id is left in place. An id never registered only logs a warning.
            Long id = key.getAsLong();

            String name = histProviderIdNameCache.get(id);
            if (name != null) {
                synchronized (modLock) {
                    Iterator<TagHistoryProviderRecord> itr = histProvidersForTypes.values().iterator();
                    while (itr.hasNext()) {
                        if (id.equals(itr.next().getId())) {
                            itr.remove();
                            break;
                        }
                    }
                }
                unregisterTagHistoryProvider(name);
            } else {
                log.warn("Tried to delete a tag history provider that was not properly registered.");
            }
        }

        @Override
        public void recordUpdated(TagHistoryProviderRecord record) {
            log.debug("Tag history provider record updated");
            registerHistoryProvider(record);
        }
    }

    /**
     * Synchronized on the manager instance, separately from modLock.
     */
    private synchronized void setEdgeHistorianName(String newName) {
        edgeHistorianName = newName;
    }

    private synchronized String getEdgeHistorianName() {
        return edgeHistorianName;
    }

    /**
     * Identifies a provider by name and type (histprov or prov); both are compared case-insensitively.
     */
    protected static class HistoryProviderDesc {
        private String name;
        private String type;

        public HistoryProviderDesc(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        public String getType() { return type; }

        @Override
        public String toString() {
            // Gives "{type/name}", as in "{histprov/db}", which is the form seen in log messages.
            return String.format("{%s/%s}", type, name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HistoryProviderDesc that = (HistoryProviderDesc) o;

            // Names and types compare ignoring case, so {histprov/DB} equals {HISTPROV/db}.
            if (name != null ? !name.equalsIgnoreCase(that.name) : that.name != null) return false;
            if (type != null ? !type.equalsIgnoreCase(that.type) : that.type != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            // Both parts are lower-cased before hashing, so descs that are equal ignoring case
            // fall in the same bucket, as equals requires.
            result = name != null ? name.toLowerCase().hashCode() : 0;
            result = 31 * result + (type != null ? type.toLowerCase().hashCode() : 0);
            return result;
        }
    }
}
