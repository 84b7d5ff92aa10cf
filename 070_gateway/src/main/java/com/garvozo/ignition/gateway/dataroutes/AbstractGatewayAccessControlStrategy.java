package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Grants a request when the security levels it carries (from a session, an API token, a security
 * zone, ...) satisfy the gateway's permissions for the strategy's permission type: the Access,
 * Read or Write permissions of the gateway settings. A higher permission also grants the lower
 * ones, so a caller allowed to write may read and access.
 */
public abstract class AbstractGatewayAccessControlStrategy implements AccessControlStrategy {

    /**
     * The levels of a request that carries none of the credentials a strategy looks for.
     */
    protected static final ImmutableCollection<SecurityLevelConfig> EMPTY_SECURITY_LEVELS = ImmutableSet.of();

    protected final PermissionType permissionType;

    protected AbstractGatewayAccessControlStrategy(PermissionType permissionType) {
        // Checked here because getRequiredPermissions switches on it, and a switch on a null enum
        // throws.
        this.permissionType = Objects.requireNonNull(permissionType, "permissionType cannot be null");
    }

    /**
     * The security levels the request carries for this strategy, or {@link #EMPTY_SECURITY_LEVELS}
     * if it carries none.
     */
    protected abstract ImmutableCollection<SecurityLevelConfig> getSecurityLevels(RequestContext request);

    /**
     * The permissions any one of which grants the request: for ACCESS the gateway's Access, Read and
     * Write permissions, for READ its Read and Write permissions, for WRITE its Write permissions.
     * Unset permissions are left out.
     */
    protected Set<PermissionsConfig> getRequiredPermissions(RequestContext context) {
        SystemPropertiesManager props = context.getGatewayContext().getSystemPropertiesManager();
        // A LinkedHashSet keeps the Access, Read, Write order for canAccess to try, and holds a
        // permission set only once if two properties give the same one.
        Set<PermissionsConfig> required = new LinkedHashSet<>();
        // The cases fall through without break: ACCESS collects Access, Read and Write, READ
        // collects Read and Write, and WRITE only Write. A break would stop a higher permission
        // from granting a lower one.
        switch (permissionType) {
            case ACCESS:
                addIfSet(required, props.getPropertyValue(GatewaySystemProperties.AccessPermissions));
            case READ:
                addIfSet(required, props.getPropertyValue(GatewaySystemProperties.ReadPermissions));
            case WRITE:
                addIfSet(required, props.getPropertyValue(GatewaySystemProperties.WritePermissions));
        }
        return required;
    }

    private static void addIfSet(Set<PermissionsConfig> set, PermissionsConfig config) {
        if (config != null) {
            set.add(config);
        }
    }

    /**
     * Granted when the request's levels satisfy any of the required permissions. Otherwise a request
     * without levels is unauthorized (it must authenticate first), and one with levels is
     * forbidden.
     */
    @Override
    public RouteAccess canAccess(RequestContext request) {
        ImmutableCollection<SecurityLevelConfig> securityLevels = getSecurityLevels(request);
        // A null from a subclass is treated the same as a request carrying no credentials.
        if (securityLevels == null) {
            securityLevels = EMPTY_SECURITY_LEVELS;
        }
        // If none of the permissions is set, the loop runs zero times and the request is never
        // granted.
        for (PermissionsConfig permissions : getRequiredPermissions(request)) {
            if (permissions.isAuthorized(securityLevels)) {
                return RouteAccess.GRANTED;
            }
        }
        // With no levels the caller has not authenticated yet. With levels that fall short,
        // authenticating again would not help.
        return securityLevels.isEmpty() ? RouteAccess.UNAUTHORIZED : RouteAccess.FORBIDDEN;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + permissionType + "]";
    }
}
