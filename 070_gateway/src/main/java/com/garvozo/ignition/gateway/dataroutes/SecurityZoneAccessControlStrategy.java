/*
 * Grants route access based on the security zones a request falls in. getSecurityLevels folds all
 * of the request's zones into one SecurityZones level whose children are those zone names, and
 * passes that single level to the base class for checking against the permission type. Three
 * shared instances cover access, read and write. getActor builds an actor label from the zones and
 * the remote address.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.Optional;

public class SecurityZoneAccessControlStrategy extends AbstractGatewayAccessControlStrategy {

    public static final AccessControlStrategy ZONE_ACCESS = new SecurityZoneAccessControlStrategy(PermissionType.ACCESS);
    public static final AccessControlStrategy ZONE_READ = new SecurityZoneAccessControlStrategy(PermissionType.READ);
    public static final AccessControlStrategy ZONE_WRITE = new SecurityZoneAccessControlStrategy(PermissionType.WRITE);

    public SecurityZoneAccessControlStrategy(PermissionType permissionType) {
        super(permissionType);
    }

    @Override
    protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels(RequestContext request) {
        // Collects every zone as a child of one level, so the check always sees a set of exactly
        // one SecurityLevelConfig.
        SecurityLevelConfig securityZoneConfig = ReservedSecurityLevel.SecurityZones.withChildren(
            request.getSecurityZones().toArray(String[]::new)
        );
        return ImmutableSet.of(securityZoneConfig);
    }

    public static Optional<String> getActor(RequestContext request) {
        ImmutableCollection<String> zones = request.getSecurityZones();
        if (zones.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of("security-zone:%s:%s".formatted(
            String.join(",", zones),
            request.getRequest().getRemoteAddr()
        ));
    }
}
