/*
 * Builds and runs tags whose value comes from a SQL query held in an expression. create parses the
 * configured query text into an Expression and wraps it in a DBTagActor, or returns an
 * ErrorValueActor if parsing fails. Each actor runs on a scheduled thread pool keyed by its
 * datasource. That pool is created on first use, shared by every actor that resolves to the same
 * key, and stopped by shutdown. On each run the actor evaluates the expression to get the query,
 * borrows a connection, chooses update, dataset or scalar execution, and always closes the
 * connection. Redundancy events flip providerActive, which decides whether the actor may be
 * scheduled at all.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.db;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.datasource.DatasourceMeta;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractExpressionActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractTagTypeValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.ErrorValueActor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderLifecycleEvent;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

/**
 * TagType for database query tags.
 */
public class DBTagActorFactory extends AbstractTagTypeValueActorFactory {
    /**
     * Delay in milliseconds before a single retry, used only when an event-driven tag fails to get
     * a connection.
     */
    private static final int FAULTED_RETRY_TIME = SystemProps.TAG_DB_FAULTED_RETRY_TIME.getValue();

    /**
     * Pool size used for a datasource pool unless a per-pool system property overrides it.
     */
    private static final int DB_TAGS_THREAD_POOL_SIZE_DEFAULT = SystemProps.TAG_DB_THREAD_POOL_SIZE.getValue();

    /**
     * MDC key that holds the tag path while create parses the query, so log lines from parsing
     * carry the path.
     */
    public static final String DB_MDC_KEY = "db-tag";

    /**
     * Maps a datasource name, or "<default>", to its pool; computeIfAbsent on this concurrent map
     * creates at most one pool per key even under concurrent calls.
     */
    private final ConcurrentHashMap<String, ScheduledThreadPoolExecutor> exprExecutors = new ConcurrentHashMap<>();

    private StringParser parser = new StringParser();

    private static final Set<Property<?>> RELEVANT_PROPS = Sets.newHashSet(
        DBTagTypeProperties.Query,
        DBTagTypeProperties.QueryType,
        DBTagTypeProperties.QueryDatasource,
        WellKnownTagProps.DataType,
        WellKnownTagProps.TagGroup,
        WellKnownTagProps.ExecutionMode,
        WellKnownTagProps.ExecutionRate
    );

    public DBTagActorFactory() {
        super("db");
    }

    /**
     * The browse value is the query property's display value, which may come from a binding.
     */
    public QualifiedValue getBrowseValue(PropertySet config) {
        return PropertyUtils.getPotentiallyBoundDisplayValue(config, DBTagTypeProperties.Query);
    }

    /**
     * Runs the actor once, as soon as a pool thread is free. Does nothing when the actor has no
     * NodeContext.
     */
    protected void scheduleSingleExecution(DBTagActor actor) {
        NodeContext context = actor.getContext();
        if (context == null) {
            return;
        }

        getLogger().tracef("Scheduling single execution for db tag: %s", context.getPath());
        getScheduledExecutor(actor).execute(actor);
    }

    /**
     * The first run waits one full delay, and each later run starts rateMillis after the previous
     * one finishes. For example, 5000 ms gives a run at 5 s, then 5 s after each completion.
     */
    protected ScheduledFuture<?> scheduleFixedDelayExecution(DBTagActor actor, long rateMillis) {
        return getScheduledExecutor(actor).scheduleWithFixedDelay(actor, rateMillis, rateMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * One-shot run after FAULTED_RETRY_TIME ms, not a repeating schedule.
     */
    protected void scheduleRetry(DBTagActor actor) {
        getLogger().tracef(
            "Scheduling execution retry for db tag: %s in %s ms", 
            actor.getContext().getPath(), 
            FAULTED_RETRY_TIME
        );
        getScheduledExecutor(actor).schedule(actor, FAULTED_RETRY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Get or create a scheduled thread pool executor for the given actor's target datasource.
     * Each datasource gets its own thread pool.
     */
    private ScheduledThreadPoolExecutor getScheduledExecutor(DBTagActor actor) {
        // Resolved by name, or the provider's default when the name is blank, so the pool follows
        // the datasource as it resolves now.
        Datasource targetDatasource = actor.getDatasource();

        // Use datasource name as key, or "<default>" for default datasource
        String datasourceName = targetDatasource != null ? targetDatasource.getName() : "";
        // A null datasource yields an empty name, so an unresolvable named datasource shares the
        // "<default>" pool. For example, "Prod_DB" gives key "Prod_DB" and prefix
        // "db-tag-threads-prod_db".
        String executorKey = datasourceName.isBlank() ? "<default>" : datasourceName;

        // Create a descriptive thread name prefix that includes the datasource
        String threadNamePrefix = datasourceName.isBlank() ?
            "db-tag-threads" :
            "db-tag-threads-" + datasourceName.toLowerCase();

        // Check for datasource-specific thread pool size override
        int threadPoolSize = Integer.parseInt(
            System.getProperty(String.format("ignition.tags.%s", threadNamePrefix.replace("-", "_")), 
            String.valueOf(DB_TAGS_THREAD_POOL_SIZE_DEFAULT))
        );

        return exprExecutors.computeIfAbsent(executorKey, k -> {
            getLogger().debugf("Creating new db tag thread pool with prefix '%s'", threadNamePrefix);
            return new ScheduledThreadPoolExecutor(
                threadPoolSize,
                new NamedThreadFactory(threadNamePrefix, true)
            );
        });
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running queries and drops queued runs; the entries stay in the
        // map.
        exprExecutors.forEach((dataSourceName, exprExecutor) -> exprExecutor.shutdownNow());
        super.shutdown();
    }

    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        // Adds RELEVANT_PROPS to the set the base factory treats as key properties.
        properties.addAll(RELEVANT_PROPS);
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel m) {
        super.configureTagModel(m);

        // Query, datasource, query type and execution mode only apply when the value source is
        // "db".
        m.addDependantProperties(
            WellKnownTagProps.ValueSource,
            "db",
            DBTagTypeProperties.Query,
            DBTagTypeProperties.QueryDatasource,
            DBTagTypeProperties.QueryType,
            WellKnownTagProps.ExecutionMode
        );

        // The execution rate only matters in FixedRate mode.
        m.addDependantProperties(
            WellKnownTagProps.ExecutionMode,
            TagExecutionMode.FixedRate,
            WellKnownTagProps.ExecutionRate
        );

        // The allowed datasources are the names known when the model is configured. The raw List
        // cast is needed because setAllowedValues expects the property's value type.
        m.setAllowedValues(
            DBTagTypeProperties.QueryDatasource,
            (List) getContext().getDatasourceManager()
                .getDatasources()
                .stream()
                .map(DatasourceMeta::getName)
                .collect(Collectors.toList())
        );
    }

    /**
     * A null query becomes an empty string, so the parser always gets text.
     */
    public TagActor create(NodeContext context, PropertySet config)
        throws ConfigurationException {
        TagActor ret = null;
        MDC.put(DB_MDC_KEY, context.getPath());
        try {
            Expression expr = parser.parse(
                StringUtils.defaultString(config.getOrDefault(DBTagTypeProperties.Query)),
                context.getExpressionParseContext()
            );
            ret = new DBTagActor(expr, config);
        } catch (Exception e) {
            getLogger().debug("Error parsing expression", e);
            // Any exception, not only parse errors, yields an ErrorValueActor with
            // configuration-error quality instead of propagating.
            ret = new ErrorValueActor(QualityCode.Error_Configuration, "Parse Error", e.getMessage());
        }
        MDC.remove(DB_MDC_KEY);
        return ret;
    }

    /**
     * Actor for one tag. It holds its query type, datasource name and data type, updates them in
     * place where it can, and runs the query on the factory's per-datasource pools.
     */
    protected class DBTagActor extends AbstractExpressionActor implements Diagnosable {
        SQLQueryType queryType;
        String datasourceName;
        DataType dataType;
        /**
         * Volatile because lifecycle events write it while scheduling threads read it.
         */
        private volatile boolean providerActive = true; // Track provider state

        public DBTagActor(Expression expr, PropertySet config) {
            super(expr, DBTagActorFactory.this.getTagTypeId());
            // Defaults to Int4 and AutoDetect; a null datasource name means the provider's default
            // datasource.
            dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            queryType = config.getNonNull(DBTagTypeProperties.QueryType, SQLQueryType.AutoDetect);
            datasourceName = config.get(DBTagTypeProperties.QueryDatasource);
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
            // Store initial provider state
            ProviderContext providerContext = context.getProviderContext();
            // A missing provider context counts as active. This is set before super.initialize so
            // that any scheduling the base class starts already sees the provider state.
            providerActive = providerContext == null || providerContext.isActive();

            super.initialize(context, config);
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            try {
                Datasource ds = getDatasource();
                if (ds == null) {
                    sample.addError("Datasource Status", "The specified datasource is not available.");
                } else {
                    DatasourceStatus status = ds.getExtendedStatus();
                    // VALID is reported as INFO; every other status is reported as WARN.
                    sample.addMessage("Datasource Status", status.name(),
                        status == DatasourceStatus.VALID ? DiagnosticsSample.DiagnosticLevel.INFO
                            : DiagnosticsSample.DiagnosticLevel.WARN);
                }

            } catch (Exception e) {
                // Failures are logged only; the sample keeps whatever was added before the
                // failure.
                getLogger().error("Error retrieving diagnostics.", e);
            }
        }

        @Override
        public ActorClassification actorClassification() {
            return DBTagActorFactory.this.getActorClassification();
        }

        @Override
        protected void attemptTimingConfiguration(NodeContext context, VersionedPropertySet config) {
            // Rebuilds the schedule only when a property that affects timing or the target pool
            // changed.
            if (PropertyUtils.anyModified(
                config,
                DBTagTypeProperties.QueryDatasource,
                WellKnownTagProps.TagGroup,
                WellKnownTagProps.ExecutionMode,
                WellKnownTagProps.ExecutionRate)) {
                setupExecutionSchedule(context, config);
            }
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Returning false refuses in-place reconfiguration: query, data type and path are
            // fixed when the actor is built, as is the check that the config still belongs to this
            // factory.
            if (!DBTagActorFactory.this.isApplicable(config) || PropertyUtils.anyModified(
                config,
                DBTagTypeProperties.Query,
                WellKnownTagProps.DataType,
                WellKnownTagProps.Path)) {
                return false;
            }

            // Set when a change alters how the next run behaves, so an event-driven tag can run
            // again right away.
            boolean maybeExec = false;

            if (config.isModified(DBTagTypeProperties.QueryDatasource)) {
                datasourceName = config.get(DBTagTypeProperties.QueryDatasource);
                maybeExec = true;
            }
            if (config.isModified(DBTagTypeProperties.QueryType)) {
                queryType = config.getNonNull(DBTagTypeProperties.QueryType, SQLQueryType.AutoDetect);
                maybeExec = true;
            }

            attemptTimingConfiguration(context, config);

            // Only event-driven tags get an immediate run here; fixed-rate tags pick up the change
            // on their next tick.
            if (maybeExec && config.getOrDefault(WellKnownTagProps.ExecutionMode) == TagExecutionMode.EventDriven) {
                scheduleSingleExecution();
            }

            return true;
        }

        @Override
        public LoggerEx getLogger() {
            return DBTagActorFactory.this.getLogger();
        }

        @Override
        protected void scheduleSingleExecutionInternal() {
            DBTagActorFactory.this.scheduleSingleExecution(this);
        }

        @Override
        protected boolean tryToSchedule() {
            // Check if provider is active before attempting to schedule
            if (!providerActive) {
                // A passive provider blocks every scheduling attempt.
                return false;
            }

            return super.tryToSchedule();
        }

        @Override
        protected ScheduledFuture<?> scheduleFixedDelayExecution(Long rateMillis) {
            return DBTagActorFactory.this.scheduleFixedDelayExecution(this, rateMillis);
        }

        @Override
        protected void setupExecutionSchedule(NodeContext context, PropertySet config) {
            // Only setup if we have an active provider
            if (!providerActive) {
                getLogger().tracef("Provider is not active, deferring scheduling for db tag: %s",
                    getContext() != null ? getContext().getPath() : "unknown");
                // Any existing schedule is cancelled so a passive node stops running queries
                // instead of keeping its old schedule.
                cancelExecutionSchedule();
                return;
            }

            super.setupExecutionSchedule(context, config);
        }

        @Override
        public void onProviderLifecycleChanged(ProviderLifecycleEvent event) {
            // Handle active/passive state changes
            if (event instanceof ProviderLifecycleEvent.RedundancyStateChanged stateChanged) {
                // Updated before the handlers run, since setupExecutionSchedule and tryToSchedule
                // read it.
                providerActive = stateChanged.isActive();

                if (stateChanged.becameActive()) {
                    // Provider became active - enable execution
                    handleBecameActive();
                } else if (stateChanged.becameInactive()) {
                    // Provider became passive - disable execution
                    handleBecameInactive();
                }
            }
        }

        /**
         * Handle when the provider becomes inactive - cancel scheduled execution.
         */
        private void handleBecameInactive() {
            cancelExecutionSchedule();
        }

        /**
         * Handle when the provider becomes active - restart execution per configured mode.
         */
        private void handleBecameActive() {
            NodeContext context = getContext();
            if (context != null && context.getPropertyModel() != null) {
                // Rebuilds the schedule from the node's current property model, then forces one
                // run so the value is fresh rather than left from the passive period.
                setupExecutionSchedule(context, context.getPropertyModel());

                // Trigger an initial evaluation when becoming active
                // so the tag has a current value
                scheduleSingleExecution();
            }
        }

        @Override
        protected QualifiedValue runInternal() throws Exception {
            QualifiedValue qv = null;
            Object queryResult = null;
            SRConnection conn = null;

            try {
                Expression e = expr.get();
                if (e == null) {
                    // A cleared expression returns an error-quality value instead of throwing.
                    return QualityCode.Error_TagExecution.derive("Tried to execute shut-down expression").toValue();
                }
                QualifiedValue toRun = e.execute();
                // The query is the string form of the expression's result, so bindings inside the
                // query are resolved before each run.
                final String query = toRun.getValue().toString();

                try {
                    conn = getConnection();

                } catch (java.sql.SQLException ex) {
                    // Only event-driven tags schedule a retry, because fixed-rate tags run again
                    // on their own schedule. The exception is still rethrown so this run fails.
                    if (isEventDriven()) {
                        getLogger().debugf(
                            "[%s] Error retrieving connection for event driven tag, will retry in %s ms",
                            this,
                            FAULTED_RETRY_TIME
                        );
                        DBTagActorFactory.this.scheduleRetry(this);
                    }
                    throw ex;
                }

                // Update always runs an update; AutoDetect runs one only when DBUtilities
                // classifies the text as data manipulation; any other query type reads. For
                // example, AutoDetect with an UPDATE statement classified as DML returns the
                // update result.
                final boolean shouldExec = SQLQueryType.Update == queryType
                    || (SQLQueryType.AutoDetect == queryType && DBUtilities.isDataManipulationQuery(query));

                if (shouldExec) {
                    queryResult = conn.runUpdateQuery(query);
                } else if (dataType.isArray()) {
                    queryResult = conn.runQuery(query);
                    if (queryResult != null) {
                        queryResult = new BasicDataset((Dataset) queryResult);
                    }
                } else {
                    queryResult = conn.runScalarQuery(query);
                }

                qv = new BasicQualifiedValue(queryResult);

            } finally {
                // Runs on success and failure alike, so no path leaks the borrowed connection.
                closeConnection(conn);
            }

            return qv;
        }

        protected Datasource getDatasource() {
            Datasource ret = null;

            // A blank name falls back to the provider's default datasource.
            if (!StringUtils.isBlank(datasourceName)) {
                ret = getContext().getProviderContext()
                    .getGatewayContext()
                    .getDatasourceManager()
                    .getDatasource(datasourceName);

            } else {
                ret = getContext().getProviderContext()
                    .getDefaultDatasource();
            }

            return ret;
        }

        protected SRConnection getConnection() throws SQLException {
            SRConnection conn = null;
            try {
                Datasource ds = getDatasource();
                // IllegalArgumentException from the lookup leaves conn null, which becomes the
                // SQLException below.
                conn = ds == null ? null : ds.getConnection();
            } catch (IllegalArgumentException e) {
                // do nothing.
            }

            if (conn == null) {
                String msg;

                // The message separates a missing default datasource from a named one that does
                // not exist.
                if (StringUtils.isBlank(datasourceName)) {
                    msg = "A default database has not been set for this Tag provider.";
                } else {
                    msg = String.format("The database connection '%s' does not exist.", datasourceName);
                }

                throw new SQLException(msg);
            }

            return conn;
        }

        protected void closeConnection(SRConnection conn) {
            if (conn != null) {
                try {
                    // Close failures are ignored so they don't replace the query result or the
                    // original exception.
                    conn.close();
                } catch (Exception e) {
                    // failures on close are ignored
                }
            }
        }
    }
}
