/*
 * Runs named queries for remote callers through the gateway's named query manager, with access
 * rules that depend on the calling session. Designer sessions may run saved queries and unsaved
 * query definitions. Other sessions may run saved queries only when a requirement in the query's
 * permission list grants their roles and security zones. Parameters arrive as serialized payloads
 * and are unwrapped to a map before use, and execute results are wrapped again for the reply. A
 * client permission set on the class covers all of its methods.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.impl.NamedQueryRpc;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

@RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
public class NamedQueryRpcImpl implements NamedQueryRpc {

    private static final LoggerEx log = LoggerEx.newBuilder().build("NamedQueries");

    private final GatewayContext context;

    public NamedQueryRpcImpl(GatewayContext context) {
        this.context = context;
    }


    @Override
    public String beginTransaction(@NonNull String project, String datasource, int isolationLevel, long timeout)
            throws Exception {
        // The project, datasource and timeout are forwarded as given, with no permission check
        // here.
        return context.getNamedQueryManager().beginTransaction(project, datasource, isolationLevel, timeout);
    }


    @Override
    public JavaSerializedPayload execute(
            @NonNull String project,
            String queryPath,
            JavaSerializedPayload parametersRaw,
            String tx,
            boolean getKey)
            throws Exception {

        ClientReqSession session = RpcDelegate.session();
        boolean isDesigner = session.isDesigner();

        // A payload that does not hold a Map fails here with ClassCastException, before any
        // permission check. A null payload passes through as null.
        Map<String, Object> parameters = (Map<String, Object>) NamedQueryRpc.unwrap(parametersRaw);

        if (isDesigner) {
            // Designer calls skip the permission check and pass false, true where client calls
            // pass true, false, in the same argument positions that executeUnsaved fills with
            // canCache and canLimit.
            return NamedQueryRpc.wrap(context.getNamedQueryManager().execute(project, queryPath, parameters, false, true, tx, getKey));
        }

        // A path that names no query throws code 202 from hasPermissionForPath, not the 403 below.
        if (hasPermissionForPath(project, queryPath)) {
            return NamedQueryRpc.wrap(context.getNamedQueryManager().execute(project, queryPath, parameters, true, false, tx, getKey));
        } else {
            throw new GatewayFunctionException(403, "Not authorized");
        }
    }

    @Override
    public JavaSerializedPayload executeUnsaved(
            @NonNull String project,
            NamedQuery query,
            JavaSerializedPayload parametersRaw,
            boolean canCache,
            boolean canLimit,
            String tx,
            boolean getKey)
            throws Exception {
        ClientReqSession session = RpcDelegate.session();
        boolean isDesigner = session.isDesigner();

        Map<String, Object> parameters = (Map<String, Object>) NamedQueryRpc.unwrap(parametersRaw);

        // Arbitrary query definitions run only for designers; every other session gets 403.
        if (isDesigner) {
            return NamedQueryRpc.wrap(context.getNamedQueryManager().execute(project, query, parameters, canCache, canLimit, tx, getKey));
        } else {
            throw new GatewayFunctionException(403, "Not authorized");
        }
    }

    @Override
    public boolean executeSFQuery(@NonNull String project, String path, JavaSerializedPayload parametersRaw)
            throws Exception {
        ClientReqSession session = RpcDelegate.session();
        boolean isDesigner = session.isDesigner();
        Map<String, Object> parameters = (Map<String, Object>) NamedQueryRpc.unwrap(parametersRaw);

        // Designers skip the permission lookup, so the path is not checked here for them.
        if (!isDesigner && !hasPermissionForPath(project, path)) {
            throw new GatewayFunctionException(403, "Not authorized");
        }

        return context.getNamedQueryManager().executeSFquery(project, path, parameters);
    }

    @Override
    public void clearCache(
            @NonNull String project,
            List<String> namedQueries) throws Exception {

        try {
            // A null list clears every cache of the project. A list, even an empty one, clears
            // only the names it holds, with duplicates collapsing in the set. Set.copyOf throws
            // NullPointerException if the list contains a null element.
            if (namedQueries != null) {
                context.getNamedQueryManager().clearCache(project, Set.copyOf(namedQueries));
            } else {
                context.getNamedQueryManager().clearAllCaches(project);
            }
        } catch (ResourceCollectionNotFoundException | ResourceCollectionInvalidException e) {
            throw new GatewayFunctionException(202, e);
        }
    }

    @Override
    public Set<String> getParameters(@NonNull String project, String queryPath) {
        try {
            NamedQuery query = context.getNamedQueryManager().getQueryFromPath(project, queryPath);
            // Both a missing query and any lookup failure return null, and failures are logged
            // only at debug level.
            if (query == null) return null;
            return query.getParameters().stream().map(NamedQuery.Parameter::getIdentifier).collect(Collectors.toSet());
        } catch (Exception e) {
            log.debugf("Unable to get parameters from query '%s'", queryPath);
            return null;
        }
    }

    private boolean hasPermissionForPath(String projectName, String queryPath) throws Exception {
        // Permissions are checked on the query of the project the call runs it in.
        ClientReqSession session = RpcDelegate.session();

        // The query is looked up in the project named by the call.
        final NamedQuery query = context.getNamedQueryManager().getQueryFromPath(projectName, queryPath);

        if (query == null) {
            throw new GatewayFunctionException(202, "Named query " + queryPath + " not found");
        }

        return hasPermissions(session, query);
    }

    private boolean hasPermissions(ClientReqSession session, NamedQuery query) {
        // Designer sessions always pass, whatever the query's permissions.
        if (session.isDesigner()) {
            return true;
        }

        // Access needs a ClientReqSession.User stored under authUser. Any other value, or none,
        // logs a warning and denies.
        if (session.getAttribute("authUser") instanceof ClientReqSession.User clientUser) {
            Collection<String> roles = clientUser.getRoles();
            List<String> userZones = new ArrayList<>(clientUser.getSecurityZones());

            // Starts as denied and asks each requirement in order until one answers GRANTED, then
            // skips the rest. A null or empty permission list therefore denies. For example,
            // answers denied, granted, then a third requirement give GRANTED, because the third is
            // never asked.
            var result = ZoneRoleRequirement.PermissionResult.DENIED_MISSING_ROLE;
            List<ZoneRoleRequirement> permissions = query.getPermissions();
            if (permissions != null) {
                for (ZoneRoleRequirement permission : permissions) {
                    if (ZoneRoleRequirement.PermissionResult.GRANTED != result) {
                        result = permission.checkAccess(roles, userZones);
                    }
                }
            }

            return ZoneRoleRequirement.PermissionResult.GRANTED == result;
        } else {
            log.warn("Authenticated User returned null.");
        }

        return false;
    }
}
