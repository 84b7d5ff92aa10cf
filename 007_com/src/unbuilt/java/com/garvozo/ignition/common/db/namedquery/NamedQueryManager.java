package com.garvozo.ignition.common.db.namedquery;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Runs, fetches and caches named queries for a project, by path or by definition.
 */
public interface NamedQueryManager {
    /**
     * Begin a transaction.
     *
     * @param projectName project name
     * @param tx tx ID
     * @param isolationLevel isolation
     * @param timeout timeout in ms
     * @return the transaction ID
     */
    @Nullable
    String beginTransaction(String projectName, String tx, int isolationLevel, long timeout) throws Exception;

    /**
     * Execute a named query.
     *
     * @param projectName the name of the project
     * @param nqPath Named Query resource path
     * @param parameters parameters
     * @return result
     */
    @Nullable
    Object execute(String projectName, String nqPath, Map<String, Object> parameters, boolean failOnError, boolean canCache, String tx, boolean useMaxReturnSize) throws Exception;

    /**
     * Execute a named query.
     *
     * @param projectName the name of the project
     * @param namedQuery NQ resource
     * @param parameters parameters
     * @return result
     */
    @Nullable
    Object execute(String projectName, NamedQuery namedQuery, Map<String, Object> parameters, boolean failOnError, boolean canCache, String tx, boolean useMaxReturnSize) throws Exception;

    /**
     * Fetch the named query available in this project at the path specified.
     * @param nqPath the path to search.
     * @return The named query, or null if no Named Query was found.
     */
    @Nullable NamedQuery getQueryFromPath(String projectName,String nqPath) throws Exception;

    /**
     * Clear results from the cache.
     *
     * @param projectName the name of the project for which to clear
     * @param nqPathSet path, or all paths if blank
     */
    void clearCache(String projectName, Set<String> nqPathSet) throws Exception;

    /**
     * Clear all results from the cache.
     *
     * @param projectName the name of the project for which to clear
    */
    void clearAllCaches(String projectName) throws Exception;

    /**
     * Executes a SFC query.
     *
     * @param projectName the name of the project with the SFC
     * @param name name
     * @param parameters parameters
     */
    boolean executeSFquery(String projectName, String name, Map<String, Object> parameters) throws Exception;

}
