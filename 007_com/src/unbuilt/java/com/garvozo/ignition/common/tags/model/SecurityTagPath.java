package com.garvozo.ignition.common.tags.model;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Pairs a tag path with a hash of the security context, so that the same path read under different
 * security gives different keys.
 */
public class SecurityTagPath implements Serializable {

    private final TagPath path;

    @Nullable
    private final SecurityContext securityContext;
    private final int securityHash;

    public SecurityTagPath(TagPath path, @Nullable SecurityContext securityContext) {
        this.path = path;
        this.securityContext = securityContext;
        // A null context is stored as hash 0, the same as a path with no security.
        this.securityHash = securityContext != null ? securityContext.hashCode() : 0;
    }

    /**
     * Carries only the hash, so getSecurityContext returns null, but the object is still equal to
     * one built from a context with that hash.
     */
    public SecurityTagPath(TagPath path, int securityHash) {
        this.path = path;
        this.securityContext = null;
        this.securityHash = securityHash;
    }

    public TagPath getPath() {
        return path;
    }

    @Nullable
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public int getSecurityHash() {
        return securityHash;
    }

    @Override
    public int hashCode() {
        //With no security hash, this hashes the same as the plain path.
        return securityHash == 0 ? path.hashCode() : Objects.hash(path, securityHash);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SecurityTagPath)) {
            return false;
        }
        SecurityTagPath castObj = (SecurityTagPath) obj;
        return path.equals(castObj.path) && securityHash == castObj.securityHash;
        //We purposely don't consider security context itself when determining equality.
        //Two equivalent security contexts (like a secConf tree for the same roles/zones)
        //should compare equal with each other
    }

    @Override
    public String toString() {
        return "SecurityTagPath{" +
            "path=" + path +
            ", securityContext=" + securityContext +
            ", securityHash=" + securityHash +
            '}';
    }

}
