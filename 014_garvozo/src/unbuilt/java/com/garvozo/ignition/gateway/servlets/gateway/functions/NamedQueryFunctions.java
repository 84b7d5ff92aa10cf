/*
 * Exposes named-query operations to client sessions, and every call delegates to the context's
 * named query manager. Designer sessions skip permission checks. Other sessions pass through
 * hasPermissionForPath, which looks the query up by path and tests its zone/role requirements
 * against the user stored in the session's "authUser" attribute. A denied call raises
 * GatewayFunctionException with HTTP 403, while a missing query or an unusable project raises it
 * with status 202 and a message. Several methods cast the session to ClientReqSession, so they
 * depend on the servlet supplying that session type.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.user.ZoneRoleRequirement.PermissionResult;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class NamedQueryFunctions extends AbstractGatewayFunction {
    private static final LoggerEx log = LoggerEx.newBuilder().build("NamedQueries");

    @GatewayFunction
    public String beginTransaction(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String datasource,
        int isolationLevel,
        long timeout
    ) throws Exception {
        // Neither the designer flag nor any query permission is checked before a transaction is
        // opened.
        return context.getNamedQueryManager().beginTransaction(projectName, datasource, isolationLevel, timeout);
    }

    @GatewayFunction
    public Object execute(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String queryPath,
        Map<String, Object> parameters,
        String tx,
        boolean getKey
    ) throws Exception {
        // The cast throws ClassCastException if the servlet passes a plain HttpSession rather than
        // a ClientReqSession.
        boolean isDesigner = ((ClientReqSession) session).isDesigner();
        Object result;
        if (isDesigner) {
            // Designer skips all caching.
            result = context.getNamedQueryManager().execute(projectName, queryPath, parameters, false, true, tx, getKey);
        } else {
            // For non-designer callers the caching flag is true and the limit flag false, the
            // reverse of the designer call above. An unknown path throws 202 inside
            // hasPermissionForPath before anything runs.
            if (hasPermissionForPath(context, session, projectName, queryPath))
                result = context.getNamedQueryManager()
                    .execute(projectName, queryPath, parameters, true, false, tx, getKey);
            else
                throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN);
        }
        return result;
    }

    @GatewayFunction
    public Object executeNamedQuery(
        GatewayContext context,
        HttpSession session,
        String projectName,
        NamedQuery query,
        Map<String, Object> parameters,
        boolean canCache,
        boolean canLimit,
        String tx,
        boolean getKey
    ) throws Exception {
        Object result;

        boolean isDesigner = ((ClientReqSession) session).isDesigner();

        // A whole NamedQuery object is accepted rather than a stored path, so only designer
        // sessions may run it, with caching and limiting chosen by the caller.
        if (isDesigner) {
            result =
                context.getNamedQueryManager().execute(projectName, query, parameters, canCache, canLimit, tx, getKey);
        } else {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN);
        }
        return result;
    }

    @GatewayFunction
    public boolean executeSFquery(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String path,
        Map<String, Object> parameters
    ) throws Exception {
        boolean result;

        boolean isDesigner = ((ClientReqSession) session).isDesigner();

        // The designer test short-circuits, so the query lookup and role check happen only for
        // other sessions.
        if (isDesigner || hasPermissionForPath(context, session, projectName, path)) {
            result = context.getNamedQueryManager().executeSFquery(projectName, path, parameters);
        } else {
            throw new GatewayFunctionException(HttpServletResponse.SC_FORBIDDEN);
        }
        return result;
    }

    private boolean hasPermissionForPath(
        GatewayContext context,
        HttpSession session,
        String projectName,
        String queryPath
    ) throws Exception {
        NamedQuery query = context.getNamedQueryManager().getQueryFromPath(projectName, queryPath);
        // A missing query throws rather than returning false, so the caller receives "not found"
        // with status 202 instead of a 403.
        if (query == null)
            throw new GatewayFunctionException(HttpServletResponse.SC_ACCEPTED, "Named query " + queryPath + " not found");

        return hasPermissions(session, query);
    }

    private boolean hasPermissions(HttpSession session, NamedQuery query) {
        // This repeats the designer test so the method also stands alone; designer sessions always
        // get true.
        if (!((ClientReqSession) session).isDesigner()) {
            User clientUser = (User) session.getAttribute("authUser");
            if (clientUser == null) {
                log.warn("Authenticated User returned null.");
                return false;
            }
            Collection<String> roles = clientUser.getRoles();
            List<String> userZones = new ArrayList<>(clientUser.getSecurityZones());

            // Starting from a denial means a query whose permission list is null or empty refuses
            // every non-designer user.
            PermissionResult result = PermissionResult.DENIED_MISSING_ROLE;
            List<ZoneRoleRequirement> permissions = query.getPermissions();
            if (permissions != null) {
                for (ZoneRoleRequirement permission : permissions) {
                    // Requirements after the first grant are not evaluated. For example, with [A
                    // denied, B granted, C], C is skipped and the result is GRANTED. With no
                    // grant, the result is whatever the last requirement returned.
                    if (PermissionResult.GRANTED != result)
                        result = permission.checkAccess(roles, userZones);
                }
            }
            return (PermissionResult.GRANTED == result);
        }

        //They're in the designer, role checking is irrelevant
        return true;
    }

    @GatewayFunction
    public void clearCache(GatewayContext context, HttpSession session, String projectName, Set<String> namedQueries) throws Exception {
        try {
            // The project must both exist and validate; either failure is caught below and
            // rethrown with status 202.
            Project project = context.getProjectManager().getProject(projectName, ApplicationScope.getGlobalScope())
                    .orElseThrow(() -> new ProjectNotFoundException(projectName))
                    .validateOrThrow();
            // Only null is rejected here; an empty set is passed on to the manager unchanged.
            if (namedQueries == null)
                throw new GatewayFunctionException(HttpServletResponse.SC_ACCEPTED, "query path cannot be empty");

            // The resolved project's name is used rather than the raw argument.
            context.getNamedQueryManager().clearCache(project.getName(), namedQueries);
        } catch (ProjectNotFoundException | ProjectInvalidException e) {
            throw new GatewayFunctionException(HttpServletResponse.SC_ACCEPTED, e);
        }
    }

    @GatewayFunction
    public void clearAllCaches(GatewayContext context, HttpSession session, String projectName) throws Exception {
        // Unlike clearCache, there is no project lookup or validation; projectName goes straight
        // to the manager.
        context.getNamedQueryManager().clearAllCaches(projectName);
    }
}
