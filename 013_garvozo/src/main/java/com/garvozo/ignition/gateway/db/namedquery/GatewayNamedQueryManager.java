/*
 * Routes named-query work (execution, store-and-forward queuing, cache clearing and lookup) to a
 * per-project NamedQueryExecutor held in a concurrent map keyed by project name. onStartup creates
 * the map and then starts the inner lifecycle factory. The factory gives each project that has
 * named-query resources a NamedQueryLifeCycle. That lifecycle builds the project's executor,
 * registers it in the map, keeps it in step as resources are created, modified or deleted, and
 * removes it on shutdown, posting a NamedQueriesUpdatedEvent for each change. Public methods find
 * the executor by project name, tag their log lines with the project in the MDC, and log and
 * return null when the map or executor is missing.
 */
package com.garvozo.ignition.gateway.db.namedquery;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQueriesUpdatedEvent;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.QueryParser;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.storage.QuerySFData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.ignition.gateway.storeforward.StorageKey;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

public class GatewayNamedQueryManager extends AbstractLifecycle implements NamedQueryManager {

    private final GatewayContext context;
    private final LoggerEx logger;
    /**
     * Written by lifecycle callbacks and read by the public methods. It stays null until
     * onStartup, which the execute, cache and lookup methods check before using it.
     */
    private ConcurrentHashMap<String, NamedQueryExecutor> executorMap;
    private final NamedQueryLifecycleFactory namedQueryLifecycleFactory;

    public GatewayNamedQueryManager(GatewayContext context) {
        this.context = context;

        logger = LoggerEx.newBuilder().build(GatewayNamedQueryManager.class.getSimpleName());

        namedQueryLifecycleFactory = new NamedQueryLifecycleFactory(context.getProjectManager());
    }

    @Override
    protected void onStartup() {
        logger.debugf("Starting Named Query Manager");

        // The map has to exist before the factory starts, because each lifecycle's onStartup puts
        // its executor into it.
        executorMap = new ConcurrentHashMap<>();

        namedQueryLifecycleFactory.startup();
    }

    @Override
    protected void onShutdown() {
        logger.debugf("Shutting down Named Query Manager");

        namedQueryLifecycleFactory.shutdown();
    }

    @Override
    public String beginTransaction(String project, @Nullable String datasource, int isolationLevel, long timeout)
        throws SQLException {
        // Returns null rather than throwing when no executor is registered under the project name.
        NamedQueryExecutor executor = executorMap.get(project);
        if (executor != null) {
            return executor.beginTransaction(datasource, isolationLevel, timeout);
        }
        else {
            return null;
        }
    }

    @Override
    public Object execute(String project, String queryPath, Map<String, Object> parameters,
        boolean canCache, boolean canLimit, @Nullable String tx, boolean getKey) throws Exception {
        // The executor map is null if the manager hasn't been started
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(project);
            if (executor != null) {
                // Validate query type before execution
                NamedQuery namedQuery = executor.getNamedQueryFromPath(queryPath);
                validateQueryTypeParameter(namedQuery, parameters);

                try {
                    // The project-name MDC entry tags log lines written during execution. The
                    // finally block removes it even when execute throws, so the thread does not
                    // keep the tag for later work.
                    MDC.put("project-name", project);
                    logger.debugf(
                        "Executing Named Query '%s' with parameters '%s', cancache='%s', canLimit='%s', tx='%s', getKey='%s'",
                        queryPath, parameters, canCache, canLimit, tx, getKey
                    );
                    return executor.execute(queryPath, parameters, canCache, canLimit, tx, getKey);
                } finally {
                    MDC.remove("project-name");
                }
            } else {
                logger.infof("Named Query Executor not found for project '%s'", project);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }

        // Both the unstarted path and the missing-executor path log and then fall through to this
        // null result.
        return null;
    }

    /**
     * Takes an already resolved NamedQuery, so the query can still run through a temporary
     * executor when the project has no registered one.
     */
    @Override
    public Object execute(String projectName, NamedQuery query, Map<String, Object> parameters, boolean canCache,
        boolean canLimit, @Nullable String tx, boolean getKey) throws Exception {

            // Validate query type before execution using the already retrieved NamedQuery object
            validateQueryTypeParameter(query, parameters);
        // The executor map is null if the manager hasn't been started

        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(projectName);

            if (executor != null) {
                try {
                    MDC.put("project-name", projectName);
                    logger.debugf(
                        "Executing Named Query '%s' with parameters '%s', cancache='%s', canLimit='%s'",
                        query.getQuery(), parameters, canCache, canLimit
                    );

                    return executor.execute(query, parameters, canCache, canLimit, tx, getKey);
                } finally {
                    MDC.remove("project-name");
                }
            } else {
                // Builds a one-off executor from the project found through the project manager.
                // The executor is not put into executorMap, so each such call builds a new one.
                // Lookup and validation failures are logged at info and give null.
                NamedQueryExecutor namedQueryExecutor;
                try {
                    RuntimeResourceCollection project = context.getProjectManager()
                        .find(projectName, 1)
                        .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                        .validateOrThrow();

                    logger.infof("Named Query Executor not found for project '%s', Using temporary executor", projectName);
                    namedQueryExecutor = new NamedQueryExecutor(
                        context,
                        () -> {
                            try {
                                return context.getProjectManager().getProjectProps(projectName);
                            } catch (ResourceCollectionNotFoundException e) {
                                return null;
                            }
                        },
                        project
                    );
                } catch (Exception e) {
                    logger.infof("Project '%s' not available", projectName, e );
                    return null;
                }
                // This call sits outside the try, so exceptions from running the query reach the
                // caller, unlike failures while finding the project.
                return namedQueryExecutor.execute(query, parameters, canCache, canLimit, tx, getKey);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }

        return null;
    }

    /**
     * Queues an update query for store-and-forward instead of running it. It resolves the query,
     * allows only UpdateQuery, settles the database, coerces the parameters and rebuilds the SQL
     * with positional args, then stores a QuerySFData under the datasource's key. It returns false
     * only when storing fails; a missing query, wrong type or missing database throws.
     */
    @Override
    public boolean executeSFquery(String project, String path, Map<String, Object> parameters) throws Exception {
        NamedQuery query = this.getQueryFromPath(project, path);
        if (query == null) {
            throw  new IllegalArgumentException(String.format("Query not found for path '%s' in project '%s'.", path, project));
        }

        String database = query.getDatabase();
        if (NamedQuery.Type.UpdateQuery != query.getType()) {
            throw new IllegalArgumentException("Only Update named queries allowed in Store and Forward.");
        } else if ("{}".equals(database)) {
            database = TypeUtilities.toString(parameters.get("database"));
            if (database == null) {
                throw new IllegalArgumentException("Required parameter \"database\" not provided.");
            }
        }

        final String queryString = query.getQuery();
        boolean success = true;

        // Only parameters declared on the query survive coercion, so extra entries such as
        // "database" are not passed to the query parser.
        Map<String, Object> coerced = coerce(query, parameters);
        Pair<String, List<Object>> queryAndArgs = QueryParser.parseAndRebuild(query, coerced);

        // A blank database goes through the default lookup. This call is outside the try, so its
        // exceptions propagate instead of giving false.
        String datasource = datasourceOrDefault(project, database);
        try {
            final String coercedQuery = queryAndArgs.getLeft();
            final Object[] args = queryAndArgs.getRight().toArray();
            // Any exception from storing is logged with the datasource and the uncoerced query
            // text, and turns the result into false.
            context.getStoreAndForwardManager().storeData(StorageKey.repeated(datasource),
                new QuerySFData(coercedQuery, args, datasource));
        } catch (Exception e) {
            success = false;
            logger.error("Could not store history for datasource '" + datasource + "' for query " + queryString + ".", e);
        }

        return success;
    }

    //If datasource is null or whitespace, attempt to find a default
    private String datasourceOrDefault(String project, String datasource) throws Exception {
        if(StringUtils.isNotBlank(datasource)) {
            return datasource;
        }

        //Check for project default datasource name
        datasource = context.getProjectManager().getProjectProps(project).getDefaultDatasourceName();
        if(StringUtils.isBlank(datasource)) {
            //else gateway system-wide default or null
            datasource = ScriptContext.getDefaultDatasource().orElse(null);
        }

        return datasource;
    }

    /**
     * Walks the query's declared parameters, not the supplied map. Each identifier gets its
     * supplied value converted to the Java type of its SQL type, and a declared but missing
     * parameter is still put under its name with the converted null. A repeated identifier keeps
     * the last value.
     */
    private Map<String, Object> coerce(NamedQuery config, Map<String, Object> args) {
        HashMap<String, Object> coerced = new HashMap<>();
        Object coercedVal = null;
        for (final NamedQuery.Parameter p : config.getParameters()) {
            final String name = p.getIdentifier();
            coercedVal = TypeUtilities.coerceNullSafe(args.get(name), p.getSqlType().getJavaType());
            coerced.put(name, coercedVal);
        }
        return coerced;
    }

    /**
     * Validate that the query type matches the expected type if specified in parameters.
     *
     * @param query The NamedQuery to validate
     * @param parameters The parameters map containing the expected query type
     * @throws IllegalArgumentException if the query type doesn't match the expected type
     */
    private void validateQueryTypeParameter(NamedQuery query, Map<String, Object> parameters) {
        if (parameters != null) {
            // The check applies only when this key holds a NamedQuery.Type. A string or other
            // value is ignored, as is a null map, and the key stays in the map passed on to
            // execution.
            Object queryTypeParam = parameters.get("__EXPECTED_QUERY_TYPE");
            if (queryTypeParam instanceof  NamedQuery.Type expectedType) {
                if (expectedType != query.getType()) {
                    throw new IllegalArgumentException(
                        String.format(
                            "Query type mismatch: Expected '%s' but got '%s'",
                            expectedType, query.getType()
                        )
                    );
                }
            }
        }
    }

    /**
     * Unlike the other methods, this one resolves the project through the project manager with the
     * named-query filter. A missing or invalid project throws to the caller, and only after an
     * executor was found.
     */
    @Override
    public void clearCache(String projectName, Set<String> queryPaths)
        throws Exception {
        // The executor map is null if the manager hasn't been started
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(projectName);
            if (executor == null) {
                logger.debugf("Named Query Executor not found for project '%s'", projectName);
            } else {
                RuntimeResourceCollection project = context.getProjectManager()
                    .find(projectName, NAMED_QUERY_RESOURCE_FILTER)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow();
                // Try-with-resources removes the MDC entry on exit, the same cleanup the other
                // methods do in finally blocks.
                try (MDC.MDCCloseable ignored = MDC.putCloseable("project-name", projectName)) {
                    logger.debugf("Clearing Named Query caches: '%s'", queryPaths);
                    executor.clearCache(project, queryPaths);
                }
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }
    }

    @Override
    public void clearAllCaches(String project) {
        // The executor map is null if the manager hasn't been started
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(project);
            if (executor != null) {
                try{
                    MDC.put("project-name", project);
                    logger.debugf("Clearing all Named Query caches");
                    executor.clearCaches();
                } finally {
                    MDC.remove("project-name");
                }
            } else {
                logger.debugf("Named Query Executor not found for project '%s'", project);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }
    }

    /**
     * Returns null when the manager hasn't started or the project has no executor, and otherwise
     * whatever the executor returns. executeSFquery and getParameters both rely on this lookup.
     */
    @Override
    public @Nullable NamedQuery getQueryFromPath(String project, String queryPath) {
        // The executor map is null if the manager hasn't been started
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(project);
            if (executor != null) {
                try {
                    MDC.put("project-name", project);
                    logger.debugf("Getting Named Query '%s'", queryPath);
                    return executor.getNamedQueryFromPath(queryPath);
                } finally {
                    MDC.remove("project-name");
                }
            } else {
                logger.debugf("Named Query Executor not found for project '%s'", project);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }

        return null;
    }

    @Override
    public Set<String> getParameters(String project, String queryPath) {
        NamedQuery query = getQueryFromPath(project, queryPath);
        if (query == null) {
            // An unknown query or project gives an empty set, not an exception.
            return Collections.emptySet();
        }
        // Collecting into a set collapses repeated identifiers.
        return query.getParameters().stream()
                    .map(NamedQuery.Parameter::getIdentifier)
                    .collect(Collectors.toSet());
  }

    /**
     * Limits resource loading to the named-query resource type. The factory and clearCache share
     * it.
     */
    private static final ResourceFilter NAMED_QUERY_RESOURCE_FILTER =
        new ResourceFilter(1, Collections.singletonList(NamedQuery.RESOURCE_TYPE));

    /**
     * Inner, non-static factory, so its lifecycles can reach context, logger and executorMap. It
     * creates one NamedQueryLifeCycle per project that passes the collection filter, which admits
     * only projects with named-query resources.
     */
    private class NamedQueryLifecycleFactory extends ResourceCollectionLifecycleFactory<NamedQueryLifeCycle> {
        NamedQueryLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        @Override
        public NamedQueryLifeCycle createLifecycle(RuntimeResourceCollection project) {
            return new NamedQueryLifeCycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return NAMED_QUERY_RESOURCE_FILTER;
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            return project -> project.hasResourcesOfType(NamedQuery.RESOURCE_TYPE);
        }
    }

    private class NamedQueryLifeCycle extends ResourceCollectionLifecycle {

        /**
         * Null until onStartup or the first created or modified resources; only updateExecutor
         * builds it outside onStartup.
         */
        private NamedQueryExecutor executor;

        NamedQueryLifeCycle(RuntimeResourceCollection project) {
            super(project);
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            // The executor is registered under the project name, replacing any entry with that
            // name. The event then lists every loaded resource path.
            executor = new NamedQueryExecutor(context, this::getGlobalProps, getResourceCollection());
            executorMap.put(getResourceCollection().getName(), executor);
            fireChangeEvent(resources.stream().map(Resource::getResourcePath).collect(Collectors.toList()));
        }

        @Override
        protected void onShutdown(List<ResourceId> resources) {
            // The executor is shut down before the map entry is removed. After removal, callers
            // hit the no-executor path, or a temporary executor in the NamedQuery overload.
            if (executor != null) {
                executor.shutdown();
            }
            executorMap.remove(getResourceCollection().getName());
            fireChangeEvent(resources.stream().map(ResourceId::getResourcePath).collect(Collectors.toList()));
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            updateExecutor(resources);
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            updateExecutor(resources);
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resources) {
            // Deletions go only to an existing executor, but the change event is posted either
            // way.
            if (executor != null) {
                executor.resourcesDeleted(resources);
            }

            fireChangeEvent(resources.stream().map(ResourceId::getResourcePath).collect(Collectors.toList()));
        }

        /**
         * With no executor yet, a new one is built from the whole resource collection and
         * registered, and the changed list is not applied separately. Otherwise only the changed
         * resources are forwarded. The event is posted in both cases.
         */
        private void updateExecutor(List<Resource> resources) {
            if (executor == null) {
                executor = new NamedQueryExecutor(context, this::getGlobalProps, getResourceCollection());
                executorMap.put(getResourceCollection().getName(), executor);
            } else {
                executor.resourcesUpdated(resources);
            }
            fireChangeEvent(resources.stream().map(Resource::getResourcePath).collect(Collectors.toList()));
        }

        private void fireChangeEvent(List<ResourcePath> resourcePaths) {
            // The event carries the project name and the changed paths; an empty list is still
            // posted.
            NamedQueriesUpdatedEvent event = new NamedQueriesUpdatedEvent(getResourceCollection().getName(), resourcePaths);
            context.getEventBus().post(event);
        }

        /**
         * Synchronized on this lifecycle. A failure to read project props is logged and a new
         * default GlobalProps is returned, so the executor gets defaults rather than an exception,
         * unlike the temporary executor's supplier, which gives null.
         */
        synchronized GlobalProps getGlobalProps() {
            try {
                return context.getProjectManager().getProjectProps(getResourceCollection().getName());
            } catch (Exception ex) {
                logger.error("Error getting global props", ex);
                return GlobalProps.newInstance();
            }
        }
    }
}
