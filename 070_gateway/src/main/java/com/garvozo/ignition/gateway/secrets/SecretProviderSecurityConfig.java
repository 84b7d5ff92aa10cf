/*
 * Decides whether a named secret provider may be read. Per-provider access modes are kept by
 * lowercase name beside a default mode, and canAccess resolves the effective mode, falling back to
 * the default.
 */
package com.garvozo.ignition.gateway.secrets;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class SecretProviderSecurityConfig {

    /**
     * Keys are lowercased on both write and read, so 'Vault' and 'vault' share one entry.
     */
    private final Map<String, SecretProviderAccessMode> access = new HashMap<>();

    private SecretProviderAccessMode defaultAccess = SecretProviderAccessMode.Inherited;

    public void setDefaultAccess(@NonNull SecretProviderAccessMode defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    /**
     * True only for ReadOnly, because the check compares enum ordinals; reordering the constants
     * changes the result.
     */
    public boolean canAccess(String provider) {
        SecretProviderAccessMode mode = getMode(provider);
        return mode.ordinal() >= SecretProviderAccessMode.ReadOnly.ordinal();
    }

    private SecretProviderAccessMode getMode(String provider) {
        SecretProviderAccessMode ret = access.get(StringUtils.defaultString(provider).toLowerCase());
        // A missing or Inherited entry takes the default, and an Inherited default resolves to
        // Deny. Example: entry Inherited with default ReadOnly gives ReadOnly, while both
        // Inherited gives Deny.
        if (ret == null || ret == SecretProviderAccessMode.Inherited) {
            ret = defaultAccess;
        }
        return ret == SecretProviderAccessMode.Inherited ? SecretProviderAccessMode.Deny : ret;
    }

    public void setAccess(String provider, SecretProviderAccessMode access) {
        this.access.put(provider.toLowerCase(), access);
    }

    public enum SecretProviderAccessMode {
        Inherited,
        Deny,
        ReadOnly
    }
}
