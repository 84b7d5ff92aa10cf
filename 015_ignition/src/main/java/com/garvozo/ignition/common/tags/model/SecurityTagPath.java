package com.garvozo.ignition.common.tags.model;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a {@link TagPath} together with security context data. This class does no parsing or conversion; the caller
 * is responsible for supplying correct values.
 * <br>
 * When constructed from a {@link SecurityContext}, the security hash is the context's {@code hashCode()}, or 0 if the
 * context is {@code null}. {@link #hashCode()} and {@link #equals(Object)} use only the path and the security hash.
 */
public class SecurityTagPath implements Serializable {

    private final TagPath path;
    private final @Nullable SecurityContext securityContext;
    private final int securityHash;

    /**
     * Class constructor.
     *
     * @param path the tag path.
     * @param securityContext the security context, may be null.
     */
    public SecurityTagPath(TagPath path, @Nullable SecurityContext securityContext) {
        this.path = path;

        this.securityContext = securityContext;
        // A null context maps to hash 0, so it compares equal to any context whose hashCode
        // happens to be 0.
        securityHash = (securityContext != null) ? securityContext.hashCode() : 0;
    }

    /**
     * Class constructor.
     *
     * @param path the tag path.
     * @param securityHash an already determined security hash; the security context is left null.
     */
    public SecurityTagPath(TagPath path, int securityHash) {
        this.path = path;

        this.securityContext = null;
        // A path built this way equals one built from a context with the same hashCode. The
        // context itself is not compared.
        this.securityHash = securityHash;
    }

    public TagPath getPath() {
        return path;
    }

    public @Nullable SecurityContext getSecurityContext() {
        return securityContext;
    }

    public int getSecurityHash() {
        return securityHash;
    }

    // region equals/hashCode/toString
    @Override
    public int hashCode() {
        // With hash 0 the hash equals the bare path's hash, so a path without security collides
        // with the plain TagPath in hashed collections.
        return (securityHash == 0) ? path.hashCode() : Objects.hash(path, securityHash);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SecurityTagPath castObj)) {
            return false;
        }

        // The context is ignored, and contexts differing only in tag reference path give equal
        // hashes.
        return path.equals(castObj.path) && (securityHash == castObj.securityHash);
    }

    @Override
    public String toString() {
        return "SecurityTagPath{" +
            "path=" + path +
            ", securityContext=" + securityContext +
            ", securityHash=" + securityHash +
            '}';
    }
    // endregion
}
