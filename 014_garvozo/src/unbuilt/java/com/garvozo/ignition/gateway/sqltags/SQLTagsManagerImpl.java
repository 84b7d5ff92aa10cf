/*
 * Routes tag work on the gateway to realtime tag providers and tag history providers, which are
 * kept in two maps keyed by lowercased provider name and guarded by modLock. setup creates the
 * persistence tables and registers the two built-in realtime provider types; on a new database it
 * also seeds a default internal provider record. startup then loads the stored provider records,
 * builds each provider through its registered type and starts it. Reads, writes, edits and
 * removals are split into per-provider batches by the path's source through OperationAggregator.
 * History queries group columns by a "histprov" or "prov" path component and send each group to a
 * matching provider. Record listeners register or unregister providers again as their
 * configuration rows change, using id-to-name caches to find the earlier registration.
 */
package com.garvozo.ignition.gateway.sqltags;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryFlags;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProviderInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderType;
import com.garvozo.ignition.gateway.sqltags.future.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.config.SQLTagHistoryDatasourceProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.DatasourceTagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryWriter;
import com.garvozo.ignition.gateway.sqltags.history.query.TallHistoryWriter;
import com.garvozo.ignition.gateway.sqltags.history.query.loaders.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.DatasourceProviderType;
import com.garvozo.ignition.gateway.sqltags.simple.CustomTagStore;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTagsImpl;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.InternalTagStore;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.InternalProviderSettingsRecord;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class SQLTagsManagerImpl implements SQLTagsManager {
    /**
     * Assigned by setup and read by type registration, record creation, provider loading and
     * history lookups, so setup has to run before any of those.
     */
    private GatewayContext context;

    /**
     * Provider lifecycle and tag-operation messages go to this logger. History query tracing goes
     * to histLog, so the two can be enabled separately.
     */
    private final LoggerEx log = new LoggerEx(LogManager.getLogger("SQLTags.Manager"));
    private final LoggerEx histLog = new LoggerEx(LogManager.getLogger("History.SQLTags"));

    /**
     * Maps a realtime provider type id to its type. A stored record whose Type string has no entry
     * here is logged as unknown and gets no provider.
     */
    private Map<String, SQLTagProviderType> providerTypes;
    /**
     * Maps a type id to the providers built from it, so that removeSQLTagProviderType can
     * unregister each of them. Unlike the type maps, this multimap is not wrapped for
     * synchronization.
     */
    private Multimap<String,TagProvider> providersForTypes;
    /**
     * Maps a provider record id to the name it was last registered under. A later update or delete
     * of the same record can then find that registration even if the record's name has changed
     * since.
     */
    private Map<Long,String> providerIdNameCache;

    /**
     * History counterpart of providerTypes, read by registerHistoryProvider and histEPMgr.
     */
    private Map<String, SQLTagHistoryProviderType> histProviderTypes;
    /**
     * History counterpart of providersForTypes, emptied for a type by
     * removeSQLTagHistoryProviderType.
     */
    private Multimap<String,TagHistoryProvider> histProvidersForTypes;
    /**
     * History counterpart of providerIdNameCache, keyed by history provider record id.
     */
    private Map<Long,String> histProviderIdNameCache;

    /**
     * Guards tagMgrs, tagHistMgrs and isStarted together. Provider startup and shutdown calls are
     * made only after this lock is released, so provider code never runs while holding it.
     */
    private final Object modLock = new Object();

    /**
     * Realtime providers keyed by lowercased name. "Default" and "default" therefore resolve to
     * the same entry, and registering a second provider under either spelling replaces the first
     * in the map.
     */
    private final Map<String,TagProvider> tagMgrs = new HashMap<String,TagProvider>();
    /**
     * History providers keyed by lowercased name. Datasource-backed providers made on demand by
     * getTagHistoryProvider are not stored here.
     */
    private final Map<String,TagHistoryProvider> tagHistMgrs = new HashMap<String, TagHistoryProvider>();

    /**
     * Passed to each realtime provider's startup call, and it receives every subscribe and
     * unsubscribe request this class forwards.
     */
    TagSubscriptionModel subModel;

    /**
     * Becomes true only inside startup, under modLock. Providers registered before that are only
     * stored, and startup then starts all of them in one pass.
     */
    protected boolean isStarted = false;

    /**
     * Created in setup and started at the end of startup whether or not any providers are
     * registered. getSystemTags returns it.
     */
    GatewaySystemTagsImpl gwStatusProvider;

    /**
     * Setup this module.
     *
     * @param context context
     */
    public void setup(GatewayContext context) throws Exception {
        // Every other field set below depends on this context, so it is assigned first.
        this.context = context;

        // Created before any provider exists because registerTagProvider and startup hand this
        // model to each provider they start.
        subModel = new TagSubscriptionModel(context);

        // The type and id-name maps use Collections.synchronizedMap. The extension-point managers
        // below lock on the type maps themselves while copying their values, as that wrapper needs
        // for iteration.
        providerTypes = Collections.synchronizedMap(new HashMap<String, SQLTagProviderType>());
        providersForTypes = HashMultimap.create();
        providerIdNameCache = Collections.synchronizedMap(new HashMap<Long, String>());

        // History maps are built the same way as the realtime ones above.
        histProviderTypes = Collections.synchronizedMap(new HashMap<String, SQLTagHistoryProviderType>());
        histProvidersForTypes = HashMultimap.create();
        histProviderIdNameCache = Collections.synchronizedMap(new HashMap<Long, String>());

        //Ensure the tables exist
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{SQLTagProviderRecord.META});
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{SQLTagHistoryProviderRecord.META});
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{SQLTagHistoryDatasourceProviderRecord.META});

        //Register types
        addSQLTagProviderType(new InternalProviderSettingsRecord.InternalProviderType());
        // Both built-in types are registered here, before startup loads the stored records, so
        // records of these types resolve to a type in providerTypes.
        addSQLTagProviderType(new DatasourceProviderType());

        // The default provider is seeded only when the schema updater reports a brand-new
        // database. An existing database keeps whatever provider records it already has.
        if (context.getSchemaUpdater().isNewDatabase()) {
            //New database, so create default internal provider
            SQLTagProviderRecord defaultProvider = (SQLTagProviderRecord)context.getLocalPersistenceInterface().createNew(SQLTagProviderRecord.META);
            // The new id comes from the provider record sequence. The same id is then set as
            // ProfileId on the settings record, which ties the two rows together.
            long providerId = context.getLocalDBInterface().getSeq(SQLTagProviderRecord.Id.getSeqName());
            defaultProvider.setLong(SQLTagProviderRecord.Id, providerId);
            defaultProvider.setString(SQLTagProviderRecord.Name, "default");
            defaultProvider.setString(SQLTagProviderRecord.Description, "Default tag provider");
            defaultProvider.setString(SQLTagProviderRecord.Type, "INTERNAL_PROVIDER");
            context.getSchemaUpdater().ensureRecordExists(defaultProvider);

            InternalProviderSettingsRecord defaultProviderSettings = (InternalProviderSettingsRecord) context.getLocalPersistenceInterface().createNew(InternalProviderSettingsRecord.META);
            // The settings row is linked only through this ProfileId, so it must carry the same id
            // as the provider row created above.
            defaultProviderSettings.setLong(InternalProviderSettingsRecord.ProfileId, providerId);
            context.getSchemaUpdater().ensureRecordExists(defaultProviderSettings);
        }

        // Created here but not started until startup, which lets getSystemTags return it between
        // the two calls.
        gwStatusProvider = new GatewaySystemTagsImpl();
        // always start this guy!
        gwStatusProvider.setProviderMetaFlag(4, true);

    }

    /**
     * Starts all registered providers.
     */
    public void startup() throws Exception {
        //Add our own listeners for configration changes
        SQLTagProviderRecord.META.addRecordListener(new RealtimeRecordListener());
        // Both listeners are attached before the stored records are loaded, so record changes made
        // from now on re-register providers through the same registerProvider and
        // registerHistoryProvider paths.
        SQLTagHistoryProviderRecord.META.addRecordListener(new HistoryRecordListener());

        //Loads all known providers
        loadAllProviders();

        // loadAllProviders registered every stored provider while isStarted was still false, so
        // none of them is running yet. Setting the flag and taking the snapshot under one lock
        // means a provider registered concurrently is either in this snapshot or started by its
        // own register call, never both.
        List<TagProvider> toStart = null;
        List<TagHistoryProvider> toStartHist = null;

        // The lists stay null when a map is empty, and the loops below then skip that kind of
        // provider.
        synchronized(modLock) {
            isStarted = true;
            if (tagMgrs.size() > 0)
                toStart = new ArrayList<TagProvider>(tagMgrs.values());
            if (tagHistMgrs.size() > 0)
                toStartHist = new ArrayList<TagHistoryProvider>(tagHistMgrs.values());
        }

        // call startup on all registered tag providers
        if (toStart != null) {
            // Each realtime provider is started with the shared subscription model, outside
            // modLock.
            for (TagProvider p : toStart) {
                p.startup(subModel);
            }
        }

        // call startup on all registered historical providers
        if (toStartHist != null) {
            // History providers take no subscription model and are started after all realtime
            // providers.
            for (TagHistoryProvider p : toStartHist) {
                p.startup();
            }
        }

        // always always startup this guy
        gwStatusProvider.startup(context);
    }

    /**
     * Throws when no provider is registered under the name, matched case-insensitively; otherwise
     * returns the provider's own driver list unchanged.
     */
    @Override
    public List<String> getDrivers(String provider) throws IllegalArgumentException {
        TagProvider d = getTagDriver(provider);
        if (d == null) throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));

        return d.getDrivers();
    }

    /**
     * @return Subscription Model for realtime tag changes.
     */
    public TagSubscriptionModel getSQLTSubscriptionModel() { return subModel; }


    @Override
    public GatewaySystemTags getSystemTags() {
        return gwStatusProvider;
    }


    /**
     * The type's settings table is created or updated before the type becomes visible, so
     * providers built from it can load their settings. A type with the same id replaces the
     * earlier one, and providers already registered are left as they are.
     */
    public void addSQLTagProviderType(SQLTagProviderType type) throws Exception {
        if (type.getSettingsRecordType() != null)
            context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{type.getSettingsRecordType()});

        providerTypes.put(type.getTypeId(), type);
    }

    /**
     * Drops the type, then unregisters, and so shuts down, each provider that was built from it.
     * Their records and id-name cache entries remain, so a later update of such a record only logs
     * an unknown type.
     */
    public void removeSQLTagProviderType(SQLTagProviderType type) throws Exception {
        providerTypes.remove(type.getTypeId());
        // removeAll both returns and clears the providers recorded for this type id.
        Collection<TagProvider> providers = providersForTypes.removeAll(type.getTypeId());
        for (TagProvider p : providers)
            unregisterTagProvider(p.getInformation().getName());
    }

    /**
     * History counterpart of addSQLTagProviderType: the settings table comes first, then the type
     * is stored under its id.
     */
    public void addSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception {
        if (type.getSettingsRecordType() != null)
            context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{type.getSettingsRecordType()});

        histProviderTypes.put(type.getTypeId(), type);
    }

    /**
     * Unregisters each history provider built from the removed type by its provider name.
     */
    public void removeSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception {
        histProviderTypes.remove(type.getTypeId());
        Collection<TagHistoryProvider> providers = histProvidersForTypes.removeAll(type.getTypeId());
        for (TagHistoryProvider p : providers)
            unregisterTagHistoryProvider(p.getName());
    }

    /**
     * Load all stored provider configurations, and register them.
     */
    protected void loadAllProviders() {
        // Reads all realtime provider records read-only and registers them one by one. A record
        // that fails to build only logs inside registerProvider, and the loop goes on.
        List<SQLTagProviderRecord> records = context.getPersistenceInterface().query(new SQuery<SQLTagProviderRecord>(SQLTagProviderRecord.META, SQueryMode.SREAD_ONLY));

        for (SQLTagProviderRecord record : records) {
            registerProvider(record);
        }

        List<SQLTagHistoryProviderRecord> histRecords = context.getPersistenceInterface().query(new SQuery<SQLTagHistoryProviderRecord>(SQLTagHistoryProviderRecord.META, SQueryMode.SREAD_ONLY));

        for (SQLTagHistoryProviderRecord record : histRecords) {
            registerHistoryProvider(record);
        }
    }

    /**
     * Register the existence of a provider.
     */
    protected void registerProvider(SQLTagProviderRecord record) {
        // Used for the first load and for every later add or update. An existing registration for
        // the same record id is torn down before the new provider is built.
        String typeStr = record.getType();

        // Covers renames. If record 5 was registered as "A" and now carries the name "B", the
        // cache gives "A", provider "a" is unregistered and shut down, the cache then maps 5 to
        // "B", and a new provider is built.
        String oldName = providerIdNameCache.get(record.getId());
        if (oldName != null) {
            unregisterTagProvider(oldName);
        }

        SQLTagProviderType type = providerTypes.get(typeStr);
        // The name is cached even when the type is unknown, so a later delete of this record can
        // still attempt an unregister by name.
        providerIdNameCache.put(record.getId(), record.getName());

        if (type != null) {
            try {
                // If creation or startup throws, the error is logged. The old provider for this id
                // has already been removed, so the record ends up with no running provider.
                TagProvider provider = type.createNewProvider(record, context);
                registerTagProvider(provider); //Registering it starts it
                // Recorded against its type only after registration succeeds, so removing the type
                // later affects just the providers that were actually registered.
                providersForTypes.put(typeStr, provider);
            } catch (Exception e) {
                log.error("Error loading Tag Provider",e);
            }
        } else {
            log.warn("Tag provider record exists for unknown provider type '" + typeStr + "'");
        }
    }

    /**
     * Register the existence of a provider.
     */
    protected void registerHistoryProvider(SQLTagHistoryProviderRecord record) {
        // Mirrors registerProvider for history provider records, using the history type map,
        // id-name cache and provider map.
        String typeStr = record.getType();

        // Same rename handling as for realtime providers: the old name for this record id is
        // unregistered before a new provider is built.
        String oldName = histProviderIdNameCache.get(record.getId());
        if (oldName != null) {
            unregisterTagHistoryProvider(oldName);
        }

        SQLTagHistoryProviderType type = histProviderTypes.get(typeStr);
        // Cached before the type check, so an unknown type still leaves a name that a later delete
        // can look up.
        histProviderIdNameCache.put(record.getId(),record.getName());

        if (type != null) {
            try {
                TagHistoryProvider provider = type.createHistoryProvider(record, context);
                registerTagHistoryProvider(provider); //Registering it starts it
                histProvidersForTypes.put(typeStr, provider);
            } catch (Exception e) {
                log.error("Error loading Tag History Provider",e);
            }
        } else {
            log.warn("Tag history provider record exists for unknown provider type '" + typeStr + "'");
        }
    }

    /**
     * Creates a custom tag store backed by an internal tag store.
     */
    public CustomTagStore createTagStore(long id) throws Exception {
        // use the profileId if provided, otherwise create a new one.
        if (id <= 0) {
            // A non-positive id is treated as absent, and a fresh value is drawn from the same
            // sequence that numbers provider records.
            id = context.getLocalDBInterface().getSeq(SQLTagProviderRecord.Id.getSeqName());
        }

        // The custom store and its backing internal store share this id, and the internal store is
        // given the fixed name "ExtensionStore".
        return new CustomTagStore(id, new InternalTagStore(id,"ExtensionStore",context));
    }


    // ==================================== Tag Driving ====================================

    protected TagProvider getTagDriver(String name) {
        // A null name is looked up as the empty string instead of throwing, so callers get
        // whatever is stored under "" rather than an exception.
        TagProvider provider;
        synchronized(modLock) {
            provider = tagMgrs.get(name == null ? "" : name.toLowerCase());
        }
        return provider;
    }

    /**
     * A blank name gives null at once. Otherwise the registered history providers are searched by
     * lowercased name.
     */
    public TagHistoryProvider getTagHistoryProvider(String name) {
        if (StringUtils.isBlank(name))
            return null;

        TagHistoryProvider ret = null;
        synchronized(modLock) {
            ret = tagHistMgrs.get(name == null ? "" : name.toLowerCase());
        }

        // The datasource lookup uses the name exactly as passed, not lowercased.
        if (ret == null) {
            // if null, see if there's a datasource matching the name passed.
            if (context.getDatasourceManager().getDatasource(name) != null) {
                // A new DatasourceTagHistoryProvider is built on every such call and is not
                // registered, started or added to tagHistMgrs.
                ret = new DatasourceTagHistoryProvider(context, name);
            }
        }

        return ret;
    }


    /**
     * Copies each provider's information under the lock, so the returned list does not change if
     * providers are registered later.
     */
    @Override
    public List<TagProviderMeta> getProviderInformation() {
        List<TagProviderMeta> ret = new ArrayList<TagProviderMeta>();

        synchronized(modLock) {
            for(TagProvider driver : tagMgrs.values()) {
                ret.add(driver.getInformation());
            }
        }

        return ret;
    }


    /**
     * Returns null for an unknown provider instead of throwing.
     */
    public TagProviderInformation getStatusInformation(String providerName) {
        TagProvider provider = getTagDriver(providerName);
        return provider == null ? null : provider.getStatusInformation();
    }


    /**
     * A null path, or a missing or empty source, throws. An unknown provider returns null rather
     * than throwing, unlike browse.
     */
    @Override
    public Tag getTag(TagPath path) {
        if(path == null)
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.TagPathNotSpecified"));

        if(path.getSource() == null || "".equals(path.getSource()))
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));

        TagProvider driver = getTagDriver(path.getSource());
        if(driver != null)
            return driver.getTag(path);

        return null;
    }

    /**
     * Uses the same checks and unknown-provider behaviour as getTag.
     */
    @Override
    public TagDiagnostics getTagDiagnostics(TagPath path) {
        if(path == null)
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.TagPathNotSpecified"));

        if(path.getSource() == null || "".equals(path.getSource()))
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));

        TagProvider driver = getTagDriver(path.getSource());
        if(driver != null)
            return driver.getTagDiagnostics(path);

        return null;
    }

    /**
     * With no root or no source, the top level lists one FolderTag per registered provider. With a
     * source, an unknown provider throws a RuntimeException.
     */
    @Override
    public List<Tag> browse(TagPath root) {
        if(root == null || root.getSource() == null || root.getSource().equals("")) {
            // no provider given, so list the providers as folders
            List<Tag> ret = new ArrayList<Tag>();

            synchronized(modLock) {
                for(TagProvider mgr : tagMgrs.values()) {
                    ret.add(new FolderTag(mgr.getInformation().getName()));
                }
            }

            return ret;
        }

        // browse the realtime provider
        TagProvider provider = getTagDriver(root.getSource());
        if (provider == null)
            throw new RuntimeException(BundleUtil.get().getString("SQLTags.Browse.ProviderNotFound",new Object[]{root.getSource()}));

        return provider.browse(root);
    }

    /**
     * Lists each registered history provider as a result at path histprov:name. Datasource-backed
     * providers from getTagHistoryProvider are not included because they are not in tagHistMgrs.
     */
    protected BrowseResults browseHistoricalProviders(BrowseFilter filter) {
        List<Result> results = new ArrayList<Result>();

        Collection<TagHistoryProvider> toBrowse;
        synchronized (modLock) {
            toBrowse = tagHistMgrs.values();
        }

        if(toBrowse != null && toBrowse.size() > 0) {
            for (TagHistoryProvider p : toBrowse) {
                QualifiedPath provPath = new QualifiedPath().extend("histprov", p.getName());

                // the filter is not applied here
                results.add(new BasicResult(provPath, true));
            }
        }
        return new BrowseResults(results);
    }

    /**
     * A null root is treated as the "sys" level. A root whose first component id is "histprov" is
     * answered by the named provider, and any other first component is rejected.
     */
    @Override
    public BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter) throws InvalidQualifiedPathException {
        String levelId = root == null ? "sys" : root.getFirstPathComponentId();

        if (StringUtils.isBlank(levelId) || "sys".equals(levelId)) {
            return browseHistoricalProviders(filter);
        } else if ("histprov".equals(levelId)) {
            // deal with the "histprov" path.

            String provider = root.getFirstPathComponent();
            // The provider is taken from the first path component's value and looked up
            // lowercased, so "Hist" finds a provider registered as "hist".
            TagHistoryProvider prov;
            synchronized (modLock) {
                prov = tagHistMgrs.get(provider.toLowerCase());
            }

            // Only registered providers are considered here; unlike getTagHistoryProvider, there
            // is no datasource fallback.
            if (prov == null)
                throw new IllegalArgumentException("Unknown provider name: " + provider);

            return prov.browse(root, filter);
        } else {
            throw new InvalidQualifiedPathException(root);
        }
    }

    // ==================================== Driving Lifecycle Methods ====================================
    /**
     * Registers an instantiate tag driver to the service.
     */
    public void registerTagProvider(TagProvider d) {
        // The provider's information name becomes the registry key, so a null provider or a
        // nameless one is rejected before anything is stored.
        if(d == null || d.getInformation().getName() == null)
            throw new IllegalArgumentException();

        // Lowercased so that lookups match regardless of case.
        String key = d.getInformation().getName().toLowerCase();
        log.debug("Registering tag provider '" + d.getInformation().getName() + "' of type '" + d.getClass().toString() + "'");

        TagProvider toStart = null;

        // If startup has already run, the provider is started here. Before that, it is only stored
        // and startup starts it later.
        synchronized(modLock) {
            tagMgrs.put(key, d);
            if (isStarted) toStart = d;
        }

        // Started after the lock is released, so provider startup code does not run under modLock.
        if (toStart != null) {
            d.startup(subModel);
        }
    }

    /**
     * Unregister a tag driver from the service.
     */
    public void unregisterTagProvider(String name) {
        // An unknown name is not an error: nothing is removed and nothing is shut down. Only a
        // null name throws.
        TagProvider d = null;

        if(name == null)
            throw new IllegalArgumentException();

        log.debug("Unregistering tag provider '" + name + "'");
        String key = name.toLowerCase();

        synchronized(modLock) {
            d = tagMgrs.remove(key);
        }

        // Shut down only after removal from the map and outside the lock, so lookups no longer
        // return the provider while it is stopping.
        if(d != null) {
            d.shutdown();
        }
    }

    /**
     * Unlike getTagDriver, the name must not be null here because it is lowercased directly.
     */
    @Override
    public TagProvider getTagProvider(String name) {
        TagProvider provider;
        synchronized(modLock) {
            provider = tagMgrs.get(name.toLowerCase());
        }
        return provider;
    }

    /**
     * Registers an instantiated tag history provider to the service.
     *
     * @ignore
     */
    @Override
    public void registerTagHistoryProvider(TagHistoryProvider provider) {
        // Same rules as registerTagProvider: the name is the lowercased key, and startup runs
        // immediately only once the manager has started.
        if(provider == null || provider.getName() == null)
            throw new IllegalArgumentException();

        String key = provider.getName().toLowerCase();
        log.debug("Registering tag history provider '" + provider.getName() + "' of type '" + provider.getClass().toString() + "'");

        TagHistoryProvider toStart = null;

        synchronized(modLock) {
            tagHistMgrs.put(key, provider);
            if (isStarted) toStart = provider;
        }

        // History providers take no subscription model at startup.
        if (toStart != null) {
            provider.startup();
        }
    }

    /**
     * Unregister a tag history provider from the service.
     *
     * @ignore
     */
    @Override
    public void unregisterTagHistoryProvider(String name) {
        // Removes the provider by lowercased name and shuts it down outside the lock. An unknown
        // name does nothing.
        TagHistoryProvider driver = null;

        if(name == null)
            throw new IllegalArgumentException();

        log.debug("Unregistering tag history provider '" + name + "'");
        String key = name.toLowerCase();

        synchronized(modLock) {
            driver = tagHistMgrs.remove(key);
        }

        if(driver != null) {
            driver.shutdown();
        }
    }

    /**
     * Perform shutdown tasks for the service.
     */
    public void shutdown() {
        // Snapshots both maps under the lock but leaves them filled, so lookups still return the
        // providers after shutdown.
        log.info("Shutting down...");

        Collection<TagProvider> toShutdown = null;
        Collection<TagHistoryProvider> toShutdownHist = null;
        // The copies allow shutdown calls to run without holding modLock.
        synchronized(modLock) {
            toShutdown = new ArrayList<TagProvider>(tagMgrs.values());
            toShutdownHist = new ArrayList<TagHistoryProvider>(tagHistMgrs.values());
        }

        // Each shutdown runs in its own try block, so one failing provider is logged and the rest
        // are still shut down.
        for(TagProvider m : toShutdown) {
            try {
                m.shutdown();
            } catch(Exception e) {
                log.error("Error shutting down tag driver.", e);
            }
        }

        for(TagHistoryProvider m : toShutdownHist) {
            try {
                m.shutdown();
            } catch(Exception e) {
                log.error("Error shutting down tag history provider.", e);
            }
        }

        // even though it wasn't started, that's okay, still shut it down
        if (gwStatusProvider != null) {
            gwStatusProvider.shutdown();
        }
    }


    // ==================================== Subscription Methods ====================================

    @Override
    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        // The lists are paired by index. With debug logging on, listeners must have at least as
        // many entries as paths, or the logging loop fails.
        if (log.isDebugEnabled()) {
            for (int i = 0; i < paths.size(); i++) {
                log.debug(String.format("Subscribing %s to %s", listeners.get(i), paths.get(i)));
            }
        }

        subModel.subscribe(paths, listeners);
    }

    /**
     * Single-path form that passes straight to the subscription model.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Subscribing %s to %s", listener, path));
        }

        subModel.subscribe(path, listener);
    }

    /**
     * Paired by index like subscribe, with the same length requirement when debug logging is on.
     */
    @Override
    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (log.isDebugEnabled()) {
            for (int i = 0; i < paths.size(); i++) {
                log.debug(String.format("Unsubscribing %s to %s", listeners.get(i), paths.get(i)));
            }
        }
        subModel.unsubscribe(paths, listeners);
    }

    /**
     * Single-path form that passes straight to the subscription model.
     */
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unsubscribing %s to %s", listener, path));
        }
        subModel.unsubscribe(path, listener);
    }

    // ==================================== General methods ====================================
    public List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser user, boolean isSystem) {

        // Groups the paths by lowercased source, so each provider gets one read call for all of
        // its paths. The results are gathered back through getResults; write pairs such results
        // with its requests by index.
        OperationAggregator<TagPath,String,QualifiedValue> opAgg = new OperationAggregator<TagPath, String, QualifiedValue>();
        opAgg.put(paths, new OperationAggregator.KeyProvider<TagPath,String>() {
            @Override
            public String getKey(TagPath value) {
                // A path without a source aborts the whole read with an exception instead of
                // giving an error value for that one path.
                if(value.getSource() == null)
                    throw new IllegalArgumentException("Read request did not specify tag source.");
                return value.getSource().toLowerCase();
            }
        });

        // Each group holds all the paths for one provider key.
        for(AggregationSet<TagPath,String,QualifiedValue> as : opAgg) {
            TagProvider d = getTagDriver(as.getKey());
            if(d == null) {
                // Each path of an unknown provider receives the same CONFIG_ERROR value naming the
                // key. Other groups are still read normally.
                as.setErrorResult(QualityUtils.valueFrom(QualityUtils.derive(DataQuality.CONFIG_ERROR,"SQLTags.ProviderNotFound",new Object[]{as.getKey()})));
            } else {
                as.setResults(d.read(as.getValues(), user, isSystem));
            }
        }

        return opAgg.getResults();
    }

    /**
     * Reads with no user and with the system flag set.
     */
    @Override
    public List<QualifiedValue> read(List<TagPath> paths) {
        return read(paths, null, true);
    }

    @Override
    public List<Quality> write(List<WriteRequest<TagPath>> writes, AuthenticatedUser user, boolean isSystem) {
        // debugId and the value list are built only when debug logging is enabled. start is always
        // taken, but it is only used in the finishing debug message.
        String debugId = null;
        long start = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            // generate a debug id just for logging purposes, using the crc of the writes
            debugId = HexUtils.toHexString((int) CRCUtil.crc(writes));
            // Builds "path=value" pairs joined by commas for the debug message.
            StringBuilder sb = new StringBuilder();
            for (WriteRequest<TagPath> wr : writes) {
                sb.append(wr.getTarget().toStringFull()).append("=").append(TypeUtilities.toString(wr.getValue())).append(",");
            }
            // Drops the trailing comma. The length check keeps an empty write list from failing
            // here.
            if (sb.length() > 0) {
                sb.setLength(sb.length()-1);
            }
            log.debugf("(id=%s) Executing writes to %d tags. User=%s, system=%s. Values: %s", new Object[]{debugId, writes.size(), user, isSystem, sb.toString()});
        }

        // Groups writes by the lowercased source of their target path, just as read does.
        OperationAggregator<WriteRequest<TagPath>,String,Quality> opAgg = new OperationAggregator<WriteRequest<TagPath>, String, Quality>();
        opAgg.put(writes, new OperationAggregator.KeyProvider<WriteRequest<TagPath>, String>() {
            @Override
            public String getKey(WriteRequest<TagPath> value) {
                if(value.getTarget() == null || value.getTarget().getSource() == null)
                    throw new IllegalArgumentException("Write request did not specify tag path.");
                return value.getTarget().getSource().toLowerCase();
            }
        });

        for(AggregationSet<WriteRequest<TagPath>,String,Quality> as : opAgg) {
            TagProvider d = getTagDriver(as.getKey());
            if(d == null) {
                // A missing provider gives each write in the group a CONFIG_ERROR quality. read
                // wraps this kind of quality in a value, but write returns it directly.
                as.setErrorResult(QualityUtils.derive(DataQuality.CONFIG_ERROR,"SQLTags.ProviderNotFound",new Object[]{as.getKey()}));
            } else {
                as.setResults(d.write(as.getValues(), user, isSystem));
            }
        }

        // The debug loop below indexes ret by the position of each write, so the results line up
        // one for one with the requests.
        List<Quality> ret = opAgg.getResults();
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            // With debug logging on, each target is logged next to its resulting quality, tagged
            // with the same debugId as the starting message.
            for (int i = 0; i < writes.size(); i++) {
                sb.append((Object) writes.get(i).getTarget()).append("=").append(ret.get(i).toString()).append(",");
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length()-1); //Cut off the trailing comma
            }
            log.debugf("(id=%s) Write finished in %s. Results: %s", new Object[]{debugId, FormatUtil.formatDurationSince(start), sb.toString()});
        }

        return ret;
    }

    /**
     * A provider implementing this interface supplies the complete edit resources itself, and the
     * default assembly in getTagEditResources is skipped.
     */
    public interface TagEditResourceProvider {
        TagEditResources getTagEditResources(String driver);
    }

    /**
     * Throws for an unknown provider. Otherwise it fills scan classes, history stores, drivers,
     * extended alarm properties and alarm pipelines, using null for each empty list.
     */
    @Override
    public TagEditResources getTagEditResources(String provider, String driver) {
        TagEditResources ret = new TagEditResources();

        // This check comes before the TagEditResourceProvider test, so an unknown provider never
        // reaches the delegated path.
        TagProvider d = getTagDriver(provider);
        if(d == null) {
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));
        } else if (d instanceof TagEditResourceProvider) {
            return ((TagEditResourceProvider)d).getTagEditResources(driver);
        }

        // Scan classes are reduced to their names. An empty or null list is stored as null, not as
        // an empty array.
        List<ScanClass> sc = d.getScanClasses();
        ret.set(TagEditResources.SCANCLASSES,
                sc == null || sc.size() == 0 ? null : sc.stream().map(s -> s.getName()).collect(Collectors.toList()).toArray(new String[sc.size()]));

        List<String> histProv = d.getHistoricalProviders(driver);
        // This is an identity check against the provider's sentinel list. When the provider does
        // not implement the method, the gateway's SQLTAG history stores are offered instead.
        if (histProv == TagProvider.NO_IMP_SENTINAL_LISTSTR)
            histProv = context.getHistoryManager().getStores(HistoryFlavor.SQLTAG);

        ret.set(TagEditResources.HISTORICALPROVIDERS,
                histProv == null || histProv.size() == 0 ? null : histProv.toArray(new String[histProv.size()]));

        List<String> drv = d.getDrivers();
        ret.set(TagEditResources.DRIVERS,
                drv == null || drv.size() == 0 ? null : drv.toArray(new String[drv.size()]));


        // Alarm properties come from the gateway alarm manager and do not depend on the provider.
        Collection<AlarmProperty<?>> almProps = context.getAlarmManager().getExtendedConfigProperties();
        ret.set(TagEditResources.ALARM_EXT_PROPERTIES,
                almProps == null || almProps.size() == 0 ? null : almProps.toArray(new AlarmProperty[almProps.size()]));

        // The provider's extended resources supply the pipelines. If none are set, the single
        // default "_local_" is used.
        PropertySet ps = d.getExtendedTagResources(driver);
        String[] pipelines = ps.getOrElse(TagEditResources.ALARM_PIPELINES, new String[] {"_local_"});
        // This is also a sentinel identity check. Only a provider that does not implement extended
        // resources has the gateway pipelines merged in. The context's alarm manager must be an
        // AlarmManagerImpl for the cast to succeed.
        if (ps == TagProvider.NO_IMP_SENTINAL_PROPSET) {
            // merge in the pipelines available on the gateway
            Set<String> s = ((AlarmManagerImpl) context.getAlarmManager()).getAvailablePipelines(false);
            // The set removes duplicates. With gateway pipelines {"A"} and the default
            // {"_local_"}, the result holds "A" and "_local_" in no fixed order.
            s.addAll(Arrays.asList(pipelines));
            pipelines = s.toArray(new String[s.size()]);
        }

        // Always set, even when no pipelines were found, because the default above leaves the
        // array non-null.
        ret.set(TagEditResources.ALARM_PIPELINES, pipelines);

        return ret;
    }

    /**
     * Throws for an unknown provider; otherwise returns the provider's list as is, which may be
     * null.
     */
    @Override
    public List<ScanClass> getScanClasses(String provider) throws IllegalArgumentException {
        TagProvider d = getTagDriver(provider);
        if(d == null)
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));

        List<ScanClass> retVal = d.getScanClasses();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Returning scan classes for provider '%s' : '%s'", provider, retVal));
        }
        return retVal;
    }

    /**
     * Throws for an unknown provider before logging, so only real additions appear in the info
     * log.
     */
    @Override
    public void addScanClasses(String provider, List<ScanClass> scanClasses) throws Exception {
        TagProvider d = getTagDriver(provider);
        if (d == null) {
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));
        }

        log.info(String.format("Adding scanclasses to '%s' : '%s'", provider, scanClasses.toString()));
        d.addScanClasses(scanClasses);
    }

    /**
     * Looks up the scan class by its old name, scName. The log records the new definition's name,
     * which can differ if the change is a rename.
     */
    @Override
    public void modifyScanClass(String provider, String scName, ScanClass newDefinition) throws Exception {
        TagProvider d = getTagDriver(provider);
        if (d == null) {
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));
        }

        log.info(String.format("Modifying scanclass '%s' on '%s'. New name: '%s'", scName, provider, newDefinition.getName()));
        d.modifyScanClass(scName, newDefinition);
    }

    /**
     * Unlike add and modify, an unknown provider is not an error here: the removal is logged and
     * nothing else happens.
     */
    @Override
    public void removeScanClasses(String provider, List<String> scanclassNames) {
        TagProvider d = getTagDriver(provider);
        log.info(String.format("Removing scan classes on '%s' : '%s'", provider, scanclassNames.toString()));
        if (d != null) {
            d.removeScanClasses(scanclassNames);
        }
    }

    /**
     * All tags go to the single provider named by the parent folder's source, which must be
     * present and registered.
     */
    @Override
    public void addTags(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy) throws Exception {
        if(parentFolder == null || parentFolder.getSource() == null || parentFolder.getSource().equals(""))
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));

        TagProvider d = getTagDriver(parentFolder.getSource());
        if(d == null) {
            throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{parentFolder.getSource()}));
        }

        d.addTags(parentFolder, tags, policy);
    }

    /**
     * Paths are grouped per provider and each provider receives one editTags call. An unknown
     * provider or a path without a source throws, and groups handled earlier in the loop keep
     * their edits.
     */
    @Override
    public void editTags(List<TagPath> paths, TagDiff edit) throws Exception {
        OperationAggregator<TagPath,String,Quality> opAgg = new OperationAggregator<TagPath, String, Quality>();
        opAgg.put(paths, new OperationAggregator.KeyProvider<TagPath,String>() {
            @Override
            public String getKey(TagPath value) {
                if(value == null || value.getSource() == null || value.getSource().equals(""))
                    throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));
                return value.getSource().toLowerCase();
            }
        });

        // Each group is edited by its own provider, one call per group.
        for(AggregationSet<TagPath,String,Quality> as : opAgg) {
            TagProvider d = getTagDriver(as.getKey());
            if(d == null) {
                throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{as.getKey()}));
            } else {
                List<TagPath> driverPaths = as.getValues();
                d.editTags(driverPaths, edit);
                // The group is marked good only after its provider returns without throwing.
                as.setErrorResult(CommonQualities.GOOD);
            }
        }
    }

    /**
     * Grouped and validated like editTags, with one removeTags call per provider.
     */
    @Override
    public void removeTags(List<TagPath> paths) throws Exception {
        OperationAggregator<TagPath,String,Tag> opAgg = new OperationAggregator<TagPath, String, Tag>();
        opAgg.put(paths, new OperationAggregator.KeyProvider<TagPath,String>() {
            @Override
            public String getKey(TagPath value) {
                if(value == null || value.getSource() == null || value.getSource().equals(""))
                    throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));
                return value.getSource().toLowerCase();
            }
        });

        // Each group is removed by its own provider. An unknown provider throws, and groups
        // handled earlier keep their removals.
        for(AggregationSet<TagPath,String,Tag> as : opAgg) {
            TagProvider d = getTagDriver(as.getKey());
            if(d == null) {
                throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{as.getKey()}));
            } else {
                d.removeTags(as.getValues());
            }
        }
    }

    /**
     * The provider string takes the form "provider/rest": the first part picks the provider and
     * the second part, if any, is handed to it. "default/Dev1" browses "Dev1" on default, and in
     * "a/b/c" the part "c" is ignored.
     */
    @Override
    public List<BrowseElement> browseOPC(String provider, BrowseElement root) throws Exception {
        String[] parts = provider == null ? null : provider.split("/");
        TagProvider d = null;

        // A null provider string goes straight to the ProviderNotSpecified error. An empty string
        // splits into one empty part, which is then looked up as provider "".
        if (parts != null && parts.length != 0) {
            d = getTagDriver(parts[0]);

            if (d == null) {
                throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotFound",new Object[]{provider}));
            } else {
                return d.browseOPC(parts.length > 1 ? parts[1] : null, root);
            }
        }

        throw new IllegalArgumentException(BundleUtil.get().getString("SQLTags.ProviderNotSpecified"));
    }

    /**
     * Builds one column per path, in path order, choosing each column's aggregation mode and a
     * name that is unique within the query.
     */
    protected List<ColumnQueryDefinition> createColumnDefinitions(TagHistoryQueryParams query) {
        List<ColumnQueryDefinition> ret = new ArrayList<ColumnQueryDefinition>(query.getPaths().size());
        // This set holds names already given out in this query and drives the suffixing loop
        // below.
        Set<String> colNames = new HashSet<>(); //used for uniqueness checking

        boolean hasAgg = query.getColumnAggregationModes() != null;
        boolean hasAlias = query.getAliases() != null;

        for (int i = 0; i < query.getPaths().size(); i++) {
            // Converted with the historical flavour of the path conversion.
            QualifiedPath path = toQualifiedPath(query.getPaths().get(i), true);
            // A per-column mode is used only when that list exists and reaches index i. Otherwise
            // the query-wide mode applies, so a shorter list covers only the first columns.
            Aggregate aggMode = hasAgg && query.getColumnAggregationModes().size() > i ? query.getColumnAggregationModes().get(i) : query.getAggregationMode();
            // A missing alias, or a null entry in the alias list, falls through to the path's
            // "tag" component and then to its last component.
            String name = hasAlias && query.getAliases().size() > i ? query.getAliases().get(i) : null;
            if (name == null) {
                name = path.getPathComponent("tag");
                if (name == null)
                    name = path.getLastPathComponent();
            }

            //Check for uniqueness
            Integer id = 1;
            String baseName = name;
            // The numeric suffix starts at 1 and counts up from the base name. Three columns all
            // named "Temp" become "Temp", "Temp1" and "Temp2".
            while (colNames.contains(name)) {
                name = baseName + id.toString();
                id++;
            }
            colNames.add(name);   //Keep track of names
            ret.add(new ColumnQueryDefinition(path, aggMode,name));
        }

        return ret;
    }

    /**
     * Wires a query writer to one executor per provider group and then runs it. Each start and
     * finish message carries a queryId so the two can be matched in the log.
     */
    @Override
    public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
        long opStart = System.currentTimeMillis();

        // The id is a CRC of paths, dates, return size, aggregation mode and return format.
        // Aliases and flags are left out, so queries differing only in those share an id.
        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(new Object[]{query.getPaths(), query.getStartDate(), query.getEndDate(), query.getReturnSize(), query.getAggregationMode(), query.getReturnFormat()})));
        if (histLog.isDebugEnabled()) {
            histLog.debug(String.format("(id=%s) Starting history query for %d tag(s). Parameters: [%s -> %s, %d points, '%s', '%s'] Tags: [%s] Aliases: [%s] Aggregation Mode Overrides: [%s] Flags: [%s]",
                    queryId,
                    query.getPaths().size(),
                    FormatUtil.formatDateFull(query.getStartDate()),
                    FormatUtil.formatDateFull(query.getEndDate()),
                    query.getReturnSize(),
                    query.getAggregationMode().getName(),
                    query.getReturnFormat().name(),
                    query.getPaths().toString(),
                    query.getAliases() == null ? "" : query.getAliases().toString(),
                    query.getColumnAggregationModes() == null ? "" : query.getColumnAggregationModes().toString(),
                    TagHistoryQueryFlags.toDescriptiveString(query.getQueryFlags())
            ));
        }

        // A Wide return format uses HistoryWriter; any other format uses TallHistoryWriter.
        HistoryWriter histWriter = query.getReturnFormat() == ReturnFormat.Wide
                ? new HistoryWriter(queryId, writer, query)
                : new TallHistoryWriter(queryId, writer, query);

        List<HistoryQueryExecutor> executors = new ArrayList<HistoryQueryExecutor>();
        // Column names and aggregation modes are settled here, before the columns are grouped by
        // provider.
        List<ColumnQueryDefinition> columnDefs = createColumnDefinitions(query);

        OperationAggregator<ColumnQueryDefinition, HistoryProviderDesc, HistoryNode> opAgg =
                new OperationAggregator<ColumnQueryDefinition, HistoryProviderDesc, HistoryNode>();
        // Groups the columns by provider. Paths carrying a "histprov" component are keyed to that
        // history provider, and all others to their "prov" component.
        opAgg.put(columnDefs, new OperationAggregator.KeyProvider<ColumnQueryDefinition, HistoryProviderDesc>() {
            @Override
            public HistoryProviderDesc getKey(ColumnQueryDefinition value) {
                String type = value.getPath().hasPathComponent("histprov") ? "histprov" : "prov";
                String provider = value.getPath().getPathComponent(type);
                // A path with neither component gets a null key, and such columns share one group.
                return provider == null ? null : new HistoryProviderDesc(provider, type);
            }
        });

        // Each group receives exactly one executor, whose column nodes become that group's
        // results.
        for (AggregationSet<ColumnQueryDefinition,HistoryProviderDesc,HistoryNode> set : opAgg) {
            HistoryProviderDesc provider = set.getKey();
            List<ColumnQueryDefinition> provCols = set.getValues();
            HistoryQueryExecutor exec = null;

            // History-provider groups first try getTagHistoryProvider, which can also produce a
            // datasource-backed provider when the name matches a datasource.
            if (provider.getType().equalsIgnoreCase("histprov")) {
                TagHistoryProvider histProv = getTagHistoryProvider(provider.getName());

                if (histProv != null)
                    exec = histProv.createQuery(provCols, histWriter);
                else
                    histLog.debugf("(id=%s) The specified history provider, '%s', does not exist.", new Object[]{queryId, provider.getName()});
            }

            // Realtime providers are used for "prov" groups, and also for "histprov" groups that
            // found no history provider, as long as a realtime provider of that name implements
            // TagHistoryQueryInterface.
            if (exec == null || provider.getType().equalsIgnoreCase("prov")) {
                TagProvider p = getTagProvider(provider.getName());
                // retrieve all the ColumnQueryDefinitions for this provider once, and query.
                if (p != null && p instanceof TagHistoryQueryInterface) { //Check to see if it's a history query interface
                    exec = ((TagHistoryQueryInterface) p).createQuery(provCols, histWriter);
                } else {
                    histLog.debugf("(id=%s) The tag provider '%s' does not exist, or does not support direct history queries.", new Object[]{queryId, provider.getName()});
                }
            }

            // Groups with no usable provider still get an executor built from their columns, so
            // every group adds its column nodes below.
            if (exec == null)
                exec = new ErroredQueryExecutor(provCols);

            executors.add(exec);
            // The group's results are its executor's column nodes. opAgg.getResults then yields
            // these nodes for the aggregate executor.
            set.setResults(new ArrayList<>(exec.getColumnNodes()));
        }

        // Run through all the columns, generate query objects, and execute.
        histWriter.setQueryExecutor(AggregateHistoryQueryExecutor.create(executors, opAgg.getResults()));
        // The writer owns the actual run: the query executes and rows are streamed to the dataset
        // writer inside this call.
        histWriter.execute();
        histLog.debugf("(id=%s) Finished history query after %s", new Object[]{queryId, FormatUtil.formatDurationSince(opStart)});
    }

    /**
     * Writes a two-column dataset of timestamp and density. Density is the hit count from the
     * merged provider timelines divided by the number of requested paths.
     */
    @Override
    public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> paths, Date start, Date end) throws Exception {
        // Paths are converted in their historical form, like history query columns.
        List<QualifiedPath> qpaths = toQualifiedPaths(paths, true);
        // Uses the same histprov-over-prov rule as queryHistory to pick each path's provider.
        // HistoryProviderDesc compares case-insensitively, so differently cased names fall into
        // one group.
        ImmutableListMultimap<HistoryProviderDesc, QualifiedPath> perProvider = Multimaps.index(qpaths, new Function<QualifiedPath, HistoryProviderDesc>() {
            @Override
            public HistoryProviderDesc apply(QualifiedPath path) {
                String providerType = path.hasPathComponent("histprov") ? "histprov" : "prov";
                String provider = path.getPathComponent(providerType);
                return new HistoryProviderDesc(provider, providerType);
            }
        });

        // The id is a CRC of the paths and time range and is passed to each provider's density
        // query.
        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(new Object[]{paths, start, end})));
        TimelineSet timelines = null;

        TimelineSet tempTL = null;

        // merge the density timelines returned by each provider
        for (HistoryProviderDesc provider : perProvider.keySet()) {
            // Cleared on each pass so a missing provider does not reuse the previous provider's
            // timeline.
            tempTL = null;

            if ("histprov".equalsIgnoreCase(provider.getType())) {
                TagHistoryProvider prov = getTagHistoryProvider(provider.getName());

                if (prov != null) {
                    tempTL = prov.queryDensity(perProvider.get(provider), start, end, queryId);
                } else {
                    log.errorf("(id=%s) Error querying history density. Tag history provider '%s' could not be found.",
                            new Object[]{queryId, provider.getName()});
                }
            } else {
                TagProvider p = getTagProvider(provider.getName());
                if (p != null && p instanceof TagHistoryQueryInterface) {  //Check to see if it's a history query interface
                    tempTL = ((TagHistoryQueryInterface)p).queryDensity(perProvider.get(provider), start, end, queryId);
                } else {
                    log.errorf("(id=%s) Error querying history density. Tag provider '%s' could not be found, or does not support history querying.",
                            new Object[] {queryId, provider.getName()});
                }
            }

            // The first non-null timeline becomes the accumulator and later ones are merged into
            // it. A provider that is missing or unsupported is logged and adds no hits.
            if (tempTL != null) {
                if (timelines == null) timelines = tempTL;
                else timelines.merge(tempTL);
            }
        }

        // now step through and write out the data, averaged with the total number of tags
        writer.initialize(new String[]{"timestamp", "density"}, new Class<?>[]{Date.class, Double.class}, false, -1);
        // The divisor counts every requested path, including those whose provider failed. With 4
        // paths and 2 hits at a timestamp, that row's density is 0.5.
        double tagcount = (double)paths.size();
        // Walks from the query start to just before the end, one row per event.
        long nextEvent = start.getTime();
        long endTime = end.getTime();

        // With no timeline from any provider, only the column header is initialized and the
        // dataset is finished empty.
        if (timelines != null) {
            while (nextEvent < endTime) {
                writer.write(new Object[]{new Date(nextEvent), ((double) timelines.hitCount(nextEvent) / tagcount)}, null);
                // Steps to the first event strictly after the current one, which keeps the same
                // timestamp from being written twice.
                nextEvent = timelines.nextEvent(nextEvent + 1);
            }
        }
        // Called in both the empty and the filled case, so the writer is always finished.
        writer.finish();
    }

    /**
     * Concatenates the tags reported by each registered history provider. Null or empty results
     * are skipped, and datasource-only providers are not consulted.
     */
    @Override
    public List<TagPath> browseHistoricalTags() throws Exception {
        List<TagPath> ret = new ArrayList<TagPath>();
        Collection<TagHistoryProvider> toBrowse;

        synchronized(modLock) {
            toBrowse = tagHistMgrs.values();
        }

        if(toBrowse != null && toBrowse.size() > 0) {
            for (TagHistoryProvider p : toBrowse) {
                List<TagPath> tags = p.browseTags();
                if (tags != null && tags.size() > 0) ret.addAll(tags);
            }
        }

        return ret;
    }

    /**
     * A null or empty input returns an empty list from Collections.emptyList, which cannot be
     * modified.
     */
    protected List<QualifiedPath> toQualifiedPaths(List<? extends Path> paths, boolean history) {
        if(paths == null || paths.size() == 0) {
            return Collections.emptyList();
        } else {
            List<QualifiedPath> ret = new ArrayList<QualifiedPath>(paths.size());
            for (Path p : paths) {
                ret.add(toQualifiedPath(p, history));
            }
            return ret;
        }
    }

    /**
     * QualifiedPath values pass through unchanged. A TagPath is converted with the historical or
     * the realtime rule depending on the flag, and any other Path type gives null.
     */
    protected QualifiedPath toQualifiedPath(Path p, boolean history) {
        if (p instanceof QualifiedPath)
            return (QualifiedPath) p;
        else if (TagPath.class.isAssignableFrom(p.getClass()))
            return history ? QualifiedPathUtils.fromHistoricalTagPath((TagPath) p) : QualifiedPathUtils.fromTagPath((TagPath) p);

        return null;
    }

    // ==================================== Provider listeners ====================================

    protected class RealtimeRecordListener implements IRecordListener<SQLTagProviderRecord> {

        /**
         * Additions and updates both go through registerProvider, which first unregisters whatever
         * was registered for this record id.
         */
        @Override
        public void recordAdded(SQLTagProviderRecord record) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag provider record added");
            registerProvider(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag provider record deleted: " + key.toString());
            // The deleted record's id is resolved to the name it was last registered under. That
            // id's cache entry is not removed.
            String name = providerIdNameCache.get(key.getAsLong());
            if (name != null) {
                unregisterTagProvider(name);
            } else {
                LogManager.getLogger(SQLTagsManagerImpl.class).warn("Tried to delete a tag provider that was not properly registered.");
            }
        }

        /**
         * An update rebuilds the provider from the changed record, even if only its description
         * changed.
         */
        @Override
        public void recordUpdated(SQLTagProviderRecord record) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag provider record updated");
            registerProvider(record);
        }
    }

    /**
     * Applies the same add, update and delete handling to history provider records, using the
     * history id-name cache and registry.
     */
    protected class HistoryRecordListener implements IRecordListener<SQLTagHistoryProviderRecord> {

        @Override
        public void recordAdded(SQLTagHistoryProviderRecord record) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag history provider record added");
            registerHistoryProvider(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag history provider record deleted: " + key.toString());
            // The name comes from histProviderIdNameCache and is unregistered from tagHistMgrs.
            String name = histProviderIdNameCache.get(key.getAsLong());
            if (name != null) {
                unregisterTagHistoryProvider(name);
            } else {
                LogManager.getLogger(SQLTagsManagerImpl.class).warn("Tried to delete a tag history provider that was not properly registered.");
            }
        }

        @Override
        public void recordUpdated(SQLTagHistoryProviderRecord record) {
            LogManager.getLogger(SQLTagsManagerImpl.class).info("Tag history provider record updated");
            registerHistoryProvider(record);
        }
    }

    // ==================================== EPManager for enumerating available drivers ====================================

    protected ExtensionPointManager realtimeEPMgr = new ExtensionPointManager() {
        // Looks up a realtime provider type by its type id. The map is created in setup, so this
        // manager works only after setup has run.
        @Override
        public ExtensionPointType getExtensionPoint(String name) {
            return providerTypes.get(name);
        }

        @Override
        public List<SQLTagProviderType> getExtensionPoints() {
            List<SQLTagProviderType> types;
            // Copied while holding the synchronized map's own monitor, which iterating its values
            // needs. The caller gets a separate, sorted list.
            synchronized (providerTypes) {
                types = new ArrayList<SQLTagProviderType>(providerTypes.values());
            }

            // Sorting works on the copy, so the order in providerTypes is not affected.
            Collections.sort(types, new ExtensionPointTypeComparator());
            return types;
        }
    };


    /**
     * History counterpart of realtimeEPMgr, backed by histProviderTypes, using the same
     * copy-under-monitor and sort steps.
     */
    protected ExtensionPointManager histEPMgr = new ExtensionPointManager() {
        @Override
        public ExtensionPointType getExtensionPoint(String name) {
            return histProviderTypes.get(name);
        }

        @Override
        public List<SQLTagHistoryProviderType> getExtensionPoints() {
            List<SQLTagHistoryProviderType> types;
            synchronized (histProviderTypes) {
                types = new ArrayList<SQLTagHistoryProviderType>(histProviderTypes.values());
            }

            Collections.sort(types, new ExtensionPointTypeComparator());
            return types;
        }
    };

    /**
     * Both getters return the fixed anonymous managers created when this object was constructed.
     */
    public ExtensionPointManager getRealtimeExtensionPointManager() { return realtimeEPMgr; }
    public ExtensionPointManager getHistoricalExtensionPointManager() { return histEPMgr; }

    /**
     * Grouping key for history queries, holding a provider name and a type of "histprov" or
     * "prov". Names and types match case-insensitively, so "Hist"/"histprov" and "hist"/"HISTPROV"
     * form one group.
     */
    protected class HistoryProviderDesc {
        private String name;
        private String type;

        public HistoryProviderDesc(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            // The exact runtime classes must match, so a subclass instance never equals a base
            // instance.
            if (o == null || getClass() != o.getClass())
                return false;

            HistoryProviderDesc that = (HistoryProviderDesc) o;

            // Null fields are equal only to null fields, and non-null fields are compared with
            // equalsIgnoreCase.
            if (name != null ? !name.equalsIgnoreCase(that.name) : that.name != null)
                return false;

            if (type != null ? !type.equalsIgnoreCase(that.type) : that.type != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The hash uses lowercased fields, so keys that are equal ignoring case get the same
            // hash, as the multimap and aggregator grouping need.
            int result = name != null ? name.toLowerCase().hashCode() : 0;
            result = 31 * result + (type != null ? type.toLowerCase().hashCode() : 0);
            return result;
        }
    }
}
