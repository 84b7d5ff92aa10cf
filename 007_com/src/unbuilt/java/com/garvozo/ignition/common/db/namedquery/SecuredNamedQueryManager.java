package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.user.ZoneRoleRequirement;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A wrapper around a {@link NamedQueryManager}.
 * It makes sure that query execution involving a call to {@link NamedQueryManager#execute(String, String, Map, boolean, boolean, String, boolean)}
 * requires the appropriate project roles or zones for the given query, which are contained in the {@link RolesAndZonesSnapshot}
 * provided by the {@link Supplier} of {@link RolesAndZonesSnapshot} provided at construction.
 */
public class SecuredNamedQueryManager implements NamedQueryManager {
   
    /**
     * Every call ends up here; only execute and executeSFquery go through a permission check
     * first.
     */
    private final NamedQueryManager gatewayQueryManager;
    private final Supplier<RolesAndZonesSnapshot> rolesAndZonesSnapshotSupplier;

    /**
     * Provides an {@link RolesAndZonesSnapshot}, containing roles and zones the current user has access to,
     * at the moment the method is called.
     */
    public interface RolesAndZonesSnapshot {
        /**
         * The returned collections are passed to ZoneRoleRequirement.checkAccess for every
         * requirement checked.
         */
        Collection<String> getRoles();
        Collection<String> getZones();
    }

    /**
     * A convenience constructor that wraps supplied suppliers of roles and zones into a {@link RolesAndZonesSnapshot} that
     * is supplied each time the current zones and roles are needed for a permission check.
     * @param gatewayQueryManager the {@link NamedQueryManager} to wrap
     * @param zones a {@link Supplier} containing the list of zones the current user has
     * @param roles a {@link Supplier} containing the list of project roles the current user has
     */
    public SecuredNamedQueryManager(NamedQueryManager gatewayQueryManager, Supplier<Collection<String>> zones, Supplier<Collection<String>> roles) {
        // Each permission check builds a new snapshot, whose getters call the given suppliers
        // again on every use.
        this(gatewayQueryManager, () -> new RolesAndZonesSnapshotImpl(roles, zones));
    }

    private static class RolesAndZonesSnapshotImpl implements RolesAndZonesSnapshot {
        private final Supplier<Collection<String>> roles, zones;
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

    /**
     * @param gatewayQueryManager the {@link NamedQueryManager} to wrap
     * @param rolesAndZonesSnapshotSupplier a {@link Supplier} containing a snapshot (at the moment {@link Supplier#get()} is called)
     *                                      of the zones and roles the current user has 
     */
    public SecuredNamedQueryManager(NamedQueryManager gatewayQueryManager, Supplier<RolesAndZonesSnapshot> rolesAndZonesSnapshotSupplier) {
        this.gatewayQueryManager = gatewayQueryManager;
        this.rolesAndZonesSnapshotSupplier = rolesAndZonesSnapshotSupplier;
    }
    
    /**
     * Passes straight through; opening a transaction needs no query permissions.
     */
    @Override
    public String beginTransaction(String project, String datasource, int isolationLevel, long timeout) throws Exception {
        return gatewayQueryManager.beginTransaction(project, datasource, isolationLevel, timeout);
    }

    @Override
    public Object execute(String project, String queryPath, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        // The lookup comes first, so an unknown path reports not found rather than not authorized.
        NamedQuery query = getQueryFromPath(project, queryPath);
        if (query == null)
            throw new Exception(String.format("Query path '%s' not found in project '%s'.", queryPath, project));

        if (authorized(query.getPermissions()))
            return gatewayQueryManager.execute(project, queryPath, parameters, canCache, canLimit, tx, getKey);
        else
            throw new Exception(String.format("Not authorized to run query: %s", queryPath));
    }

    /**
     * A null or empty requirement list lets anyone run the query. Otherwise the snapshot is taken
     * once, and one requirement returning GRANTED is enough; the rest need not pass.
     */
    private boolean authorized(List<ZoneRoleRequirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return true;
        } else {
            final RolesAndZonesSnapshot rolesAndZonesSnapshot = rolesAndZonesSnapshotSupplier.get();
            return requirements.stream()
                    .map(zoneRole -> zoneRole.checkAccess(rolesAndZonesSnapshot.getRoles(), rolesAndZonesSnapshot.getZones()))
                    .anyMatch(result -> result == ZoneRoleRequirement.PermissionResult.GRANTED);
        }
    }

    /**
     * Checks the permissions carried by the given query object itself, without looking it up by
     * path.
     */
    @Override
    public Object execute(String project, NamedQuery query, Map<String, Object> parameters, boolean canCache, boolean canLimit, String tx, boolean getKey) throws Exception {
        if (authorized(query.getPermissions()))
            return gatewayQueryManager.execute(project, query, parameters, canCache, canLimit, tx, getKey);
        else
            throw new Exception("Not authorized to run query");

    }

    /**
     * Same lookup-then-authorize order as execute by path.
     */
    @Override
    public boolean executeSFquery(String project, String path, Map<String, Object> parameters) throws Exception {
        NamedQuery query = getQueryFromPath(project, path);
        if (query == null)
            throw new Exception(String.format("Query path '%s' not found in project '%s'.", path, project));

        if (authorized(query.getPermissions()))
            return gatewayQueryManager.executeSFquery(project, path, parameters);
        else
            throw new Exception("Not authorized to run query");
    }

    @Nullable
    @Override
    public NamedQuery getQueryFromPath(String project, String queryPath) throws Exception {
        return gatewayQueryManager.getQueryFromPath(project, queryPath);
    }

    /**
     * Cache clearing passes straight through with no permission check.
     */
    @Override
    public void clearCache(String project, Set<String> queryPaths) throws Exception {
        gatewayQueryManager.clearCache(project, queryPaths);

    }

    @Override
    public void clearAllCaches(String project) throws Exception {
        gatewayQueryManager.clearAllCaches(project);
    }

}
