/*
 * Holds the access settings a gateway applies to another gateway's tag providers: a mode per
 * provider, a default mode, an impersonation role and a flag for trusting remote security levels.
 * Provider names are lowercased both when stored and when looked up, so matching ignores case.
 * getMode resolves the effective mode for a provider, and the canRead, canWrite and canEdit checks
 * compare that mode's enum ordinal against a threshold.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A class to represent the security configuration for accessing another
 * gateway's tag providers.
 */
public class TagProviderSecurityConfig {
    
    TagAccessMode defaultAccess = TagAccessMode.ReadOnly;
    Map<String, TagAccessMode> access = new HashMap<>();
    String impersonationRole = "";
    
    boolean trustRemoteSecurityLevels = false;
    
    public void setDefaultAccess(@NonNull TagAccessMode defaultAccess) {
        this.defaultAccess = defaultAccess;
    }
    
    public void setAccess(String provider, TagAccessMode access) {
        // Lowercasing here pairs with the lookup in getMode. A null provider throws
        // NullPointerException, and setting the same name again replaces the earlier mode.
        this.access.put(provider.toLowerCase(), access);
    }
    
    public boolean getTrustRemoteSecurityLevels() {
        return trustRemoteSecurityLevels;
    }
    
    public void setTrustRemoteSecurityLevels(boolean trustRemoteSecurityLevels) {
        this.trustRemoteSecurityLevels = trustRemoteSecurityLevels;
    }
    
    /**
     * Gets the {@link TagAccessMode} for the given system name.
     * 
     * @param provider the system name of the tag provider
     * @return the access level for that provider for this gateway
     */
    public TagAccessMode getMode(String provider) {
        // A null provider is looked up as the empty string instead of failing.
        TagAccessMode ret = access.get(StringUtils.defaultString(provider).toLowerCase());
        
        // A missing or Inherited entry falls back to the default mode; if the default is also
        // Inherited, the return maps it to ReadOnly. For example, with default Inherited and no
        // entry for "plant", getMode("plant") gives ReadOnly.
        if (ret == null || ret == TagAccessMode.Inherited) {
            ret = defaultAccess;
        }
        return (ret == TagAccessMode.Inherited) ? 
                TagAccessMode.ReadOnly : 
                ret;
    }
    
    public boolean canRead(String provider) {
        TagAccessMode m = getMode(provider);
        
        // Relies on TagAccessMode's declaration order: any mode declared at or after ReadOnly
        // allows reading, and the write and edit checks use the same rule with higher thresholds.
        return m.ordinal() >= TagAccessMode.ReadOnly.ordinal();
    }
    
    public boolean canWrite(String provider) {
        return getMode(provider).ordinal() >= TagAccessMode.ReadWrite.ordinal();
    }
    
    public boolean canEdit(String provider) {
        return getMode(provider).ordinal() >= TagAccessMode.ReadWriteEdit.ordinal();
    }
    
    public String getImpersonationRole() {
        return impersonationRole;
    }
    
    public void setImpersonationRole(String role) {
        impersonationRole = role;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TagProviderSecurityConfig that = (TagProviderSecurityConfig) o;
        // Equality and hashCode cover all four settings, with the access map compared entry by
        // entry.
        return trustRemoteSecurityLevels == that.trustRemoteSecurityLevels && 
                defaultAccess == that.defaultAccess && 
                Objects.equals(access, that.access) && 
                Objects.equals(impersonationRole, that.impersonationRole);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(defaultAccess, access, impersonationRole, trustRemoteSecurityLevels);
    }
}
