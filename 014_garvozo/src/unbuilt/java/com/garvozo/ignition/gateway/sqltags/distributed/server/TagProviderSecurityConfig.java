package com.garvozo.ignition.gateway.sqltags.distributed.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * An internal representation of the security config for a tag provider.
 */
public class TagProviderSecurityConfig {

    // default access mode for providers
    TagAccessMode defaultAccess = TagAccessMode.ReadOnly;
    // access mode for available provider instances
    Map<String, TagAccessMode> access = new HashMap<>();
    // optional role to perform as "impersonate"
    String impersonationRole = "";
    // trust provided security levels
    boolean trustRemoteSecurityLevels = false;

    public TagProviderSecurityConfig() {
    }

    /**
     * change default access level
     * @param defaultAccess
     */
    public void setDefaultAccess(@Nonnull TagAccessMode defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    /**
     * Set access level for a particular provider
     * @param provider name of the provider. Lowercase.
     * @param access
     */
    public void setAccess(String provider, TagAccessMode access) {
        // Keys are lowercased so getMode matches case-insensitively; a null provider throws here,
        // unlike getMode.
        this.access.put(provider.toLowerCase(), access);
    }

    public boolean getTrustRemoteSecurityLevels() {
        return trustRemoteSecurityLevels;
    }

    public void setTrustRemoteSecurityLevels(boolean trustRemoteSecurityLevels) {
        this.trustRemoteSecurityLevels = trustRemoteSecurityLevels;
    }

    /**
     * Get appropriate TagAccessMode for the given provider.
     * Null is valid and will be treated as "Inherited" or the current default entry
     * @param provider
     * @return
     */
    public TagAccessMode getMode(String provider) {
        // A null provider becomes "" before lookup; names are lowercased to match keys stored by
        // setAccess.
        TagAccessMode ret = access.get(StringUtils.defaultString(provider).toLowerCase());
        // Inherited or unset falls back to the default, and an Inherited default ends as ReadOnly,
        // so Inherited is never returned.
        if (ret == null || ret == TagAccessMode.Inherited)
            ret = defaultAccess;

        // shouldn't happen but belt and suspenders
        return ret == TagAccessMode.Inherited ? TagAccessMode.ReadOnly : ret;
    }

    /**
     * Can the caller read the requested provider?
     * @param provider
     * @return
     */
    public boolean canRead(String provider) {
        TagAccessMode m = getMode(provider);
        // Relies on constant order: ReadOnly, ReadWrite and ReadWriteEdit all allow reading; None
        // does not.
        return m.ordinal() >= TagAccessMode.ReadOnly.ordinal();
    }

    /**
     * Can the caller write to the requested provider?
     * Note: doesn't do anything w/ tags, just checks general access level.
     * @param provider
     * @return
     */
    public boolean canWrite(String provider) {
        // True for ReadWrite and ReadWriteEdit only.
        return getMode(provider).ordinal() >= TagAccessMode.ReadWrite.ordinal();
    }

    /**
     * Can the caller edit tragets in the requested provider?
     * @param provider - the name of the provider as it appears on the remote end
     * @return
     */
    public boolean canEdit(String provider) {
        // True only for ReadWriteEdit, the last constant.
        return getMode(provider).ordinal() >= TagAccessMode.ReadWriteEdit.ordinal();
    }


    public String getImpersonationRole() {
        return impersonationRole;
    }

    public void setImpersonationRole(String role) {
        this.impersonationRole = role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagProviderSecurityConfig that = (TagProviderSecurityConfig) o;
        // Access map comparison uses the lowercased keys, so configs differing only in provider
        // name case are equal.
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
