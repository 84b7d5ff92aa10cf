/*
 * Names three permission levels and maps each one to the access-control strategies that check it.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import java.util.List;

public enum PermissionType {
    ACCESS,
    READ,
    WRITE;

    public static List<AccessControlStrategy> getStrategies(PermissionType permissionType) {
        // Each level yields three strategies in the same order: web UI session, API token, then
        // security zone. How the list is evaluated is left to the caller.
        return switch (permissionType) {
            case ACCESS -> List.of(
                WebUiSession.SESSION_ACCESS,
                ApiTokenManager.TOKEN_ACCESS,
                SecurityZoneAccessControlStrategy.ZONE_ACCESS
            );
            case READ -> List.of(
                WebUiSession.SESSION_READ,
                ApiTokenManager.TOKEN_READ,
                SecurityZoneAccessControlStrategy.ZONE_READ
            );
            case WRITE -> List.of(
                WebUiSession.SESSION_WRITE,
                ApiTokenManager.TOKEN_WRITE,
                SecurityZoneAccessControlStrategy.ZONE_WRITE
            );
        };
    }
}
