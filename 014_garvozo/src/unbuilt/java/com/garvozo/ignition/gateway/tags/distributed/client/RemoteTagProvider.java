package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.sqltags.history.distributed.RemoteTagHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureEventImpl;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RemoteTagProvider implements GatewayTagProvider, TagHistoryQueryInterface {

    private final String name;
    private final String remoteProvider;
    private final RemoteTagProviderSettings settings;
    private final TagHistoryQueryFactory historyFactory;
    private final QualityCode provUnavailable;
    private final GatewayContext context;
    private final RemoteGateway gateway;
    private final LoggerEx logger;
    private final LoggerEx histLogger;


    boolean running = false;
    Throwable lastError = null;
    boolean providerStarted = false;

    TagProviderProps props;
    boolean propsInitialized = false;

    private StructureTagChangeListener structureTagChangeListener = null;


    public RemoteTagProvider(String name, RemoteTagProviderSettings settings, GatewayContext context,
                             RemoteGateway gateway) {
        this.logger = LoggerEx.newBuilder().mdcContext("tag-provider", name).build("GatewayNetwork.Remote.TagProvider");
        this.histLogger = LoggerEx.newBuilder().mdcContext("tag-provider", name).build(logger.getName() + ".History");
        this.context = context;
        this.name = name;
        this.gateway = gateway;
        this.remoteProvider = settings.getProvider();
        this.settings = settings;
        this.props = TagProviderProps.newBuilder().name(name).build();

        this.historyFactory = createHistoryFactory();

        this.provUnavailable = QualityCode.Bad_NotConnected.derive(
            String.format("Remote tag provider '%s/%s' is unavailable.",
                gateway.getGatewayId() == null ? null : gateway.getGatewayId().toDescriptiveString(), name)
        );

    }

    /////////////////////////////////////////  TAG LISTENER INTERFACE /////////////////////////////////////////////////////
    /**
     * Add a listener that will be notified when the structure of this provider is altered, such as when a tag
     * or folder is added or removed.
     *
     * @param listener listener instance to be notified
     */
    @Override
    public void addStructureListener(TagStructureListener listener) {
        logger.debugf("Adding tag structure listener for remote provider '%s'. Listener: %s",remoteProvider,listener);
        synchronized (this) {
            boolean first = false;
            // One shared listener subscribes to the structure event property for every registered
            // structure listener. The tag subscription is made only when the first listener is
            // added, so repeated adds never create duplicate subscriptions.
            if (structureTagChangeListener == null) {
                structureTagChangeListener = new StructureTagChangeListener();
                first = true;
            }
            structureTagChangeListener.add(listener);
            if (first) {
                // The path targets this provider's local name rather than the remote name, so the
                // subscription goes through this gateway's tag manager.
                context.getTagManager().subscribeAsync(TagPathParser.parseSafe("[" + getName() + "]." + TagProviderImpl.TAG_STRUCTURE_EVENT_PROPERTY.getName()),
                    this.structureTagChangeListener);
            }
        }

    }

    /**
     * Remove the structure listener from this provider.
     *
     * @param listener listener instance
     */
    @Override
    public void removeStructureListener(TagStructureListener listener) {
        logger.debugf("Removing tag structure listener for remote provider '%s'. Listener: %s",remoteProvider,listener);
        synchronized (this) {
            // remove() returns true only when the list has become empty. The tag subscription is
            // therefore dropped and the shared listener cleared only after the last listener
            // leaves. A later add then builds a fresh listener and subscribes again.
            if (structureTagChangeListener != null && structureTagChangeListener.remove(listener)) {
                context.getTagManager().unsubscribeAsync(TagPathParser.parseSafe("[" + getName() + "]." + TagProviderImpl.TAG_STRUCTURE_EVENT_PROPERTY.getName()),
                    this.structureTagChangeListener);
                structureTagChangeListener = null;
            }
        }
    }


    ///////////////////////////////////////// REMOTE UTILITIES /////////////////////////////////////////////////////

    protected <T> CompletableFuture<T> execCheckProvider(Supplier<T> func, Supplier<T> provUnavailable) {

        Supplier<T> supplier;
        // With no fallback supplier the function runs unguarded, so an unavailability exception
        // completes the returned future exceptionally.
        if (provUnavailable == null) {
            supplier = func;
        } else {
            // When a fallback supplier is given, any unavailability becomes an ordinary result,
            // for example one Bad_NotConnected code per requested path. The future then completes
            // normally instead of exceptionally.
            supplier = () -> checkProviderSupplier(func, provUnavailable);
        }

        return CompletableFuture.supplyAsync(supplier, gateway.getExecutor());
    }

    protected <T> T checkProviderSupplier(Supplier<T> func, Supplier<T> provUnavailable) {
        try {
            // Both the running flag and the remote service state are checked here so callers get
            // the fallback result at once when the connection is known to be down. The catch
            // covers a service that drops between this check and the remote call.
            if (!running || gateway.getProviderService().getState() != ServiceState.Available) {
                return provUnavailable.get();
            } else {
                return func.get();
            }
        } catch (ProviderUnavailableException | ServiceUnavailableException ex) {
            return provUnavailable.get();
        }
    }

    protected <T> CompletableFuture<T> execDirect(Supplier<T> func) {
        // Unlike execCheckProvider, this path never substitutes a fallback value. Config reads,
        // tag groups, config models and diagnostics all fail outright when the remote side is
        // unreachable.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return func.get();
            } catch (ProviderUnavailableException | ServiceUnavailableException ex) {
                // Only the message is carried over and the cause is dropped, so callers of the
                // execDirect methods see a plain RuntimeException with no fallback result.
                throw new RuntimeException(ex.getMessage());
            }
        }, gateway.getExecutor());
    }

    protected TagProviderService2 provider() throws ProviderUnavailableException, ServiceUnavailableException {
        // This guard also protects calls made outside execCheckProvider, such as the tag count
        // lookup in getStatusInformation. Without it those calls would reach the remote service
        // before initializeCommunication has succeeded.
        if (!running) {
            throw new ProviderUnavailableException(
                gateway.getGatewayId() == null ? null : gateway.getGatewayId().toDescriptiveString(), name);
        }
        // getChecked is used so a missing service raises ServiceUnavailableException, which the
        // exec helpers catch. The cast assumes the gateway's provider service is a
        // TagProviderService2.
        return (TagProviderService2) gateway.getProviderService().getChecked();
    }

    ///////////////////////////////////////// SETUP /////////////////////////////////////////////////////
    /**
     * The name of this provider as it is known within this gateway.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Registers this provider with the remote gateway, sets up remote alarm status if enabled,
     * and starts communication with the remote provider.
     *
     * @param subscriptionModel the model that will be used to route value changes to tag subscriptions.
     */
    @Override
    public void setup(TagSubscriptionModel subscriptionModel) {
        // Without a remote gateway id or a remote provider name nothing is registered.
        // providerStarted stays false, so both initializeCommunication and shutdown do nothing.
        if (gateway.getGatewayId() == null || StringUtils.isBlank(remoteProvider)) {
            logger.errorf("Cannot start remote tag provider '%s', the remote gateway or provider is not defined.", name);
            return;
        }

        // This flag is set before initializeCommunication, which returns early while the flag is
        // false.
        providerStarted = true;
        gateway.providerStarted(name, remoteProvider, subscriptionModel);

        if (settings.isAlarmStatusEnabled()) {
            if (settings.getAlarmStatusMode() == RemoteTagProviderSettings.AlarmStatusMode.Queried) {
                logger.debugf("Initializing 'Queried' remote alarm provider.");
                gateway.getAlarmManager().registerDirect(name, remoteProvider);
            } else {
                logger.debugf("Initializing 'Subscribed' remote alarm provider.");
                gateway.getAlarmManager().registerSubscribed(name, remoteProvider);
            }
        } else {
            logger.debugf("Remote alarm status is disabled.");
        }

        initializeCommunication();
    }

    @Override
    public void startup() {
        // Nothing to do here...
    }

    public void initializeCommunication() {
        // setup must have run first, and a provider that is already running is left alone. This
        // makes repeated calls, including the scheduled 30-second retry, harmless.
        if (!providerStarted || running) return;

        if (gateway.getProviderService().getState() == ServiceState.Available) {

            try {
                // The properties are fetched from the remote side only once. After a successful
                // fetch, reconnects reuse the cached props even if the remote provider's settings
                // change.
                if (!propsInitialized) {
                    TagProviderProps remote = ((TagProviderService2) gateway.getProviderService().get()).getProperties(remoteProvider);
                    TagProviderProps.Builder b = TagProviderProps.newBuilder();
                    if (remote != null) {
                        b.name(name)
                            .isEnabled(remote.isEnabled())
                            .attributes(remote.getAttributes())
                            .attribute(64)
                            .editRights(remote.getEditRights())
                            .allowedTypes(remote.getAllowedTypes());
                    } else {
                        // If the remote gateway has no such provider, this one is advertised under
                        // its local name as disabled.
                        b.name(name).isEnabled(false);
                    }
                    // The built props are kept under the local name, not the remote one. Attribute
                    // 64 is added and flag 4 is cleared on top of whatever the remote provider
                    // reported.
                    this.props = b.build();
                    this.props.getAttributes().setFlag(4,false);
                    propsInitialized = true;
                }

                // The running flag is set only after the properties step has succeeded. Any
                // failure above leaves running false, so every guarded call keeps returning its
                // fallback until the retry succeeds.
                running = true;
                lastError = null;
                logger.debugf("Remote tag provider '%s' has connected successfully to the remote server.", name);
            } catch (Exception ex) {
                logger.error("Error initializing remote tag provider. Will try again in 30 seconds.", ex);
                running = false;
                lastError = ex;
                // The retry is scheduled only when an exception occurred. If the service is merely
                // unavailable, the else branch records the error and schedules nothing, so
                // something else must call this method again.
                context.getExecutionManager().executeOnce(this::initializeCommunication, 30, TimeUnit.SECONDS);
            }
        } else {
            running = false;
            lastError = new Exception("The remote service is not available.");
        }
    }

    /**
     * Shutdown simply tells the system its resources can be released. Any active
     * listeners should be removed as soon as possible, or move into a graceful shutdown
     * state if some external resource provides the triggers.
     */
    @Override
    public void shutdown() {
        // The flag makes shutdown idempotent. Alarm and gateway registration are undone only once,
        // and only if setup got far enough to register them.
        if (providerStarted) {
            providerStarted = false;
            running = false;
            gateway.getAlarmManager().unregister(name);
            gateway.providerShutdown(name);
        }
    }


    ///////////////////////////////////////// HISTORY ACCESS /////////////////////////////////////////////////////
    protected abstract class TagHistoryQueryFactory {
        abstract QualifiedPath transformPathToRemote(QualifiedPath path);

        HistoryQueryExecutor newQuery(
            List<ColumnQueryDefinition> columns,
            QueryController controller
        ) {
            // The column's aggregate and name are kept; only the path is rewritten for the remote
            // side before the concrete factory builds the executor.
            List<ColumnQueryDefinition> transformed = columns.stream()
                .map(cqd -> new ColumnQueryDefinition(transformPathToRemote(cqd.getPath()), cqd.getAggregate(), cqd.getColumnName()))
                .collect(Collectors.toList());
            return newQueryInternal(transformed, controller);
        }

        abstract HistoryQueryExecutor newQueryInternal(
            List<ColumnQueryDefinition> columns,
            QueryController controller
        );

        public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
            List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
            long startTime = System.currentTimeMillis();
            TimelineSet ret = _queryDensity(transformed, start, end,queryId);
            histLogger.debugf("(id=%s) History density query completed in %s",queryId,FormatUtil.formatDurationSince(startTime));
            return ret;
        }

        abstract TimelineSet _queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception;
    }


    protected class GanTHQueryFactory extends TagHistoryQueryFactory {

        protected GanTHQueryFactory() {
        }

        @Override
        protected QualifiedPath transformPathToRemote(QualifiedPath path) {
            // Both the prov and histprov components are rewritten to the remote provider name, so
            // the remote gateway resolves either form against its own provider.
            QualifiedPath ret = path.replace("prov", remoteProvider);
            ret = ret.replace("histprov", remoteProvider);
            return ret;
        }

        @Override
        protected HistoryQueryExecutor newQueryInternal(List<ColumnQueryDefinition> columns, QueryController controller) {
            histLogger.debugf("Using gateway network to query tag history.");
            return new RemoteTagHistoryQueryExecutor(gateway.getHistoryService(), columns, controller, histLogger);
        }

        @Override
        TimelineSet _queryDensity(List<QualifiedPath> transformed, Date start, Date end, String queryId){
            histLogger.debugf("(id=%s) Starting remote history density query for [%s->%s]: %s",
                queryId, start, end, transformed);
            TagHistoryService tagHistoryService = gateway.getHistoryService().get();
            return tagHistoryService.queryDensity(transformed, start, end, queryId);
        }
    }

    protected class DBTHQueryFactory extends TagHistoryQueryFactory {
        String dbName;
        String driverName;
        String providerName;

        public DBTHQueryFactory(String datasource, String driver, String provider) {
            dbName = datasource;
            driverName = driver;
            providerName = provider;
        }

        @Override
        QualifiedPath transformPathToRemote(QualifiedPath path) {
            // A new path is built from scratch, so only the tag component of the incoming path
            // survives. Any other components are discarded and replaced by histprov, drv and tag.
            QualifiedPath ret = new QualifiedPath();
            ret = ret.extend("histprov", dbName)
                .extend("drv", driverName + ":" + providerName)
                .extend("tag", path.getPathComponent("tag"));
            return ret;
        }

        @Override
        HistoryQueryExecutor newQueryInternal(List<ColumnQueryDefinition> columns, QueryController controller) {
            histLogger.debugf("(id=%s) Using database access (datasource: '%s', driverName: '%s', providerName: '%s') to query tag history",
                controller.getQueryId(), dbName, driverName, providerName);
            TagHistoryProvider hProv = context.getTagHistoryManager().getTagHistoryProvider(dbName);
            // A missing history provider yields an executor that reports errors for every column
            // rather than throwing. The density query below throws instead.
            if (hProv == null) {
                histLogger.errorf("Cannot execute tag history query against remote provider '%s', specified datasource '%s' does not exist, or is not a valid tag history provider",
                    name, dbName);
                return new ErroredQueryExecutor(columns);
            }
            return hProv.createQuery(columns, controller);
        }

        @Override
        TimelineSet _queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
            histLogger.debugf("(id=%s) Using database access (datasource: '%s', driverName: '%s', providerName: '%s') to query density for columns: %s",
                queryId, dbName, driverName, providerName, paths);
            TagHistoryProvider hProv = context.getTagHistoryManager().getTagHistoryProvider(dbName);
            if (hProv == null) {
                throw new IllegalArgumentException(
                    String.format("Cannot execute tag history density query against remote provider '%s', specified datasource '%s' does not exist, or is not a valid tag history provider", name, dbName));
            }
            return hProv.queryDensity(paths, start, end, queryId);
        }


    }


    /**
     * Database mode is used only when the datasource exists and both the history provider name and
     * driver name are non-blank. Every failed check logs an error and falls back to querying
     * history over the gateway network.
     */
    protected TagHistoryQueryFactory createHistoryFactory() {

        TagHistoryQueryFactory ret = null;

        if (settings.getHistoryAccessMode() == RemoteTagProviderSettings.HistoryAccessMode.Database) {
            // The datasource is looked up by the stored id, but the factory is given the
            // datasource's name, because the history manager resolves providers by name.
            DatasourceRecord dsr = context.getPersistenceInterface().find(DatasourceRecord.META, settings.getLong(RemoteTagProviderSettings.HistoryDatasourceId));
            if (dsr == null) {
                logger.error("Tag history access mode is set to 'database' for remote tag provider '" + name + "', but data source does not exist.");
            } else if (StringUtils.isBlank(settings.getHistoryProviderName())) {
                logger.error("Tag history access mode is set to 'database' for remote tag provider '" + name + "', but the provider name is not specified.");
            } else if (StringUtils.isBlank(settings.getHistoryDriverName())) {
                logger.error("Tag history access mode is set to 'database' for remote tag provider '" + name + "', but the driver name is not specified.");
            } else {
                ret = new DBTHQueryFactory(dsr.getName(), settings.getHistoryDriverName(), settings.getHistoryProviderName());
            }
        }

        if (ret == null) {
            ret = new GanTHQueryFactory();
        }
        return ret;
    }


    ///////////////////////////////////////// REMOTE PATH TRANSFORMATIONS /////////////////////////////////////////////////////

    protected TagPath transformPathToRemote(TagPath path) {
        // Null paths pass through as null so optional arguments, such as a null import base path
        // meaning the provider root, keep their meaning.
        if (path == null) return null;
        return new SourceAlteredTagPath(path, remoteProvider);
    }

    protected TagPath transformPathFromRemote(TagPath path) {
        if (path == null) return null;
        // Results coming back carry the remote provider as their source, so it is swapped back to
        // this provider's local name before the paths reach local callers.
        return new SourceAlteredTagPath(path, name);
    }

    protected List<TagPath> transformPathsToRemote(List<TagPath> paths) {
        return paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
    }

    protected QualifiedPath transformPathToRemote(QualifiedPath path) {
        if (path == null) return null;

        return path.replace("prov", remoteProvider);
    }

    protected QualifiedPath transformPathFromRemote(QualifiedPath path) {
        if (path == null) return null;
        return path.replace("prov", name);
    }

    /////////////////////////////////////////  REMOTE TAG ACCESS /////////////////////////////////////////////////////

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(final BrowseElement root, final BrowseFilter filter) {
        return execCheckProvider(() -> provider().browseTagDataSources(remoteProvider, root, filter),
            () -> new Results<>(provUnavailable));
    }

    /**
     * Browse the tag namespace using the given parent path for a list of children. Implementations of this method
     * should ensure that paths contained in the results have Read permissions.
     *
     * @param tagPath  to root of the browse operation
     */
    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(final TagPath tagPath, final BrowseFilter filter, final SecurityContext security) {
        TagPath remote = transformPathToRemote(tagPath);
        logger.tracef("Request: browse('%s')", tagPath);

        return execCheckProvider(() -> {
            logger.debugf("Start: browse('%s') [remote: '%s']", tagPath, remote);
            Results<NodeDescription> results = provider().browse(remote, filter, security);
            // Only good results are rewritten to local paths. A bad-quality result is returned
            // exactly as the remote side produced it.
            if (results.getResultQuality().isGood()) {
                List<NodeDescription> transformed = new ArrayList<>();
                results.getResults().forEach(nd -> transformed.add(NodeDescription.newBuilder().copy(nd).fullPath(transformPathFromRemote(nd.getFullPath())).build()));
                String cp = results.getContinuationPoint();
                // A new Results object is built, so the continuation point is copied across by
                // hand. Without it, paged browsing would stop after the first page.
                results = new Results<>(transformed);
                results.setContinuationPoint(cp);
            }
            return results;
        }, () -> new Results<>(provUnavailable));
    }

    /**
     * Read the values for the given set of paths.
     *
     * @param tagPaths the path to the tag to retrieve the value of.
     * @param security the security of the context under which this operation will be
     *                 performed, for both access control and auditing purposes.
     * @return the value that the tags currently have
     */
    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        List<TagPath> remote = transformPathsToRemote(tagPaths);
        logger.tracef("Request: read('%s')", tagPaths);

        return execCheckProvider(() -> {
            logger.debugf("Start: read('%s')", remote);
            return provider().read(remote, security);
        }, () -> Collections.nCopies(tagPaths.size(), provUnavailable.toValue()));

    }

    /**
     * Write the new list of values to the list of tags with the corresponding path
     * to the client.
     *
     * @param tagPaths the tag paths to be written to
     * @param values   the values to write. Note that the values can independently indicate
     *                 write completion or a failure to receive the new value.
     * @param security the security of the context under which this operation will be
     *                 performed, for both access control and auditing purposes.
     * @return the quality codes of the operations result, not of the tag itself.
     */
    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values, SecurityContext security) {
        List<TagPath> remote = transformPathsToRemote(tagPaths);
        logger.tracef("Request: write('%s', '%s')", tagPaths, values);

        return execCheckProvider(() -> {
            logger.debugf("Start: write('%s')", remote);
            return provider().write(remote, values, security);
        }, () -> Collections.nCopies(tagPaths.size(), provUnavailable));

    }

    /**
     * Retrieve the persistence data for the given list of paths. Optionally recursive.
     *
     * @param tagPaths          Paths for which the data will be returned.
     * @param recursive         Returns all children recursively regardless of
     *                          specified depth, which can be overridden.
     * @param localPropertyOnly a flag that should restrict the result set to only properties set in the current resource instance,
     *
     * @return the tags and override data.
     */
    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> tagPaths, boolean recursive, boolean localPropertyOnly) {

        return execDirect(() -> {
            List<TagConfigurationModel> models = provider().getTagConfigs(remoteProvider, transformPathsToRemote(tagPaths), recursive, localPropertyOnly);
            if (models != null) {
                for (TagConfigurationModel m : models) {
                    m.setPath(transformPathFromRemote(m.getPath()));
                }
            }
            return models;
        });
    }

    /**
     * Writes entries to the configuration of this distributed or persistent provider.
     * These operations may be rejected on a per-tag basis if policy does not allow them or
     * for other reasons.
     *
     * @param tagEdits        the list of edits to communicate.
     * @param collisionPolicy Indication of how tag collision should be dealt with.
     * @param securityContext security context for security and logging purposes.
     * @return quality codes for each edit to be processed.
     */
    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // The edits are rewritten in place before the async call, so the caller's TagConfiguration
        // objects keep the remote paths after this method returns.
        for (TagConfiguration e : tagEdits) {
            e.setPath(transformPathToRemote(e.getPath()));
        }

        return execCheckProvider(() -> provider().saveTagConfigs(remoteProvider, tagEdits, collisionPolicy, securityContext),
            () -> Collections.nCopies(tagEdits.size(), provUnavailable));
    }

    /**
     * Move tags inside the tag system according to the given list of configuration edits. Tags should be moved atomically
     * in this operation, and should respect the given collision policy
     *
     * @param tags            those tags to be moved
     * @param destination     final destination of the moved tags
     * @param collisionPolicy an indicator for how to handle conflicts.
     * @param securityContext used for acl and access control during the operation.
     * @return quality codes for each edit to be processed.
     */
    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination, CollisionPolicy collisionPolicy, SecurityContext securityContext) {

        return execCheckProvider(() -> provider().moveTags(remoteProvider,
            transformPathsToRemote(tags),
            transformPathToRemote(destination),
            collisionPolicy,
            securityContext
        ), () -> Collections.nCopies(tags.size(), provUnavailable));
    }

    /**
     * Removes entries from the configuration of this distributed or persistent provider.
     * These operations may be rejected on a per-tag basis if policy does not allow them or
     * for other reasons.
     *
     * @param tagPaths        the tags to remove.
     * @param securityContext security context for security and logging purposes.
     * @return quality codes for each removal operation to be processed.
     */
    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {

        return execCheckProvider(() -> provider().removeTagConfigs(remoteProvider,
            transformPathsToRemote(tagPaths), securityContext),
            () -> Collections.nCopies(tagPaths.size(), provUnavailable));
    }

    /**
     * Retrieve the list of tag groups this provider supports.
     *
     * @return list of tag groups.
     */
    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        return execDirect(() -> provider().getTagGroups(remoteProvider));
    }

    /**
     * Save the group changes to the provider. No collision expected.
     *
     * @param tagGroups list of tag group records
     * @return quality codes for each group update operation.
     */
    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {

        return execCheckProvider(() -> provider().saveTagGroups(remoteProvider, tagGroups),
            () -> Collections.nCopies(tagGroups.size(), provUnavailable));
    }

    /**
     * Remove a list of tag groups from the provider.
     *
     * @param tagGroupNames list of tag group names to remove.
     * @return quality codes for each remove operation.
     */
    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
        return execCheckProvider(() -> provider().removeTagGroups(remoteProvider, tagGroupNames),
            () -> Collections.nCopies(tagGroupNames.size(), provUnavailable));
    }


    /**
     * Get the provider's property data, including type and enabled status.
     *
     * @return model of provider's properties
     */
    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        return CompletableFuture.completedFuture(props);
    }

    /**
     * The {@link ConfigurationPropertyModel} is used to indicate schema and support for tag group records
     * on a per-provider basis.
     *
     * @return config model used to display tag groups
     */
    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return execDirect(() -> provider().getTagGroupConfigModel(remoteProvider));
    }

    /**
     * Get the config model for tags from the remote provider.
     *
     * @return A model that can be used to configure tags on an instance basis.
     */
    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return execDirect(() -> provider().getTagConfigModel(remoteProvider));
    }

    /**
     * Retrieve diagnostics for a particular tag from the remote provider.
     *
     * @param tagPath the tag path for which diagnostics are requested.
     * @return diagnostics for the given tag path, or null if the remote provider has none.
     */
    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath tagPath) {
        return execDirect(() -> {
            TagDiagnostics ret = provider().getTagDiagnostics(transformPathToRemote(tagPath));
            if (ret != null) {
                ret.setPath(transformPathFromRemote(ret.getPath()));
            }
            return ret;
        });
    }


    /**
     * Supplies detailed status information about this provider.
     *
     * @return a TagProviderInformation object that contains the information about the
     * provider's state.
     */
    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        // Any state other than running is reported as UNKNOWN. The enabled flag in the information
        // is true only while running.
        ProfileStatus status = running ? ProfileStatus.RUNNING : ProfileStatus.UNKNOWN;

        TagProviderInformation info = new TagProviderInformation(getName(), ProfileStatus.RUNNING.equals(status));
        info.setStatus(status.getMessage().toString());
        info.setLastError(lastError);
        if (running) {
            // This call runs synchronously on the caller's thread and outside the exec helpers. If
            // the service drops after running was set, the exception propagates to the caller
            // instead of producing a fallback. Negative or null counts are left out of the
            // properties.
            Integer tagCount = provider().getTagCount(remoteProvider);
            if (tagCount != null && tagCount >= 0) {
                info.getProperties().put("tags", new NamedValue("Status.Tags.ProviderInfo.TagCount", tagCount));
            }
        }
        return CompletableFuture.completedFuture(info);
    }

    /**
     * Imports tag structures under the base paths using the given serialized tag file.
     * <p>
     * The base path can be null, and if so the tags will be placed at the tag provider root;
     * otherwise it should always refer to a folder that exists already in the structure.
     *
     * @param basePath        the path from which the import operation will root itself.
     * @param importText      the text of the import.
     * @param importType      a string indicating the format of the text.
     * @param cp              a collision policy that determines how to handle conflicts.
     * @param securityContext used for acl and access restriction.
     * @return quality codes for each import procedure to be processed.
     */
    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext securityContext) {
        return execCheckProvider(() -> provider().importTagsAsync(transformPathToRemote(basePath), importText, importType, cp, securityContext),
            () -> Collections.singletonList(provUnavailable));
    }


    /////////////////////////////////////////  TAG HISTORY QUERY  /////////////////////////////////////////////////////

    /**
     * Get the list of aggregates this query provider supports, for discovery purposes.
     */
    public List<Aggregate> getAvailableAggregates() {
        // No aggregates are advertised locally.
        return Collections.emptyList();
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        return historyFactory.newQuery(paths, controller);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end,String queryId) throws Exception {
        return historyFactory.queryDensity(paths, start, end,queryId);
    }

    /**
     * Returns annotations for the given paths within the given range.
     *
     * @param paths         paths to query annotation information for
     * @param from          start date.
     * @param to            end date.
     */
    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date from, Date to, TypeFilter typeFilter, String queryId) {
        // Annotations always go through the gateway network, even when history uses database mode.
        // The call runs synchronously on the caller's thread with no running check.
        List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
        long startTime = System.currentTimeMillis();
        histLogger.debugf("(id=%s) Starting remote history annotation query for [%s->%s]: %s",
            queryId, from,to, paths);
        TagHistoryService tagHistoryService = gateway.getHistoryService().get();
        List<Annotation> annotations = tagHistoryService.queryAnnotations(transformed, from, to, typeFilter,queryId);
        histLogger.debugf("(id=%s) History annotation query completed in %s",queryId, FormatUtil.formatDurationSince(startTime));
        // Each annotation's path is mapped back to this provider's local name so callers can match
        // it to the paths they asked for.
        for (Annotation ann : annotations) {
            ann.updatePath(transformPathFromRemote(ann.getPath()));
        }
        return annotations;
    }


    public static class ProviderUnavailableException extends RuntimeException {
        public ProviderUnavailableException(String gw, String name) {
            super(String.format("The tag provider service '%s / %s' is not currently available.",gw,name));
        }
    }

    /**
     * This listener relays the remote structure events to the local listeners. The copy-on-write
     * list lets listeners be added or removed while an event is being delivered.
     */
    private class StructureTagChangeListener implements TagChangeListener {
        List<TagStructureListener> structureListeners = new CopyOnWriteArrayList<>();

        public StructureTagChangeListener() {
        }

        @Override
        public SecurityContext getSecurityContext() {
            // The relay subscribes under the system context, so structure events do not depend on
            // any user's permissions.
            return SecurityContext.systemContext();
        }

        public void add(TagStructureListener listener) {
            this.structureListeners.add(listener);
        }

        public boolean remove(TagStructureListener listener) {
            this.structureListeners.remove(listener);
            return structureListeners.isEmpty();
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            logger.debugf("Received tag structure change event: %s", e);
            // Events with bad quality, such as while disconnected, are dropped rather than
            // forwarded.
            if (e.getValue().getQuality().isGood()) {
                // The event is re-wrapped under this provider's local name so local listeners see
                // their own provider and not the remote one.
                TagStructureEvent transposed = new TagStructureEventImpl(RemoteTagProvider.this.getName(),
                    (TagStructureEvent) e.getValue().getValue());

                for (TagStructureListener l : structureListeners) {
                    try {
                        l.tagStructureChanged(transposed);
                    } catch (Exception ex) {
                        logger.error("Error notifying tag structure listener.", ex);
                    }
                }
            }
        }
    }
}
