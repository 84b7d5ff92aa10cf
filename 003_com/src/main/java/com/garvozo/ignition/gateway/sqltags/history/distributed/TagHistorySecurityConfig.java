package com.garvozo.ignition.gateway.sqltags.history.distributed;

import java.util.HashMap;
import java.util.Map;

/**
 * The security config for tag history. At the top level, a GAN always has a default
 * access mode. Each provider that it can possibly access may have a different access mode
 * under the default.
 */
public class TagHistorySecurityConfig {
    /**
     * Starts as QueryOnly so a config never given a default still allows queries.
     */
    HistoryProfileAccessLevel defaultAccess = HistoryProfileAccessLevel.QueryOnly;

    // stored in lower-case for fast case-insensitive lookup.
    Map<String, HistoryProfileAccessLevel> access = new HashMap<>();

    public void setDefaultAccess(HistoryProfileAccessLevel defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    /**
     * Keys are lower-cased, so "Store1" and "STORE1" replace each other.
     */
    public void setAccess(String provider, HistoryProfileAccessLevel access) {
        this.access.put(provider.toLowerCase(), access);
    }

    /**
     * @return the effective access {@link com.garvozo.ignition.gateway.sqltags.history.distributed.HistoryProfileAccessLevel} for the given profile.
     */
    public HistoryProfileAccessLevel getMode(String profile) {
        // Lookup is case-insensitive because keys were lower-cased in setAccess.
        HistoryProfileAccessLevel ret = access.get(profile.toLowerCase());
        if (ret == null || ret == HistoryProfileAccessLevel.Inherited)
            ret = defaultAccess;
        // Inherited follows the default; a default that is itself Inherited resolves to QueryOnly, so it
        // is never returned.
        return ret == HistoryProfileAccessLevel.Inherited ? HistoryProfileAccessLevel.QueryOnly : ret;
    }

    public boolean canQuery(String profile) {
        // True for QueryOnly and QueryAndStorage because of enum order.
        return getMode(profile).ordinal() >= HistoryProfileAccessLevel.QueryOnly.ordinal();
    }

    /**
     * Returns true if there is no provider for which query access is not granted.
     */
    public boolean canQueryAll() {
        // Only explicit NoAccess entries count; providers with no entry follow the default checked
        // here.
        if (defaultAccess == HistoryProfileAccessLevel.NoAccess)
            return false;

        for (HistoryProfileAccessLevel level : access.values()) {
            if (level == HistoryProfileAccessLevel.NoAccess)
                return false;
        }

        return true;
    }

    public boolean canStore(String profile) {
        return getMode(profile) == HistoryProfileAccessLevel.QueryAndStorage;
    }
}
