package com.garvozo.ignition.gateway.db.namedquery;

import com.google.common.collect.MapMaker;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.QueryParser;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Manages the lifecycle of running named queries. The core functionality of this class is to provide means to run
 * named queries, with various options to affect the execution behavior, such as results caching. Named queries can be
 * added, deleted and updated with no impact on queries which are already running. Only newly requested executions will
 * reflect any relevant changes
 * <p/>
 * There are two main categories of functionality in this class; Cache maintenance, and query execution. The cache
 * maintenance tasks run periodically, and take care of cleaning up expired results.
 */
class NamedQueryExecutor implements Runnable {
    private static final int MAINT_INTERVAL = 10;
    private static final String EXECUTOR_NAME = "named query cache maintenance";

    /**
     * Placeholder id for ad hoc queries; all of them share its hash, so their cached results are
     * keyed and cleared together.
     */
    private static final ResourceId NO_RESOURCE_ID =
        new ResourceId("NONE", new ResourcePath(NamedQuery.RESOURCE_TYPE, "NONE"));
    /**
     * Marker that stands for a cached null result; ConcurrentMap cannot hold null values.
     */
    private static final Object NO_CACHED_VALUE = new Object();

    private final GatewayContext context;
    private final Supplier<GlobalProps> props;
    private final String taskName;
    private final LoggerEx log;

    /**
     * Replaced or updated under the instance lock in initializeQueries and read under it in
     * execute; the listener methods and getNamedQueryFromPath also hold that lock.
     */
    private Map<ResourcePath, NamedQueryInstance> queries = new HashMap<>();
    private final ConcurrentMap<Long, Long> expirationMap = new MapMaker().makeMap();
    private final ConcurrentMap<Long, Object> cache = new MapMaker().makeMap();

    //
    // CONSTRUCTION
    //

    NamedQueryExecutor(GatewayContext context, Supplier<GlobalProps> props, ResourceCollection project) {
        this.context = context;
        this.props = props;
        this.taskName = project.getName();
        this.log = LoggerEx.newBuilder()
            .mdcContext(
                "project", project.getName()
            )
            .build("NamedQueries.executor");

        initializeQueries(project);

        // Start the maintenance tasks running in the exectuors.
        context.getExecutionManager().registerAtFixedRate(
            EXECUTOR_NAME,
            taskName,
            this,
            MAINT_INTERVAL,
            TimeUnit.MINUTES
        );
    }

    /**
     * Adds all NamedQueries available for the given project to the instances map.
     */
    private void initializeQueries(ResourceCollection project) {
        initializeQueries(project.getResourcesOfType(NamedQuery.RESOURCE_TYPE));
    }

    /**
     * Update or add the query instances to the current instances map. If a query resource has already been indexed
     * in the current instances, it is replaced with the new instance
     */
    private void initializeQueries(Collection<Resource> resources) {
        if (!resources.isEmpty()){
            log.debug("Found queries.  Re-initializing...");
            XMLDeserializer deserializer = context.createDeserializer();
            Map<ResourcePath, NamedQueryInstance> instances = new HashMap<>();

            for (Resource r : resources) {
                String path = r.getFolderPath();
                log.tracef("In onProjectUpdated, working on path %s", path);
                try {
                    NamedQuery query = NamedQuery.fromResource(r, deserializer);
                    NamedQueryInstance instance = new NamedQueryInstance(r.getResourceId(), query);
                    log.tracef("In onProjectUpdated, added query %s: %s to instance", path, instance.getConfig().getQuery());
                    instances.put(r.getResourcePath(), instance);
                } catch (Exception e) {
                    log.warnf("Unable to deserialize named query '%s'", path, e);
                }
            }

            // The new instances are built outside the lock so that deserializing does not block
            // running executions; only the merge is locked.
            synchronized(this) {
                if (queries == null) {
                    queries = instances;
                } else {
                    queries.putAll(instances);
                }
            }
        }
    }

    /**
     * Start a new transaction against the provided datasource and return an id that can be used with
     * subsequent {@link #execute} calls.
     */
    String beginTransaction(String datasource, int isolationLevel, long timeout) throws SQLException {
        String id = UUID.randomUUID().toString();

        context.getDatasourceManager().beginTransaction(id, datasource, isolationLevel, timeout);
        log.tracef("Transaction id %s added to map for datasource %s with isolation level %d and timeout %d", id, datasource, isolationLevel,
            timeout);

        return id;
    }

    // ==================================
    // Query execution
    // ==================================

    /**
     * Execute a named query using the given parameters to fill in any parameters defined by the query. How the query is
     * executed is determined by query settings, such as caching. Further, any existing cached values of the query will
     * only be used if caching is enabled for this query.
     *
     * @param path The path to the query, relative to the named query resource folder.
     * @param parameters A map of values to fill into the query template as parameters. Any unused parameters are
     * ignored.
     * @param canCache whether or not the execution is permitted to use a cached value of the query
     * @param canLimit whether or not to limit the query result by the max rows setting (if enabled)
     * @param tx the active transaction
     * @param getKey whether or not to get the inserted row's key
     *
     * @return The result as defined by the query type
     * @throws Exception for general query failure, or if no query exists at the given path.
     */
    Object execute(String path, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        NamedQueryInstance query;

        synchronized (this) {
            // Paths are resolved under the named query resource type, so callers pass paths
            // relative to that folder.
            query = queries.get(NamedQuery.RESOURCE_TYPE.subPath(path));
            if (log.isTraceEnabled()) {
                String queryText = path;
                if (query != null && query.getConfig() != null) {
                    queryText = query.getConfig().getQuery();
                }
                log.tracef("Going to execute '%s'", queryText);
            }
        }
        if (query == null) {
            throw new Exception(String.format("Named query \"%s\" not found.", path));
        }

        return query.execute(parameters, canCache, canLimit, tx, getKey);
    }

    /**
     * Execute an arbitrary {@link NamedQuery} that is not linked to any query resource.
     */
    Object execute(NamedQuery query, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // execute a query not linked to any resource id
        NamedQueryInstance queryInstance = new NamedQueryInstance(NO_RESOURCE_ID, query);
        return queryInstance.execute(parameters, canCache, canLimit, tx, getKey);
    }

    /**
     * Given a NamedQuery path (relative to queries folder)
     * find the corresponding NamedQuery object.
     *
     * @param path The path to the query, relative to the named query resource folder.
     */
    NamedQuery getNamedQueryFromPath(String path) {
        NamedQueryInstance queryInstance;
        synchronized (this) {
            queryInstance = queries.get(NamedQuery.RESOURCE_TYPE.subPath(path));
        }
        if (queryInstance != null) {
            return queryInstance.getConfig();
        }

        return null;
    }

    /**
     * Clears the caches for the provided resources from the given project.
     */
    void clearCache(ResourceCollection project, Set<String> queryPaths) {
        List<Resource> resources = project.getResourcesOfType(NamedQuery.RESOURCE_TYPE);

        for (Resource resource : resources) {
            if (queryPaths.contains(resource.getFolderPath())) {
                clearCacheForResource(resource.getResourceId());
            }
        }
    }

    void clearCaches() {
        expirationMap.clear();
        cache.clear();
    }

    void shutdown() {
        context.getExecutionManager().unRegister(EXECUTOR_NAME, taskName);
    }

    // ==================================
    // Resource listeners
    // ==================================

    void resourcesUpdated(Collection<Resource> namedQueries){
        log.tracef("resources updated, working on resource list");
        // Caches are cleared before the old instance is dropped, so results from the previous
        // query text are not served once the new instance is added.
        namedQueries.forEach(nq -> {
            clearCacheForResource(nq.getResourceId());
            synchronized (this) {
                queries.remove(nq.getResourcePath());
            }
        });
        initializeQueries(namedQueries);
    }

    void resourcesDeleted(Collection<ResourceId> resourceIds){
        resourceIds.forEach(this::clearCacheForResource);
        // Removes by resource id rather than path, since only ids are given for deleted resources.
        synchronized (this) {
            queries.entrySet().removeIf(e -> resourceIds.contains(e.getValue().resourceId));
        }
    }

    // ==================================
    // Cache maintenance
    // ==================================

    private long millisToNanos(long millis) {
        return millis * 1000L * 1000L;
    }

    @Override
    public void run() {
        long now = System.nanoTime();

        // ConcurrentMap iteration tolerates removal during the walk, so entries can be dropped
        // inside the loop while executions keep adding new ones.
        expirationMap.forEach((key, timestamp) -> {
            if (timestamp == null) {
                // Does not count as expired, so can't expire it, but we can remove it from the map
                expirationMap.remove(key);
            } else if (timestamp - now <= 0) {
                cache.remove(key);
                expirationMap.remove(key);
            }
        });
    }

    // ==================================
    // Factory methods
    // ==================================

    private long cacheKey(
        @NonNull ResourceId resourceId,
        @NonNull List<Object> args,
        @NonNull String query,
        @NonNull String dbName
    ) {
        log.tracef("Getting cache key for resource %s; query '%s'; db %s; with args %s", resourceId, query, dbName, args);

        long hashCode = 0;
        for (Object o : args) {
            // Arguments are folded with the same multiply-by-31 scheme as List.hashCode, but in a
            // long, so the value can be wider than 32 bits before the shift.
            hashCode = 31 * hashCode + Objects.hashCode(o);
        }
        hashCode = (hashCode * 31) + query.hashCode();
        hashCode = (hashCode * 31) + dbName.hashCode();

        // 16 bits are reserved for the query resource id, so we shift left by 16 and add the hashcode of the query
        // resoruce id. Hopefully, we don't hit too many collisions in the result set hashcode.
        return (hashCode << 16) + resourceId.hashCode();
    }

    // ==================================
    // Helper methods
    // ==================================

    private Dataset limitQueryResult(Dataset result, int limit) {
        int rowCount = result.getRowCount();

        // Rows from index limit onward are deleted. Example: 12 rows with limit 10 deletes rows 10
        // and 11.
        if (rowCount > limit) {
            int[] rows = new int[rowCount - limit];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i + limit;
            }

            return DatasetUtilities.deleteRows(result, rows);
        }

        return result;
    }

    private void clearCacheForResource(ResourceId resourceId) {
        log.tracef("Clearing caches for resource id %s", resourceId);

        expirationMap.keySet().removeIf(cacheKey -> isResourceInCacheKey(cacheKey, resourceId));
        cache.keySet().removeIf(cacheKey -> isResourceInCacheKey(cacheKey, resourceId));
    }

    /**
     * A key matches when its low 16 bits equal the low 16 bits of the resource id hash, so two
     * resources whose hashes share those bits clear each other's entries; that only costs a
     * re-query, never a wrong result, since lookups use the full key.
     */
    private boolean isResourceInCacheKey(Long cacheKey, ResourceId resourceId) {
        // the low 16 bits of the cache key hold the low 16 bits of the resource id hash code. To see if the
        // key represents a particular query, we compare those bits
        long maskedResourceId = (resourceId.hashCode() & 0x0000FFFF);
        long maskedCacheKey = (cacheKey & 0x0000FFFF);
        return maskedCacheKey == maskedResourceId;
    }

    private class NamedQueryInstance {
        private final NamedQuery config;
        private final ResourceId resourceId;

        NamedQueryInstance(ResourceId resourceId, @NonNull NamedQuery query) {
            this.resourceId = resourceId;
            this.config = query;
        }

        NamedQuery getConfig() { return config; }

        /**
         * Execute this NamedQuery using the given environment parameters, and taking into account the caching settings
         * configured for the query. This method may use a cached result, depending on the caching settings of the
         * configured query. It also might not use a cached value to bypass cacheing, or if caching has been disabled.
         * <p/>
         * The method will not time out internally. This method will take as long as the database takes to return a
         * result. The caller should take that into account.
         *
         * @param parameters The parameters to fill into the query. Any parameters not referenced by the query are ignored
         * @param canUseCache True if this invocation is allowed to use caching. If the configured query has caching
         * disabled, this parameter has no effect. False, or if caching is disabled on the query settings, will always use
         * a 'fresh' result from the ddatabase.
         * @param canUseLimit True if this invocation is allowed to limit the results. if limiting is disabled in the query
         * settings, this parameter has no effect. Otherwise, False will allow all results to be returned
         * @param tx the active transaction
         * @param getKey whether or not to get the inserted row's key
         *
         * @return Depending on the query type, different values will be returned to indicate a type. For a ScalarQuery,
         * one object is returned to represent the result. For a Query, a Dataset is usually returned. For an
         * UpdateQuery, an Integer is usually returned to represent the number of changes, or the generated key if
         * requested.
         *
         * @throws Exception for general query failure.
         */
        @Nullable Object execute(Map<String, Object> parameters, boolean canUseCache, boolean canUseLimit, String tx, boolean getKey) throws Exception {
            if (!config.isEnabled()) {
                throw new Exception("Named Query cannot be executed when disabled.");
            }

            try {
                String database = config.getDatabase();
                // A database of "{}" means the database name must be given by the caller as the
                // "database" parameter.
                if ("{}".equals(database)) {
                    if (!parameters.containsKey("database")) {
                        throw new Exception("Required parameter \"database\" not provided.");
                    }
                    database = TypeUtilities.toString(parameters.get("database"));
                } else if (StringUtils.isBlank(database)) {
                    // If the stored configured query is blank of a database, then use the configured default
                    database = props.get().getDefaultDatasourceName();
                }

                Datasource db = context.getDatasourceManager().getDatasource(database);
                if (db == null) {
                    throw new Exception(String.format("Could not find database connection \"%s\"", database));
                }

                // Fill in the named parameters on the query.
                Map<String, Object> coerced = coerce(parameters);
                Pair<String, List<Object>> queryAndArgs = QueryParser.parseAndRebuild(config, coerced);
                String query = queryAndArgs.getLeft();
                List<Object> args = queryAndArgs.getRight();

                // Should we cache and limit the result of this run?
                boolean shouldCache = canUseCache && config.isCachingEnabled() && config.getType() != NamedQuery.Type.UpdateQuery;
                boolean shouldLimit = canUseLimit && config.isUseMaxReturnSize();

                if (shouldCache) {
                    return getCachedValue(db, query, args, shouldLimit, (int) config.getMaxReturnSize(), tx, getKey);
                } else {
                    return runPrepQuery(db, query, args, shouldLimit, (int) config.getMaxReturnSize(), tx, getKey);
                }
            } catch (Exception ex) {
                // Only scalar queries with a fallback swallow errors; every other failure is
                // rethrown wrapped in a new Exception.
                if (config.getType().equals(NamedQuery.Type.ScalarQuery) && config.isFallbackEnabled()) {
                    log.debugf("Named Query failed due to exception: %s. Reverting to fallback value.",
                        ex.getMessage(), ex.getCause());
                    return config.getFallbackValue();
                } else {
                    throw new Exception(ex);
                }
            }
        }

        /**
         * Fill in the parameter values, and coerce them to the right type
         */
        private Map<String, Object> coerce(Map<String, Object> args) {
            // Only parameters the query declares are copied, so extra entries in args are dropped;
            // a declared parameter that is not supplied is coerced from null.
            HashMap<String, Object> coerced = new HashMap<>();

            Object coercedVal = null;
            for (NamedQuery.Parameter p : config.getParameters()) {
                String name = p.getIdentifier();
                coercedVal = TypeUtilities.coerceNullSafe(args.get(name), p.getSqlType().getJavaType());

                coerced.put(name, coercedVal);
            }

            return coerced;
        }

        private Object getCachedValue(Datasource db, String query, List<Object> args, boolean useLimit, int limit, String tx, boolean getKey) throws Exception {
            long cacheKey = cacheKey(resourceId, args, query, db.getName());

            List<?> identity = Arrays.asList(resourceId, args, query, db.getName());
            Long expirationTime = expirationMap.get(cacheKey);
            Object entry = cache.get(cacheKey);
            if (!(entry instanceof Pair) || !identity.equals(((Pair<?, ?>) entry).getLeft())) {
                expirationTime = null;
            }

            log.tracef("Checking cache for key %s with expiration %s", cacheKey, expirationTime);

            // Get the next cached value from either the timeout or the database (clearing the cache)
            long currentNanoTime = System.nanoTime();
            // A missing expiration counts as a miss; an entry whose expiration has just passed is
            // refreshed here, so the maintenance sweep only reclaims memory and is never needed
            // for correctness.
            if (expirationTime == null || expirationTime - currentNanoTime <= 0) {
                if (log.isTraceEnabled()) {
                    if (expirationTime != null) {
                        log.tracef("Cached query result expired %ss ago; getting new result for '%s'",
                            TimeUnit.SECONDS.convert(currentNanoTime - expirationTime, TimeUnit.NANOSECONDS), query);
                    } else {
                        log.tracef("No cached query result found; getting new result for '%s'", query);
                    }
                }

                // Null results are stored as the NO_CACHED_VALUE marker so that a query returning
                // null still counts as cached rather than looking absent; the marker is turned
                // back into null below.
                entry = Pair.of(identity, ObjectUtils.defaultIfNull(runPrepQuery(db, query, args, useLimit, limit, tx, getKey), NO_CACHED_VALUE));
                cache.put(cacheKey, entry);
                // The cache value is written before its expiration, so another thread that sees
                // the expiration also finds a value. Example: a cache time of 5000 ms adds
                // 5,000,000,000 ns to the current nanoTime.
                expirationMap.put(cacheKey, currentNanoTime + millisToNanos(config.getCacheInMillis()));
            } else {
                // We have a valid cached result that we can use
                log.tracef("Cached result is still valid for %ss; using previous result for '%s'",
                    TimeUnit.SECONDS.convert(expirationTime - currentNanoTime, TimeUnit.NANOSECONDS), query);
            }
            // This uses the entry that was checked or freshly stored above rather than reading the map again.
            Object cachedValue = ((Pair<?, ?>) entry).getRight();

            return cachedValue == NO_CACHED_VALUE ? null : cachedValue;
        }

        private Object runPrepQuery(Datasource db, String query, List<Object> args, boolean useLimit, int limit, String tx, boolean getKey) throws Exception {
            SRConnection connection;
            // With a transaction id the shared transaction connection is used and left open so
            // that later calls in the same transaction can reuse it; otherwise a pooled connection
            // is taken and closed in the finally block.
            if (StringUtils.isNotBlank(tx)) {
                connection = context.getDatasourceManager().getTransactionConnection(tx);
            } else {
                connection = db.getConnection();
            }

            try {
                switch (config.getType()) {
                    case Query:
                        // A limit of zero or less means no limit even when limiting is on. The
                        // result is trimmed again after the limited query, so the row count never
                        // exceeds the limit.
                        if (useLimit && limit > 0) {
                            return limitQueryResult(connection.runPrepLimitQuery(query, limit, args.toArray()), limit);
                        }
                        return connection.runPrepQuery(query, args.toArray());
                    case ScalarQuery:
                        // Only one row is fetched; an empty result gives the fallback value when
                        // enabled, else null.
                        Dataset result = connection.runPrepLimitQuery(query, 1, args.toArray());
                        return result.getRowCount() == 0
                            ? (config.isFallbackEnabled() ? config.getFallbackValue() : null)
                            : result.getValueAt(0, 0);
                    case UpdateQuery:
                        if (getKey) {
                            return connection.runPrepInsertGetKey(query, null, null, args.toArray());
                        } else {
                            return connection.runPrepUpdate(query, args.toArray());
                        }
                    default:
                        throw new Exception("Unknown query type: " + config.getType());
                }
            } finally {
                if (StringUtils.isBlank(tx)) {
                    DBUtilities.close(connection);
                }
            }
        }
    }
}
