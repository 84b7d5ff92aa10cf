/*
 * Routes gateway named-query calls to a per-project executor kept in a concurrent map keyed by
 * project name. A project lifecycle factory is started in onStartup and creates one lifecycle for
 * each project that has named-query resources. Each lifecycle builds an executor, registers it in
 * the shared map, passes it resource creations, changes and deletions, and posts a
 * NamedQueriesUpdatedEvent with the affected resource paths. Entry points look up the executor by
 * name, tag the logging MDC with the project name for the call, and delegate. Store-and-forward
 * calls instead parse and coerce the query here and queue it with the history manager.
 */
package com.garvozo.ignition.gateway.db.namedquery;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQueriesUpdatedEvent;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.QueryParser;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectLifecycle;
import com.garvozo.ignition.gateway.project.ProjectLifecycleFactory;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.MDC;

/**
 * Keeps one NamedQueryExecutor per project that has named-query resources, keyed by project name,
 * and sends calls to it; the map is filled and emptied by project lifecycle callbacks.
 */
public class GatewayNamedQueryManager extends AbstractLifecycle implements NamedQueryManager {
    private GatewayContext context;
    private LoggerEx logger;

    /**
     * Lifecycle callbacks write this map and the public entry points read it, possibly from
     * different threads; ConcurrentHashMap lets those proceed without external locking.
     */
    private ConcurrentHashMap<String, NamedQueryExecutor> executorMap;
    /**
     * Decides which projects get a NamedQueryLifeCycle and therefore a registered executor; built
     * in the constructor but started only in onStartup.
     */
    private NamedQueryLifecycleFactory namedQueryLifecycleFactory;

    public GatewayNamedQueryManager(GatewayContext context) {
        this.context = context;
        logger = LoggerEx.newBuilder().build(GatewayNamedQueryManager.class.getSimpleName());
        namedQueryLifecycleFactory = new NamedQueryLifecycleFactory(context.getProjectManager());
    }

    @Override
    protected void onStartup() {
        logger.debugf("Starting Named Query Manager");
        // The map is created only at startup; until then every entry point sees null and logs a
        // warning instead of throwing.
        executorMap = new ConcurrentHashMap<>();

        // The factory is started only after the map exists, because lifecycle startups and
        // resource updates call executorMap.put.
        namedQueryLifecycleFactory.startup();
    }

    @Override
    protected void onShutdown() {
        logger.debugf("Shutting down Named Query Manager");

        // The map is neither cleared nor reset to null here; entries leave it only through each
        // lifecycle's own onShutdown.
        namedQueryLifecycleFactory.shutdown();
    }

    @Override
    public String beginTransaction(String project, String datasource, int isolationLevel, long timeout) {
        // Unlike the other entry points, this method does not check executorMap for null, so
        // calling it before startup throws NullPointerException.
        NamedQueryExecutor executor = executorMap.get(project);
        // A project with no registered executor yields null silently, with no log line and no
        // temporary executor.
        if (executor != null) {
            return executor.beginTransaction(datasource, isolationLevel, timeout);
        }

        return null;
    }

    @Override
    public Object execute(String project, String queryPath, Map<String, Object> parameters,
                          boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(project);
            if (executor != null) {
                try {
                    // The project name goes into the logging MDC only for the length of the call
                    // and is removed in finally so it does not leak to later work on a pooled
                    // thread.
                    MDC.put("project-name", project);
                    logger.debugf("Executing Named Query '%s' with parameters '%s', cancache='%s', canLimit='%s', tx='%s', getKey='%s'",
                            queryPath,
                            parameters,
                            canCache,
                            canLimit,
                            tx,
                            getKey);
                    // Exceptions thrown by the executor propagate to the caller; the finally block
                    // still clears the MDC key.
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

        return null;
    }

    @Override
    public Object execute(String projectName, NamedQuery query, Map<String, Object> parameters,
                          boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(projectName);
            if (executor != null) {
                try {
                    MDC.put("project-name", projectName);
                    logger.debugf("Executing Named Query '%s' with parameters '%s', cancache='%s', canLimit='%s'",
                            query.getQuery(),
                            parameters,
                            canCache,
                            canLimit);
                    return executor.execute(query, parameters, canCache, canLimit, tx, getKey);
                } finally {
                    MDC.remove("project-name");
                }
            } else {
                // A query object can be run for a project with no registered executor by building
                // a short-lived one; a missing project is logged and null is returned.
                NamedQueryExecutor namedQueryExecutor;
                try {
                    // validateOrThrow rejects a project that fails validation, and the surrounding
                    // catch turns that, or a missing project, into a logged null result.
                    RuntimeProject project = context.getProjectManager()
                        .getProject(projectName, 1)
                        .orElseThrow(() -> new ProjectNotFoundException(projectName))
                        .validateOrThrow();

                    logger.infof("Named Query Executor not found for project '%s', Using temporary executor", projectName);
                    // The props supplier reads the project's props each time it is called and
                    // returns null if the project has since disappeared; this executor is never
                    // put in executorMap, so every such call builds a fresh one.
                    namedQueryExecutor = new NamedQueryExecutor(context, () -> {
                        try {
                            return context.getProjectManager().getProjectProps(projectName);
                        } catch (ProjectNotFoundException e) {
                            return null;
                        }
                    }, project);
                } catch (Exception e) {
                    // Any failure while loading the project or building the executor is logged at
                    // info level rather than thrown.
                    logger.infof("Project '%s' not available", projectName, e);
                    return null;
                }
                // Execution sits outside the try, so errors from running the query itself reach
                // the caller instead of becoming null.
                return namedQueryExecutor.execute(query, parameters, canCache, canLimit, tx, getKey);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }

        return null;
    }

    @Override
    public boolean executeSFquery(String project, String path, Map<String, Object> parameters) throws Exception {
        // Store-and-forward accepts only update queries because the stored statement is replayed
        // later with no result returned.
        NamedQuery query = getQueryFromPath(project, path);
        // getQueryFromPath also returns null before startup or when the project has no executor,
        // so those cases surface here as the same "Query not found" exception.
        if (query == null) {
            throw new IllegalArgumentException(String.format("Query not found for path '%s' in project '%s'.", path, project));
        } else if (NamedQuery.Type.UpdateQuery != query.getType()) {
            throw new IllegalArgumentException("Only Update named queries allowed in Store and Forward.");
        }

        String queryString = query.getQuery();
        boolean success = true;

        // Every declared parameter gets an entry, null when the caller omitted it; extra caller
        // keys are dropped.
        Map<String, Object> coerced = coerce(query, parameters);
        // The pair holds the rebuilt query text on the left and its argument values, in list
        // order, on the right; both are used below as the statement and its arguments.
        Pair<String, List<Object>> queryAndArgs = QueryParser.parseAndRebuild(query, coerced);
        // Resolved outside the try, so a failure to read project props throws to the caller
        // instead of making the method return false.
        String datasource = datasourceOrDefault(project, query.getDatabase());

        try {
            String coercedQuery = queryAndArgs.getLeft();
            Object[] args = queryAndArgs.getRight().toArray();

            // Success means only that the query was queued for the history store, not that it ran
            // against the database.
            IgnitionGateway.get().getHistoryManager().storeHistory(
                    datasource,
                    new IALabsDatasourceFunctions.QuerySFData(coercedQuery, args, datasource)
            );
        } catch (Exception e) {
            success = false;
            // The log shows the original query text from the resource, not the rebuilt text that
            // was queued.
            logger.error("Could not store history for datasource '" + datasource + "' for query " + queryString + ".", e);
        }

        return success;
    }

    /**
     * Precedence is the query's own database if it is non-blank, then the project's default
     * datasource, then the global default; a query with a blank database in a project with no
     * default goes to ScriptContext.defaultDatasource().
     */
    private String datasourceOrDefault(String project, String datasource) throws Exception {
        if(StringUtils.isNotBlank(datasource)) {
            return datasource;
        }

        // fall back to the project's default datasource, then the global default
        datasource = context.getProjectManager().getProjectProps(project).getDefaultDatasourceName();

        if (StringUtils.isBlank(datasource)) {
            datasource = ScriptContext.defaultDatasource();
        }

        return datasource;
    }

    private Map<String, Object> coerce(NamedQuery config, Map<String, Object> args) {
        HashMap<String, Object> coerced = new HashMap<>();
        Object coercedVal = null;

        for (NamedQuery.Parameter p : config.getParameters()) {
            String name = p.getIdentifier();
            // Looks up the caller's value by the parameter's identifier, so an omitted key reads
            // as null, and converts it to the Java type of the parameter's declared SQL type.
            coercedVal = TypeUtilities.coerceNullSafe(args.get(name), p.getSqlType().getJavaType());
            coerced.put(name, coercedVal);
        }

        return coerced;
    }

    @Override
    public void clearCache(String projectName, Set<String> queryPaths) {
        // Unlike execute with a NamedQuery, this path builds no temporary executor; without a
        // registered one there is nothing to clear.
        if (executorMap != null) {
            NamedQueryExecutor executor = executorMap.get(projectName);
            if (executor == null) {
                logger.debugf("Named Query Executor not found for project '%s'", projectName);
                return;
            }

            try {
                // Loads the project through the same resource filter the factory uses and
                // validates it; failures here or while clearing are caught and only logged at
                // debug level, so callers never see an exception.
                RuntimeProject project = context.getProjectManager()
                    .getProject(projectName, NAMED_QUERY_RESOURCE_FILTER)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName))
                    .validateOrThrow();

                try {
                    MDC.put("project-name", projectName);
                    logger.debugf("Clearing Named Query caches: '%s'", queryPaths);
                    executor.clearCache(project, queryPaths);
                } finally {
                    MDC.remove("project-name");
                }
            } catch (Exception e) {
                logger.debugf("Project '%s' is not available.", projectName, e);
            }
        } else {
            logger.warnf("Named Query Manager execution invoked before started!");
        }
    }

    @Override
    public void clearAllCaches(String project) {
        if (executorMap != null) {
            // Clearing everything needs only the executor, so unlike clearCache no project lookup
            // is made.
            NamedQueryExecutor executor = executorMap.get(project);
            if (executor != null) {
                try {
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

    @Override
    @Nullable
    public NamedQuery getQueryFromPath(String project, String queryPath) {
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

        // Reached before startup or when the project has no executor, matching the @Nullable
        // contract.
        return null;
    }


    /**
     * Shared by the lifecycle factory and clearCache; the resource type list names only the
     * named-query resource type.
     */
    private static final ResourceFilter NAMED_QUERY_RESOURCE_FILTER = new ResourceFilter(
        1,
        Collections.singletonList(NamedQuery.RESOURCE_TYPE)
    );

    /**
     * Supplies the factory with how to build a lifecycle, which resources to load and which
     * projects qualify.
     */
    private class NamedQueryLifecycleFactory extends ProjectLifecycleFactory<NamedQueryLifeCycle> {
        NamedQueryLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        @Override
        public NamedQueryLifeCycle createProjectLifecycle(RuntimeProject project) {
            return new NamedQueryLifeCycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return NAMED_QUERY_RESOURCE_FILTER;
        }

        @Override
        public Predicate<RuntimeProject> getProjectFilter() {
            // A project with at least one named-query resource qualifies; others get no lifecycle,
            // so their calls find no executor in the map.
            return project -> project.hasResourcesOfType(NamedQuery.RESOURCE_TYPE);
        }
    }

    /**
     * Owns the single executor for its project and keeps the shared map entry under the project's
     * name in step with it.
     */
    private class NamedQueryLifeCycle extends ProjectLifecycle {
        private NamedQueryExecutor executor;

        NamedQueryLifeCycle(RuntimeProject project) {
            super(project);
        }

        @Override
        protected void onStartup(List<ProjectResource> resources) {
            // Passing this::getGlobalProps rather than a props object lets the executor read the
            // project's current props whenever it needs them.
            executor = new NamedQueryExecutor(context, this::getGlobalProps, getProject());

            // put overwrites any entry already stored under this project name.
            executorMap.put(getProject().getName(), executor);

            //send a resources updated event
            fireChangeEvent(resources.stream().map(ProjectResource::getResourcePath).collect(Collectors.toList()));
        }

        @Override
        protected void onShutdown(List<ProjectResourceId> resourceIds) {
            // executor is still null if neither startup nor a resource creation or change has
            // built one.
            if (executor != null)
                executor.shutdown();

            // Removing the entry makes later calls for this project return null or take the
            // temporary-executor path.
            executorMap.remove(getProject().getName());

            // The event carries the paths of the resources going away with the project.
            fireChangeEvent(resourceIds.stream().map(ProjectResourceId::getResourcePath).collect(Collectors.toList()));
        }

        @Override
        protected void onResourcesCreated(List<ProjectResource> resources) {
            updateExecutor(resources);
        }

        @Override
        protected void onResourcesModified(List<ProjectResource> resources) {
            updateExecutor(resources);
        }

        @Override
        protected void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
            if (executor != null) {
                // Deletions are forwarded only to an existing executor, but the change event below
                // is posted either way.
                executor.resourcesDeleted(resourceIds);
            }

            fireChangeEvent(resourceIds.stream().map(ProjectResourceId::getResourcePath).collect(Collectors.toList()));
        }

        private void updateExecutor(List<ProjectResource> resources) {
            // Resources that arrive before startup created an executor still get one built and
            // registered, so it is not lost.
            if (executor == null) {
                executor = new NamedQueryExecutor(context, this::getGlobalProps, getProject());
                executorMap.put(getProject().getName(), executor);
            } else {
                // When the executor is first built here, these resources are not passed to
                // resourcesUpdated; the new executor is built from getProject() instead.
                executor.resourcesUpdated(resources);
            }

            fireChangeEvent(resources.stream().map(ProjectResource::getResourcePath).collect(Collectors.toList()));
        }

        private void fireChangeEvent(List<ResourcePath> resourcePaths) {
            NamedQueriesUpdatedEvent event = new NamedQueriesUpdatedEvent(getProject().getName(), resourcePaths);
            // Listeners on the gateway event bus receive the project name and the affected
            // resource paths.
            context.getEventBus().post(event);
        }

        /**
         * Falls back to empty default props so that a failed lookup does not break query
         * execution.
         */
        synchronized GlobalProps getGlobalProps() {
            // The method is synchronized on this lifecycle, so concurrent executor calls for one
            // project fetch props one at a time.
            try {
                return context.getProjectManager().getProjectProps(getProject().getName());
            } catch (Exception ex) {
                logger.error("Error getting global props", ex);
                return GlobalProps.newInstance();
            }
        }
    }
}
