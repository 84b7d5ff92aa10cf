/*
 * NamedQueryManager for the designer that looks up named queries among the designer project's
 * resources and forwards execution, transactions and cache clearing to the gateway. Each gateway
 * call goes through GatewayConnectionManager's gateway interface as a "NamedQueryFunctions.*"
 * invocation whose arguments are packed into a Serializable array. Path-based execution
 * deserialises the query locally and sends the object itself, with the parameters copied into a
 * HashMap. Project-name arguments are accepted but never sent; lookups always use the Project
 * given to the constructor.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DesignerNamedQueryManager implements NamedQueryManager {
    private static final LoggerEx log = LoggerEx.newBuilder().build(DesignerNamedQueryManager.class.getSimpleName());

    private Project project;
    private DesignerContext context;

    public DesignerNamedQueryManager(DesignerContext context, Project project) {
        this.project = project;
        this.context = context;
    }

    @Override
    public String beginTransaction(String projectName, String datasource, int isolationLevel, long timeout)
        throws Exception {
        // The gateway's result is cast to String and returned as the transaction handle; only the
        // datasource, isolation level and timeout are sent.
        return (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
            "NamedQueryFunctions.beginTransaction", new Serializable[]{datasource, isolationLevel, timeout});
    }

    @Override
    public Object execute(String projectName,
                          String queryPath,
                          Map<String, Object> parameters,
                          boolean canCache,
                          boolean canLimit,
                          @Nullable String tx,
                          boolean getKey) throws Exception {
        NamedQuery query = getQueryFromPath(queryPath);

        if (query != null) {
            return execute(projectName, query, parameters, canCache, canLimit, tx, getKey);
        }

        // A missing query is logged here and also by getQueryFromPath, then reported to the caller
        // as an exception.
        log.warnf("Did not find query %s in project resources.", queryPath);
        throw new Exception(String.format("Did not find query %s in project resources.", queryPath));
    }

    @Override
    public Object execute(
        String projectName,
        NamedQuery query,
        Map<String, Object> parameters,
        boolean canCache,
        boolean canLimit,
        @Nullable String tx,
        boolean getKey) throws Exception {

        // The parameters are copied into a HashMap, which is Serializable, unlike the Map
        // interface; a null map throws here.
        HashMap<String, Object> serializableParameters = new HashMap<>(parameters);

        // if query's datasource is empty, then we're using the project's default datasource
        if (StringUtils.isEmpty(query.getDatabase())) {
            String defaultDatabase = context.getDefaultDatasourceName();

            if (StringUtils.isBlank(defaultDatabase)) {
                throw new Exception("Named Query uses default database and project has no default database set.");
            }

            // The passed-in NamedQuery is changed in place, so it keeps the default database after
            // this call.
            query.setDatabase(defaultDatabase);
        }

        return GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
            "NamedQueryFunctions.executeNamedQuery", new Serializable[]{query, serializableParameters, canCache, canLimit, tx,
                getKey});
    }

    /**
     * Runs the query at the given path on the gateway and returns its boolean result.
     *
     * @param project        - the project name (unused).
     * @param path           - the query path.
     * @param parameters     - any parameters needed by the query.
     * @return the boolean result returned by the gateway.
     * @throws Exception if the gateway call fails.
     */
    public boolean executeSFquery(String project,
                                  String path,
                                  Map<String, Object> parameters) throws Exception {
        // The gateway result is cast to Boolean and unboxed, so a null result throws a
        // NullPointerException.
        HashMap<String, Object> serializableParameters = new HashMap<>(parameters);
        return (Boolean) GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
            "NamedQueryFunctions.executeSFquery", new Serializable[]{path, serializableParameters});
    }

    @Override
    @Nullable
    public NamedQuery getQueryFromPath(String project, String queryPath) throws Exception {
        return getQueryFromPath(queryPath);
    }

    @Override
    public void clearCache(String project, Set<String> namedQueries) throws Exception {
        // The set is copied into a HashSet so that a Serializable type is sent.
        GatewayConnectionManager.getInstance().getGatewayInterface().invoke("NamedQueryFunctions.clearCache",
            new Serializable[] {new HashSet<>(namedQueries)});
    }

    @Override
    public void clearAllCaches(String project) throws Exception {
        GatewayConnectionManager.getInstance().getGatewayInterface().invoke("NamedQueryFunctions.clearAllCaches",
            new Serializable[0]);
    }

    @Nullable
    private NamedQuery getQueryFromPath(String queryPath) {
        // Matching is exact ResourcePath equality, unlike the case-insensitive sub-path match used
        // by the choice panel.
        ResourcePath resourcePath = new ResourcePath(NamedQuery.RESOURCE_TYPE, queryPath);

        return project.getResourcesOfType(NamedQuery.RESOURCE_TYPE)
            .stream()
            .filter(r -> resourcePath.equals(r.getResourcePath()))
            .findAny()
            .map(r -> {
                try {
                    return NamedQuery.fromResource(r, context.createDeserializer());
                } catch (Exception e) {
                    log.errorf("Error deserializing query %s", queryPath, e);
                    // A null from map leaves the Optional empty, so a failed deserialisation also
                    // runs orElseGet and logs the not-found warning.
                    return null;
                }
            })
            .orElseGet(() -> {
                log.warnf("Did not find query %s in project resources.", queryPath);
                return null;
            });
    }
}
