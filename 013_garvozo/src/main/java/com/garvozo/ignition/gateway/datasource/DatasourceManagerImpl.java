/*
 * Manages the gateway's named database connections, the JDBC driver resources they load classes
 * from, and the SQL translators they use. Connection resources become DatasourceImpl instances in
 * a map keyed by lowercase name, and config changes uninstall and reinstall them. Connection
 * requests go through getConnectionImpl, which follows failover links while tracking the names
 * already tried. All driver jars are loaded into one shared classloader; any driver change
 * uninstalls every connection, rebuilds and swaps that loader, then reinstalls them. The class
 * also holds client transactions by id, closes idle ones on a timer, schedules a validation task
 * per datasource, and publishes status tags and gauges; setup must run before startup because
 * onStartup uses the status tag provider created there.
 */
package com.garvozo.ignition.gateway.datasource;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.bootstrap.BootstrapFileUtils;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DefaultResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.JsonResourceCodecWrapper;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.actions.DefaultResourceActions;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.datasource.config.DbTranslatorResource;
import com.garvozo.ignition.gateway.datasource.config.JdbcDriverResource;
import com.garvozo.ignition.gateway.datasource.storage.QuerySFData;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.storeforward.data.history.BasicHistoricalRecord;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DatasourceManagerImpl extends AbstractLifecycle implements DatasourceManagerInternal {

    /**
     * Root logger name for database-related logging.
     */
    public static final String LOGGER_ROOT = "gateway.Database";
    /**
     * Base logger name for the validation retryer, the transaction timeout daemon and jar version
     * read failures.
     */
    public static final String LOGGER_MANAGER_PREFIX = "gateway.Database.ConnectionManager";

    /**
     * The rate at which to check for "lost" transactions - 2 seconds
     */
    public static final int TX_TIMEOUT_RATE = 2;


    // ================================== Database Resource Config Types ===================================

    public static final ResourceTypeMeta<JdbcDriverResource> JDBC_DRIVER_META = ResourceTypeMeta.newBuilder(JdbcDriverResource.class)
        .resourceType(JdbcDriverResource.RESOURCE_TYPE)
        .categoryNameKey("Resources.JdbcDriver")
        .buildRouteDelegate(routeBuilder -> routeBuilder.codec(JdbcDriverRouteCodec::new)
                    .configSchema(JdbcDriverResource.class)
                    .supportsExtraDataFiles(true)
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-databases"))
        .buildReferenceDelegate(refs -> refs
            .referenceProperty("defaultTranslator", ref -> ref.targetType(DbTranslatorResource.RESOURCE_TYPE)
                .value(JdbcDriverResource::getDefaultTranslator)
                .caseSensitive(true)
                .onUpdate(JdbcDriverResource::setDefaultTranslator)
            )
        )
        .buildStatusDelegate(status ->
            status.instanceHealthCheck("status", "database-driver.%s.status")
        )
        .buildActionSet(actions -> actions
            .withValidatingCreate(DatasourceManagerImpl::validateCreate)
            .withValidatingModfy(DatasourceManagerImpl::validateModify)
            .withValidatingCopy(DatasourceManagerImpl::validateCopy)
        )
        .withEntityDelegate(new DefaultResourceEntityDelegate(false, false))
        .allowRestoreDisable(false) // driver enable/disable is not supported
        .build();

    /**
     * Adds a driverVersion property to each encoded driver, read from DRIVER_VERSION_CACHE by
     * class name; the cache is filled by cacheDriverVersion from the jar manifest.
     */
    private static class JdbcDriverRouteCodec extends JsonResourceCodecWrapper<JdbcDriverResource> {

        JdbcDriverRouteCodec(JsonResourceCodec<JdbcDriverResource> delegate) {
            super(delegate);
        }

        @Override
        public JsonElement encodeToJson(JdbcDriverResource config) {
            JsonElement element = super.encodeToJson(config);
            // Only object elements get the extra property; any other element is returned exactly
            // as the delegate produced it.
            if (element.isJsonObject()) {
                String version = JdbcDriverHandler.DRIVER_VERSION_CACHE.get(config.getClassname());
                element.getAsJsonObject().addProperty("driverVersion", version);
            }
            return element;
        }
    }

    /**
     * Unlike the driver meta, this one has no reference, status or validating action delegates.
     */
    public static final ResourceTypeMeta<DbTranslatorResource> TRANSLATOR_META = ResourceTypeMeta.newBuilder(DbTranslatorResource.class)
        .resourceType(DbTranslatorResource.RESOURCE_TYPE)
        .categoryNameKey("Resources.DatabaseTranslator")
        .buildRouteDelegate(routes -> routes
            .configSchema(DbTranslatorResource.class)
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-databases")
        )
        .withEntityDelegate(new DefaultResourceEntityDelegate(false))
        .allowRestoreDisable(false) // translator enable/disable is not supported
        .build();

    /**
     * Registered with the store-and-forward manager in setup.
     */
    private static final List<PersistentFlavor<?>> SYSTEM_DATA_FLAVORS = List.of(
        BasicHistoricalRecord.FLAVOR,
        QuerySFData.FLAVOR
    );

    /**
     * The whole batch fails at the first resource whose class name already belongs to a driver
     * with a different name; an empty batch passes.
     */
    private static Optional<ResourceAction.ValidationFailure> validateCreate(DefaultResourceActions.CreateResources<JdbcDriverResource> resources) {
        for (DefaultResourceActions.CreateResource<JdbcDriverResource> r : resources.resources()) {
            if (classNameInUse(r.resource().name(), r.resource().config())) {
                return Optional.of(new ResourceAction.ValidationFailure("classname already in use"));
            }
        }
        return Optional.empty();
    }

    /**
     * A driver that keeps its own class name passes, because classNameAlreadyTaken ignores a match
     * under the same name. Example: driver A owns class X; modifying A with X passes, modifying B
     * to use X fails.
     */
    private static Optional<ResourceAction.ValidationFailure> validateModify(DefaultResourceActions.ModifyResources<JdbcDriverResource> resources) {
        for (DefaultResourceActions.ModifyResource<JdbcDriverResource> r : resources.resources()) {
            if (classNameInUse(r.resource().name(), r.resource().config())) {
                return Optional.of(new ResourceAction.ValidationFailure("classname already in use"));
            }
        }
        return Optional.empty();
    }

    /**
     * A copy under a new name (compared case-insensitively) into the same collection returns
     * before the class-name check. Any other copy, including one with no old name, is checked like
     * a create.
     */
    private static Optional<ResourceAction.ValidationFailure> validateCopy(DefaultResourceActions.CopyResource<JdbcDriverResource> resource) {
        if (resource.oldName() != null && !resource.oldName().equalsIgnoreCase(resource.resource().name())
            && resource.oldCollection().equals(resource.resource().resource().getCollectionName())
        ) {
            return Optional.empty();
        }
        if (classNameInUse(resource.resource().name(), resource.resource().config())) {
            return Optional.of(new ResourceAction.ValidationFailure("classname already in use"));
        }
        return Optional.empty();
    }

    /**
     * The validators are static and referenced from the static meta, so they reach the running
     * instance through the gateway singleton and cast it to this class.
     */
    private static boolean classNameInUse(String name, JdbcDriverResource resource) {
        return ((DatasourceManagerImpl)IgnitionGateway.get().getDatasourceManager()).classNameAlreadyTaken(name, resource);
    }

    // =====================================================================================================================


    private static final List<DatabaseVendor> STANDARD_VENDORS = List.of(
        DatabaseVendor.MYSQL,
        DatabaseVendor.POSTGRES,
        DatabaseVendor.MSSQL,
        DatabaseVendor.ORACLE,
        DatabaseVendor.SQLITE,
        DatabaseVendor.GENERIC
    );


    /**
     * Name of the execution daemon for transaction timeout checks
     */
    private static final String EXEC_TX_DAEMON_NAME = "TxTimoutDaemon";
    /**
     * Owner key for the status tag and transaction timeout tasks; onShutdown unregisters them with
     * the same owner and task names.
     */
    private static final String EXEC_OWNER_NAME = "DatabaseConnectionManager";

    private static final String STATUS_TAG_EXEC_NAME = "SystemTagsRefresh";

    private final Logger log = LoggerFactory.getLogger(LOGGER_ROOT);

    /**
     * Keyed by lowercase name, so every lookup is case-insensitive and two names that differ only
     * by case share one entry.
     */
    private final Map<String, DatasourceImpl> sourceMap = new ConcurrentHashMap<>();

    /**
     * Keyed by transaction id; Transaction.close removes its own entry, so the map holds only open
     * transactions.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Keyed by lowercase datasource name. Entries persist while the datasource is absent, so
     * listeners attach when it is installed later. Each value is a synchronized list, and
     * iteration locks on it.
     */
    private final Map<String, List<DatasourceListener>> datasourceListeners = new ConcurrentHashMap<>();
    private final FaultedDatasourceRetryer retryer;

    private final IgnitionGateway context;

    private final ConnectionResourceHandler connectionHandler;
    private final JdbcDriverHandler driverHandler;
    private final TranslatorHandler translatorHandler;

    /**
     * Stays null until onStartup registers the timer.
     */
    private Timer queryTimer;

    private DatasourceMetaProvider metaProvider;

    private DatasourceStatusTagProvider statusTags;

    /**
     * Only builds the handlers and the retryer, which creates its own execution manager at once;
     * nothing is registered or started until setup and onStartup.
     */
    public DatasourceManagerImpl(IgnitionGateway context) {
        this.context = context;
        this.retryer = new FaultedDatasourceRetryer();
        this.connectionHandler = new ConnectionResourceHandler(context);
        this.driverHandler = new JdbcDriverHandler(context);
        this.translatorHandler = new TranslatorHandler(context);
    }

    private void checkState() throws SQLException {
        if (!isRunning()) {
            throw new SQLException("DatasourceManager not available.");
        }
    }

    /**
     * Creates a BasicDataSource with the given properties, and sets the Datasource Manager's
     * classloader as the Driver class loader of the BasicDataSource. If we weren't to do this,
     * there is a good chance that the gateway may be missing the required driver for the database.
     * This new BasicDataSource - though connecting to the SAME database as the Datasource Manager's
     * connection - may need to test new settings (e.g. maxActive, initialSize, etc) before it is
     * used in production/deployed in the Datasource Manager. When we set the Driver class loader prop
     * of the BasicDatasource, we ensure it will contain the correct class.
     * <p>
     * Note that this does <B>NOT</B> set the {@link NonLockingUrlClassLoader} as the thread context classloader.
     * That should ALWAYS be done outside of the context of where this method is used. This method should
     * be used inside of a "standard" classloading context, i.e. similar to the environment required for
     * {@code org.apache.commons.dbcp2.BasicDataSource.getConnection()}
     *
     * @param props properties for setting up BasicDataSource
     *
     * @return a new BasicDataSource
     */
    public DataSource createDataSource(Properties props) throws Exception {
        // Running this check first turns a stopped manager into an SQLException instead of the
        // IllegalStateException getJdbcClassloader would throw.
        checkState();

        BasicDataSource ds = BasicDataSourceFactory.createDataSource(props);
        ds.setDriverClassLoader(driverHandler.getJdbcClassloader());
        return ds;
    }

    /**
     * Backs DriverStatusHealthCheck. Only ClassNotFoundException maps to false; the
     * IllegalStateException from getJdbcClassloader when the manager is stopped is not caught
     * here.
     */
    public boolean validateJdbcDriverClassLoaded(String classname) {
        try {
            driverHandler.getJdbcClassloader().loadClass(classname);
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Lookup is case-insensitive. A blank name throws IllegalArgumentException from findForName,
     * and an unknown name throws SQLException.
     */
    public SRConnection getConnection(String name) throws SQLException {
        checkState();

        DatasourceImpl datasource = findForName(name);

        if (datasource == null)
            throw new SQLException("Database connection '" + name + "' does not exist in this Gateway.");

        return datasource.getConnection();
    }

    /**
     * Get a connection from the Datasource. If the datasource is {@link DatasourceStatus#FAULTED}, its failover is
     * added to the failover chain and if the failover connection can provide a connection it will be returned. If a
     * connection cannot be established from the failover, a {@link SQLException} will be thrown.
     *
     * @param chain the chain of datasources that have been traversed by this point in this method call, or null if
     *              this is the first call.
     * @return a connection from this Datasource or a failover Datasource
     */
    SRConnection getConnectionImpl(DatasourceImpl datasource, List<String> chain) throws SQLException {
        // Worked example: A fails over to B. If A is VALID but its pool throws, A is marked
        // FAULTED, chain becomes [B], and B is tried; on success A is stuck so later calls skip
        // the direct attempt. If A is already FAULTED, B is tried first; if B fails and A was not
        // FAULTED (for example VALID but stuck), A is unstuck and retried directly.
        DatasourceStatus status = datasource.getStatus();

        // A disabled datasource throws before any failover is considered, even if it has one
        // configured.
        if (status == DatasourceStatus.DISABLED) {
            throw new DisabledDatabaseConnectionException(datasource.getName());
        }

        try {
            // The MDC key tags log lines from this call with the datasource name; finally removes
            // it.
            MDC.put("database", datasource.getName());

            // if this database is not faulted, simply return a connection or throw an SQLException
            if (canConnect(status) && !datasource.stuck()) {
                try {
                    return datasource.getConnectionInternal();
                }
                catch (SQLException e) {
                    // If getting a connection throws an exception, we want to set this
                    // datasource to faulted and potentially try a failover datasource
                    datasource.getLog().error("Database connection FAULTED.", e);
                    // Status and problem are recorded before the failover lookup, so the fault
                    // stays visible even when a failover then supplies the connection.
                    datasource.setStatus(DatasourceStatus.FAULTED);
                    datasource.setProblem(e);
                    DatasourceImpl failover = shouldFailover(datasource, chain);
                    if (failover != null) {
                        // start a mutable chain if this is the first call
                        if (chain == null) {
                            chain = new LinkedList<>();
                        }
                        chain.add(failover.getName());

                        SRConnection con = getConnectionImpl(failover, chain);
                        // Marking the datasource stuck makes the stuck() check above send later
                        // calls straight to the failover branch.
                        datasource.stick();
                        return con;
                    }
                    // With no usable failover the original pool exception is rethrown unchanged.
                    throw e;
                }
            }
            else {
                // See if it's time for a failover
                DatasourceImpl failover = shouldFailover(datasource, chain);

                // If we don't have a failover source we don't want a connection anyway
                if (failover == null) {
                    // Unsticking here means a later call tries the datasource directly again once
                    // its status allows it.
                    datasource.unstick();
                    throw new FaultedDatabaseConnectionException(datasource.getName());
                }

                // add the failover datasource to the chain so we don't enter an infinite loop
                if (chain == null) {
                    chain = new LinkedList<>();
                }
                // The chain holds names of failovers already entered. Cycle example: A and B both
                // FAULTED and pointing at each other. From A, chain becomes [B]; from B, A is not
                // in the chain, so it becomes [B, A]; from A again, B is in the chain, so
                // shouldFailover returns null and FaultedDatabaseConnectionException is thrown and
                // passed back up.
                chain.add(failover.getName());

                // failover to the backup database
                try {
                    return getConnectionImpl(failover, chain);
                }
                catch (SQLException ex) {
                    datasource.unstick();

                    // the first named connection isn't faulted, so try it before throwing an exception
                    if (status != DatasourceStatus.FAULTED) {
                        // The retry keeps the chain, which already holds the failover, so if the
                        // direct attempt fails too, shouldFailover returns null and the error is
                        // thrown without recursing further.
                        return getConnectionImpl(datasource, chain);
                    }
                    else {
                        throw ex;
                    }
                }
            }
        }
        finally {
            MDC.remove("database");
        }
    }

    /**
     * RECONNECTING is treated like FAULTED: no direct connection attempt is made in either state.
     */
    private boolean canConnect(DatasourceStatus status) {
        return status != DatasourceStatus.FAULTED && status != DatasourceStatus.RECONNECTING;
    }

    /**
     * If the given datasource has a failover datasource configured, and that configured failover is not already
     * in the list of failovers that have been traversed to find a connection for the given datasource, then return
     * the failover datasource or null otherwise.
     *
     * @param datasource the {@link DatasourceImpl} to check for failover
     * @param chain the chain of {@link Datasource}'s that have already been checked for failover or null if the chain is empty
     * @return the failover {@link Datasource} or null
     */
    private @Nullable DatasourceImpl shouldFailover(DatasourceImpl datasource, List<String> chain) {
        // A blank failover name, a failover that is not installed, or one already in the chain all
        // give null, which ends the failover search.
        if (StringUtils.isBlank(datasource.getFailoverConnection())) {
            return null;
        }

        DatasourceImpl failover = findForName(datasource.getFailoverConnection());
        if (failover != null) {
            // If the chain already contains the failover, it has been tried, so return null
            if (chain != null && chain.contains(failover.getName())) {
                return null;
            }

            return failover;
        }

        return null;
    }

    /**
     * Entry point with no chain yet; the overload below builds one only if it follows a failover.
     */
    DatasourceStatus getExtendedStatus(DatasourceImpl datasource) {
        return getExtendedStatus(datasource, null);
    }

    /**
     * Get the {@link DatasourceStatus#VALID} status of this {@link Datasource} or its failover datasource
     *
     * @param datasource the Datasource
     * @return {@link DatasourceStatus#VALID} if a connection can be established through this datasource, otherwise the status of this datasource
     */
    DatasourceStatus getExtendedStatus(DatasourceImpl datasource, List<String> chain) {
        // Follows the failover only from a FAULTED or stuck datasource. Here the chain records the
        // datasources being left. Example: A FAULTED → B VALID gives VALID. A ↔ B both FAULTED: A
        // adds itself and recurses to B; B's failover A is in the chain, so B's own FAULTED is
        // returned.
        DatasourceStatus status = datasource.getStatus();
        if (status == DatasourceStatus.FAULTED || datasource.stuck()) {
            if (!StringUtils.isBlank(datasource.getFailoverConnection()) && (chain == null || !chain.contains(datasource.getFailoverConnection()))) {
                DatasourceImpl failover = findForName(datasource.getFailoverConnection());
                if (failover != null) {
                    // add the current datasource to the failover chain so we don't enter an infinite loop
                    if (chain == null) {
                        chain = new LinkedList<>();
                    }
                    chain.add(datasource.getName());

                    return getExtendedStatus(failover, chain);
                }
            }
        }

        return status;
    }

    public String beginTransaction(String datasource, int isolationLevel, long timeout)
        throws SQLException {

        // The random UUID becomes the handle callers pass to every other transaction method.
        String id = UUID.randomUUID().toString();
        beginTransaction(id, datasource, isolationLevel, timeout);
        return id;
    }


    public void beginTransaction(String id, String datasource, int isolationLevel, long timeout)
        throws SQLException {
        // Timeouts below 100 ms are raised to 100: a request of 0 gets 100. Values are
        // milliseconds, since isTimeoutExpired compares against currentTimeMillis.
        timeout = Math.max(100, timeout);

        // The Transaction constructor rejects an illegal isolation level before the put, so a
        // failed request stores nothing. No connection is opened until getTransactionConnection.
        Transaction tx = new Transaction(id, datasource, isolationLevel, timeout);
        transactions.put(id, tx);
    }

    /**
     * An unknown id is reported as closed; this covers ids never begun as well as transactions
     * already closed or timed out, since close removes the entry.
     */
    private Transaction getTx(String id) throws SQLException {
        Transaction tx = transactions.get(id);
        if (tx == null) {
            throw new SQLException("Transaction '" + id + "' is closed.");
        }

        return tx;
    }

    /**
     * The first call opens the connection for the transaction; later calls return the same one and
     * reset the inactivity timer.
     */
    public SRConnection getTransactionConnection(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        return tx.getConnection();
    }

    /**
     * A transaction whose connection was never opened commits as a no-op.
     */
    public void commitTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.commit();
    }

    /**
     * A transaction whose connection was never opened rolls back as a no-op.
     */
    public void rollbackTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.rollback();
    }

    /**
     * Closing removes the transaction from the map, so any later call with this id fails in getTx.
     */
    public void closeTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.close();
    }


    /**
     * Blank or unknown ids are ignored silently. Touching resets the inactivity clock the timeout
     * daemon checks, without opening a connection.
     */
    public void touchTransaction(String txId) {
        if (StringUtils.isNotBlank(txId)) {
            Transaction tx = transactions.get(txId);
            if (tx != null) {
                tx.touch();
            }
        }
    }


    /**
     * The meta provider gets a method reference to the loader getter, so it reads the current
     * loader at each call and picks up reloads. Registers the three resource types with the
     * configuration manager and adds the datasource store-and-forward flavors.
     */
    public void setup(IgnitionGateway context) throws Exception {
        metaProvider = new DatasourceMetaProviderImpl(context, driverHandler::getJdbcClassloader);
        statusTags = new DatasourceStatusTagProvider();

        context.getConfigurationManager().getResourceTypeMetaRegistry()
            .register(DatabaseConnectionResource.RESOURCE_TYPE_META)
            .register(JDBC_DRIVER_META)
            .register(TRANSLATOR_META);

        // add datasource specific flavors
        SYSTEM_DATA_FLAVORS.forEach(flavor -> context.getStoreAndForwardManager().registerDataFlavor(flavor));
    }

    /**
     * Handlers start translators, then drivers, then connections, so the installs below can
     * resolve translator and driver resources.
     */
    protected void onStartup() {
        statusTags.start(context.getTagManager().getSystemTags());
        translatorHandler.startup();
        driverHandler.startup();
        connectionHandler.startup();

        seedTranslatorsAndDrivers();

        // Existing connections are installed with testNow false, so their first validation runs 10
        // seconds later rather than at once.
        connectionHandler.getResources().forEach(connection -> installDatasource(connection, false));

        // Read in milliseconds with a default of 5000, and used as both the initial delay and the
        // period of the status tag refresh.
        int refreshRate = Integer.getInteger("ignition.datasourceManagerStatusTagRefreshRate", 5000);

        context.getExecutionManager().registerWithInitialDelay(
            EXEC_OWNER_NAME, STATUS_TAG_EXEC_NAME,
            statusTags::refresh, refreshRate, refreshRate);

        // The timeout daemon runs every TX_TIMEOUT_RATE seconds and closes transactions idle past
        // their timeout.
        context.getExecutionManager().register(
            EXEC_OWNER_NAME, EXEC_TX_DAEMON_NAME,
            new TransactionTimeoutDaemon(),
            TX_TIMEOUT_RATE, TimeUnit.SECONDS);

        // Makes the "database" MDC key set throughout this class selectable in logging, offering
        // the currently installed datasource names as its values.
        context.getLoggingManager().getLogPropertyRegistry().register(
            new LogPropertyDescriptorImpl("database") {
                @Override
                public @NonNull List<String> values() {
                    return sourceMap.values().stream().map(DatasourceImpl::getName).toList();
                }
            }
        );

        // metrics
        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("databases", "active-connections")
            .units("connections")
            .getOrAddGauge(this::getActiveConnectionCount);

        // metrics
        new MetricBuilder()
            .registry(context.getMetricRegistry())
            .name("databases", "faulted-connections")
            .units("connections")
            .getOrAddGauge(this::getFaultedConnectionCount);

        // metrics
        new MetricBuilder()
            .registry(context.getMetricRegistry())
            .name("databases", "total-throughput")
            .units("queries/sec")
            .getOrAddGauge(this::getTotalThroughput);

        // Kept so getQueryTimer can hand the timer to datasources; getOrAddTimer returns any timer
        // already registered under this name.
        this.queryTimer = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("databases", "queries")
            .getOrAddTimer();
    }

    /**
     * Open transactions are closed first; Transaction.close removes itself from the concurrent map
     * during the loop, and clear drops anything left.
     */
    protected void onShutdown() {
        log.info("Database connection manager shutting down...");

        if (!transactions.isEmpty()) {
            log.info("Closing {} open transactions...", transactions.size());
            for (Transaction t : transactions.values()) {
                try {
                    t.close();
                }
                catch (SQLException e) {
                    // Ignore
                }
            }
            transactions.clear();
        }

        // The logging manager is null-checked here before its log property is removed.
        if (context.getLoggingManager() != null) {
            context.getLoggingManager().getLogPropertyRegistry().remove("database");
        }

        // Unregistered with the same owner and task names used in onStartup.
        context.getExecutionManager().unRegister(EXEC_OWNER_NAME, STATUS_TAG_EXEC_NAME);
        context.getExecutionManager().unRegister(EXEC_OWNER_NAME, EXEC_TX_DAEMON_NAME);

        // Shuts down the validation execution manager so no further datasource tests are
        // scheduled.
        retryer.shutdown();

        // metrics
        context.getMetricRegistry().removeMatching(MetricFilter.startsWith("databases"));
    }

    public IgnitionGateway getContext() {
        return context;
    }

    /**
     * Counts only datasources whose status is exactly VALID.
     */
    private int getActiveConnectionCount() {
        return sourceMap.values().stream().filter(s -> s.getStatus().equals(DatasourceStatus.VALID)).toList().size();
    }

    /**
     * count() returns a long; the cast to float and Math.round bring it back to an int for the
     * gauge.
     */
    private int getFaultedConnectionCount() {
        return Math.round(
            (float) sourceMap.values().stream().
                filter(d -> DatasourceStatus.FAULTED.equals(d.getStatus())).count());
    }

    /**
     * Only datasources with positive throughput are summed, so zero or negative readings add
     * nothing.
     */
    private double getTotalThroughput() {
        return sourceMap.values().stream()
            .filter(s -> s.getStatistics().getThroughput() > 0)
            .mapToDouble(s -> s.getStatistics().getThroughput())
            .sum();
    }

    /**
     * Null until onStartup has registered the timer.
     */
    Timer getQueryTimer() {
        return queryTimer;
    }

    /**
     * Install a single database connection.
     *
     *
     * @param resource decoded resources for the database connection to install.
     * @param testNow immediately schedule the connection for validation/testing
     */
    private void installDatasource(DecodedResource<DatabaseConnectionResource> resource, boolean testNow) {
        // Resolution falls back quietly: a missing translator name or resource gives a
        // DefaultDBTranslator with no config and a warning, and a missing driver name or resource
        // passes nulls for driver config and documentation.
        final String name = resource.name();
        final DatabaseConnectionResource config = resource.config();

        try {
            MDC.put("database", name);

            // Resolve the DBTranslator instance
            DBTranslator translator = Optional.ofNullable(config.getTranslator())
                .flatMap(translatorHandler::findResource)
                .map(DecodedResource::config)
                .map(DefaultDBTranslator::new)
                .orElseGet(() -> {
                    log.warn("Could not find db translator for connection '{}'", name);
                    return new DefaultDBTranslator();
                });

            // Find the dedicated driver, if any.
            Optional<DecodedResource<JdbcDriverResource>> driver = Optional.ofNullable(config.getDriver())
                .flatMap(driverHandler::findResource);

            // The datasource gets this manager as back-reference, which it uses for failover
            // lookups and the query timer.
            DatasourceImpl newDatasource = new DatasourceImpl(
                this,
                name,
                resource.enabled(),
                resource.resource().getDocumentation(),
                config,
                translator,
                driver.map(DecodedResource::config).orElse(null),
                driver.map(r -> r.resource().getDocumentation()).orElse(null));

            log.info("Installing Database Connection '{}'", name);
            // put replaces any entry with the same lowercase name without shutting it down, which
            // is why every caller that reinstalls uninstalls first.
            sourceMap.put(newDatasource.getName().toLowerCase(), newDatasource);
            statusTags.setupDS(newDatasource);
            // A delay of 0 registers the validation task without an initial delay; otherwise the
            // first test waits 10,000 ms.
            retryer.register(newDatasource, testNow ? 0 : 10_000);

            // Listeners added before the datasource existed are attached now.
            applyToDatasourceListeners(name, newDatasource::addListener);
        }
        finally {
            MDC.remove("database");
        }
    }

    /**
     * Uninstall an existing database connection, shutting it down and detaching its listeners.
     */
    void uninstallDatasource(@NonNull String name, boolean removeStatusTags) {
        try {
            MDC.put("database", name);

            log.debug("Uninstalling database connection '{}'...", name);
            // An unknown name returns at once, so repeated uninstalls are no-ops; finally still
            // clears the MDC key.
            DatasourceImpl ds = sourceMap.remove(name.toLowerCase());
            if (ds == null)
                return;

            // Callers that reinstall the same name right away pass false so its status tags
            // persist.
            if (removeStatusTags) {
                statusTags.removeDS(name);
            }

            // Validation scheduling stops before shutdown, then the datasource is shut down.
            retryer.unregister(ds);
            ds.shutdown();

            // Listeners are detached but stay in datasourceListeners, so a reinstall under the
            // same name reattaches them.
            applyToDatasourceListeners(name, ds::removeListener);

            log.info("Database connection '{}' uninstalled.", name);
        }
        finally {
            MDC.remove("database");
        }
    }

    /**
     * The list is locked during iteration because a synchronized list only guards single calls,
     * not iteration.
     */
    private void applyToDatasourceListeners(String datasourceName, Consumer<DatasourceListener> datasourceConsumer) {
        List<DatasourceListener> listeners = datasourceListeners.get(datasourceName.toLowerCase());
        if (listeners == null) return;

        synchronized (listeners) {
            listeners.forEach(datasourceConsumer);
        }
    }

    public Datasource getDatasource(String name) {
        return findForName(name);
    }

    public List<DecodedResource<DatabaseConnectionResource>> getDatabaseConnections() {
        return connectionHandler.getResources();
    }

    /**
     * Returns a new list sorted case-insensitively by name, so sorting never touches sourceMap.
     */
    public List<Datasource> getDatasources() {
        List<Datasource> ret = new ArrayList<>(sourceMap.values());
        ret.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return ret;
    }


    /**
     * Indexes an internal map to find a database connection by name.
     *
     * @param name the name of the database to find
     * @return the datasource or null if it can't be found
     */
    private DatasourceImpl findForName(String name) {
        // try to do a little validation so debugging is easier
        if (StringUtils.isBlank(name)) {
            // Blank or null names throw instead of returning null; only non-blank names reach the
            // lowercase lookup.
            throw new IllegalArgumentException("Cannot find database connection - name cannot be empty.");
        }

        return sourceMap.get(name.toLowerCase());
    }


    public DatasourceMetaProvider getMetaProvider() {
        return metaProvider;
    }


    /**
     * The listener is stored even if its datasource is not installed, and is attached at once when
     * it is.
     */
    public void addDatasourceListener(DatasourceListener listener) {
        log.debug("Adding datasource listener '{}' for datasource '{}'.", listener, listener.datasourceName());
        String datasourceName = listener.datasourceName().toLowerCase();

        datasourceListeners
            .computeIfAbsent(datasourceName, name -> Collections.synchronizedList(new ArrayList<>()))
            .add(listener);

        // If the database is already installed, go ahead and attach it to the proper datasource.
        DatasourceImpl datasource = sourceMap.get(datasourceName);
        if (datasource != null) {
            datasource.addListener(listener);
        }
    }


    /**
     * Runs under the list lock; when the last listener goes, the map entry for that name is
     * dropped too.
     */
    public void removeDatasourceListener(DatasourceListener listener) {
        log.debug("Removing datasource listener '{}' for datasource '{}'.", listener, listener.datasourceName());
        String datasourceName = listener.datasourceName().toLowerCase();

        List<DatasourceListener> listeners = datasourceListeners.get(datasourceName);
        if (listeners == null) return;

        synchronized (listeners) {
            listeners.remove(listener);

            DatasourceImpl datasource = sourceMap.get(datasourceName);
            if (datasource != null) {
                datasource.removeListener(listener);
            }

            if (listeners.isEmpty()) {
                datasourceListeners.remove(datasourceName);
            }
        }
    }

    /**
     * Each driver is seeded in its own try block, so one failure is logged and the others are
     * still attempted.
     */
    private void seedTranslatorsAndDrivers() {
        for (DatabaseVendor vendor : STANDARD_VENDORS) {
            translatorHandler.getOrCreate(vendor);
        }

        // Add suggested JDBC drivers
        try {
            ensureDriverExists(context, "MySQL", "The official MySQL JDBC Driver, Connector/J.", createMySqlJdbcDriver());
        }
        catch (Exception e) {
            log.error("Error seeding MySQL JDBC Driver.", e);
        }
        try {
            ensureDriverExists(context, "Oracle Database", "The Oracle Database JDBC driver.", createOracleJdbcDriver());
        }
        catch (Exception e) {
            log.error("Error seeding Oracle JDBC Driver.", e);
        }
        try {
            ensureDriverExists(context, "SQLite", "Driver for the popular embedded database system.", createSqliteJdbcDriver());
        }
        catch (Exception e) {
            log.error("Error seeding SQLite JDBC Driver.", e);
        }
    }

    /**
     * A driver is created only when no existing driver resource uses the same class name, so a
     * user's edited or renamed copy is left alone. The new resource goes under the given name in
     * the preferred collection with a random uuid attribute, and is pushed as a create.
     */
    private void ensureDriverExists(GatewayContext context, String name, String description, JdbcDriverResource resource) throws PushException {
        if (driverHandler.findDriverByClassname(resource.getClassname()).isEmpty()) {
            ResourceBuilder builder = Resource.newBuilder()
                .setResourcePath(JDBC_DRIVER_META.getResourceType().subPath(name))
                .setResourceCollectionName(JDBC_DRIVER_META.getPreferredCollection())
                .setDocumentation(description)
                .putAttribute("uuid", UUID.randomUUID().toString());
            JDBC_DRIVER_META.getCodec().encode(resource, builder);

            context.getConfigurationManager().push(
                List.of(ChangeOperation.newCreateOp(builder.build())));
        }
    }

    private JdbcDriverResource createMySqlJdbcDriver() {
        // A trailing backslash in a text block joins the next line without a newline, so the HTML
        // is a single line.
        String help = """
            <br/>The format of the MySQL connect URL is:<br><code>jdbc:mysql://<b>host</b>:<b>port</b>/<b>database</b></code><br>\
            With the three parameters (in bold) \
            <ul style="list-style-type:none;margin-left:10px;">\
            <li><b>host</b>: The host name or IP address of the database server.</li>\
            <li><b>port</b>: The port that the database server is running on. MySQL default port is <b>3306</b>.</li>\
            <li><b>database</b>: The name of the logical database that you are connecting to on the MySQL server.</li>\
            </ul>""";

        // Default connection properties, joined with semicolons into one string.
        String extra =
            "zeroDateTimeBehavior=CONVERT_TO_NULL" +
            ";connectTimeout=120000" +
            ";socketTimeout=120000" +
            ";useSSL=false" +
            ";allowPublicKeyRetrieval=true" +
            ";rewriteBatchedStatements=true" +
            ";disableMariaDbDriver";

        return new JdbcDriverResource(
            DatabaseVendor.MYSQL,
            DatabaseVendor.MYSQL.name(),
            "com.mysql.cj.jdbc.Driver",
            "jdbc:mysql://localhost:3306/test",
            help,
            extra,
            "There is an extensive list of extra connection properties available for MySQL Connector/J. " +
                "See <a href='http://dev.mysql.com/doc/connectors/en/connector-j-reference-configuration-properties.html'>" +
                "the documentation</a> for a table describing all connection properties.<br>" +
                "A default <tt>serverTimezone</tt> value (taken from the gateway) will be appended to the connection " +
                "string if one is not specified.",
            "SELECT 1");
    }

    private JdbcDriverResource createOracleJdbcDriver() {

        // Help HTML is built by appending pieces in order: intro, format, parameter intro, then
        // the parameter list.
        String oracleUrl = "<br/>The format of the Oracle connect URL is:";
        String oracleFormat = "<code>jdbc:oracle:thin:@<b>host</b>:<b>port</b>:<b>SID</b></code>";
        String oracleParameters = "<br/>With the three parameters (in bold)";

        oracleUrl += "<br/>";

        oracleUrl += oracleFormat;
        oracleUrl += oracleParameters;

        oracleUrl += " <ul style=\"list-style-type:none;margin-left:10px;\">";

        oracleUrl += "<li><b>host</b>: The host name or IP address of the database server.</li>";
        oracleUrl += "<li><b>port</b>: The port that the database server is running on. Oracle's default port is <b>1521</b>.</li>";
        oracleUrl += "<li><b>SID</b>: the system ID that identifies the database to connect to.</li>";
        oracleUrl += "</ul>";

        String extra = "";

        String threadSafe = "";

        return new JdbcDriverResource(
            DatabaseVendor.ORACLE,
            DatabaseVendor.ORACLE.name(),
            "oracle.jdbc.driver.OracleDriver",
            "jdbc:oracle:thin:@localhost:1521:test",
            oracleUrl,
            threadSafe,
            extra,
            "SELECT 1 FROM DUAL");
    }

    private JdbcDriverResource createSqliteJdbcDriver() {

        // Help HTML lists both path styles, the directory placeholders and the in-memory form,
        // appended in that order.
        String sqliteUrl = "<br/>The format of the SQLite connect URL is:<br/>";

        // There are 2 formats for SQLite database URLs.
        String sqliteUrlWin = "<code>jdbc:sqlite:C:/Path/To/File.db</code>";
        String sqliteUrlLinux = "<code>jdbc:sqlite:/path/on/linux/File.db</code>";

        String placeholders = "<br/><br/>Use <code>${data}</code> or <code>${local}</code> as a placeholder for " +
            "the Ignition Gateway's data directory or local directory, respectively, as seen below:";
        String placeholderData = "<code>jdbc:sqlite:${data}/File.db</code>";
        String placeholderLocal = "<code>jdbc:sqlite:${local}/Folder/File.db</code>";

        String usefulTip = "<br/><br/>Use <code>jdbc:sqlite::memory:</code> for a temporary database.<br/>";

        sqliteUrl += sqliteUrlWin;
        sqliteUrl += "<br/>";
        sqliteUrl += sqliteUrlLinux;
        sqliteUrl += placeholders;
        sqliteUrl += "<br/>";
        sqliteUrl += placeholderData;
        sqliteUrl += "<br/>";
        sqliteUrl += placeholderLocal;
        sqliteUrl += usefulTip;

        String extra = "No extra connection parameters are recommended for SQLite";

        String threadSafe = "";

        return new JdbcDriverResource(
            DatabaseVendor.SQLITE,
            DatabaseVendor.SQLITE.name(),
            "org.sqlite.JDBC",
            "jdbc:sqlite:C:/Path/To/File.db",
            sqliteUrl,
            threadSafe,
            extra,
            "SELECT 1");
    }

    /**
     * classNameToDriver only holds drivers that have jar data, filled in createJdbcClassloader, so
     * a jarless driver's class name never blocks others. A name equal to the owning driver's name
     * passes.
     */
    private boolean classNameAlreadyTaken(@NonNull String oldName, @NonNull JdbcDriverResource resource) {
        String driverName = driverHandler.classNameToDriver.get(resource.getClassname());

        return driverName != null && !driverName.equals(oldName);
    }

    // Resource handlers

    private class ConnectionResourceHandler extends NamedResourceHandler<DatabaseConnectionResource> {
        /**
         * Handles connection resources; each add, update or remove is turned into an install or
         * uninstall.
         */
        ConnectionResourceHandler(GatewayContext context) {
            super(context, DatabaseConnectionResource.RESOURCE_TYPE_META);
        }

        @Override
        protected boolean filter(DecodedResource<DatabaseConnectionResource> resource) {
            // Accepts every resource, disabled ones included; DatasourceImpl receives the enabled
            // flag itself.
            return true;
        }

        @Override
        protected void onResourceAdded(DecodedResource<DatabaseConnectionResource> newResource) {
            String name = newResource.name();
            log.debug("New database connection added: {}", name);

            // New connections are tested at once instead of after the 10-second delay used at
            // startup.
            installDatasource(newResource, true);
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<DatabaseConnectionResource> modifiedResource) {
            try {
                String name = modifiedResource.name();

                MDC.put("database", name);

                log.debug("Database connection edited: '{}' (rename={})", name, modifiedResource.isRename());

                // On rename, the old name loses its tags and datasource, and its stored listeners
                // are dropped, since they were keyed to the old name.
                if (modifiedResource.isRename()) {
                    uninstallDatasource(modifiedResource.oldResource().name(), true);
                    datasourceListeners.remove(modifiedResource.oldResource().name().toLowerCase());
                }

                // A datasource already installed under the new name is uninstalled with its tags
                // kept, because the reinstall below reuses them.
                Optional.ofNullable(findForName(name))
                    .ifPresent(oldDatasource -> uninstallDatasource(name, false));

                installDatasource(modifiedResource.newResource(), true);
            }
            finally {
                MDC.remove("database");
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<DatabaseConnectionResource> removedResource) {
            String name = removedResource.name();
            log.debug("Database connection removed: '{}'", name);

            // Tags are removed and stored listeners for the name are dropped, so a later
            // connection with that name starts without them.
            uninstallDatasource(name, true);
            datasourceListeners.remove(removedResource.name().toLowerCase());
        }

        @Override
        protected boolean isRenameAware() {
            return true;
        }
    }

    private class JdbcDriverHandler extends NamedResourceHandler<JdbcDriverResource> {
        /**
         * Static, so it is shared by every handler; keyed by driver class name and read by
         * JdbcDriverRouteCodec.
         */
        private static final ConcurrentHashMap<String, String> DRIVER_VERSION_CACHE = new ConcurrentHashMap<>();

        /**
         * Null until onInitialResources builds the first loader; the AtomicReference lets
         * reloadClassloader swap in a new loader and close the old one.
         */
        private final AtomicReference<NonLockingUrlClassLoader> jdbcClassloader = new AtomicReference<>(null);
        /**
         * Class name to driver name, rebuilt on every loader creation and read by
         * classNameAlreadyTaken.
         */
        private final ConcurrentHashMap<String, String> classNameToDriver = new ConcurrentHashMap<>();

        JdbcDriverHandler(GatewayContext context) {
            super(context, JDBC_DRIVER_META);
        }

        /**
         * Exact, case-sensitive class name match; the first resource found wins.
         */
        private Optional<DecodedResource<JdbcDriverResource>> findDriverByClassname(@NonNull String classname) {
            return getResources().stream()
                .filter(driver ->  classname.equals(driver.config().getClassname()))
                .findFirst();
        }

        /**
         * The loader's parent is the gateway classloader, with a jdbc subfolder of the temp dir as
         * its working directory. From the user lib jdbc folder, only files whose lowercase names
         * contain commons-dbcp2 or commons-pool2 are added.
         */
        private NonLockingUrlClassLoader createJdbcClassloader(List<DecodedResource<JdbcDriverResource>> drivers) throws IOException {
            SystemManager systemManager = context.getSystemManager();

            NonLockingUrlClassLoader classloader =  new NonLockingUrlClassLoader(
                context.getClassLoader(),
                BootstrapFileUtils.getSubDir(systemManager.getTempDir(), "jdbc"),
                "jdbc");

            classloader.addSourceDirectory(BootstrapFileUtils.getSubDir(systemManager.getUserLibDir(), "jdbc"),
                pathname -> pathname.getName().toLowerCase(Locale.ROOT).contains("commons-dbcp2") ||
                           pathname.getName().toLowerCase(Locale.ROOT).contains("commons-pool2"));

            classNameToDriver.clear();

            for (DecodedResource<JdbcDriverResource> driver : drivers) {
                List<String> jarFileNames = driver.resource().getDataKeys().stream().filter(key -> key.endsWith(".jar")).toList();

                // Only drivers with jars claim a class name. A later driver with the same class
                // name is skipped entirely, jars and health check included. Example: drivers A and
                // B both name class X with jars; A is loaded, B is logged and skipped.
                if (!jarFileNames.isEmpty()) {
                    String existing = classNameToDriver.put(driver.config().getClassname(), driver.name());
                    if (existing != null) {
                        log.error("JDBC driver classname '{}' already exists for driver '{}'. The driver '{}' will not be loaded",
                            driver.config().getClassname(), existing, driver.name());
                        continue;
                    }
                }

                // A jar key with no data stream is logged and skipped; the driver's other jars are
                // still added.
                for (String jar : jarFileNames) {
                    Optional<InputStream> jarBytes = driver.resource().getDataStream(jar);

                    if (jarBytes.isEmpty()) {
                        log.warn("Could not find jar file for JDBC driver '{}': '{}'", driver.name(), jar);
                        continue;
                    }

                    InputStream stream = jarBytes.get();
                    try {
                        log.trace("Adding jar file to JDBC classloader: '{}'", jar);
                        classloader.addJarFile(jar, stream);
                    }
                    finally {
                        // The stream is closed whether or not addJarFile succeeds.
                        IOUtils.closeQuietly(stream);
                    }
                }

                // Unregistering first replaces any check left from an earlier loader under the
                // same metric name.
                context.getHealthCheckRegistry().unregister(getMetricName(driver.name()));
                context.getHealthCheckRegistry().register(getMetricName(driver.name()),
                        new DriverStatusHealthCheck(driver.config().getClassname()));
            }

            return classloader;
        }

        /**
         * When a loader already exists and the system property is true, the reload is skipped;
         * otherwise a new loader is built from all current driver resources.
         */
        private void reloadClassloader() {
            if (jdbcClassloader.get() != null && SystemProps.RELOAD_JDBC_CLASSLOADER.getValue()) {
                log.debug("Skipping JDBC classloader re-load due to system property: 'ignition.dev.reloadJdbcClassloader'");
                return;
            }

            log.info("Re-loading JDBC classloader.");

            // Reset the jdbcClassloader object
            try {
                // The new loader is built before the swap, so if creation throws the old loader
                // stays in place and is not closed.
                URLClassLoader oldClassloader = jdbcClassloader.getAndSet(createJdbcClassloader(getResources()));
                if (oldClassloader != null) {
                    oldClassloader.close();
                }
            }
            catch (IOException ex) {
                log.error("Error creating JDBC classloader. Database connectivity may be compromised.", ex);
            }
        }

        /**
         * May return null if the initial loader could not be created.
         */
        NonLockingUrlClassLoader getJdbcClassloader() {
            // No connections can be made unless the manager is running.
            if (!isRunning()) {
                throw new IllegalStateException("DatasourceManager not available.");
            }

            return jdbcClassloader.get();
        }

        /**
         * If creation fails the reference stays null; versions are cached either way.
         */
        protected void onInitialResources(List<DecodedResource<JdbcDriverResource>> resources) {
            try {
                jdbcClassloader.set(createJdbcClassloader(resources));
            }
            catch (IOException ex) {
                log.error("Error creating JDBC classloader. Database connectivity may be compromised.", ex);
            }

            resources.forEach(JdbcDriverHandler::cacheDriverVersion);
        }

        protected void onResourceAdded(DecodedResource<JdbcDriverResource> newResource) {
            // updateAllConnections() reloads the classloader and closes the old one.
            cacheDriverVersion(newResource);
            updateAllConnections();
        }

        /**
         * The old class name's version is removed first because an update may change the class
         * name.
         */
        protected void onResourceUpdated(ModifiedResource<JdbcDriverResource> modifiedResource) {
            DRIVER_VERSION_CACHE.remove(modifiedResource.oldResource().config().getClassname());
            cacheDriverVersion(modifiedResource.newResource());
            updateAllConnections();
        }

        /**
         * Connections are rebuilt without the removed driver before its health check is
         * unregistered.
         */
        protected void onResourceRemoved(DecodedResource<JdbcDriverResource> removedResource) {
            DRIVER_VERSION_CACHE.remove(removedResource.config().getClassname());
            updateAllConnections();
            context.getHealthCheckRegistry().unregister(getMetricName(removedResource.name()));
        }

        /**
         * Only the first key ending in .jar is read. Implementation-Version is checked before
         * Bundle-Version; no manifest, neither attribute or an IOException all give null.
         */
        private static @Nullable String readJarVersion(Resource resource) {
            return resource.getDataKeys().stream()
                .filter(k -> k.endsWith(".jar"))
                .findFirst()
                .flatMap(resource::getDataStream)
                .map(resourceStream -> {
                    // Both the resource stream and the JarInputStream over it are closed by
                    // try-with-resources.
                    try (var inputStream = resourceStream;
                         var jar = new JarInputStream(inputStream)) {
                        var manifest = jar.getManifest();

                        if (manifest != null) {
                            for (String attribute : new String[]{ Attributes.Name.IMPLEMENTATION_VERSION.toString(), "Bundle-Version" }) {
                                var value = manifest.getMainAttributes().getValue(attribute);

                                if (value != null) {
                                    return value;
                                }
                            }
                        }

                        return null;
                    }
                    catch (IOException e) {
                        LogUtil.getLogger(LOGGER_MANAGER_PREFIX)
                            .debugf("Failed to read version from JAR file for '%s'", resource.getResourcePath(), e);
                        return null;
                    }
                }).orElse(null);
        }

        private static void cacheDriverVersion(DecodedResource<JdbcDriverResource> decoded) {
            String classname = decoded.config().getClassname();

            // An empty class name gives no usable cache key, so nothing is cached.
            if (classname.isEmpty()) {
                // nothing to key the cache on
                return;
            }

            String version = readJarVersion(decoded.resource());
            // When no version is found any stale entry is removed, so the codec never shows a
            // version from an older jar.
            if (version != null) {
                DRIVER_VERSION_CACHE.put(classname, version);
            }
            else {
                DRIVER_VERSION_CACHE.remove(classname);
            }
        }

        /**
         * Every connection is uninstalled before the loader swap so none keeps using the loader
         * that is about to close. Tags are kept and connections come back with an immediate test.
         */
        void updateAllConnections() {
            consumeConnectionResources(connection -> uninstallDatasource(connection.name(), false));

            // Re-stage the jdbcClassloader
            reloadClassloader();

            // Now reinstall all database connections
            consumeConnectionResources(connection -> installDatasource(connection, true));
        }

        private void consumeConnectionResources(Consumer<DecodedResource<DatabaseConnectionResource>> consumer) {
            // Reads the connection handler through the outer instance, since this handler manages
            // drivers only.
            DatasourceManagerImpl.this.connectionHandler.getResources().forEach(consumer);
        }

        private static String getMetricName(String name) {
            // Example: "X" gives "database-driver.X.status", matching the instance health check
            // pattern in JDBC_DRIVER_META.
            return "%s.%s.status".formatted("database-driver", name);
        }
    }

    /**
     * Reports a driver healthy while its class can be loaded from the current JDBC loader.
     */
    private class DriverStatusHealthCheck extends HealthCheck {

        private final String className;

        DriverStatusHealthCheck(String className) {
            this.className = className;
        }

        @Override
        protected Result check() {
            if (validateJdbcDriverClassLoaded(className)) {
                return Result.healthy("Installed");
            }

            return Result.unhealthy(BundleUtil.i18n("Config.Database.Drivers.DriverStatus.Error"));
        }
    }

    private class TranslatorHandler extends NamedResourceHandler<DbTranslatorResource> {
        TranslatorHandler(GatewayContext context) {
            // Uses the constructor that takes the configuration and redundancy managers instead of
            // the gateway context.
            super(context.getConfigurationManager(), context.getRedundancyManager(), TRANSLATOR_META);
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<DbTranslatorResource> modifiedResource) {
            String name = modifiedResource.name();

            connectionHandler.getResources().stream()
                .filter(datasource -> datasource.config().getTranslator() != null &&
                    datasource.config().getTranslator().equals(name))
                .forEach(datasource -> {
                    DatasourceImpl ds = findForName(datasource.name());
                    if (ds != null) {
                        log.info("Updating database connection '{}' to use new definition of translator '{}'", datasource.name(), name);

                        ds.setTranslator(new DefaultDBTranslator(modifiedResource.newResource().config()));
                    }
                });
        }

        @Override
        protected void onResourceRemoved(DecodedResource<DbTranslatorResource> removedResource) {
            connectionHandler.getResources().stream()
                .filter(datasource -> removedResource.name().equals(datasource.config().getTranslator()))
                .forEach(datasource -> {
                    DatasourceImpl ds = findForName(datasource.name());
                    if (ds != null) {
                        log.info("Defaulting database connection '{}' to default translator; translator '{}' was removed.", datasource.name(), removedResource.name());

                        ds.setTranslator(new DefaultDBTranslator());
                    }
                });
        }

        /**
         * Looks up the translator resource named after the vendor enum; if none exists one is
         * created and pushed.
         */
        public DbTranslatorResource getOrCreate(DatabaseVendor vendor) {
            return findResource(vendor.name())
                .map(DecodedResource::config)
                .orElseGet(() -> createDefaultTranslator(vendor));
        }

        /**
         * A failed push is only logged; the in-memory translator is still returned.
         */
        private DbTranslatorResource createDefaultTranslator(DatabaseVendor vendor) {
            DbTranslatorResource translator = DbTranslatorResource.createForVendor(vendor);

            try {
                ResourceBuilder resource = Resource.newBuilder()
                    .setResourceCollectionName(TRANSLATOR_META.getPreferredCollection())
                    .setResourcePath(DbTranslatorResource.RESOURCE_TYPE.childPath(vendor.name()))
                    .putAttribute("uuid", UUID.randomUUID().toString());

                TRANSLATOR_META.getCodec().encode(translator, resource);

                configManager.push(List.of(
                    ChangeOperation.newCreateOp(LastModification.update(resource.build(), "default"))));
            }
            catch (PushException ex) {
                log.warn("Unable to create default db translator resource.", ex);
            }

            return translator;
        }
    }

    /**
     * Runs each datasource's validation test on its own two-thread execution manager, one task per
     * datasource name.
     */
    private class FaultedDatasourceRetryer {

        private final static String OWNER = "Connection Validation";

        private final LoggerEx log = LogUtil.getLogger(LOGGER_MANAGER_PREFIX + ".FaultedRetryDaemon");

        private final ExecutionManager execution;

        public FaultedDatasourceRetryer() {
            this.execution = context.createExecutionManager(
                "Database Connection Validator",
                2,
                TPC.newThreadFactory("gateway-db-connection-validator", "Database"));
        }

        public void shutdown() {
            execution.shutdown();
        }

        public void register(DatasourceImpl datasource, int initialDelay) {
            // The validation sleep time, in ms, is both the logged interval and the task rate.
            log.debugf("Registering datasource \"%s\" at validation interval: %dms",
                datasource.getName(), datasource.getValidationSleepTime());

            Runnable command = newRetryRunnable(datasource);

            int rate = (int) datasource.getValidationSleepTime();
            // With no delay the task is registered without an initial delay; otherwise the first
            // run waits initialDelay ms.
            if (initialDelay <= 0) {
                execution.register(OWNER, datasource.getName(), command, rate);
            }
            else {
                execution.registerWithInitialDelay(OWNER, datasource.getName(), command, rate, initialDelay);
            }
        }

        public void unregister(DatasourceImpl datasource) {
            log.debugf("Un-registering datasource \"%s\"", datasource.getName());
            execution.unRegister(OWNER, datasource.getName());
        }


        /**
         * A disabled datasource is skipped on every tick, but its task stays scheduled until it is
         * unregistered.
         */
        private Runnable newRetryRunnable(DatasourceImpl datasource) {
            return () -> {
                if (datasource.getStatus() == DatasourceStatus.DISABLED) {
                    return;
                }

                try {
                    MDC.put("database", datasource.getName());
                    long start = System.currentTimeMillis();
                    log.debugf("Running test for datasource \"%s\" (Current status = %s)", datasource.getName(), datasource.getStatus());
                    datasource.runTest();
                    log.debugf("Completed test for datasource \"%s\" in %s, status is now: %s", datasource.getName(), FormatUtil.formatDurationSince(start), datasource.getStatus());
                }
                finally {
                    MDC.remove("database");
                }
            };
        }
    }


    /**
     * Periodically rolls back and closes transactions that have exceeded their inactivity timeout.
     */
    private class TransactionTimeoutDaemon implements Runnable {

        Logger log = LoggerFactory.getLogger(LOGGER_MANAGER_PREFIX + ".TxTimeoutDaemon");

        @Override
        public void run() {

            // Iterating a ConcurrentHashMap tolerates the removals Transaction.close makes during
            // the loop.
            for (Transaction t : transactions.values()) {
                log.debug("Checking transaction '{}' for timeout...", t.getId());
                if (t.isTimeoutExpired()) {
                    try {
                        log.warn("Transaction '{}' being closed due to inactivity timeout. Make sure you close your transactions.", t.getId());
                        // Rollback errors are swallowed so close still runs; only an SQLException
                        // from close reaches the warning below.
                        rollbackTransaction(t);
                        t.close();
                    }
                    catch (SQLException e) {
                        log.warn("Transaction '{}' threw an error while being closed.", t.getId(), e);
                    }
                }
            }

        }

        private void rollbackTransaction(Transaction t) {
            try {
                t.rollback();
            }
            catch (Exception e) { // also catch RuntimeExceptions so the daemon keeps running
                // Ignore
            }
        }
    }


    /**
     * Only these four levels are accepted; TRANSACTION_NONE and any other int are rejected in the
     * Transaction constructor.
     */
    private static final List<Integer> ALLOWED_TX_ISOLATION_LEVELS = Arrays.asList(
        Connection.TRANSACTION_READ_COMMITTED,
        Connection.TRANSACTION_READ_UNCOMMITTED,
        Connection.TRANSACTION_REPEATABLE_READ,
        Connection.TRANSACTION_SERIALIZABLE);

    /**
     * This represents a database transaction - a set of statements that are
     * issued on the same connection that autocommit is disabled on.
     */
    private class Transaction {

        private final String id;
        private final String datasource;
        private final int isolationLevel;
        private final long timeout;

        /**
         * Connection and closed are guarded by the synchronized methods; lastUsed is volatile
         * because the timeout daemon reads it without the lock.
         */
        private SRConnection connection;
        private volatile long lastUsed = System.currentTimeMillis();
        private boolean closed = false;

        Transaction(String id, String datasource, int isolationLevel, long timeout) throws SQLException {
            this.id = id;
            this.datasource = datasource;
            this.isolationLevel = isolationLevel;
            this.timeout = timeout;

            if (!ALLOWED_TX_ISOLATION_LEVELS.contains(isolationLevel)) {
                throw new SQLException("Illegal value for isolationLevel: " + isolationLevel);
            }
        }

        /**
         * The connection is opened lazily, with auto-commit off before the isolation level is set,
         * so every statement stays in one transaction until commit or rollback.
         */
        public synchronized SRConnection getConnection() throws SQLException {
            if (closed) {
                throw new SQLException("Transaction is closed.");
            }

            if (connection == null) {
                connection = DatasourceManagerImpl.this.getConnection(datasource);
                connection.setAutoCommit(false);
                connection.setTransactionIsolation(isolationLevel);
            }
            touch();
            return connection;
        }

        public void touch() {
            lastUsed = System.currentTimeMillis();
        }

        public String getId() {
            return id;
        }

        /**
         * finally marks the transaction closed and removes it from the map even when closing the
         * connection throws.
         */
        public synchronized void close() throws SQLException {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            finally {
                connection = null;
                transactions.remove(id);
                closed = true;
            }
        }

        /**
         * Touching before and after means a long commit does not count as idle time. With no
         * connection and not closed, the call is a no-op.
         */
        public synchronized void commit() throws SQLException {
            if (connection != null) {
                touch();
                connection.commit();
                touch();
            }
            else if (closed) {
                throw new SQLException("Transaction is closed.");
            }
        }

        public synchronized void rollback() throws SQLException {
            if (connection != null) {
                touch();
                connection.rollback();
                touch();
            }
            else if (closed) {
                throw new SQLException("Transaction is closed.");
            }
        }

        /**
         * Example: timeout 100 ms and last use at time t; at t+100 it is not yet expired, at t+101
         * it is.
         */
        public boolean isTimeoutExpired() {
            return System.currentTimeMillis() - lastUsed > timeout;
        }
    }


    /**
     * Publishes per-datasource status tags under Database/<name>/, created the first time a
     * datasource is set up or updated.
     */
    protected class DatasourceStatusTagProvider extends AbstractGWSubStatusTagManager {

        /**
         * Formatted with the datasource name by path(), so "X" gives Database/X/ and, for CONNS,
         * Database/X/ActiveConnections.
         */
        protected static final String BASE = "Database/%s/";
        protected static final String CONNS = BASE + "ActiveConnections";
        protected static final String CONN_SAT = BASE + "ConnectionSaturation";
        protected static final String QUERY_THRU = BASE + "QueriesPerSecond";
        protected static final String QUERY_AVGTIME = BASE + "AvgQueryTime";
        protected static final String STAT_AVAILABLE = BASE + "Available";
        protected static final String STAT_AVAILABLE_FAILOVER = BASE + "AvailableThroughFailover";

        /**
         * Lowercase names whose tags are already configured, so setupDS configures each name only
         * once.
         */
        private final Set<String> configuredDS = new HashSet<>();

        @Override
        protected void setupTags() {
            // we wait to set up DS status tags until a datasource is set up
        }

        private String path(String base, String name) {
            return String.format(base, name);
        }

        /**
         * Exceptions are caught and logged so a failure does not escape the scheduled refresh
         * task.
         */
        public void refresh() {
            try {
                if (DatasourceManagerImpl.this.isRunning()) {
                    for (DatasourceImpl datasource : sourceMap.values()) {
                        updateDS(datasource);
                    }
                }
            }
            catch (Exception e) {
                getLogger().error("Error updating datasource status tags.", e);
            }
        }

        public void refresh(Datasource ds) {
            updateDS(ds);
        }

        public void setupDS(Datasource ds) {
            try {
                if (mgr().isRunning()) {
                    String n = ds.getName();
                    String key = StringUtils.lowerCase(n);

                    // The configured check uses the lowercase name, but tag paths use the name as
                    // given.
                    if (!configuredDS.contains(key)) {
                        configuredDS.add(key);

                        cfg(path(CONNS, n), DataType.Int4);
                        cfg(path(CONN_SAT, n), DataType.Float8);
                        cfg(path(QUERY_THRU, n), DataType.Int4);
                        cfg(path(QUERY_AVGTIME, n), DataType.Int4);
                        cfg(path(STAT_AVAILABLE, n), DataType.Boolean);
                        cfg(path(STAT_AVAILABLE_FAILOVER, n), DataType.Boolean);
                    }
                }
            }
            catch (Exception e) {
                getLogger().error("Error configuring datasource status tags.", e);
            }
        }

        /**
         * Removing the BASE path drops the whole Database/<name>/ folder, and the name is
         * forgotten so a reinstall configures its tags again.
         */
        public void removeDS(String name) {
            try {
                MDC.put("database", name);

                configuredDS.remove(StringUtils.lowerCase(name));
                mgr().removeTag(path(BASE, name));
            }
            catch (Exception e) {
                getLogger().error("Error removing datasource status tags.", e);
            }
            finally {
                MDC.remove("database");
            }
        }

        /**
         * setupDS is called on every update, so tags exist even for datasources installed before
         * the provider was running.
         */
        protected void updateDS(Datasource datasource) {
            try {
                String n = datasource.getName();

                if (mgr().isRunning()) {
                    setupDS(datasource);

                    int active = datasource.getActiveConnections();
                    StatMetric sm = datasource.getStatistics();
                    DatasourceStatus stat = datasource.getStatus();
                    DatasourceStatus extendedStat = datasource.getExtendedStatus();

                    val(path(CONNS, n), active);
                    // Saturation is active connections over maximum connections as a double: 3
                    // active of 10 gives 0.3.
                    val(path(CONN_SAT, n), active / (double) datasource.getMaxConnections());
                    // Throughput and average query time are floored at 0 before being written.
                    val(path(QUERY_THRU, n), Math.max(0, sm.getThroughput()));
                    val(path(QUERY_AVGTIME, n), Math.max(0, sm.getAvg()));
                    val(path(STAT_AVAILABLE, n), stat == DatasourceStatus.VALID);
                    // Available shows only this datasource's own status; AvailableThroughFailover
                    // uses the extended status that follows failover.
                    val(path(STAT_AVAILABLE_FAILOVER, n), extendedStat == DatasourceStatus.VALID);
                }
                else {
                    getLogger().trace("Won't update system tags- underlying tag provider not running.");
                }
            }
            catch (Exception e) {
                getLogger().error("Error updating datasource status tag values.", e);
            }
        }

        @Override
        protected Logger getLogger() {
            return LoggerFactory.getLogger(LOGGER_ROOT + "StatusTagProvider");
        }
    }
}
