package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.user.ZoneRoleRequirement;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A NamedQueryManager implementation whose primary function is to check access based on the user's roles and zones provided by the RolesAndZonesSnapshot. The queries are run by the
 * NamedQueryManager provided in case of access.
 */
public class SecuredNamedQueryManager implements NamedQueryManager {

    /**
     * Interface for a snapshot of the user's roles and zones.
     */
    public interface RolesAndZonesSnapshot {
        Collection<String> getRoles();

        Collection<String> getZones();
    }

    private final NamedQueryManager gatewayQueryManager;
    /**
     * Called on every authorization check, so each check sees roles and zones as they are at that
     * moment.
     */
    private final Supplier<RolesAndZonesSnapshot> rolesAndZonesSnapshotSupplier;

    public SecuredNamedQueryManager(NamedQueryManager gatewayQueryManager, Supplier<RolesAndZonesSnapshot> rolesAndZonesSnapshotSupplier) {
        this.gatewayQueryManager = gatewayQueryManager;
        this.rolesAndZonesSnapshotSupplier = rolesAndZonesSnapshotSupplier;
    }

    public SecuredNamedQueryManager(NamedQueryManager gatewayQueryManager, Supplier<Collection<String>> zones, Supplier<Collection<String>> roles) {
        // This constructor takes zones before roles, while the snapshot constructor takes roles
        // first; the arguments are swapped here to match.
        this(gatewayQueryManager, () -> new RolesAndZonesSnapshotImpl(roles, zones));
    }

    /**
     * Each getter calls its supplier again, so this is not a fixed copy: two calls can return
     * different collections.
     */
    private static class RolesAndZonesSnapshotImpl implements RolesAndZonesSnapshot {

        private final Supplier<Collection<String>> roles;
        private final Supplier<Collection<String>> zones;

        private RolesAndZonesSnapshotImpl(Supplier<Collection<String>> roles, Supplier<Collection<String>> zones) {
            this.roles = roles;
            this.zones = zones;
        }

        @Override
        public Collection<String> getRoles() {
            return roles.get();
        }

        @Override
        public Collection<String> getZones() {
            return zones.get();
        }
    }

    @Override
    public String beginTransaction(String project, String datasource, int isolationLevel, long timeout) throws Exception {
        // Starting a transaction does no permission check; checks happen when a query is executed.
        return gatewayQueryManager.beginTransaction(project, datasource, isolationLevel, timeout);
    }

    /**
     * Executes the query and returns its result, if allowed based on the provided roles and zones.
     * @param project       project where the query exists.
     * @param queryPath     path to the query relative to project.
     * @param parameters    map of parameters.
     * @param canCache      whether to cache the result.
     * @param canLimit      whether to apply row limits.
     * @param tx            associated transaction, if applicable.
     * @param getKey        whether to get the newly inserted key.
     * @return              resulting object from the query
     * @throws Exception    thrown if the query is not found or not authorized
     */
    @Override
    public Object execute(String project, String queryPath, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // The lookup comes first, so an unknown path is reported as not found rather than as not
        // authorized.
        NamedQuery query = getQueryFromPath(project, queryPath);
        if (query == null) {
            throw new Exception(String.format("Query path '%s' not found in project '%s'.", queryPath, project));
        }
        if (authorized(query.getPermissions())) {
            // The delegate gets the path, not the resolved query, and resolves it again itself.
            return gatewayQueryManager.execute(project, queryPath, parameters, canCache, canLimit, tx, getKey);
        } else {
            throw new Exception(String.format("Not authorized to run query: %s", queryPath));
        }
    }

    /**
     * Returns whether the user is authorized to run the query based on the provided permission requirements.
     * @param requirements requirements of the user's permissions.
     * @return true if authorized, false otherwise.
     */
    private boolean authorized(List<ZoneRoleRequirement> requirements) {
        // A null or empty requirement list grants access. Otherwise one GRANTED result is enough,
        // and anyMatch stops at the first one.
        if (requirements != null && !requirements.isEmpty()) {
            // The supplier is called once per check, but the snapshot getters are called again for
            // each requirement.
            RolesAndZonesSnapshot rolesAndZonesSnapshot = rolesAndZonesSnapshotSupplier.get();
            return requirements.stream()
                    .map(zoneRole -> zoneRole.checkAccess(rolesAndZonesSnapshot.getRoles(), rolesAndZonesSnapshot.getZones()))
                    .anyMatch(result -> result == ZoneRoleRequirement.PermissionResult.GRANTED);
        }

        // If there are no requirements, allow access.
        return true;
    }

    @Override
    public Object execute(String project, NamedQuery query, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // The query object is checked as passed in. It must not be null, because its permissions
        // are read before anything else.
        if (authorized(query.getPermissions())) {
            return gatewayQueryManager.execute(project, query, parameters, canCache, canLimit, tx, getKey);
        } else {
            throw new Exception("Not authorized to run query");
        }
    }

    @Override
    public boolean executeSFquery(String project, String path, Map<String, Object> parameters) throws Exception {
        // Same order as execute: not found before not authorized.
        NamedQuery query = getQueryFromPath(project, path);
        if (query == null) {
            throw new Exception(String.format("Query path '%s' not found in project '%s'.", path, project));
        }
        if (authorized(query.getPermissions())) {
            return gatewayQueryManager.executeSFquery(project, path, parameters);
        } else {
            throw new Exception("Not authorized to run query");
        }
    }

    @Override
    public @Nullable NamedQuery getQueryFromPath(String project, String queryPath) throws Exception {
        // This method and the lookup and cache methods below pass straight through to the delegate
        // without a permission check.
        return gatewayQueryManager.getQueryFromPath(project, queryPath);
    }

    @Override
    public Set<String> getParameters(String project, String queryPath) {
        return gatewayQueryManager.getParameters(project, queryPath);
    }

    @Override
    public void clearCache(String project, Set<String> queryPaths) throws Exception {
        gatewayQueryManager.clearCache(project, queryPaths);
    }

    @Override
    public void clearAllCaches(String project) throws Exception {
        gatewayQueryManager.clearAllCaches(project);
    }

    public RolesAndZonesSnapshot getRolesAndZonesSnapshot() {
        // Calls the supplier again, so the result can differ from the one used in an earlier
        // check.
        return rolesAndZonesSnapshotSupplier.get();
    }
}
