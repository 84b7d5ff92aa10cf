/*
 * Loads a project's named queries into a map keyed by folder path and runs them on request against
 * a gateway datasource, with parameter coercion and optional result caching. A cached result lives
 * in the cache map, and its deadline lives in the expiration map under the same long key. The
 * constructor loads the queries and registers this object as a fixed-rate task, so run() evicts
 * expired entries every few minutes. Ids returned by beginTransaction are kept pending, and the
 * transaction is started only when the first query passes that id. The queries map is read and
 * written only inside blocks synchronized on this.
 */
package com.garvozo.ignition.gateway.db.namedquery;

import com.google.common.collect.MapMaker;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.QueryParser;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

class NamedQueryExecutor implements Runnable {
    
    /**
     * The maintenance period, counted in minutes because the constructor registers it with
     * TimeUnit.MINUTES.
     */
    private static final int MAINT_INTERVAL = 10;
    private static final String EXECUTOR_NAME = "named query cache maintenance";
    /**
     * Resource id given to ad hoc queries run through execute(NamedQuery, ...), so their cache
     * keys all share this id's hash bits.
     */
    private static final ProjectResourceId NO_RESOURCE_ID = new ProjectResourceId("NONE",
        new ResourcePath(NamedQuery.RESOURCE_TYPE, "NONE"));
    /**
     * Sentinel stored in place of a null query result, so a cached null can be told apart on read
     * and turned back into null.
     */
    private static final Object NO_CACHED_VALUE = new Object();

    private final GatewayContext context;
    private final Supplier<GlobalProps> props;
    /**
     * Maps folder path to loaded query; accessed only while holding this object's monitor.
     */
    private Map<String, NamedQueryInstance> queries = new HashMap<>();
    /**
     * Pending transaction settings keyed by the UUID from beginTransaction, each removed the first
     * time a query uses that id.
     */
    private final Map<String, Transaction> transactions = new MapMaker().makeMap();
    private final LoggerEx log;
    /**
     * Cache key to absolute System.nanoTime() deadline; run() and getCachedValue compare against
     * it.
     */
    private final ConcurrentMap<Long, Long> expirationMap;
    /**
     * Cache key to a Pair of the identity list (resource id, args, query, database name) and the
     * result.
     */
    private final ConcurrentMap<Long, Object> cache;
    private final String taskName;

    /**
     * Loading runs before registration, so the maintenance task never sees a half-built executor.
     */
    NamedQueryExecutor(GatewayContext context, Supplier<GlobalProps> props, Project project) {
        expirationMap = new MapMaker().makeMap();
        cache = new MapMaker().makeMap();
        this.context = context;
        this.props = props;
        this.taskName = project.getName();
        log = LoggerEx.newBuilder()
            .mdcContext(
                "project", project.getName())
            .build("NamedQueries.executor");
        initializeQueries(project);
        context.getExecutionManager().registerAtFixedRate(EXECUTOR_NAME, taskName, this, MAINT_INTERVAL, TimeUnit.MINUTES);
    }

    private void initializeQueries(Project project) {
        initializeQueries(project.getResourcesOfType(NamedQuery.RESOURCE_TYPE));
    }

    /**
     * An empty collection changes nothing. A resource that fails to deserialize is logged and
     * skipped, so one bad query does not block the rest.
     */
    private void initializeQueries(Collection<ProjectResource> resources) {
        if (!resources.isEmpty()) {
            log.debug("Found queries.  Re-initializing...");

            XMLDeserializer deserializer = context.createDeserializer();

            // Built outside the lock and merged afterwards, so deserialization never holds the
            // monitor that execute waits on.
            Map<String, NamedQueryInstance> instances = new HashMap<>();
            for (ProjectResource r : resources) {
                String path = r.getFolderPath();
                log.tracef("In onProjectUpdated, working on path %s", path);

                try {
                    NamedQuery query = NamedQuery.fromResource(r, deserializer);
                    NamedQueryInstance instance = new NamedQueryInstance(r.getResourceId(), query);
                    log.tracef("In onProjectUpdated, added query %s: %s to instance", path, instance.getConfig().getQuery());
                    instances.put(path, instance);
                } catch (Exception e) {
                    log.warnf("Unable to deserialize named query '%s'", path, e);
                }
            }

            // putAll keeps queries at other paths and replaces any entry with the same folder
            // path.
            synchronized (this) {
                if (queries == null) {
                    queries = instances;
                } else {
                    queries.putAll(instances);
                }
            }
        }
    }

    /**
     * Only records the settings; the datasource manager's transaction is begun lazily in
     * runPrepQuery when a query first supplies this id.
     */
    String beginTransaction(String datasource, int isolationLevel, long timeout) {
        Transaction transaction = new Transaction(datasource, isolationLevel, timeout);
        String id = UUID.randomUUID().toString();
        transactions.put(id, transaction);
        log.tracef("Transaction id %s added to map for datasource %s with isolation level %d and timeout %d", id, datasource, isolationLevel, timeout);
        return id;
    }

    /**
     * The lookup happens under the lock, but the query itself runs outside it, so slow database
     * calls do not serialize other lookups. An unknown path throws instead of returning null.
     */
    Object execute(String path, Map<String, Object> parameters, boolean canCache, boolean canLimit,
                   String tx, boolean getKey) throws Exception {
        NamedQueryInstance query;

        synchronized (this) {
            query = queries.get(path);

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
     * Runs a query that is not in the map; it is wrapped on each call and caches under
     * NO_RESOURCE_ID.
     */
    Object execute(NamedQuery query, Map<String, Object> parameters, boolean canCache, boolean canLimit,
                   String tx, boolean getKey) throws Exception {
        NamedQueryInstance queryInstance = new NamedQueryInstance(NO_RESOURCE_ID, query);
        return queryInstance.execute(parameters, canCache, canLimit, tx, getKey);
    }

    NamedQuery getNamedQueryFromPath(String path) {
        NamedQueryInstance queryInstance;
        synchronized (this) {
            queryInstance = queries.get(path);
        }
        if (queryInstance != null) {
            return queryInstance.getConfig();
        } else {
            return null;
        }
    }

    /**
     * Matches the project's named-query resources by folder path and clears the cached results of
     * each match; paths with no resource are ignored.
     */
    void clearCache(Project project, Set<String> queryPaths) {
        List<ProjectResource> resources =
                project.getResourcesOfType(NamedQuery.RESOURCE_TYPE);

        for (ProjectResource resource : resources) {
            if (queryPaths.contains(resource.getFolderPath())) {
                clearCacheForResource(resource.getResourceId());
            }
        }
    }

    void clearCaches() {
        expirationMap.clear();
        cache.clear();
    }

    /**
     * Only stops the maintenance task; cached entries and loaded queries are left in place.
     */
    void shutdown() {
        context.getExecutionManager().unRegister(EXECUTOR_NAME, taskName);
    }

    /**
     * Drops the cached results and map entries of each changed resource first, then reloads them,
     * so stale results are not served after an edit.
     */
    void resourcesUpdated(Collection<ProjectResource> namedQueries) {
        log.tracef("resources updated, working on resource list");
        namedQueries.forEach(nq -> {
            clearCacheForResource(nq.getResourceId());
            synchronized (this) {
                queries.remove(nq.getResourceName());
            }
        });
        initializeQueries(namedQueries);
    }

    /**
     * Clears only cached results for the given ids.
     */
    void resourcesDeleted(Collection<ProjectResourceId> resourceIds) {
        resourceIds.forEach(this::clearCacheForResource);
    }

    /**
     * Example: 1500 ms gives 1500 * 1000 * 1000 = 1,500,000,000 ns.
     */
    private long millisToNanos(long millis) {
        return millis * 1000L * 1000L;
    }

    @Override
    public void run() {
        // The subtraction "timestamp - now <= 0" is the overflow-tolerant way to compare
        // System.nanoTime values; an entry is removed from both maps once its deadline is reached.
        long now = System.nanoTime();
        expirationMap.forEach((key, timestamp) -> {
            if(timestamp == null) {
                expirationMap.remove(key);
            } else  if (timestamp - now <= 0) {
                cache.remove(key);
                expirationMap.remove(key);
            }
        });
    }

    /**
     * Pairs a parsed query definition with its resource id, which becomes part of every cache key
     * the query produces.
     */
    private class NamedQueryInstance {
        private final NamedQuery config;
        private final ProjectResourceId resourceId;

        NamedQueryInstance(ProjectResourceId resourceId, @Nonnull NamedQuery query) {
            this.resourceId = resourceId;
            config = query;
        }

        NamedQuery getConfig() {
            return config;
        }

        @Nullable
        Object execute(Map<String, Object> parameters, boolean canUseCache, boolean canUseLimit,
                       String tx, boolean getKey) throws Exception {

            // This check sits outside the try, so a disabled scalar query throws even when a
            // fallback is set.
            if (!config.isEnabled()) {
                throw new Exception("Named Query cannot be executed when disabled.");
            }

            try {
                String database = config.getDatabase();
                // "{}" means the datasource name comes from the raw "database" parameter, taken
                // before coercion; a blank setting falls back to the project's default datasource.
                if ("{}".equals(database)) {
                    if (!parameters.containsKey("database")) {
                        throw new Exception("Required parameter \"database\" not provided.");
                    }
                    database = TypeUtilities.toString(parameters.get("database"));
                } else if (StringUtils.isBlank(database)) {
                    database = props.get().getDefaultDatasourceName();
                }

                Datasource db = context.getDatasourceManager().getDatasource(database);
                if (db == null) {
                    throw new Exception(String.format("Could not find database connection \"%s\"", database));
                }

                // Corrects types of the query parameters
                Map<String, Object> coerced = coerce(parameters);

                Pair<String, List<Object>> queryAndArgs = QueryParser.parseAndRebuild(config, coerced);
                String query = queryAndArgs.getLeft();
                List<Object> args = queryAndArgs.getRight();
                // Update queries are never cached, whatever the flags say.
                boolean shouldCache = canUseCache && config.isCachingEnabled() &&
                    config.getType() != NamedQuery.Type.UpdateQuery;
                boolean shouldLimit = canUseLimit && config.isUseMaxReturnSize();

                if (shouldCache) {
                    return getCachedValue(db, query, args, shouldLimit, (int) config.getMaxReturnSize(), tx, getKey);
                } else {
                    return runPrepQuery(db, query, args, shouldLimit, (int) config.getMaxReturnSize(), tx, getKey);
                }
            } catch (Exception ex) {
                // Only a scalar query with fallback enabled swallows a failure and returns its
                // fallback; every other failure is rethrown wrapped in a new Exception.
                if (config.getType().equals(NamedQuery.Type.ScalarQuery) && config.isFallbackEnabled()) {
                    log.debugf(
                        "Named Query failed due to exception: %s. Reverting to fallback value.", ex.getMessage(), ex.getCause());
                    return config.getFallbackValue();
                }
                throw new Exception(ex);
            }
        }

        // coerce the input as a sanity check
        private Map<String, Object> coerce(Map<String, Object> args) {
            HashMap<String, Object> coerced = new HashMap<>();

            Object coercedVal = null;

            // Only declared parameters reach the parser: extra keys in args are dropped, and a
            // missing one is passed to coerceNullSafe as null for its SQL type's Java type.
            for (NamedQuery.Parameter p : config.getParameters()) {
                String name = p.getIdentifier();
                coercedVal = TypeUtilities.coerceNullSafe(args.get(name), p.getSqlType().getJavaType());
                coerced.put(name, coercedVal);
            }
            return coerced;
        }

        /**
         * The long key can collide. The stored identity list is compared against the current one,
         * and a mismatch is treated like a miss, so another query's result is never returned.
         */
        private Object getCachedValue(Datasource db, String query, List<Object> args, boolean useLimit, int limit,
                                      String tx, boolean getKey) throws Exception {
            Long cacheKey = cacheKey(resourceId, args, query, db.getName());
            List<?> identity = Arrays.asList(resourceId, args, query, db.getName());
            Long expirationTime = expirationMap.get(cacheKey);
            Object entry = cache.get(cacheKey);
            if (!(entry instanceof Pair) || !identity.equals(((Pair<?, ?>) entry).getLeft())) {
                expirationTime = null;
            }
            log.tracef("Checking cache for key %s with expiration %s", cacheKey, expirationTime);

            long currentNanoTime = System.nanoTime();
            // Example: with a cacheInMillis of 1500, a result stored at nanoTime T is reused until
            // T + 1,500,000,000, then refreshed.
            if (expirationTime == null || expirationTime - currentNanoTime <= 0) {
                if (log.isTraceEnabled()) {
                    if (expirationTime != null) {
                        log.tracef("Cached query result expired %ss ago; getting new result for '%s'",
                            SECONDS.convert(currentNanoTime - expirationTime, NANOSECONDS), query);
                    } else {
                        log.tracef("No cached query result found; getting new result for '%s'", query);
                    }

                }

                // A fresh result overwrites any colliding entry under the same key and restarts
                // its deadline.
                entry = Pair.of(identity, ObjectUtils.defaultIfNull(runPrepQuery(db, query, args, useLimit, limit, tx, getKey),
                    NO_CACHED_VALUE));
                cache.put(cacheKey, entry);
                expirationMap.put(cacheKey, currentNanoTime + millisToNanos(config.getCacheInMillis()));
            } else {
                log.tracef("Cached result is still valid for %ss; using previous result for '%s'",
                    SECONDS.convert(expirationTime - currentNanoTime, NANOSECONDS), query);
            }

            // Unwraps the sentinel so callers see null, exactly as an uncached run would return.
            Object cachedValue = ((Pair<?, ?>) entry).getRight();
            return cachedValue == NO_CACHED_VALUE ? null : cachedValue;
        }

        /**
         * With a transaction id, the connection comes from the datasource manager's transaction,
         * and the db argument is not used to open it.
         */
        private Object runPrepQuery(Datasource db, String query, List<Object> args, boolean useLimit, int limit,
                                    String tx, boolean getKey) throws Exception {

            SRConnection connection;
            if (StringUtils.isNotBlank(tx)) {
                // Removing the pending entry means the transaction is begun at most once; later
                // calls with the same id find nothing and just fetch its connection.
                Transaction transaction = transactions.remove(tx);
                if (transaction != null) {
                    context.getDatasourceManager().beginTransaction(tx, transaction.getDatasource(),
                        transaction.getIsolationLevel(), transaction.getTimeout());
                }
                connection = context.getDatasourceManager().getTransactionConnection(tx);
            } else {
                connection = db.getConnection();
            }

            try {
                switch (config.getType()) {
                    case Query:
                        // The rows are trimmed again after the limited query, in case the
                        // connection returns more than the limit; a limit of 0 or less means no
                        // limit.
                        if (useLimit && limit > 0) {
                            return limitQueryResult(connection.runPrepLimitQuery(query, limit, args.toArray()), limit);
                        } else {
                            return connection.runPrepQuery(query, args.toArray());
                        }

                    case ScalarQuery:
                        // Fetches at most one row. An empty result yields the fallback value when
                        // enabled and null otherwise; any other result yields the value in row 0,
                        // column 0.
                        Dataset result = connection.runPrepLimitQuery(query, 1, args.toArray());
                        if (result.getRowCount() == 0) {
                            if (config.isFallbackEnabled()) {
                                return config.getFallbackValue();
                            } else {
                                return null;
                            }
                        } else {
                            return result.getValueAt(0, 0);
                        }

                    case UpdateQuery:
                        // getKey returns whatever runPrepInsertGetKey yields; otherwise the update
                        // result is returned.
                        if (getKey) {
                            return connection.runPrepInsertGetKey(query, null, null, args.toArray());
                        } else {
                            return connection.runPrepUpdate(query, args.toArray());
                        }

                    default:
                        throw new Exception("Unknown query type: " + config.getType());
                }
            } finally {
                // Transaction connections stay open for later queries with the same id; only plain
                // connections are closed here.
                if (StringUtils.isBlank(tx)) {
                    DBUtilities.close(connection);
                }
            }
        }
    }

    /**
     * Folds the args, the query text and the database name into one hash, shifts it left 16 bits,
     * and adds the resource id hash. Example: args [Integer 1] give 1; with a query hash of 2 and
     * a database hash of 3 this becomes 1*31+2=33, then 33*31+3=1026, and 1026<<16 = 67,239,936
     * plus the resource hash.
     */
    private Long cacheKey(@Nonnull ProjectResourceId resourceId, @Nonnull List<Object> args, @Nonnull String query, @Nonnull String dbName) {
        log.tracef("Getting cache key for resource %s; query '%s'; db %s; with args %s", resourceId, query, dbName, args);
        long hashCode = 0;

        for (Object o : args) {
            hashCode = (31 * hashCode) + Objects.hashCode(o);
        }

        hashCode = (hashCode * 31) + query.hashCode();
        hashCode = (hashCode * 31) + dbName.hashCode();

        // The shifted part has zero low bits, so the low 16 bits of the key always equal the low
        // 16 bits of resourceId.hashCode(), which is what isResourceInCacheKey tests.
        return (hashCode << 16) + resourceId.hashCode();
    }

    /**
     * Deletes every row from index limit onward. Example: 5 rows with limit 3 delete rows [3, 4]
     * and keep 0–2; 3 or fewer rows are returned unchanged.
     */
    private Dataset limitQueryResult(final Dataset result, final int limit) {
           final int rowCount = result.getRowCount();
           if (rowCount > limit) {
               final int[] rows = new int[rowCount - limit];
               for (int i = 0; i < rows.length; i++) {
                   rows[i] = i + limit;
               }
               return DatasetUtilities.deleteRows(result, rows);
           } else {
               return result;
           }
    }

    /**
     * Removes every key whose low 16 bits match this id's hash, which includes keys of any other
     * resource whose hash shares those bits.
     */
    private void clearCacheForResource(ProjectResourceId resourceId) {
        log.tracef("Clearing caches for resource id %s", resourceId);
        expirationMap.keySet().removeIf(key -> isResourceInCacheKey(key, resourceId));
        cache.keySet().removeIf(key -> isResourceInCacheKey(key, resourceId));
    }

    /**
     * Casting to long sign-extends a negative hash, and the 0xFFFF mask then keeps only its low 16
     * bits, matching how cacheKey added it.
     */
    private boolean isResourceInCacheKey(Long cacheKey, ProjectResourceId resourceId) {
        long maskedResourceId = ((long)resourceId.hashCode()) & 0xFFFF;
        long maskedCacheKey = (cacheKey & 0xFFFF);
        return maskedCacheKey == maskedResourceId;
    }

    /**
     * Holds the datasource name, isolation level and timeout from beginTransaction until
     * runPrepQuery passes them to the datasource manager.
     */
    private class Transaction {
        private final String datasource;
        private final int isolationLevel;
        private final long timeout;

        public Transaction(String datasource, int isolationLevel, long timeout) {
            this.datasource = datasource;
            this.isolationLevel = isolationLevel;
            this.timeout = timeout;
        }

        public String getDatasource() {
            return datasource;
        }

        public int getIsolationLevel() {
            return isolationLevel;
        }

        public long getTimeout() {
            return timeout;
        }
    }
}
