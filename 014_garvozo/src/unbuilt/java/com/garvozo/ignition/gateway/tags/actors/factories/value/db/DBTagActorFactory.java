/*
 * Builds tag actors whose value comes from a SQL query. create parses the configured query text as
 * an expression. Each DBTagActor run evaluates that expression to get the SQL string, takes a
 * connection from the named datasource or the provider's default one, runs the query as an update,
 * dataset or scalar query, and closes the connection. All runs use one scheduled pool owned by the
 * factory, which each actor reaches through its scheduling hooks for single, fixed-delay and
 * 30-second retry runs. attemptConfiguration lets an existing actor take new datasource, query
 * type and timing settings in place, and shutdown stops the pool at once.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.db;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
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
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

public class DBTagActorFactory extends AbstractTagTypeValueActorFactory {

    // How long to wait before attempting re-execution of a tag that
    // failed to acquire its datasource connection
    private static final int FAULTED_RETRY_TIME = 30 * 1000;
    /**
     * Key under which create puts the tag path into the logging MDC, so log lines written while
     * the query is parsed carry the path of the tag.
     */
    public static final String DB_MDC_KEY = "db-tag";


    /**
     * Shared by every actor of this factory. Its size comes from the system property
     * ignition.tags.db_tag_threads and defaults to 3; a non-numeric value makes Integer.parseInt
     * throw inside the constructor.
     */
    private final ScheduledExecutorService exprExecutor;

    /**
     * One parser instance serves every create call; each call passes the node's own parse context.
     */
    private StringParser parser = new StringParser();

    /**
     * Handed to the base class through configureKeyProperties.
     */
    private static final Set<Property<?>> RELEVANT_PROPS  = Sets.newHashSet(
        DBTagTypeProperties.Query, DBTagTypeProperties.QueryType, DBTagTypeProperties.QueryDatasource,
        WellKnownTagProps.DataType, WellKnownTagProps.TagGroup, WellKnownTagProps.ExecutionMode,
        WellKnownTagProps.ExecutionRate
    );


    public DBTagActorFactory() {
        super("db");
        exprExecutor =  Executors.newScheduledThreadPool(
            Integer.parseInt(System.getProperty("ignition.tags.db_tag_threads", "3")),
            new NamedThreadFactory("db-tag-threads",true));
    }


    @Override
    public QualifiedValue getBrowseValue(PropertySet config) {
        // Shows the query text, which may be bound, as the tag's browse value.
        return PropertyUtils.getPotentiallyBoundDisplayValue(config,DBTagTypeProperties.Query);
    }


    protected void scheduleSingleExecution(DBTagActor actor) {
        getLogger().tracef("Scheduling single execution for db tag: %s", actor.getContext().getPath());
        // Queued for immediate execution with no delay.
        exprExecutor.execute(actor);
    }

    protected ScheduledFuture scheduleFixedDelayExecution(DBTagActor actor, long rateMillis) {
        // The first run starts after one full period, and each later run starts rateMillis after
        // the previous one ends. For example, a 1000 ms rate with a 300 ms query starts runs at
        // 1000, 2300 and 3600 ms.
        return exprExecutor.scheduleWithFixedDelay(actor, rateMillis, rateMillis, TimeUnit.MILLISECONDS);
    }

    protected void scheduleRetry(DBTagActor actor) {
        getLogger().tracef("Scheduling execution retry for db tag: %s in %s ms", actor.getContext().getPath(), FAULTED_RETRY_TIME);
        // One-shot delay of FAULTED_RETRY_TIME, 30000 ms. A run that fails again to get a
        // connection schedules its own next retry.
        exprExecutor.schedule(actor, FAULTED_RETRY_TIME, TimeUnit.MILLISECONDS);
    }


    @Override
    public void shutdown() {
        // Interrupts running queries and drops queued runs, fixed-delay schedules and pending
        // retries before the base class shuts down.
        exprExecutor.shutdownNow();
        super.shutdown();
    }


    @Override
    protected void configureKeyProperties(Set<Property<?>> properties) {
        properties.addAll(RELEVANT_PROPS);
    }

    /**
     * Adds the db-specific dependant properties, the execution rate dependency on fixed rate mode,
     * and the names of the available datasources.
     */
    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        super.configureTagModel(model);

        // The query, datasource, query type and execution mode settings depend on the value source
        // being "db".
        model.addDependantProperties(WellKnownTagProps.ValueSource,"db",DBTagTypeProperties.Query,
                DBTagTypeProperties.QueryDatasource,DBTagTypeProperties.QueryType,WellKnownTagProps.ExecutionMode);
        model.addDependantProperties(WellKnownTagProps.ExecutionMode,TagExecutionMode.FixedRate,WellKnownTagProps.ExecutionRate);

        // The allowed datasource names are captured when the model is configured, so datasources
        // added later do not appear until the model is configured again.
        List<String> datasourceNames = getContext().getDatasourceManager().getDatasources().stream().map(DatasourceMeta::getName).collect(Collectors.toList());
        model.setAllowedValues(DBTagTypeProperties.QueryDatasource,datasourceNames);
    }



    @Override
    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        TagActor ret = null;
        // Removed again after both the success path and the parse-failure path.
        MDC.put(DB_MDC_KEY,context.getPath());
        try {
            // A null query becomes an empty string before it reaches the parser.
            String query = StringUtils.defaultString((String) config.getOrDefault(DBTagTypeProperties.Query));
            Expression expr = parser.parse(query,context.getExpressionParseContext());
            ret = new DBTagActor(expr,config);
        } catch (Exception e) {
            getLogger().debug("Error parsing expression",e);
            ret = new ErrorValueActor(QualityCode.Error_Configuration,"Parse Error", e.getMessage() );
        }
        MDC.remove(DB_MDC_KEY);
        return ret;
    }


    protected class DBTagActor extends AbstractExpressionActor implements Diagnosable {

        /**
         * Read at every run, so changes that attemptConfiguration makes to queryType and
         * datasourceName apply to the next execution. dataType is set only here.
         */
        SQLQueryType queryType;
        String datasourceName;
        DataType dataType;

        public DBTagActor(Expression expr,PropertySet config) {
            super(expr);
            // If the settings are missing, the data type defaults to Int4 and the query type
            // defaults to AutoDetect. A null or blank datasourceName selects the provider's
            // default datasource.
            dataType = (DataType)config.getNonNull(WellKnownTagProps.DataType,DataType.Int4);
            queryType = (SQLQueryType) config.getNonNull(DBTagTypeProperties.QueryType, SQLQueryType.AutoDetect);
            datasourceName = (String)config.get(DBTagTypeProperties.QueryDatasource);
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // A missing datasource is reported as an error. An existing one reports its status at
            // INFO level only when VALID and at WARN otherwise. Failures are logged and not
            // rethrown.
            try {
                Datasource ds = getDatasource();
                if( ds == null) {
                    sample.addError("Datasource Status", "The specified datasource is not available.");
                } else {
                    DatasourceStatus status = ds.getExtendedStatus();
                    sample.addMessage("Datasource Status",status.name(),
                            status == DatasourceStatus.VALID ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.WARN);
                }
            } catch (Exception e) {
                getLogger().error("Error retrieving diagnostics.",e);
            }
        }

        @Override
        public ActorClassification actorClassification() {
            return DBTagActorFactory.this.getActorClassification();
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // A change to Query or DataType makes this return false. Such a change would need a
            // new parse or a different result path, which this actor cannot take in place.
            if (DBTagActorFactory.this.isApplicable(config)
                    && !PropertyUtils.anyModified(config,DBTagTypeProperties.Query,WellKnownTagProps.DataType)) {
                attemptTimingConfiguration(context,config);
                boolean maybeExec = false;
                if (config.isModified(DBTagTypeProperties.QueryDatasource)) {
                    datasourceName = (String)config.get(DBTagTypeProperties.QueryDatasource);
                    maybeExec = true;
                }
                if (config.isModified(DBTagTypeProperties.QueryType)) {
                    queryType = (SQLQueryType) config.getNonNull(DBTagTypeProperties.QueryType, SQLQueryType.AutoDetect);
                    maybeExec = true;
                }
                // Only event-driven tags re-run here after a datasource or query type change;
                // other modes read the new fields on their next run.
                if (maybeExec) {
                    if (config.getOrDefault(WellKnownTagProps.ExecutionMode) == TagExecutionMode.EventDriven) {
                        scheduleSingleExecution();
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public LoggerEx getLogger() {
            return DBTagActorFactory.this.getLogger();
        }


        @Override
        protected ScheduledFuture scheduleFixedDelayExecution(Long rateMillis) {
            return DBTagActorFactory.this.scheduleFixedDelayExecution(this,rateMillis);

        }

        @Override
        protected void scheduleSingleExecutionInternal() {
            DBTagActorFactory.this.scheduleSingleExecution(this);
        }


        /**
         * Evaluates the query expression and runs the resulting query on a connection that is
         * acquired for this execution and closed afterwards.
         * @return qualifiedvalue of result
         * @throws Exception if the connection or the query fails
         */
        @Override
        protected QualifiedValue runInternal() throws Exception {

            // Evaluates the expression to get the SQL text, then gets a connection, chooses how to
            // run the query, wraps the result, and always closes the connection.
            QualifiedValue qv = null;
            Object queryResult = null;
            SRConnection conn = null;
            try {
                Expression e = expr.get();
                if( e == null ) {
                    // An empty expression reference makes this return an error-quality value
                    // instead of throwing.
                    return QualityCode.Error_TagExecution.derive("Tried to execute shut-down expression").toValue();
                }
                QualifiedValue toRun = e.execute();
                // The SQL text is the toString of the expression result's value.
                String query = toRun.getValue().toString();
                try {
                    conn = getConnection();
                } catch (SQLException ex) {
                    // Only event-driven tags get a retry scheduled. The exception is rethrown in
                    // every case, so this run still fails.
                    if (isEventDriven()) {
                        // if an event driven tag fails to get a connection we set an asynchronous
                        // task to try again
                        getLogger().debugf("[%s] Error retrieving connection for event driven tag, will retry in %s ms",this,FAULTED_RETRY_TIME);
                        DBTagActorFactory.this.scheduleRetry(this);
                    }
                    throw ex;
                }
                // Update always runs as an update. AutoDetect runs as an update only when
                // DBUtilities classifies the text as data manipulation. For example, a Query type
                // with an array data type takes the runQuery branch.
                if (SQLQueryType.Update == queryType || (SQLQueryType.AutoDetect == queryType && DBUtilities.isDataManipulationQuery(query))) {
                    queryResult = conn.runUpdateQuery(query);
                } else {
                    if (dataType.isArray()) {
                        queryResult = conn.runQuery(query);
                        if( queryResult != null ) {
                            // A non-null dataset is copied into a BasicDataset, and a null result
                            // stays null.
                            queryResult = new BasicDataset((Dataset)queryResult);
                        }
                    } else {
                        queryResult = conn.runScalarQuery(query);
                    }

                }
                qv = new BasicQualifiedValue(queryResult);

            } finally {
                // Runs on both success and failure. conn is null here when getConnection threw.
                closeConnection(conn);
            }
            return qv;
        }


        protected Datasource getDatasource() {

            Datasource ret = null;
            // A null, empty or whitespace-only name falls back to the provider's default
            // datasource. A named lookup goes through the gateway's datasource manager and may
            // return null.
            if (!StringUtils.isBlank(datasourceName)) {
                ret = getContext().getProviderContext().getGatewayContext().getDatasourceManager().getDatasource(datasourceName);
            } else  {
                ret = getContext().getProviderContext().getDefaultDatasource();
            }
            return ret;
        }


        protected SRConnection getConnection() throws SQLException {
            SRConnection conn = null;
            try {
                Datasource ds = getDatasource();
                // An IllegalArgumentException from the lookup or the connection request ends up in
                // the same SQLException as a missing datasource.
                conn = ds == null ? null : ds.getConnection();
            } catch (IllegalArgumentException ignored) {
                // treated below as a missing connection
            }
            if (conn == null) {
                String msg;
                // The message depends on whether a datasource name was configured.
                if (StringUtils.isBlank(datasourceName)) {
                    msg = "A default database has not been set for this Tag provider.";
                } else {
                    msg = String.format("The database connection '%s' does not exist.", datasourceName);
                }
                throw new SQLException(msg);
            } else {
                return conn;
            }
        }

        protected void closeConnection(SRConnection conn) {
            // Close errors are swallowed so they neither replace the query result nor hide an
            // exception already thrown in runInternal.
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ignored) {
                    // ignore
                }
            }
        }

    }


}
