/*
 * Resolves access for named providers from per-provider levels with a fallback default. Names are
 * lowercased both when stored and when looked up, so matching ignores case.
 */
package com.garvozo.ignition.gateway.gan.security;

import java.util.HashMap;
import java.util.Map;

public class RemoteServiceSecurityConfig {
    private RemoteServiceAccessLevel defaultAccess = RemoteServiceAccessLevel.QueryOnly;
    private Map<String,RemoteServiceAccessLevel> access = new HashMap<>();

    public void setDefaultAccess(RemoteServiceAccessLevel defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    public void setAccess(String provider, RemoteServiceAccessLevel access) {
        this.access.put(provider.toLowerCase(), access);
    }


    // *************** ************************
    // * UTILITY METHODS
    // *************** ************************
    public RemoteServiceAccessLevel getMode(String profile) {
        // For example, with entries {"north": Inherited} and default NoAccess, "North" gives
        // QueryOnly, while an unknown "south" falls back to the default and gives NoAccess. A null
        // profile throws NullPointerException.
        RemoteServiceAccessLevel ret = this.access.get(profile.toLowerCase());
        if (ret == null)
            ret = this.defaultAccess;

        return ret == RemoteServiceAccessLevel.Inherited ? RemoteServiceAccessLevel.QueryOnly : ret;
    }

    public boolean canQuery(String profile) {
        return getMode(profile).ordinal() >= RemoteServiceAccessLevel.QueryOnly.ordinal();
    }

    /**
     * Checks the stored levels directly rather than through getMode, so an Inherited entry or an
     * Inherited default counts as queryable.
     */
    public boolean canQueryAll() {
        if (defaultAccess == RemoteServiceAccessLevel.NoAccess)
            return false;

        for (RemoteServiceAccessLevel a : this.access.values())
            if (a == RemoteServiceAccessLevel.NoAccess)
                return false;

        return true;
    }

    public boolean canStore(String profile) {
        return getMode(profile) == RemoteServiceAccessLevel.QueryAndStorage;
    }

}
