/*
 * Holds a default access level and per-provider overrides, and resolves the effective level for a
 * provider with case-insensitive name matching.
 */
package com.garvozo.ignition.gateway.gan.security;

import java.util.HashMap;
import java.util.Map;

public class RemoteServiceSecurityConfig {
    private RemoteServiceAccessLevel defaultAccess = RemoteServiceAccessLevel.QueryOnly;
    /**
     * Keys are lowercased by setAccess, and getMode lowercases before lookup, so "Plant" and
     * "plant" share one entry.
     */
    private Map<String, RemoteServiceAccessLevel> access = new HashMap<>();

    public void setDefaultAccess(RemoteServiceAccessLevel defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    public void setAccess(String provider, RemoteServiceAccessLevel access) {
        this.access.put(provider.toLowerCase(), access);
    }

    public RemoteServiceAccessLevel getMode(String profile) {
        RemoteServiceAccessLevel ret = access.get(profile.toLowerCase());

        if (ret == null || ret == RemoteServiceAccessLevel.Inherited) {
            ret = defaultAccess;
        }
        return ret == RemoteServiceAccessLevel.Inherited ? RemoteServiceAccessLevel.QueryOnly : ret;
    }

    public boolean canQuery(String profile) {
        // Relies on the enum order: QueryOnly and QueryAndStorage pass, NoAccess fails.
        return getMode(profile).ordinal() >= RemoteServiceAccessLevel.QueryOnly.ordinal();
    }

    /**
     * False if the default or any override is NoAccess; overrides set to Inherited are covered by
     * the default check.
     */
    public boolean canQueryAll() {
        if (defaultAccess == RemoteServiceAccessLevel.NoAccess) {
            return false;
        }
        for (RemoteServiceAccessLevel level: access.values()) {
            if (level == RemoteServiceAccessLevel.NoAccess) {
                return false;
            }
        }
        return true;
    }

    public boolean canStore(String profile) {
        return getMode(profile) == RemoteServiceAccessLevel.QueryAndStorage;
    }
}
