/*
 * Declares the operations for running a project's named queries: opening a transaction, executing
 * a query by path or as a given NamedQuery object, looking a query up, clearing caches and listing
 * a query's parameters. Every method takes the resource path as its first argument.
 */
package com.garvozo.ignition.common.db.namedquery;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface NamedQueryManager {
    @Nullable String beginTransaction(String resourcePath, String databaseName, int isolationLevelOverride, long timeoutMS) throws Exception;

    @Nullable Object execute(String resourcePath,
                             String path,
                             Map<String, Object> parameters,
                             boolean useTransform,
                             boolean useCache,
                             String tx,
                             boolean remoteCall) throws Exception;

    /**
     * This overload takes the query object itself instead of its path, and has a useMaxRows flag
     * where the path overload has useCache.
     */
    @Nullable Object execute(String resourcePath,
                             NamedQuery query,
                             Map<String, Object> parameters,
                             boolean useTransform,
                             boolean useMaxRows,
                             String transactionId,
                             boolean remoteCall) throws Exception;

    @Nullable NamedQuery getQueryFromPath(String resourcePath, String path) throws Exception;

    void clearCache(String resourcePath, Set<String> paths) throws Exception;

    void clearAllCaches(String resourcePath) throws Exception;

    boolean executeSFquery(String resourcePath, String path, Map<String, Object> parameters) throws Exception;

    Set<String> getParameters(String resourcePath, String path);
}
