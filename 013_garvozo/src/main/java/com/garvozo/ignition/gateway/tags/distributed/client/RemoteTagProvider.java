/*
 * Presents a tag provider that lives on another gateway as if it were a local one. Each operation
 * rewrites tag paths from the local provider name to the remote one, runs the call through the
 * remote gateway's provider service on the gateway executor, and rewrites returned paths back to
 * the local name. Reachability is held in the running, providerStarted and lastError fields: setup
 * and initializeCommunication set them and shutdown clears them. Many calls answer with per-item
 * 'not connected' qualities instead of failing while the provider is down. Reads, writes and
 * config saves are recorded in a tag reference store, history goes through a query factory picked
 * at construction, and tag structure events reach local listeners through a subscription on this
 * provider.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.GzipUtil;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.query.TagQuery;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.distributed.RemoteTagHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.tags.TagCreatorProvider;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureEventImpl;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.reference.DbTagReferenceStore;
import com.garvozo.ignition.gateway.tags.reference.TagReferenceStore;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One object fills the gateway tag provider, tag history query and tag creator roles;
 * getHistoryQueryInterface hands out this same instance, so history requests for this provider
 * arrive at createQuery, queryDensity and queryAnnotations below.
 */
public class RemoteTagProvider implements GatewayTagProvider, TagHistoryQueryInterface, TagCreatorProvider {

    /**
     * Lowest remote platform version for which queryAnnotations asks the remote history service
     * for annotations; older remotes, or remotes whose version is not known, get an empty list.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");
    /**
     * Lowest remote platform version that accepts gzipped import bytes directly; below it, or when
     * the version is unknown, importTagsZippedAsync unpacks the bytes and sends plain text
     * instead.
     */
    private static final Version GZIP_IMPORT_VERSION = Version.parse("8.3.1");

    // All standard subsystems
    private final String name;
    /**
     * Name of the provider on the remote gateway; outgoing paths carry it as their source, while
     * results coming back are rewritten to the local name held in name.
     */
    private final String remoteProvider;
    private final RemoteTagProviderSettings settings;
    /**
     * Chosen once in the constructor, so history settings read later do not switch between the
     * network and database query paths for this instance.
     */
    private final TagHistoryQueryFactory historyFactory;
    /**
     * Quality used in place of real results while the provider cannot be reached; its message
     * names the remote gateway id and the local provider name.
     */
    private final QualityCode provUnavailable;
    private final GatewayContext context;
    private final RemoteGateway gateway;

    // Loggers
    private final LoggerEx logger, histLogger;

    // Internal runtime for status tracking
    private ServerId targetServer;
    /**
     * Also set in setup; only queryAnnotations uses this handle, while data and density queries
     * through the network factory go to gateway.getHistoryService() instead.
     */
    private Service<TagHistoryService> tagHistoryService;
    /**
     * True only after initializeCommunication succeeds; checkProviderSupplier, provider() and
     * getStatusInformation read it, and shutdown or a failed connect attempt set it back to false.
     */
    boolean running = false;
    /**
     * Reported by getStatusInformation; a failed connect stores its cause here and a successful
     * connect clears it.
     */
    Throwable lastError = null;
    /**
     * Set only by setup when both the gateway id and the remote provider name are present; without
     * it initializeCommunication returns at once and shutdown does nothing.
     */
    boolean providerStarted = false;
    /**
     * Starts out holding just the local name; the first successful connect replaces it with
     * properties derived from the remote provider, and getPropertiesAsync returns whatever is
     * current.
     */
    TagProviderProps props;
    boolean propsInitialized = false;
    /**
     * Created with the first structure listener and set back to null when the last one is removed,
     * so it doubles as the 'subscription active' marker.
     */
    private StructureTagChangeListener structureTagChangeListener = null;
    private final BatchContextImpl batchContext;
    /**
     * Either a database-backed store or the disabled store, depending on the profile config; the
     * same instance is given to the gateway's subscription manager in the constructor.
     */
    private final TagReferenceStore tagReferenceStore;

    public RemoteTagProvider(
        String name,
        RemoteTagProviderSettings settings,
        TagProviderProfileConfig config,
        GatewayContext context,
        RemoteGateway gateway
    ) {
        // Both loggers tag their output with this provider's name through MDC; the history logger
        // is named as a child of the main logger so the two can be tuned separately.
        this.logger = LoggerEx.newBuilder().mdcContext("tag-provider", name).build("GatewayNetwork.Remote.TagProvider");
        this.histLogger = LoggerEx
            .newBuilder()
            .mdcContext("tag-provider", name)
            .build(this.logger.getName() + ".History");
        this.context = context;
        this.name = name;
        this.gateway = gateway;
        this.remoteProvider = settings.remoteProviderName();
        this.settings = settings;
        this.props = TagProviderProps.newBuilder().name(name).build();
        // createHistoryFactory reads settings, context, logger and name, so this call has to stay
        // after those fields are assigned.
        this.historyFactory = createHistoryFactory();
        // Example: for remote gateway id G and local name P the message reads "Remote tag provider
        // 'G/P' is unavailable.", with G in its descriptive string form.
        this.provUnavailable = QualityCode.Bad_NotConnected.derive(
            String.format(
                "Remote tag provider '%s/%s' is unavailable.",
                gateway.getGatewayId().toDescriptiveString(),
                name
            )
        );
        // Built here but only started in startup and stopped in shutdown; the database reference
        // store is created with it.
        this.batchContext = new BatchContextImpl(context.getExecutorService(), context.getScheduledExecutorService());
        this.tagReferenceStore = config.enableTagReferenceStore()
            ? DbTagReferenceStore.createRemote(context, name, batchContext)
            : TagReferenceStore.getDisabled();
        // Shares this provider's reference store with the gateway's subscription manager.
        gateway.subscriptionManager.setTagReferenceStore(tagReferenceStore);
    }

    @Override
    public void addStructureListener(TagStructureListener listener) {
        logger.debugf("Adding tag structure listener for remote provider '%s'. Listener: %s", remoteProvider, listener);
        // Locking on this makes the lazy creation of the relay and the subscribe call atomic with
        // removeStructureListener, so two threads cannot create two relays or subscribe twice.
        synchronized (this) {
            boolean first = false;
            if (structureTagChangeListener == null) {
                structureTagChangeListener = new StructureTagChangeListener();
                first = true;
            }
            structureTagChangeListener.add(listener);
            // Only the first listener triggers a subscription; later listeners are added to the
            // existing relay, which already receives the events.
            if (first) {
                // The subscription targets this provider's own structure event property by local
                // name, e.g. '[MyRemote].' followed by the property name, so structure changes
                // arrive as ordinary tag value changes handled by the relay.
                context.getTagManager().subscribeAsync(
                    TagPathParser.parseSafe(
                        '[' + getName() + "]." + TagProviderImpl.TAG_STRUCTURE_EVENT_PROPERTY.getName()
                    ),
                    structureTagChangeListener
                );
            }
        }
    }

    @Override
    public void removeStructureListener(TagStructureListener listener) {
        logger.debugf(
            "Removing tag structure listener for remote provider '%s'. Listener: %s",
            remoteProvider,
            listener
        );
        synchronized (this) {
            // The relay's remove returns true only when its list is empty afterwards, so the
            // subscription is dropped together with the last listener; removing while others
            // remain leaves the subscription in place.
            if (structureTagChangeListener != null && structureTagChangeListener.remove(listener)) {
                context.getTagManager().unsubscribeAsync(
                    TagPathParser.parseSafe(
                        '[' + getName() + "]." + TagProviderImpl.TAG_STRUCTURE_EVENT_PROPERTY.getName()
                    ),
                    structureTagChangeListener
                );
                // Clearing the field lets the next addStructureListener build a fresh relay and
                // subscribe again.
                structureTagChangeListener = null;
            }
        }
    }

    /**
     * Runs func asynchronously on the gateway executor. With a fallback supplier, the call is
     * wrapped by checkProviderSupplier so an unreachable provider yields the fallback value; with
     * a null fallback, func runs unguarded and any exception fails the returned future.
     */
    protected <T> CompletableFuture<T> execCheckProvider(
        Supplier<T> func,
        Supplier<T> provUnavailable
    ) {
        Supplier<T> supplier = provUnavailable == null
            ? func
            : () -> {
            return checkProviderSupplier(func, provUnavailable);
        };
        return CompletableFuture.supplyAsync(supplier, gateway.getExecutor());
    }

    protected <T> T checkProviderSupplier(
        Supplier<T> func, Supplier<T> provUnavailable
    ) {
        try {
            // The state is checked before calling out, and the catch below covers the provider or
            // service going away during the call; any other exception escapes and fails the
            // future.
            if (
                !running ||
                gateway.getProviderService().getState() != ServiceState.Available
            ) return provUnavailable.get();
            return func.get();
        } catch (ProviderUnavailableException | ServiceUnavailableException e) {
            return provUnavailable.get();
        }
    }

    // No availability fallback here; provider failures are rethrown as runtime exceptions
    protected <T> CompletableFuture<T> execDirect(Supplier<T> func) {
        // The rewrapped exception keeps only the message, so the original exception type and stack
        // trace do not reach the failed future.
        return CompletableFuture.supplyAsync(
            () -> {
                try {
                    return func.get();
                } catch (ProviderUnavailableException | ServiceUnavailableException e) {
                    throw new RuntimeException(e.getMessage());
                }
            },
            gateway.getExecutor()
        );
    }

    /**
     * Gives the remote provider service for a call: throws ProviderUnavailableException when not
     * running, otherwise getChecked on the service, which may throw ServiceUnavailableException.
     */
    protected TagProviderService2 provider() throws ProviderUnavailableException, ServiceUnavailableException {
        if (!running) {
            throw new ProviderUnavailableException(gateway.getGatewayId().toDescriptiveString(), name);
        }
        return gateway.getProviderService().getChecked();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void requestTagGroupExecution(String tagGroup) {
        // Runs synchronously on the caller's thread with no fallback, so an unavailable provider
        // surfaces as an exception to the caller.
        provider().requestTagGroupExecution(remoteProvider, tagGroup);
    }

    @Override
    public void setup(TagSubscriptionModel model, boolean isNew) {
        // With no remote gateway id or a blank remote provider name nothing is started;
        // providerStarted stays false, so every later guarded call reports the provider as
        // unavailable.
        if (gateway.getGatewayId() == null || StringUtils.isBlank(remoteProvider)) {
            logger.errorf(
                "Cannot start remote tag provider '%s', the remote gateway or provider is not defined.",
                name
            );
        } else {
            // Must be set before initializeCommunication below, which returns immediately while
            // providerStarted is false.
            providerStarted = true;
            gateway.providerStarted(name, remoteProvider, model);

            targetServer = ServerId.fromString(settings.serverName());
            tagHistoryService = context.getGatewayNetworkManager().getServiceManager().getService(
                targetServer,
                TagHistoryService.class
            );
            // Registers this provider name with the gateway's alarm manager as either a queried
            // (direct) or a subscribed alarm source; shutdown unregisters it by the same name.
            if (settings.alarmStatusEnabled()) {
                if (settings.alarmMode() == RemoteTagProviderSettings.AlarmStatusMode.Queried) {
                    logger.debugf("Initializing 'Queried' remote alarm provider.");
                    gateway.getAlarmManager().registerDirect(
                        name,
                        remoteProvider
                    );
                } else {
                    logger.debugf("Initializing 'Subscribed' remote alarm provider.");
                    gateway.getAlarmManager().registerSubscribed(
                        name,
                        remoteProvider
                    );
                }
            } else {
                logger.debugf("Remote alarm status is disabled.");
            }
            // First connect attempt; its result is not used here because a failing attempt
            // schedules its own retry inside initializeCommunication.
            initializeCommunication();
        }
    }

    @Override
    public void startup() {
        // Starts only the batch context and the reference store; connecting to the remote side
        // happens in setup, not here.
        batchContext.startup();
        tagReferenceStore.startup();
    }

    /**
     * Tries to bring the provider into the running state and returns whether it is running.
     * Succeeds only when setup has run and the remote provider service reports Available.
     */
    public boolean initializeCommunication() {
        // Makes repeated calls cheap and keeps a running provider from reconnecting; after
        // shutdown, providerStarted is false, so a pending scheduled retry returns false without
        // doing anything.
        if (!providerStarted || running) {
            return running;
        }

        if (gateway.getProviderService().getState() == ServiceState.Available) {
            try {
                // The remote properties are fetched once per instance; later reconnects after a
                // failure keep the props built the first time.
                if (!propsInitialized) {
                    TagProviderProps remote = gateway.getProviderService().get().getProperties(remoteProvider);
                    TagProviderProps.Builder b = TagProviderProps.newBuilder();
                    if (remote != null) {
                        // Copies enabled state, attributes, edit rights and allowed types from the
                        // remote provider but keeps the local name, and sets attribute 64 in
                        // addition.
                        b
                            .name(name)
                            .isEnabled(remote.isEnabled())
                            .attributes(remote.getAttributes())
                            .attribute(64)
                            .editRights(remote.getEditRights())
                            .allowedTypes(remote.getAllowedTypes());
                    } else {
                        // When the remote side has no properties for that provider name, the local
                        // provider is reported as disabled.
                        b.name(name).isEnabled(false);
                    }
                    props = b.build();

                    // Clear attribute flag 4 on the built props
                    props.getAttributes().setFlag(4, false);
                    propsInitialized = true;
                }
                running = true;
                lastError = null;

                logger.debugf("Remote tag provider '%s' has connected successfully to the remote server.", name);
            } catch (Exception e) {
                logger.error("Error initializing remote tag provider. Will try again in 30 seconds.", e);
                running = false;
                lastError = e;
                context.getExecutionManager().executeOnce(
                    this::initializeCommunication,
                    30,
                    TimeUnit.SECONDS
                );
            }
        } else {
            running = false;
            lastError = new Exception("The remote service is not available.");
        }
        return running;
    }

    @Override
    public void shutdown() {
        // Does its work only once per setup; a second call, or a call when setup never started the
        // provider, is a no-op, including for the batch context and reference store.
        if (providerStarted) {
            providerStarted = false;
            running = false;

            gateway.getAlarmManager().unregister(name);
            gateway.providerShutdown(name);

            batchContext.shutdown();
            tagReferenceStore.shutdown();
        }
    }

    /**
     * Picks the history path. Any mode other than Database uses the gateway network; Database mode
     * uses a direct database factory only when the datasource exists and both provider and driver
     * names are non-blank, and otherwise logs the first missing item and falls back to the network
     * factory.
     */
    protected TagHistoryQueryFactory createHistoryFactory() {

        // If GAN, return that
        if (settings.historyMode() != RemoteTagProviderSettings.HistoryAccessMode.Database) {
            return new GanTHQueryFactory();
        }

        // Otherwise, return DB
        String historyDatasourceName = settings.historyDatasourceName();
        Datasource datasource = getDatasource(historyDatasourceName);

        TagHistoryQueryFactory factory = new GanTHQueryFactory();
        if (datasource == null) {
            logger.error(
                "Tag history access mode is set to 'database' for remote tag provider '" +
                    name +
                    "'" +
                    ", but data source '" +
                    historyDatasourceName +
                    "' does not exist."
            );
        } else if (StringUtils.isBlank(settings.historyProviderName())) {
            logger.error(
                "Tag history access mode is set to 'database' for remote tag provider '" +
                    name +
                    "', but the provider name is not specified."
            );
        } else if (StringUtils.isBlank(settings.historyDriverName())) {
            logger.error(
                "Tag history access mode is set to 'database' for remote tag provider '" +
                    name +
                    "', but the driver name is not specified."
            );
        } else {
            factory = new DBTHQueryFactory(
                datasource.getName(),
                settings.historyDriverName(),
                settings.historyProviderName()
            );
        }

        return factory;
    }

    /**
     * A blank name returns null without a lookup, which createHistoryFactory treats the same as a
     * datasource that does not exist.
     */
    private Datasource getDatasource(String datasourceName) {
        if (StringUtils.isBlank(datasourceName)) {
            return null;
        }
        return context.getDatasourceManager().getDatasource(datasourceName);
    }

    /**
     * Keeps the path as is but swaps its source provider for the remote provider name; null passes
     * through as null.
     */
    protected TagPath transformPathToRemote(TagPath path) {
        if (path == null) {
            return null;
        }

        return new SourceAlteredTagPath(path, remoteProvider);
    }

    /**
     * Reverse of the method above: the same path with the local provider name as its source.
     */
    protected TagPath transformPathFromRemote(TagPath path) {
        if (path == null) {
            return null;
        }

        return new SourceAlteredTagPath(path, name);
    }

    /**
     * Converts a list element by element, keeping order so results can be matched back by index;
     * the list itself must not be null.
     */
    protected List<TagPath> transformPathsToRemote(List<TagPath> paths) {
        return paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
    }

    /**
     * Only the prov component is replaced; every other component of the qualified path is kept.
     */
    protected QualifiedPath transformPathToRemote(QualifiedPath path) {
        if (path == null) {
            return null;
        }

        return path.replace("prov", remoteProvider);
    }

    /**
     * Rebuilds the path from scratch with only prov and tag, so other components are dropped; e.g.
     * prov=remoteA, tag=Folder/T1 becomes prov=<local name>, tag=Folder/T1.
     */
    protected QualifiedPath transformPathFromRemote(QualifiedPath path) {
        if (path == null) {
            return null;
        }

        return QualifiedPath.of(
            "prov",
            name,
            "tag",
            path.getPathComponent("tag")
        );
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement root, BrowseFilter filter) {
        // Root and filter are sent unchanged; when unreachable, the result is an empty list
        // carrying the unavailable quality.
        return execCheckProvider(
            () -> provider().browseTagDataSources(remoteProvider, root, filter),
            () -> {
                Results<BrowseElement> results = new Results<>(provUnavailable);
                results.setResults(Collections.emptyList());
                return results;
            }
        );
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(
        TagPath tagPath,
        BrowseFilter filter,
        SecurityContext securityContext
    ) {
        // The remote path is computed on the caller's thread before the async call, so a null
        // tagPath simply becomes a null remote path.
        TagPath remote = transformPathToRemote(tagPath);
        logger.tracef("Request: browse('%s')", tagPath);
        return execCheckProvider(
            () -> {
                logger.debugf("Start: browse('%s') [remote: '%s']", tagPath, remote);
                Results<NodeDescription> results = provider().browse(remote, filter, clean(securityContext));

                // Only good results have their paths rewritten; results with a bad quality are
                // returned as the remote side sent them.
                if (results.getResultQuality().isGood()) {
                    List<NodeDescription> transformed = new ArrayList<>();
                    results.getResults().forEach(nd -> {
                        transformed.add(
                            NodeDescription.newBuilder()
                                .copy(nd)
                                .fullPath(transformPathFromRemote(nd.getFullPath()))
                                .build()
                        );
                    });
                    // The continuation point is carried over to the rebuilt results so paged
                    // browsing can continue against the remote side.
                    String cp = results.getContinuationPoint();

                    results = new Results<>(transformed);
                    results.setContinuationPoint(cp);
                }

                return results;
            },
            () -> {
                Results<NodeDescription> results = new Results<>(this.provUnavailable);
                results.setResults(Collections.emptyList());
                return results;
            }
        );
    }

    /**
     * Prepares a security context for sending to the remote gateway: the tag reference path is
     * replaced by one remote location holding only the user, taken from the first location whose
     * reference map has a "user" key, or removed when no such location exists. Null stays null.
     */
    private SecurityContext clean(@Nullable SecurityContext securityContext) {
        if (securityContext == null) {
            return null;
        }
        TagReferencePath path = securityContext.getTagReferencePath();
        if (path == null) {
            return securityContext.replaceTagReferencePath(null);
        }
        // Only the first location with a user entry is used; all other locations are discarded.
        Optional<TagReferenceLocation> location = path.getLocations()
            .stream()
            .filter(loc -> loc.getCompleteReferenceMap().containsKey("user"))
            .findFirst();
        if (location.isPresent()) {
            TagReferenceLocation newLocation = TagSystemTagReferenceLocation.toRemote()
                .setUser(location.get().getCompleteReferenceMap().get("user"))
                .build();
            return securityContext.replaceTagReferencePath(
                new TagReferencePath(
                    Collections.singletonList(newLocation)
                )
            );
        }
        return securityContext.replaceTagReferencePath(null);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> queryAsync(TagQueryFilter filter, SecurityContext securityContext
    ) {
        return execCheckProvider(
            () -> {
                // The query filter is changed in place before sending, so the caller's filter
                // object keeps the applied remote version afterwards.
                applyVersionToTagQuery(filter);
                Results<NodeDescription> results = provider().query(remoteProvider, filter, clean(securityContext));

                // A null answer from the remote provider is treated as querying not being
                // supported rather than as an empty result.
                if (results == null) {
                    return Results.<NodeDescription>error(QualityCode.Bad_Unsupported.derive("Provider doesn't support querying."));
                }

                if (results.getResultQuality().isGood() && results.getResults() != null) {
                    List<NodeDescription> transformed = results.getResults().stream().map(desc -> {
                        NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder()
                            .copy(desc)
                            .fullPath(transformPathFromRemote(desc.getFullPath()));
                        // Besides the full path, a Path value in the extended info is rewritten to
                        // the local name so every path in a result refers to this provider.
                        if (desc.getExtendedInfo() != null) {
                            TagPath path = desc.getExtendedInfo().getOrElse(WellKnownTagProps.Path, null);
                            if (path != null) {
                                builder.extendedInfo(WellKnownTagProps.Path, transformPathFromRemote(path));
                            }
                        }
                        return builder.build();
                    }).collect(Collectors.toList());
                    String cp = results.getContinuationPoint();

                    results = new Results<>(transformed);
                    results.setContinuationPoint(cp);
                }

                return results;
            },
            () -> Results.error(this.provUnavailable)
        );
    }

    /**
     * Hands the remote platform version to the properties condition of the query, if present; the
     * version may be null when it is not known.
     */
    private void applyVersionToTagQuery(TagQueryFilter filter) {
        TagQuery query = filter.getQuery();
        if (query != null) {
            PropertyCondition props = query.getConditionFor(TagQuery.PROPERTIES);
            if (props != null) {
                props.applyVersion(getRemotePlatformVersion());
            }
        }
    }

    /**
     * Null when the gateway network manager has no version for the target server.
     */
    private Version getRemotePlatformVersion() {
        return context.getGatewayNetworkManager().getRemotePlatformVersion(targetServer).orElse(null);
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // Reads run on the gateway executor, but the returned future is a separate one completed
        // on the context executor, so callers' dependent stages do not run on the gateway
        // executor's thread.
        final List<TagPath> remote = transformPathsToRemote(tagPaths);
        logger.tracef("Request: read('%s')", tagPaths);
        CompletableFuture<List<QualifiedValue>> future = new CompletableFuture<>();
        execCheckProvider(
            () -> {
                logger.debugf("Start: read('%s')", remote);
                // Maps the index of each NodeDescription property read to whether it targets the
                // provider root (path length 0); e.g. paths [A.Value, root NodeDescription,
                // A.NodeDescription] give {1:true, 2:false}.
                Map<Integer, Boolean> nodeDescriptionIndices = new HashMap<>();

                for (int i = 0; i < tagPaths.size(); i++) {
                    TagPath tagPath = tagPaths.get(i);
                    if (RuntimeTagProps.NodeDescription.equals(tagPath.getProperty())) {
                        boolean providerNode = tagPath.getPathLength() == 0;
                        nodeDescriptionIndices.put(i, providerNode);
                    }
                }

                // The remote results are matched to the request by position, so the indices
                // recorded above apply directly to this list.
                List<QualifiedValue> result = provider().read(remote, clean(security));
                // Without NodeDescription reads the remote list is returned untouched.
                if (nodeDescriptionIndices.isEmpty()) {
                    return result;
                } else {
                    List<QualifiedValue> modifiedResult = new ArrayList<>(result.size());

                    for (int i = 0; i < result.size(); i++) {
                        QualifiedValue qv = result.get(i);
                        if (nodeDescriptionIndices.containsKey(i) && qv != null) {
                            Object value = qv.getValue();
                            // Only values that really are NodeDescription objects are rebuilt;
                            // nulls and other values are passed on as received.
                            if (value instanceof NodeDescription nodeDescription) {
                                NodeDescription.NodeDescriptionBuilder nodeDescriptionBuilder = NodeDescription.newBuilder()
                                    .copy(nodeDescription)
                                    .fullPath(transformPathFromRemote(nodeDescription.getFullPath()));
                                Boolean providerNode = nodeDescriptionIndices.get(i);
                                if (Boolean.TRUE.equals(providerNode)) {
                                    // The provider node reports the local provider name
                                    nodeDescriptionBuilder.name(name);
                                }
                                nodeDescription = nodeDescriptionBuilder.build();
                                // The rebuilt description keeps the quality and timestamp of the
                                // remote value.
                                qv = new BasicQualifiedValue(nodeDescription, qv.getQuality(), qv.getTimestamp());
                            }
                        }
                        modifiedResult.add(qv);
                    }

                    return modifiedResult;
                }
            },
            () -> {
                // One unavailable value per requested path keeps the result the same size as the
                // request.
                return Collections.nCopies(tagPaths.size(), this.provUnavailable.toValue());
            }
        ).whenComplete((r, ex) -> {
            if (ex != null) {
                context.getExecutorService().execute(() -> future.completeExceptionally(ex));
            } else {
                context.getExecutorService().execute(() -> future.complete(r));
            }
            // References are stored after the completion hand-off is queued; on success the
            // quality stored for each path is read from the result at the same index.
            storeReferences(tagPaths, security, ex, TagReference.Type.READ, index -> r.get(index).getQuality());
        });
        return future;
    }

    /**
     * Records one tag reference per path: when the call failed, every path gets Error_Exception;
     * otherwise path i gets the quality the function returns for index i, so the result must have
     * at least as many entries as paths.
     */
    private void storeReferences(
        List<TagPath> paths,
        SecurityContext security,
        Throwable ex,
        TagReference.Type type,
        IntFunction<QualityCode> quality
    ) {
        if (ex != null) {
            paths.stream()
                .map(path -> TagReference.forTag(path, security, type, QualityCode.Error_Exception))
                .forEach(tagReferenceStore::store);
        } else {
            for (int i = 0; i < paths.size(); i++) {
                tagReferenceStore.store(TagReference.forTag(paths.get(i), security, type, quality.apply(i)));
            }
        }
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(
        List<TagPath> tagPaths,
        List<QualifiedValue> values,
        SecurityContext security
    ) {
        final List<TagPath> remote = transformPathsToRemote(tagPaths);
        logger.tracef("Request: write('%s', '%s')", tagPaths, values);
        // Same split as readAsync: the gateway executor does the call and the context executor
        // completes the returned future.
        CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
        execCheckProvider(
            () -> {
                logger.debugf("Start: write('%s')", remote);
                return provider().write(remote, values, clean(security));
            },
            () -> Collections.nCopies(tagPaths.size(), this.provUnavailable)
        ).whenComplete((r, ex) -> {
            if (ex != null) {
                context.getExecutorService().execute(() -> future.completeExceptionally(ex));
            } else {
                context.getExecutorService().execute(() -> future.complete(r));
            }
            // Each path's write reference stores the quality code the remote write returned at the
            // same index.
            storeReferences(tagPaths, security, ex, TagReference.Type.WRITE, index -> r.get(index));
        });
        return future;
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(
        List<TagPath> tagPaths,
        boolean recursive,
        boolean localPropsOnly
    ) {
        // Uses execDirect, so an unreachable provider fails the future instead of returning a
        // fallback list.
        return execDirect(
            () -> {
                List<TagConfigurationModel> models = provider().getTagConfigs(
                    remoteProvider,
                    transformPathsToRemote(tagPaths),
                    recursive,
                    localPropsOnly
                );

                // Convert back to local
                if (models != null) {
                    for (TagConfigurationModel m : models) {
                        // The returned models are changed in place so their paths name the local
                        // provider.
                        m.setPath(transformPathFromRemote(m.getPath()));
                    }
                }

                return models;
            }
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(
        List<TagConfiguration> tagEdits,
        CollisionPolicy collisionPolicy,
        SecurityContext security
    ) {
        // The local paths are captured before the edits are changed in place to remote paths;
        // callers' TagConfiguration objects keep the remote paths after this call.
        List<TagPath> originalPaths = tagEdits.stream().map(TagConfiguration::getPath).toList();
        for (TagConfiguration e : tagEdits) {
            e.setPath(transformPathToRemote(e.getPath()));
        }
        // The returned stage is the whenComplete stage, so it completes after the CONFIG
        // references are stored under the original local paths.
        return execCheckProvider(
            () -> provider().saveTagConfigs(remoteProvider, tagEdits, collisionPolicy, clean(security)),
            () -> Collections.nCopies(tagEdits.size(), this.provUnavailable)
        ).whenComplete((qualityCodes, throwable) -> storeReferences(originalPaths, security, throwable, TagReference.Type.CONFIG, index -> qualityCodes.get(index)));
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(
        List<TagPath> tags,
        TagPath destination,
        CollisionPolicy collisionPolicy,
        SecurityContext security
    ) {
        // Both the tags being moved and the destination are converted to remote paths.
        return execCheckProvider(
            () ->
                provider().moveTags(
                    remoteProvider,
                    transformPathsToRemote(tags),
                    transformPathToRemote(destination),
                    collisionPolicy,
                    clean(security)
                ),
            () -> Collections.nCopies(tags.size(), this.provUnavailable)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext security) {
        return execCheckProvider(
            () -> provider().removeTagConfigs(remoteProvider, transformPathsToRemote(tagPaths), clean(security)),
            () -> Collections.nCopies(tagPaths.size(), this.provUnavailable)
        );
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        // Tag groups are addressed by provider name only, so no path conversion is needed.
        return execDirect(
            () -> provider().getTagGroups(remoteProvider)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups, SecurityContext security) {
        return execCheckProvider(
            () -> provider().saveTagGroups(remoteProvider, tagGroups, clean(security)),
            () -> Collections.nCopies(tagGroups.size(), this.provUnavailable)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames, SecurityContext security) {
        return execCheckProvider(
            () -> provider().removeTagGroups(remoteProvider, tagGroupNames, clean(security)),
            () -> Collections.nCopies(tagGroupNames.size(), this.provUnavailable)
        );
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        // No remote call: returns the locally cached props as of now.
        return CompletableFuture.completedFuture(props);
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return execDirect(
            () -> provider().getTagGroupConfigModel(remoteProvider)
        );
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return execDirect(
            () -> provider().getTagConfigModel(remoteProvider)
        );
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(final TagPath path) {
        return execDirect(
            () -> {
                // A null diagnostics result is returned as null; otherwise its path is rewritten
                // to the local provider.
                TagDiagnostics ret = provider().getTagDiagnostics(transformPathToRemote(path));
                if (ret != null) ret.setPath(transformPathFromRemote(ret.getPath()));
                return ret;
            }
        );
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {

        // Only two states appear here: RUNNING when connected and UNKNOWN otherwise.
        ProfileStatus status = running ? ProfileStatus.RUNNING : ProfileStatus.UNKNOWN;
        TagProviderInformation info = new TagProviderInformation(
            getName(),
            status.getMessage().toString(),
            ProfileStatus.RUNNING.equals(status),
            true
        );
        info.setLastError(lastError);

        if (running) {
            try {
                // Runs synchronously on the caller's thread; a count is shown only when it is
                // present and zero or more.
                Integer tagCount = provider().getTagCount(remoteProvider);
                if (tagCount != null && tagCount >= 0) {
                    info.getProperties().put("tags", new NamedValue("Status.Tags.ProviderInfo.TagCount", tagCount));
                }
            } catch (Exception e) {
                // Any failure replaces the info with an UNKNOWN status carrying the exception, so
                // no tag count is shown; the running flag itself is not changed.
                status = ProfileStatus.UNKNOWN;
                info = new TagProviderInformation(
                    getName(),
                    status.getMessage().toString(),
                    ProfileStatus.RUNNING.equals(status),
                    true
                );
                info.setLastError(e);
                logger.debugf("(id=%s) Failed to retrieve remote tag provider information.", remoteProvider);
            }
        }

        return CompletableFuture.completedFuture(info);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(
        TagPath basePath,
        String importText,
        String importType,
        CollisionPolicy cp,
        SecurityContext security
    ) {
        return execCheckProvider(
            () -> provider().importTagsAsync(transformPathToRemote(basePath), importText, importType, cp, clean(security)),
            () -> Collections.singletonList(provUnavailable)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(
        TagPath basePath,
        byte[] importData,
        String importType,
        CollisionPolicy cp,
        SecurityContext security
    ) {
        // The remote version is read once, on the caller's thread, when the call is made.
        Version remoteVersion = getRemotePlatformVersion();
        return execCheckProvider(
            () -> {
                if (remoteVersion != null && remoteVersion.compareTo(GZIP_IMPORT_VERSION) >= 0) {
                    return provider().importTagsZippedAsync(
                        transformPathToRemote(basePath),
                        importData,
                        importType,
                        cp,
                        clean(security)
                    );
                } else {
                    // fall back to the unzipped import method
                    final String importText;
                    try {
                        // Example: a remote reporting a version below the gzip constant gets the
                        // unpacked text; a corrupt archive gives a single Error quality with the
                        // IOException message.
                        importText = GzipUtil.getUncompressedString(importData);
                    } catch (IOException e) {
                        return List.of(QualityCode.Error.derive(e.getMessage()));
                    }
                    return provider().importTagsAsync(
                        transformPathToRemote(basePath),
                        importText,
                        importType,
                        cp,
                        clean(security)
                    );
                }
            },
            () -> Collections.singletonList(provUnavailable)
        );
    }

    @Override
    public @NonNull CompletableFuture<Results<NodeDescription>> creatorBrowse(
        @NonNull String session,
        @NonNull TagPath path,
        boolean single,
        @NonNull SecurityContext security
    ) {
        return execCheckProvider(
            () -> provider().creatorBrowse(remoteProvider, session, path, single, clean(security)),
            () -> Results.error(provUnavailable)
        );
    }

    @Override
    public @NonNull CompletableFuture<PropertySet> creatorModify(
        @NonNull String session,
        @NonNull PropertySet changes,
        @Nullable SecurityContext security
    ) {
        return execCheckProvider(
            () -> provider().creatorModify(remoteProvider, session, changes, clean(security)),
            BasicPropertySet::new
        );
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        // No aggregates are advertised for this provider.
        return Collections.emptyList();
    }

    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        // Browsing by qualified path always answers Bad_Unsupported.
        return Results.error(QualityCode.Bad_Unsupported);
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        // Delegates to whichever factory was chosen at construction, which also converts the
        // column paths.
        return historyFactory.newQuery(paths, controller);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId)
        throws Exception {
        return historyFactory.queryDensity(paths, start, end, queryId);
    }

    /**
     * Returns annotations for the given paths from the remote history service, with paths
     * converted to the remote provider before the call and back to the local name afterwards.
     */
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) {
        List<Annotation> annotations = Collections.emptyList();

        Version remoteVersion = getRemotePlatformVersion();
        // Without a history service (setup not run) or a known remote version, the empty list is
        // returned without any log entry.
        if (tagHistoryService != null && remoteVersion != null) {
            if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
                List<QualifiedPath> transformed = paths.stream()
                    .map(this::transformPathToRemote)
                    .collect(Collectors.toList());

                long startTime = System.currentTimeMillis();
                histLogger.debugf(
                    "(id=%s) Starting remote history annotation query for [%s->%s]: %s",
                    queryId, start, end, paths
                );

                // Runs synchronously on the caller's thread; get() on the service handle can throw
                // if it is not available.
                annotations = tagHistoryService.get().queryAnnotations(transformed, start, end, filter, queryId);

                histLogger.debugf(
                    "(id=%s) History annotation query completed in %s",
                    queryId,
                    FormatUtil.formatDurationSince(startTime)
                );

                for (Annotation ann : annotations) {
                    // Each annotation is changed in place so its path names the local provider.
                    ann.updatePath(transformPathFromRemote(ann.getPath()));
                }
            } else {
                // The version warning is rate-limited so frequent queries against an older remote
                // do not flood the log.
                LogUtil.logOncePerMinute(
                    histLogger, Level.WARN, Level.DEBUG, "Remote server '%s' doesn't support querying remote annotations. Version: %s < %s".formatted(targetServer.getServerName(), remoteVersion.toParseableString(), ANNOTATION_VERSION.toParseableString())
                );
            }
        }

        return annotations;
    }

    @Override
    public CompletableFuture<List<TagReference>> getTagReferences(TagReferenceQuery query) {
        // Completes immediately: active subscriptions come from the remote gateway object,
        // anything else from the local reference store.
        return CompletableFuture.completedFuture(
            query.getActiveSubscriptions()
                ? gateway.activeSubscriptions(query.getPath(), query.getActiveSince())
                : tagReferenceStore.query(query)
        );
    }

    @Override
    public CompletableFuture<QualityCode> deleteTagReferences(TagPath path, Long afterTime, Long beforeTime) {
        // Failures become an Error_Exception quality with the message rather than an exceptionally
        // completed future.
        try {
            tagReferenceStore.delete(path, afterTime, beforeTime);
            return CompletableFuture.completedFuture(QualityCode.Good);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @Override
    public CompletableFuture<QualityCode> deleteAllTagReferences() {
        try {
            // Like deleteTagReferences, errors are reported as a quality code, not thrown.
            tagReferenceStore.deleteAll();
            return CompletableFuture.completedFuture(QualityCode.Good);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    /**
     * History of the remote provider's tags is queried through this provider itself.
     */
    @Override
    public Optional<TagHistoryQueryInterface> getHistoryQueryInterface() {
        return Optional.of(this);
    }

    /*
     * Internal Helper Classes and Interfaces
     */

    protected abstract class TagHistoryQueryFactory {

        /**
         * Subclasses turn local history paths into the form their backend expects; newQuery and
         * queryDensity apply this hook to every path before handing off.
         */
        abstract QualifiedPath transformPathToRemote(QualifiedPath path);

        /**
         * Rebuilds each column definition with only its path converted, keeping aggregate, fill
         * mode and column name, then lets the subclass build the executor.
         */
        HistoryQueryExecutor newQuery(List<ColumnQueryDefinition> columns, QueryController controller) {
            List<ColumnQueryDefinition> transformed = columns.stream().map(cqd -> new ColumnQueryDefinition(
                transformPathToRemote(cqd.getPath()),
                cqd.getAggregate(),
                cqd.getFillMode(),
                cqd.getColumnName()
            )).collect(Collectors.toList());

            return newQueryInternal(transformed, controller);
        }

        abstract HistoryQueryExecutor newQueryInternal(List<ColumnQueryDefinition> columns, QueryController controller);

        /**
         * Converts the paths, runs the subclass density query and logs how long it took;
         * exceptions from the subclass propagate without the completion log.
         */
        public TimelineSet queryDensity(
            List<QualifiedPath> paths,
            Date start,
            Date end,
            String queryId
        ) throws Exception {
            List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote)
                .collect(Collectors.toList());

            long startTime = System.currentTimeMillis();

            TimelineSet ret = _queryDensity(transformed, start, end, queryId);

            histLogger.debugf(
                "(id=%s) History density query completed in %s",
                queryId,
                FormatUtil.formatDurationSince(startTime)
            );

            return ret;
        }

        abstract TimelineSet _queryDensity(
            List<QualifiedPath> paths,
            Date start,
            Date end,
            String queryId
        ) throws Exception;
    }

    /**
     * Sends history queries over the gateway network to the remote gateway's history service.
     */
    protected class GanTHQueryFactory extends TagHistoryQueryFactory {

        protected GanTHQueryFactory() {
            super();
        }

        @Override
        protected QualifiedPath transformPathToRemote(QualifiedPath path) {
            // Both prov and histprov are pointed at the remote provider name and the sys component
            // is removed.
            QualifiedPath ret = path;
            ret = ret.replace("prov", remoteProvider);
            ret = ret.replace("histprov", remoteProvider);
            ret = ret.remove("sys");
            return ret;
        }

        @Override
        protected HistoryQueryExecutor newQueryInternal(
            List<ColumnQueryDefinition> columns, QueryController controller
        ) {
            histLogger.debugf("Using gateway network to query tag history.");
            // The executor is handed the gateway's history service handle and the history logger.
            return new RemoteTagHistoryQueryExecutor(gateway.getHistoryService(), columns, controller, histLogger, null);
        }

        @Override
        TimelineSet _queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) {
            histLogger.debugf(
                "(id=%s) Starting remote history density query for [%s->%s]: %s",
                queryId, start, end, paths
            );

            // Blocks on get() for the history service; if it is not available the exception
            // reaches the density caller.
            TagHistoryService historyService = gateway.getHistoryService().get();
            return historyService.queryDensity(paths, start, end, queryId);
        }
    }

    /**
     * Reads history straight from a local datasource configured for this remote provider rather
     * than over the network.
     */
    protected class DBTHQueryFactory extends TagHistoryQueryFactory {

        String dbName;
        String driverName;
        String providerName;

        public DBTHQueryFactory(String datasource, String driver, String provider) {
            super();
            dbName = datasource;
            driverName = driver;
            providerName = provider;
        }

        @Override
        QualifiedPath transformPathToRemote(QualifiedPath path) {
            // Builds a new path from the tag part only; e.g. datasource D, driver d and provider p
            // give histprov=D, drv=d:p, tag=<original tag>.
            QualifiedPath ret = new QualifiedPath();
            ret = ret.extend("histprov", dbName)
                .extend("drv", driverName + ':' + providerName)
                .extend("tag", path.getPathComponent("tag"));
            return ret;
        }

        @Override
        HistoryQueryExecutor newQueryInternal(List<ColumnQueryDefinition> columns, QueryController controller) {
            histLogger.debugf(
                "(id=%s) Using database access (datasource: '%s', driverName: '%s', providerName: '%s') to query tag history", controller.getQueryId(),
                dbName,
                driverName,
                providerName
            );

            // Looks up the local history query interface registered under the datasource name on
            // each query, so it is found at query time, not at construction.
            TagHistoryQueryInterface hProv = context.getTagHistoryManager().getQueryInterface(dbName);
            if (hProv == null) {
                String message = (
                    "Cannot execute tag history query against remote provider '%s', "
                        + "specified datasource '%s' does not exist, or is not a valid tag history provider"
                ).formatted(name, dbName);
                histLogger.errorf(message);
                // A missing interface gives an executor that reports Bad_NotFound for the columns
                // instead of throwing.
                return new ErroredQueryExecutor(columns, QualityCode.Bad_NotFound.derive(message));
            } else {
                return hProv.createQuery(columns, controller);
            }
        }

        @Override
        TimelineSet _queryDensity(
            List<QualifiedPath> paths,
            Date start,
            Date end,
            String queryId
        ) throws Exception {
            histLogger.debugf(
                "(id=%s) Using database access (datasource: '%s', driverName: '%s', providerName: '%s') to query density for columns: %s",
                queryId,
                dbName,
                driverName,
                providerName,
                paths
            );
            TagHistoryQueryInterface hProv = context.getTagHistoryManager().getQueryInterface(dbName);
            if (hProv == null) {
                // Unlike newQueryInternal, a missing interface makes the density query throw.
                throw new IllegalArgumentException(String.format(
                    "Cannot execute tag history density query against remote provider '%s', "
                        + "specified datasource '%s' does not exist, or is not a valid tag history provider",
                    name, dbName
                ));
            } else {
                return hProv.queryDensity(paths, start, end, queryId);
            }
        }
    }

    /**
     * Relays structure change events from the subscribed property to all registered structure
     * listeners, rewrapped under the local provider name.
     */
    private class StructureTagChangeListener implements TagChangeListener {

        /**
         * Copy-on-write so events can be delivered while listeners are added or removed on other
         * threads.
         */
        List<TagStructureListener> structureListeners = new CopyOnWriteArrayList<>();

        public StructureTagChangeListener() {
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Events are received under the system security context.
            return SecurityContext.systemContext();
        }

        public void add(TagStructureListener listener) {
            structureListeners.add(listener);
        }

        /**
         * Returns whether the list is empty after removal, which tells the caller to drop the
         * subscription.
         */
        public boolean remove(TagStructureListener listener) {
            structureListeners.remove(listener);
            return structureListeners.isEmpty();
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            logger.debugf("Received tag structure change event: %s", e);
            // Events whose value is not of good quality are ignored, so listeners see only valid
            // structure events.
            if (e.getValue().getQuality().isGood()) {
                // The payload is cast to TagStructureEvent and rewrapped with this provider's
                // local name.
                TagStructureEvent transposed = new TagStructureEventImpl(
                    getName(),
                    (TagStructureEvent) e.getValue().getValue()
                );
                for (TagStructureListener l : structureListeners) {
                    // One failing listener is logged and does not stop delivery to the rest.
                    try {
                        l.tagStructureChanged(transposed);
                    } catch (Exception ex) {
                        logger.error("Error notifying tag structure listener.", ex);
                    }
                }
            }
        }
    }

    /**
     * Unchecked, so provider() can be used inside Supplier lambdas; its message names the remote
     * gateway and the local provider.
     */
    public static class ProviderUnavailableException extends RuntimeException {

        public ProviderUnavailableException(String gw, String name) {
            super(String.format("The tag provider service '%s / %s' is not currently available.", gw, name));
        }
    }
}
