/*
 * Runs and inspects named queries for the designer by forwarding the work to the named query RPC
 * instance. Queries looked up by path come from the resource collection given at construction, not
 * from the project name argument. They are deserialized locally and sent as whole query objects,
 * so the remote side runs what this collection holds. Parameters go out wrapped in a serialized
 * payload, and results come back unwrapped. Cache, parameter and transaction calls pass straight
 * through.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.rpc.impl.NamedQueryRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class DesignerNamedQueryManager implements NamedQueryManager {

    private static final LoggerEx log = LoggerEx.newBuilder().build(DesignerNamedQueryManager.class.getSimpleName());
    private final ResourceCollection project;
    private final DesignerContext context;

    public DesignerNamedQueryManager(DesignerContext context, ResourceCollection project) {
        this.project = project;
        this.context = context;
    }

    public String beginTransaction(String projectName, String datasource, int isolationLevel, long timeout) throws Exception {
        return PlatformRpcInstances.NAMED_QUERY_RPC.beginTransaction(projectName, datasource, isolationLevel, timeout);
    }

    @Override
    public Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        NamedQuery query = getQueryFromPath(queryPath);
        if (query != null) {
            return execute(projectName, query, parameters, canCache, canLimit, tx, getKey);
        } else {
            log.warnf("Did not find query %s in project resources.", queryPath);
            throw new Exception(String.format("Did not find query %s in project resources.", queryPath));
        }
    }

    @Override
    public Object execute(String projectName, NamedQuery query, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // Only a null or empty database name means the default, so a whitespace-only name is kept.
        // The default itself must not be blank. The chosen name is written into the passed query
        // object, so the caller's instance keeps it afterwards.
        if (StringUtils.isEmpty(query.getDatabase())) {
            String defaultDatabase = context.getDefaultDatasourceName();
            if (StringUtils.isBlank(defaultDatabase))
                throw new Exception("Named Query uses default database and project has no default database set.");

            query.setDatabase(defaultDatabase);
        }

        // A read-only view over the caller's map rather than a copy; a null map throws
        // NullPointerException here.
        Map<String, Object> parametersCopy = Collections.unmodifiableMap(parameters);
        NamedQueryRpc.JavaSerializedPayload payload = PlatformRpcInstances.NAMED_QUERY_RPC.executeUnsaved(projectName, query, NamedQueryRpc.wrap(parametersCopy), canCache, canLimit, tx, getKey);
        return NamedQueryRpc.unwrap(payload);
    }

    @Override
    public boolean executeSFquery(String project, String path, Map<String, Object> parameters) throws Exception {
        Map<String, Object> parametersCopy = Collections.unmodifiableMap(parameters);
        return PlatformRpcInstances.NAMED_QUERY_RPC.executeSFQuery(project, path,  NamedQueryRpc.wrap(parametersCopy));
    }

    @Override
    public @Nullable NamedQuery getQueryFromPath(String project, String queryPath) throws Exception {
        return getQueryFromPath(queryPath);
    }

    @Override
    public void clearCache(String project, Set<String> namedQueries) throws Exception {
        // List.copyOf throws NullPointerException for a null set or any null element.
        PlatformRpcInstances.NAMED_QUERY_RPC.clearCache(project, List.copyOf(namedQueries));
    }

    @Override
    public void clearAllCaches(String project) throws Exception {
        // Passes null in place of a list of query names.
        PlatformRpcInstances.NAMED_QUERY_RPC.clearCache(project, null);
    }

    @Override
    public Set<String> getParameters(String project, String queryPath) {
        return PlatformRpcInstances.NAMED_QUERY_RPC.getParameters(project, queryPath);
    }

    private @Nullable NamedQuery getQueryFromPath(String queryPath) {
        ResourcePath resourcePath = new ResourcePath(NamedQuery.RESOURCE_TYPE, queryPath);

        // Matches on exact resource path equality, and findAny takes one match. If deserialization
        // fails, the mapper returns null, which turns the Optional empty, so orElseGet also runs
        // and a "Did not find" warning is logged after the error.
        return project.getResourcesOfType(NamedQuery.RESOURCE_TYPE).stream()
                .filter(r -> resourcePath.equals(r.getResourcePath()))
                .findAny()
                .map(r -> {
                    try {
                        return NamedQuery.fromResource(r, context.createDeserializer());
                    } catch (Exception e) {
                        log.errorf("Error deserializing query %s", queryPath, e);
                        return null;
                    }
                })
                .orElseGet(() -> {
                    log.warnf("Did not find query %s in project resources.", queryPath);
                    return null;
                });
    }
}
